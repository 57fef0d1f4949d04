package com.norvirex.easaddon.warngen.network;

import com.norvirex.easaddon.AlertPolygon;
import com.norvirex.easaddon.AlertPolygonManager;
import com.norvirex.easaddon.AlertSoundHelper;
import com.norvirex.easaddon.EasTransmitterItem;
import com.norvirex.easaddon.RadarOverlayBlockEntity;
import com.norvirex.easaddon.RegistryHandler;
import com.norvirex.easaddon.ServerStormManager;
import com.norvirex.easaddon.TrackedStorm;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownAlertHelper;
import com.norvirex.easaddon.util.LogHelper;
import com.norvirex.easaddon.util.PolygonMath;
import com.norvirex.easaddon.warngen.NWSJurisdictionHelper;
import com.norvirex.easaddon.warngen.WarnGenAuditLog;
import com.norvirex.easaddon.warngen.WarnGenLevelRequirements;
import com.norvirex.easaddon.warngen.WarnGenOptions;
import com.norvirex.easaddon.warngen.WarnGenPermissions;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Network packets for the WarnGen manual warning system.
 */
public class WarnGenNetworkPackets {

    /**
     * Used only when a radar's computed range is not positive.
     */
    private static final double DEFAULT_RADAR_RANGE = 2048.0;
    private static final long AUTO_CANCEL_INTERVAL_TICKS = 40L; // 2 seconds

    /**
     * Server-to-client packet carrying the limits the WarnGen screen should apply.
     */
    public record OpenWarnGenScreenPacket(BlockPos easBlockPos, int maxVertices, int maxDurationMin,
                                          double mapRangeBlocks, boolean stormAnchoringRequired) implements CustomPacketPayload {
        public static final Type<OpenWarnGenScreenPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("easaddon", "warngen_open_screen"));

        public static final StreamCodec<ByteBuf, OpenWarnGenScreenPacket> STREAM_CODEC =
                StreamCodec.of(OpenWarnGenScreenPacket::encode, OpenWarnGenScreenPacket::decode);

        /**
         * The write order is the wire format, and decode must read the same fields in the same
         * order. BlockPos travels packed into one long.
         */
        private static void encode(ByteBuf buf, OpenWarnGenScreenPacket p) {
            buf.writeLong(p.easBlockPos.asLong());
            buf.writeInt(p.maxVertices);
            buf.writeInt(p.maxDurationMin);
            buf.writeDouble(p.mapRangeBlocks);
            buf.writeBoolean(p.stormAnchoringRequired);
        }

