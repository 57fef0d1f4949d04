package com.norvirex.easaddon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Manages forecast track polygons per radar BlockPos.
 * 
 * The map is keyed by radar BlockPos, allowing each radar block to
 * independently store forecast polygons.
 * Also tracks when watches were last issued per storm.
 */
public class ForecastTrackManager {
    // Map from radar BlockPos → list of forecast track polygons for that location
    private static final Map<BlockPos, List<ForecastTrackPolygon>> trackMap = new ConcurrentHashMap<>();
    // Map from stormId → epoch millis of last watch alert (for per-storm cooldown)
    private static final Map<Long, Long> watchIssuedTimes = new ConcurrentHashMap<>();
    
    /**
     * Add or update a forecast track polygon for a specific radar position.
     * If a polygon with the same stormId already exists at that position, it will be replaced.
     */
    public static void addTrack(BlockPos pos, ForecastTrackPolygon track) {
        // Replacing by stormId keeps at most one polygon per storm per radar. The updated polygon
        // moves to the end of the list.
        List<ForecastTrackPolygon> list = trackMap.computeIfAbsent(pos, k -> new ArrayList<>());
        // Remove any existing entry with the same stormId to avoid duplicates
        list.removeIf(existing -> existing.stormId == track.stormId);
        // Add the updated polygon
        list.add(track);
    }
    
    /**
     * Get all forecast track polygons for a specific radar position.
     */
    public static Collection<ForecastTrackPolygon> getTracksAt(BlockPos pos) {
        // Callers get the stored list itself, not a copy. An unknown position gives an immutable
        // empty list, which callers cannot add to.
        return trackMap.getOrDefault(pos, Collections.emptyList());
    }
    
    /**
     * Clear all forecast track polygons for a specific radar position.
     */
    public static void clearTracks(BlockPos pos) {
        trackMap.remove(pos);
    }
    
    /**
     * Remove a specific forecast track polygon by stormId from a radar position.
     */
    public static void removeTrack(BlockPos pos, long stormId) {
        List<ForecastTrackPolygon> list = trackMap.get(pos);
        if (list != null) {
            list.removeIf(track -> track.stormId == stormId);
            // Dropping empty lists keeps the map from collecting stale radar positions, and
            // getTracksAt then falls back to the empty list.
            if (list.isEmpty()) {
                trackMap.remove(pos);
            }
        }
    }

    /**
     * Remove all tracks at this position whose stormId is not in the keepIds set.
     * If the list becomes empty as a result, removes the position entry entirely.
     */
    public static void retainTracks(BlockPos pos, Set<Long> keepIds) {
        List<ForecastTrackPolygon> list = trackMap.get(pos);
        if (list == null) return;
        // An empty keepIds removes every track and then the position entry.
        list.removeIf(track -> !keepIds.contains(track.stormId));
        if (list.isEmpty()) {
            trackMap.remove(pos);
        }
    }

    /** Returns true if a watch was already issued for this storm within cooldownMs milliseconds. */
    public static boolean hasRecentWatch(long stormId, long cooldownMs) {
        Long lastIssued = watchIssuedTimes.get(stormId);
        // A storm that was never marked has no cooldown.
        if (lastIssued == null) return false;
        // For example, a storm marked at 10000 and checked at 14000 with a 5000 ms cooldown gives
        // 4000 < 5000, so true. Once exactly cooldownMs has passed, the result is false.
        return System.currentTimeMillis() - lastIssued < cooldownMs;
    }

    /** Records the current time as the watch-issued timestamp for a storm. */
    public static void markWatchIssued(long stormId) {
        // This overwrites any earlier time, so each call restarts the storm's cooldown.
        watchIssuedTimes.put(stormId, System.currentTimeMillis());
    }

    /** Clears watch history for a specific storm. */
    public static void clearWatchHistory(long stormId) {
        watchIssuedTimes.remove(stormId);
    }

    /** Clears all watch history. */
    public static void clearAllWatchHistory() {
        watchIssuedTimes.clear();
    }
}
