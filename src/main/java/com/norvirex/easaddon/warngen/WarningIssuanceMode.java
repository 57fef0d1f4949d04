package com.norvirex.easaddon.warngen;

import com.norvirex.easaddon.config.ServerConfig;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server-policy flag for who can issue warnings.
 */
public enum WarningIssuanceMode {
    /** Automatic and manual issuance both allowed. */
    BOTH_ENABLED,
    /** Manual issuance disabled. */
    MANUAL_DISABLED,
    /** Automatic issuance disabled. */
    AUTO_DISABLED,
    /** Automatic issuance suspended while any town staff is online. */
    AUTO_FALLBACK_WHEN_NO_TOWN_OPS_ONLINE;

    public static boolean isAutoIssuanceCurrentlyAllowed() {
        WarningIssuanceMode mode = ServerConfig.warningIssuanceMode;
        // Only automatic issuance is decided here; BOTH_ENABLED and MANUAL_DISABLED both allow it.
        if (mode == AUTO_DISABLED) return false;
        if (mode == AUTO_FALLBACK_WHEN_NO_TOWN_OPS_ONLINE) {
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            // In fallback mode, auto issuance resumes only when no town staff is online.
            if (TownStaffOnline.isAnyOnline(srv)) return false;
        }
        return true;
    }
}
