/*
 * Holds one active warning as an immutable record: storm identity and dimension, position and
 * motion, a rotated rectangle for the alert area, display text, timing, and issuer data for manual
 * alerts. The compact constructor replaces a null issuer name, vertex list or EAS position with an
 * empty or zero value, so later readers and the codec can use these three without null checks.
 * forAuto builds auto entries with the manual-only fields defaulted, and withManualArea returns a
 * copy that differs only in vertices and EAS position. STREAM_CODEC writes every component in a
 * fixed order and decode reads them back in that same order, so adding or moving a field means
 * changing both sides together.
 */
package com.norvirex.easaddon.weather;

import com.norvirex.easaddon.WarningLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Compact, serializable record describing a single active warning.
 */
public record WarningEntry(
    UUID id,
    long stormId,
    String dimension,
    WarningLevel level,
    int stormType,              // 2 = tropical
    int stormStage,
    float width,                // storm width
    double posX, double posY, double posZ,
    double velX, double velZ,   // storm velocity vector
    float movementDirDeg,
    int movementSpeedMph,
    float polyHalfWidth,
    float polyHalfLength,
    float polyRotationDeg,
    String fullText,            // pre-formatted hover content
    String headline,            // short status line
    long issuedGameTime,
    long lastUpdatedGameTime,
    boolean isManual,           // true for manually issued warnings
    UUID issuerUuid,            // null for auto-generated
    String issuerName,          // empty for auto-generated
    long expiresGameTime,       // 0 = dynamic lifetime, else explicit expiry
    List<BlockPos> manualVertices, // explicit polygon vertices; empty = derive from storm
    long anchoredStormId,       // 0 if unanchored
    net.minecraft.core.BlockPos easBlockPos  // EAS source position; ZERO if missing
) {
    /**
     * Only these three components are normalized; every other component is stored as given, and
     * encode calls level.ordinal() directly, so level must not be null when an entry is sent.
     */
    public WarningEntry {
        if (issuerName == null) issuerName = "";
        if (manualVertices == null) manualVertices = Collections.emptyList();
        if (easBlockPos == null) easBlockPos = net.minecraft.core.BlockPos.ZERO;
    }

    /** Squared distance from a point in the XZ plane. */
    public double squaredDistanceTo(double x, double z) {
        // Squared distance avoids a square root, so compare it with a squared radius. Example:
        // posX=10, posZ=0 against the point (13, 4) gives dx=-3 and dz=-4, so the result is
        // 9+16=25, which means the point lies within a radius of 5.
        double dx = posX - x;
        double dz = posZ - z;
        return dx * dx + dz * dz;
    }

    /**
     * Convenience factory for an auto-generated (EAS-emitted) warning.
     * Sets {@code isManual=false} and the manual-only fields to safe defaults
     * so call-sites only need to supply the auto-specific geometry + text.
     */
    public static WarningEntry forAuto(UUID id, long stormId, String dimension, WarningLevel level,
                                        int stormType, int stormStage, float width,
                                        double posX, double posY, double posZ,
                                        double velX, double velZ,
                                        float movementDirDeg, int movementSpeedMph,
                                        float polyHalfWidth, float polyHalfLength, float polyRotationDeg,
                                        String fullText, String headline,
                                        long issuedGameTime, long lastUpdatedGameTime) {
        // Arguments are positional and must match the record header exactly; the trailing defaults
        // are isManual=false, no issuer, an empty name, expiresGameTime 0 (dynamic lifetime), no
        // vertices, anchoredStormId 0 and easBlockPos ZERO.
        return new WarningEntry(
            id, stormId, dimension, level,
            stormType, stormStage, width,
            posX, posY, posZ,
            velX, velZ,
            movementDirDeg, movementSpeedMph,
            polyHalfWidth, polyHalfLength, polyRotationDeg,
            fullText, headline,
            issuedGameTime, lastUpdatedGameTime,
            false, null, "", 0L,
            Collections.emptyList(),
            0L,                                           // anchoredStormId (unanchored)
            net.minecraft.core.BlockPos.ZERO             // easBlockPos (auto warnings don't have one)
        );
    }

    /**
     * Builder convenience: return a copy of this entry with manual vertices + EAS
     * position filled in (used after the county trim produces new geometry).
     */
    public WarningEntry withManualArea(java.util.List<net.minecraft.core.BlockPos> verts,
                                        net.minecraft.core.BlockPos eas) {
        // Every other component, including isManual and the issuer fields, is copied unchanged, so
        // a manual entry stays manual; a null verts or eas becomes an empty list or ZERO through
        // the compact constructor.
        return new WarningEntry(id, stormId, dimension, level,
            stormType, stormStage, width,
            posX, posY, posZ, velX, velZ,
            movementDirDeg, movementSpeedMph,
            polyHalfWidth, polyHalfLength, polyRotationDeg,
            fullText, headline, issuedGameTime, lastUpdatedGameTime,
            isManual, issuerUuid, issuerName, expiresGameTime,
            verts, anchoredStormId, eas);
    }

    /**
     * Wire layout mixes fixed-width UUIDs, floats, doubles and packed positions with
     * variable-length ints and longs for ids, counts and times, plus length-prefixed strings.
     */
    public static final StreamCodec<FriendlyByteBuf, WarningEntry> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public void encode(FriendlyByteBuf buf, WarningEntry e) {
                buf.writeUUID(e.id);
                buf.writeVarLong(e.stormId);
                buf.writeUtf(e.dimension);
                // The level travels as its enum ordinal, so both sides need the WarningLevel
                // constants in the same order; reordering the constants changes what each sent
                // ordinal means.
                buf.writeVarInt(e.level.ordinal());
                buf.writeVarInt(e.stormType);
                buf.writeVarInt(e.stormStage);
                buf.writeFloat(e.width);
                buf.writeDouble(e.posX);
                buf.writeDouble(e.posY);
                buf.writeDouble(e.posZ);
                buf.writeDouble(e.velX);
                buf.writeDouble(e.velZ);
                buf.writeFloat(e.movementDirDeg);
                buf.writeVarInt(e.movementSpeedMph);
                buf.writeFloat(e.polyHalfWidth);
                buf.writeFloat(e.polyHalfLength);
                buf.writeFloat(e.polyRotationDeg);
                buf.writeUtf(e.fullText);
                buf.writeUtf(e.headline);
                buf.writeVarLong(e.issuedGameTime);
                buf.writeVarLong(e.lastUpdatedGameTime);
                buf.writeBoolean(e.isManual);
                // A presence flag comes before the optional issuer UUID, so decode can tell
                // whether a UUID follows and return null when it does not.
                buf.writeBoolean(e.issuerUuid != null);
                if (e.issuerUuid != null) buf.writeUUID(e.issuerUuid);
                buf.writeUtf(e.issuerName == null ? "" : e.issuerName);
                buf.writeVarLong(e.expiresGameTime);
                // Manual vertices — encoded as varint count + count * packed BlockPos long.
                java.util.List<net.minecraft.core.BlockPos> verts = e.manualVertices();
                // The count goes first so decode knows how many packed longs follow; an auto entry
                // whose polygon was not trimmed writes only a zero count.
                buf.writeVarInt(verts.size());
                for (net.minecraft.core.BlockPos p : verts) {
                    buf.writeLong(p.asLong());
                }
                buf.writeVarLong(e.anchoredStormId);
                // Written as a fixed 8-byte long rather than a varint, matching the readLong in
                // decode.
                buf.writeLong(e.easBlockPos == null ? 0L : e.easBlockPos.asLong());
            }
            @Override
            public WarningEntry decode(FriendlyByteBuf buf) {
                UUID id = buf.readUUID();
                long stormId = buf.readVarLong();
                String dim = buf.readUtf();
                WarningLevel lvl = WarningLevel.fromOrdinal(buf.readVarInt());
                int stormType = buf.readVarInt();
                int stormStage = buf.readVarInt();
                float w = buf.readFloat();
                double posX = buf.readDouble();
                double posY = buf.readDouble();
                double posZ = buf.readDouble();
                double velX = buf.readDouble();
                double velZ = buf.readDouble();
                float dir = buf.readFloat();
                int speed = buf.readVarInt();
                float phw = buf.readFloat();
                float phl = buf.readFloat();
                float prot = buf.readFloat();
                String fullText = buf.readUtf();
                String headline = buf.readUtf();
                long issued = buf.readVarLong();
                long lastUpd = buf.readVarLong();
                boolean isManual = buf.readBoolean();
                // Mirrors the flag-then-UUID layout from encode; issuerName always follows on the
                // wire, even when it is empty.
                UUID issuer = buf.readBoolean() ? buf.readUUID() : null;
                String issuerName = buf.readUtf();
                long expires = buf.readVarLong();
                // Manual vertices
                int vCount = buf.readVarInt();
                // A zero count yields the immutable empty list, which the loop below never adds
                // to; a positive count gets a mutable list presized to that count, and a negative
                // count makes the ArrayList constructor throw IllegalArgumentException.
                java.util.List<net.minecraft.core.BlockPos> verts =
                    vCount == 0 ? Collections.emptyList()
                               : new ArrayList<>(vCount);
                for (int i = 0; i < vCount; i++) {
                    verts.add(net.minecraft.core.BlockPos.of(buf.readLong()));
                }
                long anchored = buf.readVarLong();
                // Always read as a packed long, so a decoded entry always carries a concrete
                // position.
                net.minecraft.core.BlockPos easPos = net.minecraft.core.BlockPos.of(buf.readLong());
                // Argument order follows the record header, which must stay aligned with the read
                // order above.
                return new WarningEntry(id, stormId, dim, lvl, stormType, stormStage, w,
                    posX, posY, posZ, velX, velZ, dir, speed,
                    phw, phl, prot, fullText, headline,
                    issued, lastUpd, isManual, issuer, issuerName, expires,
                    verts, anchored, easPos);
            }
        };
}
