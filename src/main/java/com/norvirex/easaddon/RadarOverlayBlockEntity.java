package com.norvirex.easaddon;

import com.norvirex.easaddon.cyclone.HurricaneWarningManager;
import com.norvirex.easaddon.cyclone.HurricaneWarningZone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity of the radar overlay.
 *
 * The server keeps the shapes in {@link AlertPolygonManager}, {@link ForecastTrackManager} and
 * {@link HurricaneWarningManager} under this position; the update tag carries them to the client
 * copy, which holds them in fields for {@code RadarOverlayRenderer}. Nothing is saved with the
 * chunk: the managers live in memory and are refilled by the warning code.
 */
public class RadarOverlayBlockEntity extends BlockEntity {

    // Client copy: what the renderer draws, replaced on every update.
    private List<AlertPolygon> polygons = List.of();
    private List<ForecastTrackPolygon> forecastTracks = List.of();
    private List<HurricaneWarningZone> warningZones = List.of();

    public RadarOverlayBlockEntity(BlockPos pos, BlockState state) {
        super(RegistryHandler.RADAR_OVERLAY_BE.get(), pos, state);
    }

    public List<AlertPolygon> getPolygons() { return polygons; }
    public List<ForecastTrackPolygon> getForecastTracks() { return forecastTracks; }
    public List<HurricaneWarningZone> getWarningZones() { return warningZones; }

    /** True when the client copy has nothing to draw. */
    public boolean isEmpty() {
        return polygons.isEmpty() && forecastTracks.isEmpty() && warningZones.isEmpty();
    }

    /** Mark changed and send the current shapes to the clients. */
    public void requestClientUpdate() {
        setChanged();
        if (level != null) {
            // Flag 2 sends the update to clients without notifying neighbours.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    // ─────────────────────────────────────────────────
    //  Client sync
    // ─────────────────────────────────────────────────

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The lists are always written, even empty, so a client drops shapes that were removed.
        ListTag polys = new ListTag();
        for (AlertPolygon p : AlertPolygonManager.getPolygonsAt(worldPosition)) {
            polys.add(p.save());
        }
        tag.put("alertPolygons", polys);

        ListTag tracks = new ListTag();
        for (ForecastTrackPolygon t : new ArrayList<>(ForecastTrackManager.getTracksAt(worldPosition))) {
            tracks.add(writeTrack(t));
        }
        tag.put("forecastTracks", tracks);

        // Writes "hurricaneWarnings" only when the position has zones; absent means none.
        HurricaneWarningManager.writeWarningZones(worldPosition, tag);
        return tag;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        List<AlertPolygon> polys = new ArrayList<>();
        ListTag polyList = tag.getList("alertPolygons", Tag.TAG_COMPOUND);
        for (int i = 0; i < polyList.size(); i++) {
            polys.add(AlertPolygon.load(polyList.getCompound(i)));
        }
        List<ForecastTrackPolygon> tracks = new ArrayList<>();
        ListTag trackList = tag.getList("forecastTracks", Tag.TAG_COMPOUND);
        for (int i = 0; i < trackList.size(); i++) {
            tracks.add(readTrack(trackList.getCompound(i)));
        }
        polygons = List.copyOf(polys);
        forecastTracks = List.copyOf(tracks);
        warningZones = List.copyOf(readZones(tag));
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet's tag is built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private static CompoundTag writeTrack(ForecastTrackPolygon track) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("stormId", track.stormId);
        tag.putBoolean("isWatch", track.isWatch);
        tag.putInt("category", track.category);
        tag.putFloat("radius", track.stormRadiusNormalized);
        ListTag segs = new ListTag();
        for (ForecastTrackPolygon.TrackSegment s : track.segments) {
            CompoundTag st = new CompoundTag();
            st.putDouble("sx", s.startX);
            st.putDouble("sz", s.startZ);
            st.putDouble("ex", s.endX);
            st.putDouble("ez", s.endZ);
            st.putInt("minutes", s.minutesFromNow);
            segs.add(st);
        }
        tag.put("segments", segs);
        return tag;
    }

    private static ForecastTrackPolygon readTrack(CompoundTag tag) {
        ListTag segs = tag.getList("segments", Tag.TAG_COMPOUND);
        List<ForecastTrackPolygon.TrackSegment> segments = new ArrayList<>(segs.size());
        for (int i = 0; i < segs.size(); i++) {
            CompoundTag st = segs.getCompound(i);
            segments.add(new ForecastTrackPolygon.TrackSegment(st.getDouble("sx"), st.getDouble("sz"),
                    st.getDouble("ex"), st.getDouble("ez"), st.getInt("minutes")));
        }
        return new ForecastTrackPolygon(tag.getLong("stormId"), segments, tag.getBoolean("isWatch"),
                tag.getInt("category"), tag.getFloat("radius"));
    }

    /**
     * Reads the list written by {@link HurricaneWarningManager#writeWarningZones} into this copy
     * only. The manager's own readWarningZones would store them in its shared map and keeps the
     * old zones when the list is absent, so a client would never see zones cleared.
     */
    private static List<HurricaneWarningZone> readZones(CompoundTag tag) {
        List<HurricaneWarningZone> zones = new ArrayList<>();
        ListTag list = tag.getList("hurricaneWarnings", Tag.TAG_COMPOUND);
        HurricaneWarningZone.WarningType[] types = HurricaneWarningZone.WarningType.values();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag z = list.getCompound(i);
            int type = z.getInt("warningType");
            zones.add(new HurricaneWarningZone(z.getLong("stormId"), z.getDouble("stormCenterX"),
                    z.getDouble("stormCenterZ"), z.getDouble("stormWidth"), z.getDouble("directionAngle"),
                    z.getInt("windspeed"), z.getInt("category"),
                    types[type >= 0 && type < types.length ? type : 0],
                    z.getDouble("inlandDepth"), z.getDouble("warningArcWidth"),
                    z.contains("radarRange") ? z.getDouble("radarRange") : Config.getRadarDisplayRange()));
        }
        return zones;
    }
}
