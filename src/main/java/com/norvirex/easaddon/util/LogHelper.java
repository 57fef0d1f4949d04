package com.norvirex.easaddon.util;

import com.norvirex.easaddon.EASAddon;
import com.norvirex.easaddon.config.ClientConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Utility class for logging that respects the debug.disabled config setting
 */
public class LogHelper {

    /**
     * Check if debug logging is disabled (client-side only)
     * @return true if debug logging should be disabled
     */
    private static boolean isDebugDisabled() {
        // Only the client reads ClientConfig; a dedicated server never consults it, so all logging
        // there always goes through.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
                // If the config cannot be read, logging stays on instead of failing the log call.
                return ClientConfig.isDebugDisabled();
            } catch (Exception e) {
                // Config could not be read, default to enabled
                return false;
            }
        }
        return false; // Server-side: always enabled
    }

    /**
     * Log debug message if debug logging is not disabled
     */
    public static void debug(String message) {
        // Every level below, including warn and error, is muted together when the client sets
        // debug.disabled, not only debug.
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.debug(message);
        }
    }

    /**
     * Log debug message with arguments if debug logging is not disabled
     */
    public static void debug(String message, Object... args) {
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.debug(message, args);
        }
    }

    /**
     * Log debug message with throwable if debug logging is not disabled
     */
    public static void debug(String message, Throwable throwable) {
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.debug(message, throwable);
        }
    }

    /**
     * Log info message if debug logging is not disabled
     */
    public static void info(String message) {
        // Info output follows the same switch as debug, so it disappears once debug.disabled is
        // set on the client.
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.info(message);
        }
    }

    /**
     * Log info message with arguments if debug logging is not disabled
     */
    public static void info(String message, Object... args) {
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.info(message, args);
        }
    }

    /**
     * Log warning message if debug logging is not disabled
     */
    public static void warn(String message) {
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.warn(message);
        }
    }

    /**
     * Log warning message with arguments if debug logging is not disabled
     */
    public static void warn(String message, Object... args) {
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.warn(message, args);
        }
    }

    /**
     * Log error message if debug logging is not disabled
     */
    public static void error(String message) {
        // Errors are also suppressed when debug is disabled on the client.
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.error(message);
        }
    }

    /**
     * Log error message with arguments if debug logging is not disabled
     */
    public static void error(String message, Object... args) {
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.error(message, args);
        }
    }

    /**
     * Log error message with throwable if debug logging is not disabled
     */
    public static void error(String message, Throwable throwable) {
        if (!isDebugDisabled()) {
            EASAddon.LOGGER.error(message, throwable);
        }
    }
}
