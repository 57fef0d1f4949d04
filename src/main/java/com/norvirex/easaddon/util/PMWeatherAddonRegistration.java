package com.norvirex.easaddon.util;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.neoforged.fml.ModContainer;

/**
 * Registration of this addon with PMWeather's addon registry, done entirely through reflection so
 * the addon carries no compile-time link to PMWeather and stays usable where PMWeather is absent.
 *
 * The {@code AddonInfo} is built from this addon's own {@code ModContainer} and
 * {@link #SUPPORTED_PMWEATHER_VERSIONS}, the PMWeather versions this build targets. If
 * {@code AddonInfo#checkCompatibility} reports the addon as incompatible, the registration is still
 * handed to PMWeather so it can reject it, and its failure is rethrown.
 *
 * TO BUMP PMWEATHER COMPATIBILITY: once an update has been confirmed to work with this addon, change
 * {@link #SUPPORTED_PMWEATHER_VERSIONS} to the new version.
 */
public final class PMWeatherAddonRegistration {

    /** PMWeather versions this build targets. Bump only after verifying the addon against the new release. */
    private static final List<String> SUPPORTED_PMWEATHER_VERSIONS = List.of("0.17");

    private PMWeatherAddonRegistration() {}

    /**
     * Register this addon with PMWeather's {@code AddonHelper}.
     *
     * @param ourContainer this addon's own {@code ModContainer}, passed as the first argument of the
     *        {@code AddonInfo} constructor
     */
    public static void register(ModContainer ourContainer) {
        Class<?> pmweatherCls;
        Class<?> addonInfoCls;
        Class<?> addonHelperCls;
        Object pmweatherContainer;
        try {
            // These classes are looked up by name so this addon does not need PMWeather on its
            // classpath.
            pmweatherCls = Class.forName("dev.protomanly.pmweather.PMWeather");
            // Static getter, hence the null receiver; its result is only checked for null before
            // registering.
            pmweatherContainer = pmweatherCls.getMethod("getModContainer").invoke(null);
            addonInfoCls = Class.forName("dev.protomanly.pmweather.addons.AddonInfo");
            addonHelperCls = Class.forName("dev.protomanly.pmweather.addons.AddonHelper");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            LogHelper.info("PMWeather addon registry not present - skipping addon registration");
            return;
        } catch (ReflectiveOperationException e) {
            // e.g. the getter is inaccessible or threw.
            LogHelper.warn("Could not reach the PMWeather addon registry: {}", e.toString());
            return;
        }

        // A null container means PMWeather has not finished its own setup, so registration is
        // skipped rather than retried.
        if (pmweatherContainer == null) {
            LogHelper.warn("PMWeather has not published its ModContainer yet - skipping addon registration");
            return;
        }

        // Construct AddonInfo(addonContainer, SUPPORTED_PMWEATHER_VERSIONS).
        Object addonInfo;
        try {
            // Needs a public constructor taking exactly (ModContainer, List); any other signature
            // ends registration with a warning.
            addonInfo = addonInfoCls
                    .getConstructor(ModContainer.class, List.class)
                    .newInstance(ourContainer, SUPPORTED_PMWEATHER_VERSIONS);
        } catch (ReflectiveOperationException e) {
            LogHelper.warn("PMWeather AddonInfo is not shaped as expected: {}", e.toString());
            return;
        }

        // Only a compatible addon is registered quietly; a failed registration here is just logged
        // and loading continues.
        if (isCompatible(addonInfoCls, addonInfo)) {
            Throwable failure = invokeRegister(addonHelperCls, addonInfoCls, addonInfo);
            if (failure == null) {
                LogHelper.info("Registered with the PMWeather addon registry (targets PMWeather {})",
                        SUPPORTED_PMWEATHER_VERSIONS);
            } else {
                // Registration failures are logged, not fatal.
                LogHelper.warn("Could not register with the PMWeather addon registry: {}", failure.toString());
            }
        } else {
            LogHelper.error("This addon build targets PMWeather {} and has not been verified against the"
                    + " running version - PMWeather will now reject it.", SUPPORTED_PMWEATHER_VERSIONS);
            // Let PMWeather's own registration reject the addon and rethrow its failure.
            Throwable rejection = invokeRegister(addonHelperCls, addonInfoCls, addonInfo);
            // If PMWeather accepts the registration anyway, rejection is null and an
            // IllegalStateException is thrown instead.
            throw asRuntime(rejection);
        }
    }

    /** Ask PMWeather's {@code AddonInfo#checkCompatibility}, tolerantly: a Boolean result is used as is;
     * any other result, or a reflective failure, counts as compatible. */
    private static boolean isCompatible(Class<?> addonInfoCls, Object addonInfo) {
        try {
            Object result = addonInfoCls.getMethod("checkCompatibility").invoke(addonInfo);
            // Only a Boolean false marks the addon incompatible; null or any other result type
            // counts as compatible.
            return !(result instanceof Boolean b) || b;
        } catch (ReflectiveOperationException e) {
            LogHelper.warn("Could not run PMWeather's addon compatibility check: {}", e.toString());
            return true; // Don't pre-reject on a shape mismatch.
        }
    }

    /** Call {@code AddonHelper.registerAddon(addonInfo)}; return null on success, or the underlying
     * failure (unwrapping a {@link InvocationTargetException} to its cause). */
    private static Throwable invokeRegister(Class<?> addonHelperCls, Class<?> addonInfoCls, Object addonInfo) {
        try {
            addonHelperCls.getMethod("registerAddon", addonInfoCls).invoke(null, addonInfo);
            return null;
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside registerAddon so the real cause is logged or
            // rethrown.
            return e.getCause() != null ? e.getCause() : e;
        } catch (ReflectiveOperationException e) {
            return e;
        }
    }

    private static RuntimeException asRuntime(Throwable t) {
        if (t == null) {
            return new IllegalStateException("PMWeather reported this addon as incompatible but accepted the registration");
        }
        // Runtime exceptions pass through unchanged; checked ones are wrapped so they can be
        // thrown from register.
        return (t instanceof RuntimeException e) ? e : new RuntimeException(t);
    }
}
