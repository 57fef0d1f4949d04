/*
 * Holds one forecast station's persistent state and saves it to and restores it from a Minecraft
 * NBT compound: its identity and area, the current convective outlook for each outlook type, the
 * list of issued watches, and per-type rate-limit bookkeeping. The CompoundTag constructor reads
 * exactly the keys that toNBT writes, so a new field must be added to both. Automated outlook
 * generation should call canAutoGenerate and then markOutlookUpdated. Both call
 * checkNewMinecraftDay first, which clears the daily counters and drops expired watches whenever
 * the day index changes.
 */
package com.norvirex.easaddon.spc.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class SPCStationData {
    private String stationName;
    private BlockPos stationPos;
    private String dimension;
    private int jurisdictionRadius;
    /**
     * At most one outlook per type; setting a type again replaces the earlier one.
     */
    private Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> currentOutlooks;
    private List<WatchBox> activeWatches;
    /**
     * Counts watches issued over the station's lifetime; it only grows and is saved with the
     * station.
     */
    private int watchCounter;

    /**
     * Day index (game time divided by 24000) when the daily counters were last reset; it starts at
     * 0, so no reset happens during day 0.
     */
    private long lastMinecraftDay;
    private Map<ConvectiveOutlook.OutlookType, Integer> updatesThisDay;
    private Map<ConvectiveOutlook.OutlookType, Long> lastUpdateGameTime;

    public SPCStationData(String stationName, BlockPos stationPos, String dimension, int jurisdictionRadius) {
        this.stationName = stationName;
        this.stationPos = stationPos;
        this.dimension = dimension;
        this.jurisdictionRadius = jurisdictionRadius;
        this.currentOutlooks = new HashMap<>();
        this.activeWatches = new ArrayList<>();
        this.watchCounter = 0;
        this.lastMinecraftDay = 0;
        this.updatesThisDay = new HashMap<>();
        this.lastUpdateGameTime = new HashMap<>();
    }

    public SPCStationData(CompoundTag tag) {
        this.stationName = tag.getString("stationName");
        this.stationPos = BlockPos.of(tag.getLong("stationPos"));
        this.dimension = tag.getString("dimension");
        this.jurisdictionRadius = tag.getInt("jurisdictionRadius");
        this.watchCounter = tag.getInt("watchCounter");
        this.lastMinecraftDay = tag.getLong("lastMinecraftDay");

        this.currentOutlooks = new HashMap<>();
        this.updatesThisDay = new HashMap<>();
        this.lastUpdateGameTime = new HashMap<>();

        // Each outlook type is looked up by its enum constant name, so only types present in the
        // tag are restored. A stored entry whose name no longer matches a constant is silently
        // skipped.
        if (tag.contains("outlooks")) {
            CompoundTag outlooksTag = tag.getCompound("outlooks");
            for (ConvectiveOutlook.OutlookType type : ConvectiveOutlook.OutlookType.values()) {
                if (outlooksTag.contains(type.name())) {
                    currentOutlooks.put(type, new ConvectiveOutlook(outlooksTag.getCompound(type.name())));
                }
            }
        }

        if (tag.contains("updatesThisDay")) {
            CompoundTag updatesTag = tag.getCompound("updatesThisDay");
            for (ConvectiveOutlook.OutlookType type : ConvectiveOutlook.OutlookType.values()) {
                if (updatesTag.contains(type.name())) {
                    updatesThisDay.put(type, updatesTag.getInt(type.name()));
                }
            }
        }

        if (tag.contains("lastUpdateGameTime")) {
            CompoundTag timesTag = tag.getCompound("lastUpdateGameTime");
            for (ConvectiveOutlook.OutlookType type : ConvectiveOutlook.OutlookType.values()) {
                if (timesTag.contains(type.name())) {
                    lastUpdateGameTime.put(type, timesTag.getLong(type.name()));
                }
            }
        }

        this.activeWatches = new ArrayList<>();
        // Type id 10 selects a list of compound tags, which matches what toNBT writes for each
        // watch.
        ListTag watchList = tag.getList("watches", 10);
        for (int i = 0; i < watchList.size(); i++) {
            activeWatches.add(new WatchBox(watchList.getCompound(i)));
        }
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("stationName", stationName);
        tag.putLong("stationPos", stationPos.asLong());
        tag.putString("dimension", dimension);
        tag.putInt("jurisdictionRadius", jurisdictionRadius);
        tag.putInt("watchCounter", watchCounter);
        tag.putLong("lastMinecraftDay", lastMinecraftDay);

        CompoundTag outlooksTag = new CompoundTag();
        for (Map.Entry<ConvectiveOutlook.OutlookType, ConvectiveOutlook> entry : currentOutlooks.entrySet()) {
            outlooksTag.put(entry.getKey().name(), entry.getValue().toNBT());
        }
        tag.put("outlooks", outlooksTag);

        CompoundTag updatesTag = new CompoundTag();
        for (Map.Entry<ConvectiveOutlook.OutlookType, Integer> entry : updatesThisDay.entrySet()) {
            updatesTag.putInt(entry.getKey().name(), entry.getValue());
        }
        tag.put("updatesThisDay", updatesTag);

        CompoundTag timesTag = new CompoundTag();
        for (Map.Entry<ConvectiveOutlook.OutlookType, Long> entry : lastUpdateGameTime.entrySet()) {
            timesTag.putLong(entry.getKey().name(), entry.getValue());
        }
        tag.put("lastUpdateGameTime", timesTag);

        ListTag watchList = new ListTag();
        for (WatchBox watch : activeWatches) {
            watchList.add(watch.toNBT());
        }
        tag.put("watches", watchList);

        return tag;
    }

    public void setOutlook(ConvectiveOutlook outlook) {
        currentOutlooks.put(outlook.getOutlookType(), outlook);
    }

    public void setOutlook(ConvectiveOutlook.OutlookType type, ConvectiveOutlook outlook) {
        currentOutlooks.put(type, outlook);
    }

    public ConvectiveOutlook getOutlook(ConvectiveOutlook.OutlookType type) {
        return currentOutlooks.get(type);
    }

    public void clearOutlooks() {
        currentOutlooks.clear();
    }

    /**
     * The returned number is the counter after the increment, so the first watch gets 1. This
     * matches what getNextWatchNumber reported just before the call.
     */
    public int issueWatch(WatchBox watch) {
        watchCounter++;
        activeWatches.add(watch);
        return watchCounter;
    }

    /**
     * Only the first watch with a matching number is cancelled, and it stays in the list. An
     * unknown number does nothing.
     */
    public void cancelWatch(int watchNumber) {
        for (WatchBox watch : activeWatches) {
            if (watch.getWatchNumber() == watchNumber) {
                watch.cancel();
                break;
            }
        }
    }

    public void cleanupExpiredWatches() {
        activeWatches.removeIf(WatchBox::isExpired);
    }

    public void cleanupExpiredWatches(long currentGameTime) {
        activeWatches.removeIf(watch -> watch.isExpired(currentGameTime));
    }

    /**
     * Check if a new Minecraft day has started and reset daily counters
     */
    public void checkNewMinecraftDay(long currentGameTime) {
        // A Minecraft day is 24000 ticks, so ticks 24000 through 47999 give day 1.
        long currentDay = currentGameTime / 24000L;

        if (currentDay != lastMinecraftDay) {
            lastMinecraftDay = currentDay;
            updatesThisDay.clear();
            // Clearing the last-update times makes every type fall back to time 0. From day 1
            // onward, game time is at least 24000, so the interval check passes for the first
            // update of each day.
            lastUpdateGameTime.clear();

            cleanupExpiredWatches();
        }
    }

    /**
     * A type must have daily updates left and at least its minimum interval since its last update.
     * Example for DAY1 on day 1: after an update at 30000, calls at 37999 are refused, 38000 and
     * 46000 succeed, and then the limit of 3 refuses the rest of the day. On day 0 the default
     * last time of 0 blocks DAY2 and DAY3 entirely, and blocks DAY1 until tick 8000.
     */
    public boolean canAutoGenerate(ConvectiveOutlook.OutlookType type, long currentGameTime) {
        checkNewMinecraftDay(currentGameTime);

        int updatesAllowed = getMaxUpdatesPerDay(type);
        int currentUpdates = updatesThisDay.getOrDefault(type, 0);

        if (currentUpdates >= updatesAllowed) {
            return false;
        }

        long lastUpdate = lastUpdateGameTime.getOrDefault(type, 0L);
        long minInterval = getMinUpdateInterval(type);

        return (currentGameTime - lastUpdate) >= minInterval;
    }

    private int getMaxUpdatesPerDay(ConvectiveOutlook.OutlookType type) {
        // This switch expression has no default, so adding an outlook type will not compile until
        // it gets a case here and in getMinUpdateInterval.
        return switch (type) {
            case DAY1 -> 3;
            case DAY2, DAY3 -> 1;
        };
    }

    private long getMinUpdateInterval(ConvectiveOutlook.OutlookType type) {
        return switch (type) {
            case DAY1 -> 8000L;
            case DAY2, DAY3 -> 24000L;
        };
    }

    /**
     * Increments the count without checking the limit, so a caller that skips canAutoGenerate can
     * push the count past the maximum. getUpdatesRemaining then clamps the result at zero.
     */
    public void markOutlookUpdated(ConvectiveOutlook.OutlookType type, long currentGameTime) {
        checkNewMinecraftDay(currentGameTime);

        int current = updatesThisDay.getOrDefault(type, 0);
        updatesThisDay.put(type, current + 1);
        lastUpdateGameTime.put(type, currentGameTime);
    }

    public int getUpdatesRemaining(ConvectiveOutlook.OutlookType type, long currentGameTime) {
        checkNewMinecraftDay(currentGameTime);

        int max = getMaxUpdatesPerDay(type);
        int current = updatesThisDay.getOrDefault(type, 0);
        return Math.max(0, max - current);
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public BlockPos getStationPos() {
        return stationPos;
    }

    public String getDimension() {
        return dimension;
    }

    public int getJurisdictionRadius() {
        return jurisdictionRadius;
    }

    public void setJurisdictionRadius(int radius) {
        this.jurisdictionRadius = radius;
    }

    public Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> getCurrentOutlooks() {
        // Returns a copy of the map, so callers cannot add or remove entries in the station's map.
        // The outlook objects inside are still shared.
        return new HashMap<>(currentOutlooks);
    }

    /**
     * Filters the stored list with the watch's own isActive check. Cancelled or expired watches
     * may still remain in the stored list until a cleanup removes them.
     */
    public List<WatchBox> getActiveWatches() {
        List<WatchBox> active = new ArrayList<>();
        for (WatchBox watch : activeWatches) {
            if (watch.isActive()) {
                active.add(watch);
            }
        }
        return active;
    }

    public List<WatchBox> getActiveWatches(long currentGameTime) {
        List<WatchBox> active = new ArrayList<>();
        for (WatchBox watch : activeWatches) {
            if (watch.isActive(currentGameTime)) {
                active.add(watch);
            }
        }
        return active;
    }

    /**
     * Unlike getActiveWatches, this returns every stored watch without filtering, as a new list.
     */
    public List<WatchBox> getAllWatches() {
        return new ArrayList<>(activeWatches);
    }

    public int getWatchCounter() {
        return watchCounter;
    }

    /**
     * Only a preview: it does not reserve the number, so two callers can see the same value before
     * either calls issueWatch.
     */
    public int getNextWatchNumber() {
        return watchCounter + 1;
    }

    public long getLastMinecraftDay() {
        return lastMinecraftDay;
    }
}
