package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Manages hurricane warning zones for detector blocks
 */
public class HurricaneWarningManager {

    // Map of BlockPos to warning zones they're tracking
    private static final Map<BlockPos, List<HurricaneWarningZone>> warningZoneMap = new ConcurrentHashMap<>();

    // Coastal data for land/water calculations
    private static final Map<BlockPos, CoastalData> coastalDataMap = new ConcurrentHashMap<>();

    /**
     * Data class for coastal calculations
     */
    public static class CoastalData {
        /**
         * Both maps are keyed by pixel id, and setCoastalData always writes the two maps together.
         */
        public final Map<Long, Boolean> isLandMap = new ConcurrentHashMap<>();
        public final Map<Long, Float> distanceToWaterMap = new ConcurrentHashMap<>();
        public long lastUpdateTime = 0;

        public void clear() {
            isLandMap.clear();
            distanceToWaterMap.clear();
            lastUpdateTime = 0;
        }
    }

    /**
     * Add a warning zone to a detector block
     */
    public static void addWarningZone(BlockPos pos, HurricaneWarningZone zone) {
        // Keeps at most one zone per storm per detector. A newer zone for the same stormId
        // replaces the old one.
        List<HurricaneWarningZone> list = warningZoneMap.computeIfAbsent(pos, k -> new ArrayList<>());
        list.removeIf(existing -> existing.stormId == zone.stormId);
        list.add(zone);
    }

    /**
     * Get all warning zones affecting a detector block
     */
    public static Collection<HurricaneWarningZone> getWarningZonesAt(BlockPos pos) {
        // Returns the stored list itself, not a copy, so callers see later changes. Unknown
        // positions get an immutable empty list.
        return warningZoneMap.getOrDefault(pos, Collections.emptyList());
    }

    /**
     * Remove all warning zones affecting a detector block
     */
    public static void clearWarningZones(BlockPos pos) {
        // Drops the whole entry, so hasActiveWarnings becomes false for this position.
        warningZoneMap.remove(pos);
    }

    /**
     * Keep only the warning zones whose storm IDs are in the given set
     */
    public static void retainWarningZones(BlockPos pos, Set<Long> keepIds) {
        List<HurricaneWarningZone> list = warningZoneMap.get(pos);
        if (list == null)
            return;
        // An empty keepIds removes every zone but leaves an empty list mapped. hasActiveWarnings
        // still reports false because it checks isEmpty.
        list.removeIf(zone -> !keepIds.contains(zone.stormId));
    }

    /**
     * Get coastal data for a detector position
     */
    public static CoastalData getCoastalData(BlockPos pos) {
        // Creates the data on first access, so this never returns null.
        return coastalDataMap.computeIfAbsent(pos, k -> new CoastalData());
    }

    /**
     * Set coastal data for a specific pixel
     */
    public static void setCoastalData(BlockPos pos, long pixelId, boolean isLand, float distanceToWater) {
        CoastalData data = getCoastalData(pos);
        data.isLandMap.put(pixelId, isLand);
        data.distanceToWaterMap.put(pixelId, distanceToWater);
    }

    /**
     * Clear coastal data for a position
     */
    public static void clearCoastalData(BlockPos pos) {
        // Empties the existing data but keeps the map entry. Positions without data are not
        // created here.
        CoastalData data = coastalDataMap.get(pos);
        if (data != null) {
            data.clear();
        }
    }

    /**
     * Write warning zones data to NBT
     */
    public static void writeWarningZones(BlockPos pos, CompoundTag tag) {
        List<HurricaneWarningZone> zones = warningZoneMap.get(pos);
        // With no zones nothing is written, and any hurricaneWarnings key already in the tag is
        // left as it was.
        if (zones == null || zones.isEmpty())
            return;

        ListTag list = new ListTag();
        for (HurricaneWarningZone zone : zones) {
            CompoundTag zoneTag = new CompoundTag();
            zoneTag.putLong("stormId", zone.stormId);
            zoneTag.putDouble("stormCenterX", zone.stormCenterX);
            zoneTag.putDouble("stormCenterZ", zone.stormCenterZ);
            zoneTag.putDouble("stormWidth", zone.stormWidth);
            zoneTag.putDouble("directionAngle", zone.directionAngle);
            zoneTag.putInt("windspeed", zone.windspeed);
            zoneTag.putInt("category", zone.category);
            // Stored as an ordinal. Reordering WarningType changes the meaning of saved data, and
            // an ordinal out of range makes values()[...] throw when read back.
            zoneTag.putInt("warningType", zone.warningType.ordinal());
            zoneTag.putDouble("inlandDepth", zone.inlandDepth);
            zoneTag.putDouble("warningArcWidth", zone.warningArcWidth);
            zoneTag.putDouble("radarRange", zone.radarRange);
            list.add(zoneTag);
        }
        tag.put("hurricaneWarnings", list);
    }

    /**
     * Read warning zones data from NBT
     */
    public static void readWarningZones(BlockPos pos, CompoundTag tag) {
        if (!tag.contains("hurricaneWarnings"))
            return;

        ListTag list = tag.getList("hurricaneWarnings", Tag.TAG_COMPOUND);
        List<HurricaneWarningZone> zones = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            CompoundTag zoneTag = list.getCompound(i);

            // Get radar range from NBT, fallback to current config if not present
            double radarRange = zoneTag.contains("radarRange") ? zoneTag.getDouble("radarRange")
                    : Config.getRadarDisplayRange();

            // CompoundTag getters return 0 for missing keys, so an absent field reads as zero
            // rather than failing.
            HurricaneWarningZone zone = new HurricaneWarningZone(
                    zoneTag.getLong("stormId"),
                    zoneTag.getDouble("stormCenterX"),
                    zoneTag.getDouble("stormCenterZ"),
                    zoneTag.getDouble("stormWidth"),
                    zoneTag.getDouble("directionAngle"),
                    zoneTag.getInt("windspeed"),
                    zoneTag.getInt("category"),
                    HurricaneWarningZone.WarningType.values()[zoneTag.getInt("warningType")],
                    zoneTag.getDouble("inlandDepth"),
                    zoneTag.getDouble("warningArcWidth"),
                    radarRange);
            zones.add(zone);
        }

        // An empty or absent list leaves any zones already in memory for this position untouched.
        if (!zones.isEmpty()) {
            warningZoneMap.put(pos, zones);
        }
    }

    /**
     * Remove all warning zones for a specific storm ID from all detector positions
     */
    public static void removeAllForStorm(long stormId) {
        // Lists emptied here stay mapped to their positions.
        for (List<HurricaneWarningZone> zones : warningZoneMap.values()) {
            zones.removeIf(zone -> zone.stormId == stormId);
        }
    }

    /**
     * Check if a detector position has active warnings
     */
    public static boolean hasActiveWarnings(BlockPos pos) {
        List<HurricaneWarningZone> zones = warningZoneMap.get(pos);
        return zones != null && !zones.isEmpty();
    }

    /**
     * Get a copy of the warning zones for all detector positions
     */
    public static Map<BlockPos, List<HurricaneWarningZone>> getAllWarningZones() {
        // Shallow copy: the map is new, but each position's list is the same live list.
        return new HashMap<>(warningZoneMap);
    }
}
