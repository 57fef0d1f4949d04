/*
 * Holds every SPC station for the world in a string-keyed map and persists it through the game's
 * saved-data storage under a fixed name. get fetches the instance from the level's data storage;
 * through the factory it either creates an empty instance or loads one from a tag. save writes a
 * list of key/data compounds, and load reads that same layout back. Each mutator marks the data
 * dirty so the change is written on the next world save.
 */
package com.norvirex.easaddon.spc;

import com.norvirex.easaddon.spc.data.SPCStationData;
import com.norvirex.easaddon.util.LogHelper;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Manages the storage of SPC station data for the entire world.
 * Uses the SavedData system to persist data.
 */
public class SPCSavedData extends SavedData {

    private static final String DATA_NAME = "easaddon_spc_data";

    private final Map<String, SPCStationData> stations = new HashMap<>();

    public SPCSavedData() {
        super();
    }

    /**
     * Loading constructor used by the factory; the lookup provider is not used.
     */
    public SPCSavedData(CompoundTag tag, HolderLookup.Provider provider) {
        this.load(tag);
    }

    public static SPCSavedData create() {
        return new SPCSavedData();
    }

    public static SavedData.Factory<SPCSavedData> factory() {
        return new SavedData.Factory<>(
            SPCSavedData::create,
            SPCSavedData::new
        );
    }

    /**
     * Returns the instance held in the level's data storage, so callers using the same storage
     * share one map.
     */
    public static SPCSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            factory(),
            DATA_NAME
        );
    }

    /**
     * An entry that throws while being read is logged and skipped, and the rest still load; a tag
     * without a stations list leaves the map empty.
     */
    private void load(CompoundTag tag) {
        stations.clear();

        if (tag.contains("stations", Tag.TAG_LIST)) {
            ListTag stationList = tag.getList("stations", Tag.TAG_COMPOUND);
            for (int i = 0; i < stationList.size(); i++) {
                try {
                    CompoundTag stationTag = stationList.getCompound(i);
                    String key = stationTag.getString("key");
                    SPCStationData data = new SPCStationData(stationTag.getCompound("data"));
                    stations.put(key, data);
                } catch (Exception e) {
                    LogHelper.error("Failed to load SPC station: {}", e.getMessage());
                }
            }
        }

        LogHelper.info("Loaded {} SPC stations from world save", stations.size());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag stationList = new ListTag();

        for (Map.Entry<String, SPCStationData> entry : stations.entrySet()) {
            CompoundTag stationTag = new CompoundTag();
            stationTag.putString("key", entry.getKey());
            stationTag.put("data", entry.getValue().toNBT());
            stationList.add(stationTag);
        }

        tag.put("stations", stationList);

        LogHelper.info("Saved {} SPC stations to world save", stations.size());

        return tag;
    }

    /**
     * Returns a copy, so callers cannot add or remove entries without going through the dirtying
     * mutators, though the station objects themselves are shared.
     */
    public Map<String, SPCStationData> getAllStations() {
        return new HashMap<>(stations);
    }

    /**
     * Replaces every entry rather than merging.
     */
    public void setAllStations(Map<String, SPCStationData> newStations) {
        stations.clear();
        stations.putAll(newStations);
        setDirty();
    }

    public SPCStationData getStation(String key) {
        return stations.get(key);
    }

    public void putStation(String key, SPCStationData data) {
        stations.put(key, data);
        setDirty();
    }

    public void removeStation(String key) {
        stations.remove(key);
        setDirty();
    }
}
