/*
 * Keeps client-side copies of convective outlooks and watch boxes in static maps keyed by station
 * name, live until cleared. Each station holds at most one outlook per type, so a newer one of the
 * same type replaces the older. Single updates and whole-station snapshots both write here.
 */
package com.norvirex.easaddon.spc.network;

import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.WatchBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SPCClientData {
    private static final Map<String, Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook>> stationOutlooks = new ConcurrentHashMap<>();
    private static final Map<String, List<WatchBox>> stationWatches = new ConcurrentHashMap<>();

    public static void updateOutlook(String stationName, ConvectiveOutlook outlook) {
        stationOutlooks.computeIfAbsent(stationName, k -> new ConcurrentHashMap<>())
                .put(outlook.getOutlookType(), outlook);
    }

    /**
     * Removing by watch number before adding makes a repeated number replace the earlier box,
     * while cancelled true only removes it; cancelling an unknown number changes nothing.
     */
    public static void updateWatch(String stationName, WatchBox watch, boolean cancelled) {
        List<WatchBox> watches = stationWatches.computeIfAbsent(stationName, k -> new ArrayList<>());

        watches.removeIf(w -> w.getWatchNumber() == watch.getWatchNumber());

        if (!cancelled) {
            watches.add(watch);
        }
    }

    public static ConvectiveOutlook getOutlook(String stationName, ConvectiveOutlook.OutlookType type) {
        Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks = stationOutlooks.get(stationName);
        return outlooks != null ? outlooks.get(type) : null;
    }

    /**
     * A known station gets the stored list itself, so caller changes alter the cache; an unknown
     * one gets a new empty list that is not stored.
     */
    public static List<WatchBox> getWatches(String stationName) {
        return stationWatches.getOrDefault(stationName, new ArrayList<>());
    }

    public static Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> getAllOutlooks(String stationName) {
        // As with getWatches, an unknown station yields a new empty HashMap that is not kept.
        return stationOutlooks.getOrDefault(stationName, new HashMap<>());
    }

    public static void clearStation(String stationName) {
        stationOutlooks.remove(stationName);
        stationWatches.remove(stationName);
    }

    public static void clearAll() {
        stationOutlooks.clear();
        stationWatches.clear();
    }

    /**
     * Outlooks are merged: null values are skipped and types missing from the argument keep their
     * cached value. Watches replace the list with a copy, so later changes to the argument do not
     * reach the cache.
     */
    public static void cacheStationData(String stationName,
                                        Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks,
                                        List<WatchBox> watches) {
        Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> map =
            stationOutlooks.computeIfAbsent(stationName, k -> new ConcurrentHashMap<>());
        for (Map.Entry<ConvectiveOutlook.OutlookType, ConvectiveOutlook> e : outlooks.entrySet()) {
            if (e.getValue() != null) {
                map.put(e.getKey(), e.getValue());
            }
        }
        stationWatches.put(stationName, new ArrayList<>(watches));
    }
}
