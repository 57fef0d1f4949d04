package com.norvirex.easaddon.severe;

import java.util.List;
import java.util.UUID;

/**
 * Immutable snapshot of a single issued watch.
 * Used by {@link SevereWatchManager} to track active watches in memory.
 */
public record SevereWatchStatus(
        /** Stable UUID for the watch within this session. */
        UUID id,
        /** Watch type. */
        WatchType type,
        /** Dimension the watch is active in. */
        String dimension,
        /** Game tick when the watch was issued. */
        long issuedTick,
        /** Game tick at which the watch expires. */
        long expiresTick,
        /** The town names affected by this watch. */
        List<String> affectedTowns,
        /** Risk level that triggered the watch (6 = PDS). */
        int riskLevel,
        /** Whether this is a PDS watch. */
        boolean isPDS,
        /** Sequential watch number. */
        int watchNumber
) {
    /**
     * This type is separate from WatchBox.WatchType and WarningLevel. The manager maps
     * TORNADO_WATCH to their tornado values, and every other value to their severe-thunderstorm
     * values.
     */
    public enum WatchType {
        TORNADO_WATCH,
        SEVERE_THUNDERSTORM_WATCH
    }
}
