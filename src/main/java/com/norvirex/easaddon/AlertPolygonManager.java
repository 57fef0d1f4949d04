package com.norvirex.easaddon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Manages the warning polygons shown by each radar overlay position.
 *
 * Keyed by the overlay's BlockPos; each position holds at most one polygon per storm id.
 */
public class AlertPolygonManager {
    private static final Map<BlockPos, List<AlertPolygon>> polygonMap = new ConcurrentHashMap<>();

    /**
     * Add a polygon at an overlay position, replacing any polygon of the same storm there.
     */
    public static void addPolygon(BlockPos pos, AlertPolygon polygon) {
        List<AlertPolygon> list = polygonMap.computeIfAbsent(pos.immutable(), k -> new ArrayList<>());
        list.removeIf(existing -> existing.stormId == polygon.stormId);
        list.add(polygon);
    }

    /**
     * The polygons at an overlay position, as a snapshot: later changes do not show in it.
     * An unknown position gives an empty list.
     */
    public static List<AlertPolygon> getPolygonsAt(BlockPos pos) {
        List<AlertPolygon> list = polygonMap.get(pos);
        return list == null ? List.of() : List.copyOf(list);
    }

    public static void removePolygonByStormId(BlockPos pos, long stormId) {
        List<AlertPolygon> list = polygonMap.get(pos);
        if (list == null) return;
        list.removeIf(p -> p.stormId == stormId);
        // Empty lists are dropped so stale positions do not collect.
        if (list.isEmpty()) polygonMap.remove(pos);
    }

    /**
     * Keep only the polygons whose storm id is in keepIds; an empty set removes them all.
     */
    public static void retainPolygons(BlockPos pos, Set<Long> keepIds) {
        List<AlertPolygon> list = polygonMap.get(pos);
        if (list == null) return;
        list.removeIf(p -> !keepIds.contains(p.stormId));
        if (list.isEmpty()) polygonMap.remove(pos);
    }

    /** Drop every polygon of an overlay position (the overlay block was removed). */
    public static void clearPolygons(BlockPos pos) {
        polygonMap.remove(pos);
    }
}
