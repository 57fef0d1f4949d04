/*
 * Keeps manual warnings for one level in a map keyed by warning id, so they are saved with the
 * level and survive restarts. getOrCreate fetches the instance from the level's data storage; it
 * builds it through load when stored data exists and otherwise starts empty. addEntry and
 * removeEntry change the map and mark it dirty so the game later calls save. rehydrateInto is run
 * against a ServerWarningRegistry to restore the stored warnings and prune expired ones. toNbt and
 * fromNbt are the codec pair behind save and load, and fromNbt always rebuilds entries as manual.
 */
package com.norvirex.easaddon.warngen;

import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.util.LogHelper;
import com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Level persistence for manual warnings, stored under the data name
 * {@code easaddon_warngen}.
 *
 * <p>Only manual warnings get persisted; anything else passed to
 * {@link #addEntry(WarningEntry)} is ignored.
 *
 * <p>{@link #rehydrateInto(ServerLevel, ServerWarningRegistry)} submits the
 * non-expired entries back into the registry and their polygons to the radar overlays.
 */
public class WarnGenSavedData extends SavedData {

    /**
     * Storage key for this data; renaming it would leave previously saved warnings unread.
     */
    private static final String DATA_NAME = "easaddon_warngen";

    /**
     * Keyed by warning id, so re-adding an entry with the same id replaces the stored copy instead
     * of duplicating it.
     */
    private final Map<UUID, WarningEntry> entries = new HashMap<>();

    /**
     * computeIfAbsent returns the instance already cached for this level, otherwise deserializes
     * through load, otherwise constructs an empty one.
     */
    public static WarnGenSavedData getOrCreate(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WarnGenSavedData::new, WarnGenSavedData::load, null),
                DATA_NAME
        );
    }

    /**
     * Null and non-manual entries return before the map changes, so they never mark the data
     * dirty.
     */
    public void addEntry(WarningEntry e) {
        if (e == null || !e.isManual()) return;
        entries.put(e.id(), e);
        setDirty();
    }

    /**
     * Marks dirty only when an entry was actually removed, so unknown ids cause no rewrite.
     */
    public void removeEntry(UUID id) {
        if (id == null) return;
        if (entries.remove(id) != null) setDirty();
    }

    /**
     * Submit every non-expired entry to the registry as a manual warning, and
     * evict entries whose expiry has passed. Expired entries are dropped
     * from this SavedData so they don't accumulate forever.
     */
    public void rehydrateInto(ServerLevel level, ServerWarningRegistry registry) {
        // Expiry is compared against level game time, the same clock the entries' issued and
        // expiry fields are recorded in.
        long now = level.getGameTime();
        // Ids are collected here and removed after the loop, because removing from the map while
        // iterating its values would throw.
        List<UUID> expired = new ArrayList<>();
        for (WarningEntry e : entries.values()) {
            // An expiry of 0 or less means the warning never expires; with expiry 24000, time
            // 24000 keeps the entry and time 24001 drops it.
            if (e.expiresGameTime() > 0L && now > e.expiresGameTime()) {
                expired.add(e.id());
                continue;
            }
            // Each entry is guarded separately so one failure does not stop the rest; a failed
            // entry stays stored and is retried on the next call.
            try {
                registry.submitManual(e);
                // The overlays keep polygons in memory only, so they are put back as at issue.
                WarnGenNetworkPackets.addPolygonToRadarOverlays(level, e.easBlockPos(), e.stormId(), e.level(),
                        e.posX(), e.posZ(), e.polyHalfWidth(), e.polyHalfLength(), e.polyRotationDeg(),
                        e.stormType(), e.stormStage(), e.manualVertices());
            } catch (Throwable t) {
                // Failures are only logged at debug level, so they are easy to miss.
                LogHelper.debug("Failed to rehydrate manual warning {}: {}",
                        e.id(), t.getMessage());
            }
        }
        // Dirty is set only when something was pruned, avoiding a rewrite on every call.
        if (!expired.isEmpty()) {
            for (UUID id : expired) entries.remove(id);
            setDirty();
        }
    }

    // ── Persistence ──────────────────────────────────────────────────────

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (WarningEntry e : entries.values()) {
            list.add(toNbt(e));
        }
        // Every stored entry is written, including expired ones that rehydrateInto has not pruned
        // yet.
        tag.put("entries", list);
        return tag;
    }

    /**
     * A missing list yields empty data, and any entry that throws while decoding is skipped
     * silently, so one bad record cannot prevent the level from loading.
     */
    public static WarnGenSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        WarnGenSavedData data = new WarnGenSavedData();
        if (!tag.contains("entries")) return data;
        ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                WarningEntry e = fromNbt(list.getCompound(i));
                if (e != null) data.entries.put(e.id(), e);
            } catch (Throwable ignored) {}
        }
        return data;
    }

    // ── NBT codec for WarningEntry ───────────────────────────────────────

    private static CompoundTag toNbt(WarningEntry e) {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", e.id());
        t.putLong("stormId", e.stormId());
        t.putString("dim", e.dimension());
        t.putInt("level", e.level().ordinal());
        t.putInt("stormType", e.stormType());
        t.putInt("stormStage", e.stormStage());
        t.putFloat("width", e.width());
        t.putDouble("posX", e.posX());
        t.putDouble("posY", e.posY());
        t.putDouble("posZ", e.posZ());
        t.putDouble("velX", e.velX());
        t.putDouble("velZ", e.velZ());
        t.putFloat("dir", e.movementDirDeg());
        t.putInt("speed", e.movementSpeedMph());
        t.putFloat("phw", e.polyHalfWidth());
        t.putFloat("phl", e.polyHalfLength());
        t.putFloat("prot", e.polyRotationDeg());
        t.putString("fullText", e.fullText());
        t.putString("headline", e.headline());
        t.putLong("issued", e.issuedGameTime());
        t.putLong("lastUpd", e.lastUpdatedGameTime());
        // Written only when present; fromNbt reads an absent key back as null.
        if (e.issuerUuid() != null) t.putUUID("issuer", e.issuerUuid());
        // A null name is stored as "", so it reloads as an empty string rather than null.
        t.putString("issuerName", e.issuerName() == null ? "" : e.issuerName());
        t.putLong("expires", e.expiresGameTime());
        ListTag verts = new ListTag();
        for (BlockPos p : e.manualVertices()) {
            CompoundTag vt = new CompoundTag();
            // Each vertex is packed into one long by asLong and unpacked with BlockPos.of in
            // fromNbt.
            vt.putLong("p", p.asLong());
            verts.add(vt);
        }
        t.put("verts", verts);
        t.putLong("anchored", e.anchoredStormId());
        // A null position is written as 0L, and fromNbt decodes that into a non-null BlockPos, so
        // null does not survive a round trip.
        t.putLong("easPos", e.easBlockPos() == null ? 0L : e.easBlockPos().asLong());
        return t;
    }

    private static WarningEntry fromNbt(CompoundTag t) {
        // A record without an id gets a fresh random one, so it still gets its own map key.
        UUID id = t.hasUUID("id") ? t.getUUID("id") : UUID.randomUUID();
        long stormId = t.getLong("stormId");
        String dim = t.getString("dim");
        // Severity is stored by ordinal, so reordering WarningLevel constants would change the
        // meaning of saved warnings.
        WarningLevel lvl = WarningLevel.fromOrdinal(t.getInt("level"));
        int stormType = t.getInt("stormType");
        int stormStage = t.getInt("stormStage");
        float width = t.getFloat("width");
        double posX = t.getDouble("posX");
        double posY = t.getDouble("posY");
        double posZ = t.getDouble("posZ");
        double velX = t.getDouble("velX");
        double velZ = t.getDouble("velZ");
        float dir = t.getFloat("dir");
        int speed = t.getInt("speed");
        float phw = t.getFloat("phw");
        float phl = t.getFloat("phl");
        float prot = t.getFloat("prot");
        String fullText = t.getString("fullText");
        String headline = t.getString("headline");
        long issued = t.getLong("issued");
        long lastUpd = t.getLong("lastUpd");
        UUID issuer = t.hasUUID("issuer") ? t.getUUID("issuer") : null;
        String issuerName = t.getString("issuerName");
        long expires = t.getLong("expires");
        List<BlockPos> verts;
        // Records without vertices reload with an immutable empty list.
        if (t.contains("verts")) {
            ListTag list = t.getList("verts", Tag.TAG_COMPOUND);
            verts = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                verts.add(BlockPos.of(list.getCompound(i).getLong("p")));
            }
        } else {
            verts = Collections.emptyList();
        }
        long anchored = t.getLong("anchored");
        BlockPos easPos = BlockPos.of(t.getLong("easPos"));
        return new WarningEntry(
                id, stormId, dim, lvl, stormType, stormStage, width,
                posX, posY, posZ, velX, velZ, dir, speed,
                phw, phl, prot,
                fullText, headline, issued, lastUpd, /*manual*/ true, issuer, issuerName,
                expires, verts, anchored, easPos
        );
    }
}
