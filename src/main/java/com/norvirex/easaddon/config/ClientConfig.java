/*
 * Defines the client-side NeoForge config entries, copies them into public static fields whenever
 * this spec loads or reloads, and exposes getters plus setters that write through to the spec and
 * save it. All entries share one builder, and SPEC is built only after every entry has been
 * defined. Setters change the cached field first, then the spec value, and then save, so in-memory
 * state moves even if persisting fails. The TTS server address follows discovered values through
 * applyDiscoveredTtsServerUrl until a manual entry marks it custom, after which only
 * setTtsServerUrl can change it.
 */
package com.norvirex.easaddon.config;

import com.norvirex.easaddon.util.LogHelper;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = "easaddon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientConfig {

    /**
     * Every define call below registers on this one builder in static-initializer order, which is
     * why SPEC has to be built after all of them.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Accepted range is 0.0 to 1.0 with a default of 1.0; getAlertVolume narrows the cached double
     * to float.
     */
    private static final ModConfigSpec.DoubleValue ALERT_VOLUME = BUILDER
            .comment("Volume of EAS alert sounds (0.0 = muted, 1.0 = full volume)")
            .defineInRange("alertVolume", 1.0, 0.0, 1.0);

    private static final ModConfigSpec.BooleanValue USE_INGAME_TIME = BUILDER
            .comment("Use in-game time instead of real world time in alerts")
            .define("useIngameTime", false);

    private static final ModConfigSpec.BooleanValue DISABLE_DEBUG_OUTPUT = BUILDER
            .comment("Disable debug messages in the log")
            .define("disableDebugOutput", false);

    private static final ModConfigSpec.DoubleValue TOM_VOLUME = BUILDER
            .comment("Volume of Tom TTS voice (0.0 = muted, 1.0 = full volume)")
            .defineInRange("tomVolume", 1.0, 0.0, 1.0);

    /** Default Tom TTS server address. */
    public static final String DEFAULT_TTS_SERVER_URL = "http://203.0.113.10:8080";

    /** Default endpoint publishing the recommended Tom TTS server address. */
    public static final String DEFAULT_TTS_DISCOVERY_URL =
            "https://raw.githubusercontent.com/exampleuser/easaddon-tts-server/main/tts-server.json";

    /**
     * Works with the custom flag below: while that flag is false, discovered addresses may
     * overwrite this value.
     */
    private static final ModConfigSpec.ConfigValue<String> TTS_SERVER_URL = BUILDER
            .comment("URL of the Tom TTS server.",
                    "Left alone, this tracks the recommended server published at ttsDiscoveryUrl.",
                    "Type your own address here and it will be treated as a deliberate choice and never overwritten.")
            .define("ttsServerUrl", DEFAULT_TTS_SERVER_URL);

    private static final ModConfigSpec.ConfigValue<String> TTS_DISCOVERY_URL = BUILDER
            .comment("Endpoint publishing the recommended Tom TTS server, so the address can be moved",
                    "without shipping a mod update. Fetched once per launch, in the background.",
                    "Expected body: {\"ttsServer\": \"http://host:port\"}",
                    "Blank this to opt out of the lookup entirely.")
            .define("ttsDiscoveryUrl", DEFAULT_TTS_DISCOVERY_URL);

    /**
     * Written by both setTtsServerUrl overloads and read on load; applyDiscoveredTtsServerUrl
     * checks the cached copy of this flag before touching the address.
     */
    private static final ModConfigSpec.BooleanValue TTS_SERVER_URL_CUSTOM = BUILDER
            .comment("Set automatically when you enter your own TTS server address.",
                    "While true, the discovery lookup will not touch ttsServerUrl.")
            .define("ttsServerUrlIsCustom", false);

    private static final ModConfigSpec.BooleanValue USE_NWR_ATTENTION_TONE = BUILDER
            .comment("Replace the stock alert sound with the authentic NOAA Weather Radio 1050 Hz attention tone")
            .define("useNwrAttentionTone", true);

    /**
     * Built last so it contains every entry defined above.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Cached copies start at the same defaults as the spec entries, so reads before the first load
     * event see the default behavior.
     */
    public static double alertVolume = 1.0;
    public static boolean useIngameTime = false;
    public static boolean disableDebugOutput = false;
    public static double tomVolume = 1.0;
    public static String ttsServerUrl = DEFAULT_TTS_SERVER_URL;
    public static String ttsDiscoveryUrl = DEFAULT_TTS_DISCOVERY_URL;
    /** Whether ttsServerUrl is the user's own choice or only a copy of the discovered one. */
    public static boolean ttsServerUrlIsCustom = false;
    // Default: use the NOAA Weather Radio attention tone instead of the stock alert sound
    public static boolean useNwrAttentionTone = true;

    @SubscribeEvent
    private static void onLoad(final ModConfigEvent event) {
        // The identity check skips config events for other specs, and Unloading is excluded so
        // values are re-read only on loading or reloading events.
        if (event.getConfig().getSpec() == SPEC && !(event instanceof ModConfigEvent.Unloading)) {
            LogHelper.info("Loading EASAddon Client Config");
            alertVolume = ALERT_VOLUME.get();
            useIngameTime = USE_INGAME_TIME.get();
            disableDebugOutput = DISABLE_DEBUG_OUTPUT.get();
            tomVolume = TOM_VOLUME.get();
            ttsServerUrl = TTS_SERVER_URL.get();
            ttsDiscoveryUrl = TTS_DISCOVERY_URL.get();
            ttsServerUrlIsCustom = TTS_SERVER_URL_CUSTOM.get();
            useNwrAttentionTone = USE_NWR_ATTENTION_TONE.get();
        }
    }

    /**
     * Any exception is logged and swallowed, so callers never see a save failure.
     */
    public static void save() {
        try {
            SPEC.save();
        } catch (Exception e) {
            LogHelper.warn("Failed to save EASAddon client config: {}", e.toString());
        }
    }

    public static boolean useNwrAttentionTone() {
        return useNwrAttentionTone;
    }

    public static void setUseNwrAttentionTone(boolean value) {
        // The cached field is assigned before the spec call, so it keeps the new value even if
        // setting or saving throws.
        useNwrAttentionTone = value;
        try {
            USE_NWR_ATTENTION_TONE.set(value);
            save();
        } catch (Exception ignored) {
        }
    }

    // Getters
    public static float getAlertVolume() { return (float) alertVolume; }
    public static boolean useIngameTime() { return useIngameTime; }
    public static boolean isDebugDisabled() { return disableDebugOutput; }

    // Persisted setters.
    public static void setAlertVolume(double value) {
        alertVolume = value;
        try {
            ALERT_VOLUME.set(value);
            save();
        } catch (Exception ignored) {
        }
    }

    public static void setUseIngameTime(boolean value) {
        useIngameTime = value;
        try {
            USE_INGAME_TIME.set(value);
            save();
        } catch (Exception ignored) {
        }
    }

    public static void setDisableDebugOutput(boolean value) {
        disableDebugOutput = value;
        try {
            DISABLE_DEBUG_OUTPUT.set(value);
            save();
        } catch (Exception ignored) {
        }
    }

    // Tom TTS getters
    public static float getTomVolume() { return (float) tomVolume; }
    public static String getTtsServerUrl() { return ttsServerUrl; }

    // Tom TTS setters
    public static void setTomVolume(double value) {
        tomVolume = value;
        try {
            TOM_VOLUME.set(value);
            save();
        } catch (Exception ignored) {
        }
    }

    public static String getTtsDiscoveryUrl() { return ttsDiscoveryUrl; }

    /** True when the user pointed the server at their own address. */
    public static boolean isTtsServerUrlCustom() { return ttsServerUrlIsCustom; }

    /**
     * Manual entry of the server address. Anything other than the default is
     * marked custom, so discovery leaves it alone from then on.
     */
    public static void setTtsServerUrl(String value) {
        // Custom means "differs from the default": passing exactly DEFAULT_TTS_SERVER_URL clears
        // the flag so discovery can update the address again, while any other string, including a
        // blank one, sets it.
        setTtsServerUrl(value, !DEFAULT_TTS_SERVER_URL.equals(value));
    }

    /**
     * Writes both the address and the flag to the spec before one save, so the two stay together
     * in the saved file.
     */
    public static void setTtsServerUrl(String value, boolean custom) {
        ttsServerUrl = value;
        ttsServerUrlIsCustom = custom;
        try {
            TTS_SERVER_URL.set(value);
            TTS_SERVER_URL_CUSTOM.set(custom);
            save();
        } catch (Exception ignored) {
        }
    }

    /**
     * Point the server at the address discovery just published. A no-op once the
     * user has chosen their own, so the lookup can never override a deliberate
     * local server.
     */
    public static void applyDiscoveredTtsServerUrl(String value) {
        // Discovery is ignored while the address is custom and when it returns null or only
        // whitespace; the custom flag itself is never changed here.
        if (ttsServerUrlIsCustom || value == null || value.isBlank()) {
            return;
        }
        // An unchanged address returns early, so a repeated discovery result causes no save.
        if (value.equals(ttsServerUrl)) {
            return;
        }
        ttsServerUrl = value;
        try {
            TTS_SERVER_URL.set(value);
            save();
        } catch (Exception ignored) {
        }
    }
}