        private static OpenWarnGenScreenPacket decode(ByteBuf buf) {
            return new OpenWarnGenScreenPacket(
                    BlockPos.of(buf.readLong()),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readDouble(),
                    buf.readBoolean());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(OpenWarnGenScreenPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> com.norvirex.easaddon.warngen.client.WarnGenClientHandler.openScreen(packet));
        }
    }

    /**
     * headline and body travel on the wire, but doIssue regenerates both and never reads these.
     */
    public record IssueWarningPacket(BlockPos easBlockPos, int warningLevelOrdinal, List<BlockPos> vertices,
                                     int durationMinutes, String headline, String body, long anchoredStormId,
                                     WarnGenOptions options) implements CustomPacketPayload {
        public static final Type<IssueWarningPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("easaddon", "warngen_issue_warning"));

        public static final StreamCodec<ByteBuf, IssueWarningPacket> STREAM_CODEC =
                StreamCodec.of(IssueWarningPacket::encode, IssueWarningPacket::decode);

        private static void encode(ByteBuf buf, IssueWarningPacket p) {
            buf.writeLong(p.easBlockPos.asLong());
            buf.writeInt(p.warningLevelOrdinal);
            buf.writeInt(p.vertices.size());
            for (BlockPos v : p.vertices) {
                buf.writeLong(v.asLong());
            }
            buf.writeInt(p.durationMinutes);
            ByteBufCodecs.STRING_UTF8.encode(buf, p.headline);
            ByteBufCodecs.STRING_UTF8.encode(buf, p.body);
            buf.writeLong(p.anchoredStormId);
            // Always write a fully-populated options block; null → defaults.
            (p.options != null ? p.options : WarnGenOptions.defaults()).encode(buf);
        }

        private static IssueWarningPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            int lvl = buf.readInt();
            int n = buf.readInt();
            // The capacity is capped by the bytes actually left, at 8 per vertex, so a huge count
            // from the wire cannot preallocate a huge list. A negative count gives capacity 0 and
            // skips the loop. Example: n = 1,000,000 with 24 readable bytes reserves room for 3.
            // The loop still reads n longs, and Netty throws once the buffer runs out.
            List<BlockPos> verts = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes() / Long.BYTES)));
            for (int i = 0; i < n; i++) {
                verts.add(BlockPos.of(buf.readLong()));
            }
            int duration = buf.readInt();
            String headline = ByteBufCodecs.STRING_UTF8.decode(buf);
            String body = ByteBufCodecs.STRING_UTF8.decode(buf);
            long stormId = buf.readLong();
            WarnGenOptions opts = WarnGenOptions.decode(buf);
            return new IssueWarningPacket(pos, lvl, verts, duration, headline, body, stormId, opts);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(IssueWarningPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> handleServer(packet, context));
        }
    }

    /**
     * Only failures are reported here, since doIssue sends the success message. Packets from a
     * non-server player or a non-server level are dropped.
     */
    public static void handleServer(IssueWarningPacket packet, IPayloadContext context) {
        Player p = context.player();
        if (!(p instanceof ServerPlayer player)) {
            return;
        }
        Level currentLevel = player.level();
        if (!(currentLevel instanceof ServerLevel level)) {
            return;
        }
        IssueResult result = doIssue(player, level, packet);
        if (!result.success) {
            player.sendSystemMessage(Component.literal("§c[WarnGen] " + result.message));
        }
    }

    public record CancelWarningPacket(UUID warningId, String reason) implements CustomPacketPayload {
        public static final Type<CancelWarningPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("easaddon", "warngen_cancel_warning"));

        public static final StreamCodec<ByteBuf, CancelWarningPacket> STREAM_CODEC =
                StreamCodec.of(CancelWarningPacket::encode, CancelWarningPacket::decode);

        private static void encode(ByteBuf buf, CancelWarningPacket p) {
            buf.writeLong(p.warningId.getMostSignificantBits());
            buf.writeLong(p.warningId.getLeastSignificantBits());
            // A null reason is written as an empty string, so decode never produces null.
            ByteBufCodecs.STRING_UTF8.encode(buf, p.reason == null ? "" : p.reason);
        }

        private static CancelWarningPacket decode(ByteBuf buf) {
            long hi = buf.readLong();
            long lo = buf.readLong();
            String reason = ByteBufCodecs.STRING_UTF8.decode(buf);
            return new CancelWarningPacket(new UUID(hi, lo), reason);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(CancelWarningPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                Player p = context.player();
                if (!(p instanceof ServerPlayer player)) {
                    return;
                }
                Level currentLevel = player.level();
                if (!(currentLevel instanceof ServerLevel level)) {
                    return;
                }
                WarnGenNetworkPackets.handleCancelOnServer(player, level, packet.warningId(), packet.reason());
            });
        }
    }

    /**
     * Edit an existing manual warning's polygon / level / duration in place.
     * The warning keeps its id. Server operators, the original issuer, or anyone
     * allowed to issue from the warning's EAS block may modify it.
     */
    public record UpdateWarningPacket(UUID warningId, int warningLevelOrdinal, List<BlockPos> vertices,
                                      int durationMinutes, WarnGenOptions options)
            implements CustomPacketPayload {
        public static final Type<UpdateWarningPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("easaddon", "warngen_update_warning"));

        public static final StreamCodec<ByteBuf, UpdateWarningPacket> STREAM_CODEC =
                StreamCodec.of(UpdateWarningPacket::encode, UpdateWarningPacket::decode);

        private static void encode(ByteBuf buf, UpdateWarningPacket p) {
            buf.writeLong(p.warningId.getMostSignificantBits());
            buf.writeLong(p.warningId.getLeastSignificantBits());
            buf.writeInt(p.warningLevelOrdinal);
            buf.writeInt(p.vertices.size());
            for (BlockPos v : p.vertices) {
                buf.writeLong(v.asLong());
            }
            buf.writeInt(p.durationMinutes);
            (p.options != null ? p.options : WarnGenOptions.defaults()).encode(buf);
        }

        private static UpdateWarningPacket decode(ByteBuf buf) {
            long hi = buf.readLong();
            long lo = buf.readLong();
            int lvl = buf.readInt();
            int n = buf.readInt();
            // Same capacity cap as IssueWarningPacket.decode: at most readableBytes / 8 slots, and
            // never negative.
            List<BlockPos> verts = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes() / Long.BYTES)));
            for (int i = 0; i < n; i++) {
                verts.add(BlockPos.of(buf.readLong()));
            }
            int duration = buf.readInt();
            WarnGenOptions opts = WarnGenOptions.decode(buf);
            return new UpdateWarningPacket(new UUID(hi, lo), lvl, verts, duration, opts);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(UpdateWarningPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                Player p = context.player();
                if (!(p instanceof ServerPlayer player)) {
                    return;
                }
                Level currentLevel = player.level();
                if (!(currentLevel instanceof ServerLevel level)) {
                    return;
                }
                IssueResult result = doUpdate(player, level, packet);
                if (!result.success) {
                    player.sendSystemMessage(Component.literal("§c[WarnGen] " + result.message));
                }
            });
        }
    }

    /**
     * warningId is null on every failure and is set only on success.
     */
    public record IssueResult(boolean success, String message, UUID warningId) {
    }

    /**
     * Validates, then issues a new manual warning. The checks run in this order: enabled, mode,
     * permission, rate limit, level, distance, vertex count, area, simplicity, convexity, vertex
     * range, anchoring, jurisdiction, overlap. The first failure returns its message. Only after
     * all pass is the entry registered, drawn, broadcast, audited and persisted. The success
     * message is sent from here.
     */
    public static IssueResult doIssue(ServerPlayer player, ServerLevel level, IssueWarningPacket packet) {
        if (!ServerConfig.warngenEnabled) {
            return new IssueResult(false, "WarnGen is disabled on this server.", null);
        }
        // The server's warning mode must allow manual issuance.
        if (!WarnGenPermissions.isManualIssuanceAllowedByMode()) {
            return new IssueResult(false, "Manual warnings are disabled by server policy.", null);
        }
        if (!WarnGenPermissions.canIssue(player, level, packet.easBlockPos())) {
            return new IssueResult(false,
                    "WarnGen access denied. You must be a server op, the EAS block owner, an authorized user, or the town mayor/operator.", null);
        }
        ServerWarningRegistry registry = ServerWarningRegistry.getInstance();
        long currentTick = level.getGameTime();
        // Rate limit
        String rl = WarnGenAuditLog.getInstance().checkRateLimit(player.getUUID(), currentTick, registry);
        if (rl != null) {
            return new IssueResult(false, rl, null);
        }
        WarningLevel lvl;
        try {
            // If fromOrdinal throws, or returns null or NONE, the result is the same "Invalid
            // warning level" rejection.
            lvl = WarningLevel.fromOrdinal(packet.warningLevelOrdinal);
        } catch (Exception e) {
            lvl = WarningLevel.NONE;
        }
        if (lvl == null || lvl == WarningLevel.NONE) {
            return new IssueResult(false, "Invalid warning level.", null);
        }
        // Distance gate — the issuer must be near the EAS block.
        double distSq = packet.easBlockPos.distSqr(player.blockPosition());
        // Both sides are squared, so no square root is needed.
        if (distSq > ServerConfig.warngenMaxBlockInteractRangeSqr) {
            return new IssueResult(false,
                    "You must be near the EAS block to issue warnings.", null);
        }
        // Polygon validation
        List<BlockPos> verts = packet.vertices;
        if (verts == null || verts.size() < ServerConfig.warngenMinVertices) {
            return new IssueResult(false, "Polygon needs at least " + ServerConfig.warngenMinVertices + " vertices.", null);
        }
        if (verts.size() > ServerConfig.warngenMaxVertices) {
            return new IssueResult(false, "Polygon has too many vertices (max " + ServerConfig.warngenMaxVertices + ").", null);
        }
        // Area cap (config is in chunks, 256 blocks² each).
        double areaBlocks = PolygonMath.area(verts);
        // Example: a cap of 16 chunks allows 4096 blocks², such as a 64 × 64 square.
        double maxAreaBlocks = ServerConfig.warngenMaxAreaChunks * 256.0;
        if (areaBlocks > maxAreaBlocks) {
            return new IssueResult(false,
                    String.format("Polygon area %.0f exceeds max %.0f blocks².", areaBlocks, maxAreaBlocks), null);
        }
        // Self-intersection
        if (!PolygonMath.isSimple(verts)) {
            return new IssueResult(false, "Polygon edges may not cross.", null);
        }
        // Optional strict-convex check (server config).
        if (ServerConfig.warngenEnforceConvex && !PolygonMath.isConvex(verts)) {
            return new IssueResult(false, "Polygon must be convex.", null);
        }
        // Distance from any vertex to the EAS block must be <= max issue range.
        double maxRangeSq = (double) ServerConfig.warngenMaxIssueRangeBlocks * ServerConfig.warngenMaxIssueRangeBlocks;
        if (PolygonMath.maxVertexDistanceSqFrom(verts, packet.easBlockPos) > maxRangeSq) {
            return new IssueResult(false,
                    "Polygon vertices are too far from the EAS block (max "
                            + ServerConfig.warngenMaxIssueRangeBlocks + " blocks).", null);
        }
        TrackedStorm anchored = null;
        // 0 means the client chose no storm. An id the manager doesn't know also leaves anchored
        // null.
        if (packet.anchoredStormId != 0) {
            anchored = ServerStormManager.getInstance().getStorm(packet.anchoredStormId);
        }

        // Storm-anchoring requirement (server config): the warning must be tied to a
        // live storm inside the polygon. Statements are exempt.
        boolean anchoringRequired = ServerConfig.warngenStormAnchoringRequired;
        if (anchoringRequired && lvl != WarningLevel.STATEMENT) {
            if (anchored == null) {
                // No storm chosen by the caller: pick the best qualifying storm inside the polygon.
                anchored = findStormInsidePolygon(level, verts, lvl);
            }
            if (anchored == null) {
                boolean anyInside = anyStormInsidePolygon(level, verts);
                if (!anyInside) {
                    return new IssueResult(false,
                            "No active storm is inside the drawn polygon.", null);
                }
                return new IssueResult(false,
                        "No storm in the polygon meets criteria for " + lvl.getShortCode()
                                + " (" + WarnGenLevelRequirements.describeRequirement(lvl) + ").", null);
            }
            // Anchored storm must actually support this level.
            if (!WarnGenLevelRequirements.stormSupportsLevel(anchored, lvl)) {
                return new IssueResult(false,
                        "Anchored storm doesn't meet criteria for " + lvl.getShortCode()
                                + " (" + WarnGenLevelRequirements.describeRequirement(lvl) + ").", null);
            }
            Vec3 sp = anchored.getPosition();
            // Only the storm center's X and Z are tested.
            if (!PolygonMath.containsPoint(verts, sp.x, sp.z)) {
                return new IssueResult(false,
                        "Anchored storm is not inside the drawn polygon.", null);
            }
            IssueResult classConflict = anchorClassConflict(registry, anchored, lvl, null);
            if (classConflict != null) return classConflict;
        }
        // Jurisdiction enforcement / trim. The EAS block's NWS office (or the polygon's
        // best-fit office) defines the issuance area. In trim mode the polygon is clipped
        // to the jurisdiction; otherwise it is validated against it.
        String enfDim = level.dimension().location().toString();
        // nwsOffice may be null when the EAS block belongs to no office.
        Town nwsOffice = NWSJurisdictionHelper.getIssuingOffice(packet.easBlockPos(), enfDim);
        // From here on, the overlap test, the geometry and the stored vertices all use the
        // possibly trimmed polygon.
        if (ServerConfig.warngenTrimToCounties) {
            // Trim mode: clip the polygon to the issuing office's area rather than
            // rejecting it, falling back to the polygon's office when the block has none.
            Town office = nwsOffice != null ? nwsOffice
                    : NWSJurisdictionHelper.officeForPolygon(verts, enfDim);
            List<BlockPos> trimmed = NWSJurisdictionHelper.applyTrim(verts, office, enfDim);
            // Fewer than the minimum vertices after trimming means no usable part of the polygon
            // lay inside the jurisdiction.
            if (trimmed.size() < ServerConfig.warngenMinVertices) {
                return new IssueResult(false,
                        "The warning lies entirely outside the allowed jurisdiction.", null);
            }
            verts = trimmed;
        } else {
            // Strict only when enforcement is on and warning outside one's own jurisdiction is
            // disallowed.
            boolean strict = ServerConfig.warngenNWSJurisdictionEnforcement
                    && !ServerConfig.warngenAllowWarnOutsideOwnJurisdiction;
            String jErr = NWSJurisdictionHelper.validateCountyJurisdiction(
                    verts, nwsOffice, enfDim, strict);
            if (jErr != null) {
                return new IssueResult(false, jErr, null);
            }
            // The anchored storm may not sit inside another office's jurisdiction.
            if (anchored != null) {
                IssueResult foreignAnchor = foreignAnchorRefusal(anchored, nwsOffice, enfDim);
                if (foreignAnchor != null) return foreignAnchor;
            }
        }
        // Cross-office overlap check (applied after trim so we test the actual area).
        for (WarningEntry existing : registry.getAllManual()) {
            // Entries with fewer than 3 vertices cannot overlap anything, so they are skipped.
            if (existing.manualVertices() == null || existing.manualVertices().size() < 3) continue;
            if (!enfDim.equals(existing.dimension())) continue;
            // Entries without an EAS block are never tested for overlap.
            if (existing.easBlockPos() == null || BlockPos.ZERO.equals(existing.easBlockPos())) continue;
            // Only cross-office overlaps are blocked.
            Town existingOffice = NWSJurisdictionHelper.getIssuingOffice(existing.easBlockPos(), enfDim);
            // Only a non-null office equal to this block's office is exempt. If either office is
            // null the pair counts as cross-office, so two office-less warnings that overlap still
            // block each other.
            if (existingOffice != null && existingOffice.equals(nwsOffice)) continue; // same office OK
            if (PolygonMath.polygonsOverlap(verts, existing.manualVertices())) {
                String who = existingOffice != null ? existingOffice.getName() : "another NWS office";
                return new IssueResult(false,
                        "The polygon overlaps an active warning already issued by " + who
                                + ". Only one NWS office can cover any given area at a time.", null);
            }
        }
        // Clamped to the range 1 to max. 0 becomes 1, and 500 with a 60-minute cap becomes 60. A
        // cap below 1 still yields 1.
        int duration = Math.max(1, Math.min(packet.durationMinutes, ServerConfig.warngenMaxDurationMinutes));
        // Polygon centroid + bounding box for radar overlay
        double[] obb = PolygonMath.orientedBoundingBox(verts);
        double centerX = obb[0];
        double centerZ = obb[1];
        float halfW = (float) obb[2];
        float halfL = (float) obb[3];
        // Compute rotation toward movement direction if anchored, else use OBB long-axis.
        float rotation = anchored != null
                ? (float) Math.toDegrees(Math.atan2(anchored.getVelocity().x, -anchored.getVelocity().z))
                : (float) obb[4];
        // Build a WarningEntry keyed by a synthetic storm id derived from the warning id.
        UUID id = UUID.randomUUID();
        // The sign bit is forced on, so this id is always negative. Radar overlays store the
        // polygon under it, and edits and cancellations later remove the overlay polygon by the
        // same id. Example: low bits 0x0000000000001234 become 0x8000000000001234.
        long syntheticStormId = id.getLeastSignificantBits() | 0x8000000000000000L; // sign bit set
        String dim = level.dimension().location().toString();
        String issuerName = player.getName().getString();
        // Headline and body are generated server-side; the packet's headline/body are ignored.
        Vec3 textStormPos = anchored != null
                ? anchored.getPosition()
                : new Vec3(centerX, player.getY(), centerZ);
        GeneratedText generated = generateWarningComponent(level, lvl, anchored, textStormPos,
                packet.easBlockPos, duration, packet.options());
        String headline = generated.headline();
        String body = generated.body();
        body = body + "\n\nIssued by " + issuerName + " via WARNGEN";
        Vec3 anchorVel = anchored != null ? anchored.getVelocity() : Vec3.ZERO;
        int speed = anchored != null ? anchored.getMovementSpeedMPH() : 0;
        // There are 1200 ticks per minute (20 per second), so a 30-minute warning expires 36000
        // ticks after issue. The long literal keeps the product in long.
        long expiresGameTime = currentTick + (duration * 1200L);
        // A width of 50 with no storm matches the text generator's default. The vertices are
        // copied into an unmodifiable list, so the entry doesn't share the local list. The issue
        // time and update time both start at now.
        com.norvirex.easaddon.weather.WarningEntry entry = new com.norvirex.easaddon.weather.WarningEntry(
                id, syntheticStormId, dim, lvl,
                anchored != null ? anchored.getStormType() : 0,
                anchored != null ? anchored.getStage() : 0,
                anchored != null ? anchored.getWidth() : 50.0f,
                centerX, player.getY(), centerZ,
                anchorVel.x, anchorVel.z,
                rotation, speed,
                halfW, halfL, rotation,
                body, headline,
                currentTick, currentTick,
                true, player.getUUID(), issuerName, expiresGameTime,
                java.util.Collections.unmodifiableList(new ArrayList<>(verts)),
                anchored != null ? anchored.getId() : 0L,
                packet.easBlockPos);
        registry.submitManual(entry);
        // Add to EAS radar overlay(s)
        addPolygonToRadarOverlays(level, packet.easBlockPos, syntheticStormId, lvl,
                centerX, centerZ, halfW, halfL, rotation,
                anchored != null ? anchored.getStormType() : 0,
                anchored != null ? anchored.getStage() : 0,
                verts);
        // Chat broadcast with the alert tone for this level.
        broadcastToBoundTransmitterHolders(level, packet.easBlockPos, generated.component(), true,
                lvl.getPriority());
        // Only successful issues reach this call. doUpdate never calls it, so edits don't count
        // toward the rate limit.
        WarnGenAuditLog.getInstance().recordIssuance(player.getUUID(), currentTick);
        WarnGenAuditLog.getInstance().logIssuance(player, entry);
        // Saved only when persistence is on. finalizeCancellation removes the saved entry
        // regardless.
        if (ServerConfig.warngenPersistAcrossRestart) {
            com.norvirex.easaddon.warngen.WarnGenSavedData.getOrCreate(level).addEntry(entry);
        }
        // Warning-tier levels also play the alert tone to players near the polygon center.
        if (lvl.getPriority() >= WarningLevel.SVR_WARNING.getPriority()) {
            double toneRange = ServerConfig.warngenAlertToneRangeBlocks;
            double toneRangeSq = toneRange * toneRange;
            for (ServerPlayer sp : level.players()) {
                double dx = sp.getX() - centerX;
                double dz = sp.getZ() - centerZ;
                // Horizontal distance only; height is ignored.
                if ((dx * dx + dz * dz) <= toneRangeSq) {
                    com.norvirex.easaddon.AlertSoundHelper.playAlertToPlayer(sp, lvl.getPriority());
                }
            }
        }
        player.sendSystemMessage(
                Component.literal("§a[WarnGen] " + lvl.getShortCode() + " issued.").copy());
        return new IssueResult(true, "OK", id);
    }

    /**
     * The refusal when another warning of the same class (tornado or not) is anchored to the
     * storm, or null. {@code editedId} names the warning being edited, which is skipped; null on
     * issuance.
     */
    private static IssueResult anchorClassConflict(ServerWarningRegistry registry, TrackedStorm anchored,
                                                   WarningLevel lvl, UUID editedId) {
        // At most one warning of each class (tornado vs. non-tornado) per anchored storm.
        for (WarningEntry existing : registry.getAllManual()) {
            if (existing.id().equals(editedId)) continue;
            // Warnings anchored to other storms are ignored. A tornado warning and a
            // non-tornado warning may share one storm.
            if (existing.anchoredStormId() != anchored.getId()) continue;
            boolean existingIsTor = existing.level().isTornadoWarning();
            boolean newIsTor = lvl.isTornadoWarning();
            if (existingIsTor != newIsTor) continue;
            String who = existing.issuerName() == null || existing.issuerName().isEmpty()
                    ? "another forecaster" : existing.issuerName();
            return new IssueResult(false,
                    "Storm already has an active " + existing.level().getShortCode()
                            + " warning issued by " + who + " - cancel it first.", null);
        }
        return null;
    }

    /** The refusal when the anchored storm sits inside another NWS office's jurisdiction, or null. */
    private static IssueResult foreignAnchorRefusal(TrackedStorm anchored, Town nwsOffice, String dim) {
        Vec3 sp = anchored.getPosition();
        Town foreign = NWSJurisdictionHelper.findForeignOfficeContaining(sp.x, sp.z, nwsOffice, dim);
        if (foreign == null) return null;
        return new IssueResult(false,
                "Anchored storm is inside " + foreign.getName()
                        + "'s jurisdiction. You cannot warn storms belonging to another NWS office.",
                null);
    }

    /**
     * Edit an existing manual warning in place: validate the new polygon / level /
     * duration, keep the existing storm anchor, swap the registry + overlay entries
     * with the same id, and re-broadcast. Returns IssueResult with the warning id
     * on success.
     */
    public static IssueResult doUpdate(ServerPlayer player, ServerLevel level, UpdateWarningPacket packet) {
        if (!ServerConfig.warngenEnabled) {
            return new IssueResult(false, "WarnGen is disabled on this server.", null);
        }
        if (!WarnGenPermissions.isManualIssuanceAllowedByMode()) {
            return new IssueResult(false, "Manual warnings are disabled by server policy.", null);
        }
        ServerWarningRegistry registry = ServerWarningRegistry.getInstance();
        WarningEntry existing = registry.getById(packet.warningId());
        if (existing == null || !existing.isManual()) {
            return new IssueResult(false, "That warning no longer exists.", null);
        }
        // The EAS block comes from the stored entry, not the packet, so an edit cannot move a
        // warning to another block. It may be null or the origin.
        BlockPos easPos = existing.easBlockPos();
        // Level 2 is the standard operator permission level.
        boolean isOp = player.hasPermissions(2);
        boolean isIssuer = existing.issuerUuid() != null && existing.issuerUuid().equals(player.getUUID());
        // Ops, the original issuer, or anyone who passes canIssue for the warning's block may edit
        // it.
        if (!isOp && !isIssuer && !WarnGenPermissions.canIssue(player, level, easPos)) {
            return new IssueResult(false, "You can only modify warnings you issued.", null);
        }
        // Distance gate (same as issuance; ops are exempt)
        if (!isOp && easPos != null && !BlockPos.ZERO.equals(easPos)
                && easPos.distSqr(player.blockPosition()) > ServerConfig.warngenMaxBlockInteractRangeSqr) {
            return new IssueResult(false, "You must be near the EAS block to modify this warning.", null);
        }
        WarningLevel lvl;
        try {
            lvl = WarningLevel.fromOrdinal(packet.warningLevelOrdinal());
        } catch (Exception e) {
            lvl = WarningLevel.NONE;
        }
        if (lvl == null || lvl == WarningLevel.NONE) {
            return new IssueResult(false, "Invalid warning level.", null);
        }
        List<BlockPos> verts = packet.vertices();
        if (verts == null || verts.size() < ServerConfig.warngenMinVertices) {
            return new IssueResult(false, "Polygon needs at least " + ServerConfig.warngenMinVertices + " vertices.", null);
        }
        if (verts.size() > ServerConfig.warngenMaxVertices) {
            return new IssueResult(false, "Polygon has too many vertices (max " + ServerConfig.warngenMaxVertices + ").", null);
        }
        double areaBlocks = PolygonMath.area(verts);
        if (areaBlocks > (ServerConfig.warngenMaxAreaChunks * 256.0)) {
            return new IssueResult(false, "Polygon area is too large.", null);
        }
        if (!PolygonMath.isSimple(verts)) {
            return new IssueResult(false, "Polygon edges may not cross.", null);
        }
        if (ServerConfig.warngenEnforceConvex && !PolygonMath.isConvex(verts)) {
            return new IssueResult(false, "Polygon must be convex.", null);
        }
        double maxRangeSq = (double) ServerConfig.warngenMaxIssueRangeBlocks * ServerConfig.warngenMaxIssueRangeBlocks;
        if (PolygonMath.maxVertexDistanceSqFrom(verts, easPos) > maxRangeSq) {
            return new IssueResult(false, "Polygon vertices are too far from the EAS block.", null);
        }
        // Keep the existing anchor.
        TrackedStorm anchored = null;
        if (existing.anchoredStormId() != 0L) {
            anchored = ServerStormManager.getInstance().getStorm(existing.anchoredStormId());
        }
        // Same anchored-storm rules as doIssue: the storm must support a raised level, and at most
        // one warning of each class may be anchored to it.
        if (ServerConfig.warngenStormAnchoringRequired && lvl != WarningLevel.STATEMENT && anchored != null) {
            if (lvl.isHigherThan(existing.level()) && !WarnGenLevelRequirements.stormSupportsLevel(anchored, lvl)) {
                return new IssueResult(false,
                        "Anchored storm doesn't meet criteria for " + lvl.getShortCode()
                                + " (" + WarnGenLevelRequirements.describeRequirement(lvl) + ").", null);
            }
            IssueResult classConflict = anchorClassConflict(registry, anchored, lvl, existing.id());
            if (classConflict != null) return classConflict;
        }
        // Jurisdiction enforcement / trim — same logic as doIssue so editing can't bypass rules.
        String enfDim = level.dimension().location().toString();
        Town nwsOffice = NWSJurisdictionHelper.getIssuingOffice(easPos, enfDim);
        if (ServerConfig.warngenTrimToCounties) {
            Town office = nwsOffice != null ? nwsOffice
                    : NWSJurisdictionHelper.officeForPolygon(verts, enfDim);
            List<BlockPos> trimmed = NWSJurisdictionHelper.applyTrim(verts, office, enfDim);
            if (trimmed.size() < ServerConfig.warngenMinVertices) {
                return new IssueResult(false,
                        "The warning lies entirely outside the allowed jurisdiction.", null);
            }
            verts = trimmed;
        } else {
            boolean strict = ServerConfig.warngenNWSJurisdictionEnforcement
                    && !ServerConfig.warngenAllowWarnOutsideOwnJurisdiction;
            String jErr = NWSJurisdictionHelper.validateCountyJurisdiction(
                    verts, nwsOffice, enfDim, strict);
            if (jErr != null) {
                return new IssueResult(false, jErr, null);
            }
            // The anchored storm may not sit inside another office's jurisdiction.
            if (anchored != null) {
                IssueResult foreignAnchor = foreignAnchorRefusal(anchored, nwsOffice, enfDim);
                if (foreignAnchor != null) return foreignAnchor;
            }
        }
        // Cross-office overlap, as in issuance. Skip the warning being edited
        // and any same-office warning.
        for (WarningEntry other : registry.getAllManual()) {
            // Skip the warning itself so its old polygon cannot block its new one.
            if (other.id().equals(existing.id())) continue;
            if (other.manualVertices() == null || other.manualVertices().size() < 3) continue;
            if (!enfDim.equals(other.dimension())) continue;
            if (other.easBlockPos() == null || BlockPos.ZERO.equals(other.easBlockPos())) continue;
            Town otherOffice = NWSJurisdictionHelper.getIssuingOffice(other.easBlockPos(), enfDim);
            // As in doIssue, a null office on either side never counts as the same office.
            if (otherOffice != null && otherOffice.equals(nwsOffice)) continue;
            if (PolygonMath.polygonsOverlap(verts, other.manualVertices())) {
                String who = otherOffice != null ? otherOffice.getName() : "another NWS office";
                return new IssueResult(false,
                        "The polygon overlaps an active warning issued by " + who + ".", null);
            }
        }
        long currentTick = level.getGameTime();
        // Same clamp as issuance, between 1 and the configured maximum.
        int duration = Math.max(1, Math.min(packet.durationMinutes(), ServerConfig.warngenMaxDurationMinutes));
        double[] obb = PolygonMath.orientedBoundingBox(verts);
        double centerX = obb[0];
        double centerZ = obb[1];
        float halfW = (float) obb[2];
        float halfL = (float) obb[3];
        float rotation = anchored != null
                ? (float) Math.toDegrees(Math.atan2(anchored.getVelocity().x, -anchored.getVelocity().z))
                : (float) obb[4];
        Vec3 textStormPos = anchored != null
                ? anchored.getPosition()
                : new Vec3(centerX, existing.posY(), centerZ);
        GeneratedText generated = generateWarningComponent(level, lvl, anchored, textStormPos, easPos, duration, packet.options());
        String headline = generated.headline();
        String body = generated.body() + "\n\nUpdated by " + player.getName().getString() + " via WARNGEN";
        long expiresGameTime = currentTick + (duration * 1200L);
        // With no live storm, the stored velocity and speed carry over unchanged.
        Vec3 anchorVel = anchored != null ? anchored.getVelocity() : new Vec3(existing.velX(), 0.0, existing.velZ());
        int speed = anchored != null ? anchored.getMovementSpeedMPH() : existing.movementSpeedMph();
        // Build the updated entry — preserves the same id and issuer; rebuilds geometry + body + warningLevel.
        WarningEntry updated = new WarningEntry(
                existing.id(), existing.stormId(), existing.dimension(), lvl,
                existing.stormType(), existing.stormStage(), existing.width(),
                centerX, existing.posY(), centerZ,
                anchorVel.x, anchorVel.z, rotation, speed,
                halfW, halfL, rotation,
                body, headline,
                existing.issuedGameTime(), currentTick,
                true, existing.issuerUuid(), existing.issuerName(), expiresGameTime,
                java.util.Collections.unmodifiableList(new ArrayList<>(verts)),
                existing.anchoredStormId(), easPos);
        registry.submitManual(updated);
        // Replace overlay entry: remove old, add new (whole-entry replace).
        if (easPos != null && !BlockPos.ZERO.equals(easPos)) {
            removePolygonFromRadarOverlays(level, easPos, existing.stormId());
            addPolygonToRadarOverlays(level, easPos, existing.stormId(), lvl,
                    centerX, centerZ, halfW, halfL, rotation,
                    existing.stormType(), existing.stormStage(), verts);
        }
        // Re-broadcast — the alert tone plays only if the level was upgraded
        boolean upgraded = lvl.isHigherThan(existing.level());
        broadcastToBoundTransmitterHolders(level, easPos, generated.component(), upgraded, lvl.getPriority());
        // Audit
        WarnGenAuditLog.getInstance().logIssuance(player, updated);
        if (ServerConfig.warngenPersistAcrossRestart) {
            com.norvirex.easaddon.warngen.WarnGenSavedData saved =
                    com.norvirex.easaddon.warngen.WarnGenSavedData.getOrCreate(level);
            // Replace by id.
            saved.removeEntry(existing.id());
            saved.addEntry(updated);
        }
        String verb = lvl == existing.level() ? "updated"
                : (upgraded ? "upgraded to " + lvl.getShortCode() : "downgraded to " + lvl.getShortCode());
        player.sendSystemMessage(Component.literal("§a[WarnGen] Warning " + verb + "."));
        return new IssueResult(true, "OK", existing.id());
    }

    /**
     * Finds the center of a multi-block radar structure by scanning a 5×5 grid
     * (±2 blocks in X and Z) around the given anyRadarBlock position.
     *
     * Returns the midpoint of the bounding box of all found radar blocks.
     */
    private static BlockPos findRadarCenterMirror(ServerLevel level, BlockPos anyRadarBlock) {
        try {
            Class<?> radarCls = Class.forName("dev.protomanly.pmweather.block.RadarBlock");
            int minX = anyRadarBlock.getX(), maxX = anyRadarBlock.getX();
            int minZ = anyRadarBlock.getZ(), maxZ = anyRadarBlock.getZ();
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos checkPos = anyRadarBlock.offset(dx, 0, dz);
                    if (radarCls.isInstance(level.getBlockState(checkPos).getBlock())) {
                        if (checkPos.getX() < minX) minX = checkPos.getX();
                        if (checkPos.getX() > maxX) maxX = checkPos.getX();
                        if (checkPos.getZ() < minZ) minZ = checkPos.getZ();
                        if (checkPos.getZ() > maxZ) maxZ = checkPos.getZ();
                    }
                }
            }
            // Integer division truncates toward zero, not down. minX = -3, maxX = 0 gives -1,
            // while minX = 1, maxX = 4 gives 2. Only radar blocks within ±2 on the input block's Y
            // level are counted.
            return new BlockPos((minX + maxX) / 2, anyRadarBlock.getY(), (minZ + maxZ) / 2);
        } catch (ClassNotFoundException e) {
            // Without PMWeather, the given block is used as the center.
            return anyRadarBlock;
        }
    }

    /**
     * Returns the PMWeather radar display range in blocks by checking for a
     * RANGE_UPGRADE_MODULE block in the 3×3×3 cube around the radar.
     *
     * Returns 2048 × 4 when the module is present, or 2048 otherwise
     * (also when PMWeather can't be reached).
     */
    private static double getPMWeatherRadarRangeMirror(ServerLevel level, BlockPos radarPos) {
        double baseRange = DEFAULT_RADAR_RANGE;
        try {
            // Look up RANGE_UPGRADE_MODULE via reflection so PMWeather stays an optional dependency.
            Class<?> modBlocksClass = Class.forName("dev.protomanly.pmweather.block.ModBlocks");
            java.lang.reflect.Field field = modBlocksClass.getField("RANGE_UPGRADE_MODULE");
            Object deferred = field.get(null);
            net.minecraft.world.level.block.Block upgradeBlock =
                    (net.minecraft.world.level.block.Block) deferred.getClass()
                            .getMethod("get").invoke(deferred);

            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (level.getBlockState(radarPos.offset(x, y, z)).is(upgradeBlock)) {
                            // Returns on the first module found among the 27 cells, which include
                            // the radar's own cell.
                            return baseRange * 4.0; // range upgrade active → 8192
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // PMWeather not present or class changed — fall through to default
        }
        return baseRange; // 2048 without module
    }

    /**
     * Finds all RadarOverlayBlocks sitting directly on top of a PMWeather radar
     * block adjacent to the EAS block. Used to deliver warning polygons for display.
     */
    private static List<BlockPos> findRadarOverlayPositions(ServerLevel level, BlockPos easPos) {
        List<BlockPos> out = new ArrayList<>();
        Class<?> radarCls;
        try {
            radarCls = Class.forName("dev.protomanly.pmweather.block.RadarBlock");
        } catch (ClassNotFoundException e) {
            return out; // PMWeather absent
        }
        // All six directions are tried. For DOWN, the cell above the radar is the EAS block
        // itself, so it never yields an overlay. For UP, the overlay sits two blocks above the EAS
        // block.
        for (Direction dir : Direction.values()) {
            BlockPos radarPos = easPos.relative(dir);
            if (radarCls.isInstance(level.getBlockState(radarPos).getBlock())) {
                // Overlay sits one level above the radar in the same direction
                BlockPos overlayPos = radarPos.above();
                if (level.getBlockState(overlayPos).is(RegistryHandler.RADAR_OVERLAY_BLOCK.get())) {
                    out.add(overlayPos);
                }
            }
        }
        return out;
    }

    /**
     * Same scan as {@link #findRadarOverlayPositions} but auto-places a
     * RadarOverlayBlock when the cell above the radar is empty air.
     */
    private static List<BlockPos> ensureAndFindRadarOverlayPositions(ServerLevel level, BlockPos easPos) {
        List<BlockPos> out = new ArrayList<>();
        Class<?> radarCls;
        try {
            radarCls = Class.forName("dev.protomanly.pmweather.block.RadarBlock");
        } catch (ClassNotFoundException e) {
            LogHelper.debug("[WarnGen] PMWeather RadarBlock class not present");
            return out;
        }
        // Same six-direction scan as findRadarOverlayPositions. For DOWN, the cell above the radar
        // is the EAS block, which is not air, so it is logged and skipped.
        for (Direction dir : Direction.values()) {
            BlockPos radarPos = easPos.relative(dir);
            if (!radarCls.isInstance(level.getBlockState(radarPos).getBlock())) continue;
            BlockPos overlayPos = radarPos.above();
            BlockState overlayState = level.getBlockState(overlayPos);
            if (overlayState.is(RegistryHandler.RADAR_OVERLAY_BLOCK.get())) {
                out.add(overlayPos);
                continue;
            }
            if (overlayState.isAir()) {
                // Auto-place the overlay
                level.setBlock(overlayPos,
                        RegistryHandler.RADAR_OVERLAY_BLOCK.get().defaultBlockState(),
                        Block.UPDATE_ALL);
                out.add(overlayPos);
                continue;
            }
            // Some other block is present: skip rather than overwrite.
            LogHelper.debug("[WarnGen] Skipping overlay placement at {} - non-air block present ({}); refusing to overwrite.",
                    overlayPos, overlayState.getBlock());
        }
        return out;
    }

    /**
     * Pushes a warning polygon to every radar overlay adjacent to the given EAS block.
     *
     * Normalized coordinates are relative to the radar center:
     *   normCx = 0.5 + (worldX − radarCenterX) / (2 × radarRange)
     *   normCz = 0.5 + (worldZ − radarCenterZ) / (2 × radarRange)
     */
    public static void addPolygonToRadarOverlays(ServerLevel level, BlockPos easPos,
                                                  long stormId, WarningLevel lvl,
                                                  double worldCenterX, double worldCenterZ,
                                                  float halfWidthBlocks, float halfLengthBlocks,
                                                  float rotationDeg,
                                                  int stormType, int stormStage,
                                                  List<BlockPos> worldVertices) {
        List<BlockPos> overlays = ensureAndFindRadarOverlayPositions(level, easPos);
        if (overlays.isEmpty()) {
            LogHelper.info("[WarnGen] No radar overlays found adjacent to EAS block at {} - polygon will not render on radar.",
                    easPos);
            return;
        }
        LogHelper.info("[WarnGen] Adding polygon to {} overlay(s) for warning around ({}, {})",
                overlays.size(), (int) worldCenterX, (int) worldCenterZ);
        for (BlockPos overlayPos : overlays) {
            BlockPos radarPos = overlayPos.below();
            // Geometric center of the radar structure.
            BlockPos radarCenter = findRadarCenterMirror(level, radarPos);
            // Per-radar display range, depending on whether a range upgrade module is adjacent.
            // Without the upgrade: 2048 blocks → divisor = 4096.
            // With the upgrade:    8192 blocks → divisor = 16384.
            double radarDisplayRange = getPMWeatherRadarRangeMirror(level, radarPos);
            // Guards against a non-positive range; the mirror itself returns only 2048 or 8192.
            if (radarDisplayRange <= 0) radarDisplayRange = DEFAULT_RADAR_RANGE;
            double divisor = 2.0 * radarDisplayRange;
            // Project world center onto the normalized radar frame.
            double worldDx = worldCenterX - (radarCenter.getX() + 0.5);
            double worldDz = worldCenterZ - (radarCenter.getZ() + 0.5);
            double normCx = 0.5 + worldDx / divisor;
            double normCz = 0.5 + worldDz / divisor;
            // Also normalize halfWidth/halfLength to keep shape proportional.
            float normHalfW = (float) (halfWidthBlocks / divisor);
            float normHalfH = (float) (halfLengthBlocks / divisor);
            // Clamp so polygon is at least a small visible blob.
            if (normHalfW < 0.04f) normHalfW = 0.04f;
            if (normHalfH < 0.04f) normHalfH = 0.04f;
            // Pre-normalize manual vertices into the same frame as the centroid.
            // Stored as {normX, normZ} pairs.
            List<double[]> normVerts = null;
            if (worldVertices != null && !worldVertices.isEmpty()) {
                normVerts = new ArrayList<>(worldVertices.size());
                for (BlockPos v : worldVertices) {
                    // Both the vertex and the radar center get +0.5, so the halves cancel for
                    // vertices. The centroid above is used as the bounding box computed it.
                    double nvx = 0.5 + (v.getX() + 0.5 - (radarCenter.getX() + 0.5)) / divisor;
                    double nvz = 0.5 + (v.getZ() + 0.5 - (radarCenter.getZ() + 0.5)) / divisor;
                    normVerts.add(new double[]{nvx, nvz});
                }
            }
            AlertPolygon poly = new AlertPolygon(stormId, normCx, normCz,
                    normHalfW, normHalfH, rotationDeg, 0, stormType, stormStage, lvl, normVerts);
            // Polygons are stored per overlay position, under the storm id passed in.
            AlertPolygonManager.addPolygon(overlayPos, poly);
            LogHelper.info("[WarnGen]   overlayPos={} radarCenter={} range={} → normCx={} normCz={} halfW={} halfH={}",
                    overlayPos, radarCenter, radarDisplayRange, normCx, normCz, normHalfW, normHalfH);
            // Notify tracking players via BE sync
            BlockEntity be = level.getBlockEntity(overlayPos);
            if (be instanceof RadarOverlayBlockEntity rbe) {
                rbe.setChanged();
                rbe.requestClientUpdate();
                // Additionally send an explicit BE data packet to all players tracking this chunk.
                directSendBlockEntityToTrackingPlayers(level, rbe);
            } else {
                LogHelper.info("[WarnGen]   WARNING: overlay at {} has no RadarOverlayBlockEntity (be={}); polygon won't sync.",
                        overlayPos, be);
            }
        }
    }

    /**
     * Sends a {@link ClientboundBlockEntityDataPacket} for the overlay directly to
     * every player tracking its chunk. Failures are logged at debug level and ignored.
     */
    private static void directSendBlockEntityToTrackingPlayers(ServerLevel level, RadarOverlayBlockEntity rbe) {
        try {
            net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket pkt =
                    net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(rbe);
            if (pkt == null) return;
            // Only players tracking this chunk get the packet.
            net.minecraft.world.level.ChunkPos cp = new net.minecraft.world.level.ChunkPos(rbe.getBlockPos());
            int sent = 0;
            // false selects all players tracking the chunk, not only those at the edge of their
            // view distance.
            for (net.minecraft.server.level.ServerPlayer p : level.getChunkSource().chunkMap.getPlayers(cp, false)) {
                p.connection.send(pkt);
                sent++;
            }
            LogHelper.info("[WarnGen] Direct-sent BE packet to {} tracking player(s) for overlay {}", sent, rbe.getBlockPos());
        } catch (Throwable t) {
            // A failure is only logged at debug level. setChanged and requestClientUpdate have
            // already run.
            LogHelper.debug("[WarnGen] Direct BE packet send failed: {}", t.getMessage());
        }
    }

    /**
     * Removes a specific storm's polygon from all radar overlays near the given EAS block.
     */
    public static void removePolygonFromRadarOverlays(ServerLevel level, BlockPos easPos, long stormId) {
        // Removal uses the non-placing scan, so this method never creates overlay blocks. Unlike
        // addPolygonToRadarOverlays, it sends no direct block-entity packet.
        for (BlockPos overlayPos : findRadarOverlayPositions(level, easPos)) {
            AlertPolygonManager.removePolygonByStormId(overlayPos, stormId);
            BlockEntity be = level.getBlockEntity(overlayPos);
            if (be instanceof RadarOverlayBlockEntity rbe) {
                rbe.setChanged();
                rbe.requestClientUpdate();
            }
        }
    }

    /**
     * Sends a chat line to holders of any transmitter bound to this EAS block,
     * optionally playing the alert tone for the given priority.
     */
    private static void broadcastToBoundTransmitterHolders(ServerLevel level, BlockPos easPos,
                                                           Component msg, boolean playTone, int priority) {
        // A null component means there is nothing to send. generateWarningComponent returns null
        // here for levels that are neither tornado, severe thunderstorm nor tropical, so such
        // levels get no chat line and no tone from this method.
        if (msg == null) {
            return;
        }
        String dim = level.dimension().location().toString();
        long easPosLong = easPos.asLong();
        for (ServerPlayer player : level.players()) {
            boolean bound = false;
            // Only the main inventory list is searched. The break means a player is matched at
            // most once, however many bound transmitters they carry.
            for (net.minecraft.world.item.ItemStack stack : player.getInventory().items) {
                if (!(stack.getItem() instanceof EasTransmitterItem)) continue;
                net.minecraft.world.item.component.CustomData data = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
                if (data == null) continue;
                CompoundTag tag = data.copyTag();
                // The packed position and the dimension must both match. A transmitter bound to
                // the same coordinates in another dimension gets nothing.
                if (tag.getLong("boundPos") == easPosLong && tag.getString("boundDim").equals(dim)) {
                    bound = true;
                    break;
                }
            }
            if (bound) {
                player.sendSystemMessage(msg);
                if (playTone) {
                    AlertSoundHelper.playAlertToPlayer(player, priority);
                }
            }
        }
    }

    /**
     * Picks the strongest qualifying storm in this dimension whose center is inside the polygon.
     *
     * Only storms that support the requested {@link WarningLevel} are considered;
     * they are ranked by stage, then windspeed.
     */
    private static TrackedStorm findStormInsidePolygon(ServerLevel level, List<BlockPos> verts, WarningLevel lvl) {
        String dim = level.dimension().location().toString();
        TrackedStorm best = null;
        // Starts below zero so that a storm scoring 0 can still be chosen.
        int bestScore = -1;
        for (TrackedStorm s : ServerStormManager.getInstance().getTrackedStorms()) {
            // A storm with no dimension key matches every dimension.
            if (s.getDimensionKey() != null && !s.getDimensionKey().equals(dim)) continue;
            Vec3 p = s.getPosition();
            if (!PolygonMath.containsPoint(verts, p.x, p.z)) continue;
            if (!WarnGenLevelRequirements.stormSupportsLevel(s, lvl)) continue;
            // Stage dominates while windspeed stays below 1000. Stage 2 at 80 scores 2080 and
            // beats stage 1 at 300, which scores 1300. Ties keep the storm seen first, since only
            // a strictly higher score replaces it.
            int score = s.getStage() * 1000 + s.getWindspeed();
            if (score > bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    /**
     * Ignores level requirements. It only decides between the "no storm" and "no qualifying storm"
     * rejection messages.
     */
    private static boolean anyStormInsidePolygon(ServerLevel level, List<BlockPos> verts) {
        String dim = level.dimension().location().toString();
        for (TrackedStorm s : ServerStormManager.getInstance().getTrackedStorms()) {
            if (s.getDimensionKey() != null && !s.getDimensionKey().equals(dim)) continue;
            Vec3 p = s.getPosition();
            if (PolygonMath.containsPoint(verts, p.x, p.z)) return true;
        }
        return false;
    }

    /**
     * Bundle of warning text. The structured {@link Component} is kept for chat
     * so hover events and styling survive; {@code headline} and {@code body} are
     * the plain-string forms.
     */
    record GeneratedText(Component component, String headline, String body) {}

    /**
     * Generates a structured warning Component using the in-game alert format,
     * via TownAlertHelper's {@code formatTornadoWarningByLevel} /
     * {@code formatSevereWarningByLevel} / {@code formatTropicalByLevel} builders.
     *
     * {@code storm} may be {@code null}. Uses a 30 minute duration and no options.
     */
    static GeneratedText generateWarningComponent(ServerLevel level, WarningLevel lvl,
                                                  TrackedStorm storm, Vec3 stormPos, BlockPos easPos) {
        // Uses a 30-minute duration and no options.
        return generateWarningComponent(level, lvl, storm, stormPos, easPos, 30, null);
    }

    /**
     * Duration-aware overload; the expiry time in the text is now + duration.
     */
    static GeneratedText generateWarningComponent(ServerLevel level, WarningLevel lvl,
                                                  TrackedStorm storm, Vec3 stormPos,
                                                  BlockPos easPos, int durationMinutes) {
        return generateWarningComponent(level, lvl, storm, stormPos, easPos, durationMinutes, null);
    }

    /**
     * Options-aware overload. {@code opts} is passed through to the tornado and
     * severe thunderstorm formatters and may be {@code null}.
     */
    static GeneratedText generateWarningComponent(ServerLevel level, WarningLevel lvl,
                                                  TrackedStorm storm, Vec3 stormPos,
                                                  BlockPos easPos, int durationMinutes,
                                                  WarnGenOptions opts) {
        try {
            String dim = level.dimension().location().toString();
            float width = storm != null ? storm.getWidth() : 50.0f;
            // Times come from the server's wall clock and default zone, not game time. The "h:mm
            // a" pattern gives, for example, "3:05 PM".
            java.time.format.DateTimeFormatter clock = java.time.format.DateTimeFormatter.ofPattern("h:mm a");
            String time = java.time.LocalTime.now().format(clock);
            // Expiry clock time (now + duration) and timezone label for the alert text.
            String until = java.time.LocalTime.now().plusMinutes(Math.max(1, durationMinutes)).format(clock);
            String tz;
            try {
                // "zzz" is the short zone name. If formatting throws, the label is left empty.
                tz = java.time.ZonedDateTime.now().format(
                        java.time.format.DateTimeFormatter.ofPattern("zzz"));
            } catch (Exception ignored) {
                tz = "";
            }
            String windDir = storm != null ? storm.getMovementDirectionString() : "stationary";
            int speedMph = storm != null ? storm.getMovementSpeedMPH() : 0;
            String windInfo = windDir + " @ " + speedMph + " MPH";

            TownAlertHelper.AlertContext ctx = TownAlertHelper.buildAlertContext(
                    easPos, stormPos, dim, width, level.getDayTime(), until, tz);

            int type = storm != null ? storm.getStormType() : 0;
            int windspeed = storm != null ? storm.getWarningWindspeed() : 0;

            Component msg = null;
            if (lvl.isTornadoWarning()) {
                msg = TownAlertHelper.formatTornadoWarningByLevel(lvl, time, windInfo, ctx, storm, opts);
            } else if (lvl.isSevereThunderstormWarning()) {
                msg = TownAlertHelper.formatSevereWarningByLevel(lvl, time, windInfo, ctx, storm, type == 1, windspeed, opts);
            } else if (lvl.isTropical()) {
                msg = TownAlertHelper.formatTropicalByLevel(lvl, ctx);
            }

            // The headline is the component's full chat text.
            String headline = msg != null ? msg.getString() : lvl.getDisplayName().toUpperCase();
            // Body = the message's hover text when present, otherwise the level's display name.
            String body = lvl.getDisplayName();
            if (msg != null && msg.getStyle().getHoverEvent() != null) {
                net.minecraft.network.chat.HoverEvent hev = msg.getStyle().getHoverEvent();
                Component hover = hev.getValue(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT);
                if (hover != null) body = hover.getString();
            }
            return new GeneratedText(msg, headline, body);
        } catch (Throwable t) {
            LogHelper.debug("WarnGen text generation failed: {}", t.getMessage());
            String fallback = "A " + lvl.getDisplayName() + " is in effect for the indicated area.";
            return new GeneratedText(Component.literal(fallback), lvl.getDisplayName().toUpperCase(), fallback);
        }
    }

    /**
     * Flat-string wrapper returning {@code [headline, body]}.
     */
    @SuppressWarnings("unused")
    private static String[] generateWarningText(ServerLevel level, WarningLevel lvl,
                                                TrackedStorm storm, Vec3 stormPos, BlockPos easPos) {
        GeneratedText g = generateWarningComponent(level, lvl, storm, stormPos, easPos);
        return new String[]{ g.headline(), g.body() };
    }

    /**
     * Server-side entry point for a player's cancel request. The registry decides
     * whether the player may cancel the warning (issuer or op); a rejection is
     * reported back to the player.
     */
    public static void handleCancelOnServer(ServerPlayer player, ServerLevel level, UUID warningId, String reason) {
        boolean isOp = player.hasPermissions(2);
        com.norvirex.easaddon.weather.WarningEntry removed =
                ServerWarningRegistry.getInstance().cancelManual(warningId, player.getUUID(), isOp, reason);
        if (removed == null) {
            player.sendSystemMessage(Component.literal("§c[WarnGen] Cancellation rejected (not found or not authorized)."));
            return;
        }
        finalizeCancellation(level, removed, player, reason, CancelKind.PLAYER_INITIATED);
    }

    /**
     * Why a warning was cancelled. Player cancellation and dissipation use the
     * expiration template; leaving the polygon uses the moved-out-of-area template.
     */
    enum CancelKind {
        PLAYER_INITIATED,
        STORM_DISSIPATED,
        STORM_LEFT_POLYGON
    }

    /** Drops persistence and overlay polygons, fires the broadcast, audit-logs the cancellation. */
    private static void finalizeCancellation(ServerLevel level, com.norvirex.easaddon.weather.WarningEntry removed,
                                             ServerPlayer requester, String reason, CancelKind kind) {
        if (removed == null) return;
        try {
            // Removal from saved data is always attempted, even with persistence off. Failures are
            // ignored.
            com.norvirex.easaddon.warngen.WarnGenSavedData.getOrCreate(level).removeEntry(removed.id());
        } catch (Throwable ignored) { /* best effort */ }
        if (removed.easBlockPos() != null && !BlockPos.ZERO.equals(removed.easBlockPos())) {
            // Overlay cleanup uses the synthetic storm id the polygon was added under.
            removePolygonFromRadarOverlays(level, removed.easBlockPos(), removed.stormId());
        }
        // Template-aware broadcast through TownAlertHelper.
        broadcastCancellation(level, removed, kind);
        // requester is null for automatic cancellations.
        WarnGenAuditLog.getInstance().logCancellation(requester, removed, reason);
        try {
            String who = requester != null ? requester.getName().getString() : "auto";
            LogHelper.info("[WarnGen] {} cancelled warning {} ({})", who, removed.id(), reason);
        } catch (Throwable ignored) { }
    }

    /**
     * Picks the cancellation template for {@code kind} and sends it to holders of
     * transmitters bound to the warning's EAS block, without a tone. Nothing is
     * sent if the warning has no EAS block or the alert context can't be built.
     */
    private static void broadcastCancellation(ServerLevel level, com.norvirex.easaddon.weather.WarningEntry removed,
                                              CancelKind kind) {
        // A null kind is treated as a player-initiated cancel.
        if (kind == null) kind = CancelKind.PLAYER_INITIATED;
        BlockPos easPos = removed.easBlockPos();
        if (easPos == null || BlockPos.ZERO.equals(easPos)) return;
        Vec3 stormPos = new Vec3(removed.posX(), removed.posY(), removed.posZ());
        TownAlertHelper.AlertContext ctx;
        try {
            // Width is floored at 50. This overload takes no expiry time or zone label.
            ctx = TownAlertHelper.buildAlertContext(easPos, stormPos,
                    level.dimension().location().toString(),
                    Math.max(50.0f, removed.width()), level.getDayTime());
        } catch (Throwable t) {
            return;
        }
        Component msg = switch (kind) {
            case PLAYER_INITIATED, STORM_DISSIPATED -> TownAlertHelper.formatWarningExpiration(removed.level(), ctx);
            case STORM_LEFT_POLYGON -> TownAlertHelper.formatWarningMovedOutOfArea(removed.level(), ctx);
        };
        // Nothing to send.
        if (msg == null) return;
        // Cancellations never play a tone; priority 0 goes unused because playTone is false.
        broadcastToBoundTransmitterHolders(level, easPos, msg, false, 0);
    }

    /** Rate-limit map: dimension → game tick of last auto-cancel sweep. */
    private static final java.util.Map<String, Long> lastAutoCancelTick = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Auto-cancel sweep. For every active manual warning anchored to a storm in this
     * dimension, cancel it if the storm has disappeared, has left the polygon, or has
     * left the issuing office's jurisdiction. Runs at most once every
     * AUTO_CANCEL_INTERVAL_TICKS per dimension.
     */
    public static void tickAutoCancel(ServerLevel level) {
        long now = level.getGameTime();
        // A missing entry reads as -1, so the first sweep in a dimension runs once game time
        // reaches 39 (39 - (-1) = 40). After that it runs at most once per 40 ticks; for example,
        // last = 100 means the next sweep is at 140.
        long lastTick = lastAutoCancelTick.getOrDefault(level.dimension().location().toString(), -1L);
        if (now - lastTick < AUTO_CANCEL_INTERVAL_TICKS) return;
        lastAutoCancelTick.put(level.dimension().location().toString(), now);
        String dim = level.dimension().location().toString();
        ServerWarningRegistry registry = ServerWarningRegistry.getInstance();
        // Iterates a copy, so cancelling inside the loop does not alter the list being walked.
        for (com.norvirex.easaddon.weather.WarningEntry e : new ArrayList<>(registry.getAllManual())) {
            if (!dim.equals(e.dimension())) continue;
            // Unanchored warnings are never cancelled by this sweep.
            if (e.anchoredStormId() == 0L) continue;
            if (e.manualVertices() == null || e.manualVertices().isEmpty()) continue;
            TrackedStorm storm = ServerStormManager.getInstance().getStorm(e.anchoredStormId());
            String reason = null;
            CancelKind kind = null;
            if (storm == null) {
                reason = "Storm has dissipated.";
                kind = CancelKind.STORM_DISSIPATED;
            } else {
                Vec3 p = storm.getPosition();
                if (!PolygonMath.containsPoint(e.manualVertices(), p.x, p.z)) {
                    reason = "Storm has moved out of the warning polygon.";
                    kind = CancelKind.STORM_LEFT_POLYGON;
                }
            }
            // Jurisdiction check: when warning outside one's own jurisdiction is allowed,
            // cancel once the storm enters another office's area; otherwise, under
            // enforcement, cancel once it leaves the issuing office's jurisdiction.
            if (reason == null && storm != null
                    && e.easBlockPos() != null && !BlockPos.ZERO.equals(e.easBlockPos())) {
                Town office = NWSJurisdictionHelper.getIssuingOffice(e.easBlockPos(), dim);
                Vec3 sp = storm.getPosition();
                if (ServerConfig.warngenAllowWarnOutsideOwnJurisdiction) {
                    Town foreign = NWSJurisdictionHelper.findForeignOfficeContaining(
                            sp.x, sp.z, office, dim);
                    if (foreign != null) {
                        reason = "Storm has entered " + foreign.getName() + "'s jurisdiction.";
                        // Entering another office's area reuses the moved-out-of-area template.
                        kind = CancelKind.STORM_LEFT_POLYGON;
                    }
                } else if (ServerConfig.warngenNWSJurisdictionEnforcement && office != null) {
                    if (!NWSJurisdictionHelper.isInJurisdiction(office, sp.x, sp.z)) {
                        reason = "Storm has moved outside " + office.getName() + "'s jurisdiction.";
                        kind = CancelKind.STORM_LEFT_POLYGON;
                    }
                }
            }
            if (reason == null) continue;
            com.norvirex.easaddon.weather.WarningEntry removed =
                    registry.cancelManual(e.id(), null, true, reason);
            // A null result means the warning was already gone, so finalization is skipped.
            if (removed != null) finalizeCancellation(level, removed, null, reason, kind);
        }
    }

}
