/*
 * Defines three custom payloads and their wire formats. The first sends a snapshot of every county
 * from server to client, the second asks the client to open the county editor, and the third is a
 * client request to create a county. Each record pairs a namespaced Type id with a hand-written
 * StreamCodec, and its decode must read fields in exactly the order encode writes them. Each
 * static handle method defers its work through enqueueWork. The two client-bound handlers do
 * nothing off the client dist. The create handler checks permission, asks CountyManager to create
 * the county, and on success rebroadcasts the snapshot through CountySync.
 */
package com.norvirex.easaddon.county.network;

import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.county.County;
import com.norvirex.easaddon.county.CountyManager;
import com.norvirex.easaddon.county.client.ClientCountyData;
import com.norvirex.easaddon.county.client.CountyEditorScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Custom packets for county sync and county creation.
 */
public class CountyNetworkPackets {

    /**
     * Initial list capacity for a length-prefixed list, never larger than the
     * number of elements the remaining bytes could hold.
     */
    private static int initialCapacity(int count, FriendlyByteBuf buf, int minBytesPerElement) {
        // The loop that uses this list still runs count times, so a short buffer fails on a read
        // rather than at allocation. For example, a count of 1,000,000 with 80 readable bytes and
        // 8 bytes per element gives a capacity of 10. The max with 0 stops a negative decoded
        // count from reaching the ArrayList constructor, which rejects negative capacities.
        return Math.max(0, Math.min(count, buf.readableBytes() / minBytesPerElement));
    }

    /** Server -> client: full snapshot of all counties. */
    public record CountySyncPacket(List<County> counties) implements CustomPacketPayload {

        /**
         * Namespaced id that tags this payload on the wire; the sending and receiving sides must
         * use the same id.
         */
        public static final Type<CountySyncPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "county_sync"));

        public static final StreamCodec<FriendlyByteBuf, CountySyncPacket> STREAM_CODEC =
                new StreamCodec<FriendlyByteBuf, CountySyncPacket>() {

            @Override
            public void encode(FriendlyByteBuf buf, CountySyncPacket p) {
                // Layout per county: name, dimension, color as a fixed 4-byte int, and office,
                // with an empty string standing for null. Then come the vertex count and each
                // vertex packed into one long by BlockPos.asLong. decode reads the fields back in
                // this exact order.
                buf.writeVarInt(p.counties.size());
                for (County c : p.counties) {
                    buf.writeUtf(c.getName());
                    buf.writeUtf(c.getDimension());
                    buf.writeInt(c.getColor());
                    buf.writeUtf(c.getNwsOfficeName() == null ? "" : c.getNwsOfficeName());
                    List<BlockPos> verts = c.getVertices();
                    buf.writeVarInt(verts.size());
                    for (BlockPos v : verts) buf.writeLong(v.asLong());
                }
            }

            @Override
            public CountySyncPacket decode(FriendlyByteBuf buf) {
                int n = buf.readVarInt();
                // One byte per county is the assumed minimum, so the capacity never exceeds the
                // bytes left.
                List<County> list = new ArrayList<>(initialCapacity(n, buf, 1));
                for (int i = 0; i < n; i++) {
                    String name  = buf.readUtf();
                    String dim   = buf.readUtf();
                    int    color = buf.readInt();
                    String office = buf.readUtf();
                    int    vn    = buf.readVarInt();
                    // Each vertex occupies exactly Long.BYTES, which makes this bound tight.
                    List<BlockPos> verts = new ArrayList<>(initialCapacity(vn, buf, Long.BYTES));
                    for (int j = 0; j < vn; j++) verts.add(BlockPos.of(buf.readLong()));
                    // An empty office becomes null again, so an empty office name and no office
                    // look the same after a round trip. The final argument is fixed at 0L because
                    // it is not part of the wire format.
                    list.add(new County(name, dim, verts,
                            office.isEmpty() ? null : office, color, 0L));
                }
                return new CountySyncPacket(list);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(CountySyncPacket packet, IPayloadContext context) {
            // Decoding may happen off the main thread, so the client-side update is queued to run
            // through the context.
            context.enqueueWork(() -> {
                // Server-jar safety: don't touch client classes when running on dedicated server.
                if (FMLEnvironment.dist != Dist.CLIENT) return;
                ClientCountyData.receive(packet.counties());
            });
        }
    }

    /** Server -> client: client should open the county editor screen. */
    public record OpenCountyEditorPacket(int centerX, int centerZ, String dimension, List<String> offices)
            implements CustomPacketPayload {

        public static final Type<OpenCountyEditorPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "county_open_editor"));

        public static final StreamCodec<FriendlyByteBuf, OpenCountyEditorPacket> STREAM_CODEC =
                new StreamCodec<FriendlyByteBuf, OpenCountyEditorPacket>() {

            @Override
            public void encode(FriendlyByteBuf buf, OpenCountyEditorPacket p) {
                // Coordinates are written as varints, which take up to five bytes each, and
                // negative values always take five.
                buf.writeVarInt(p.centerX);
                buf.writeVarInt(p.centerZ);
                buf.writeUtf(p.dimension);
                buf.writeVarInt(p.offices.size());
                for (String o : p.offices) buf.writeUtf(o);
            }

            @Override
            public OpenCountyEditorPacket decode(FriendlyByteBuf buf) {
                int cx = buf.readVarInt();
                int cz = buf.readVarInt();
                String dim = buf.readUtf();
                int n = buf.readVarInt();
                // Each office string needs at least one length byte, so one byte per element
                // bounds the preallocation.
                List<String> offices = new ArrayList<>(initialCapacity(n, buf, 1));
                for (int i = 0; i < n; i++) offices.add(buf.readUtf());
                return new OpenCountyEditorPacket(cx, cz, dim, offices);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(OpenCountyEditorPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (FMLEnvironment.dist != Dist.CLIENT) return;
                // Reached only on the client, so the editor screen class is only touched there.
                CountyEditorScreen.open(packet);
            });
        }
    }

    /** Client -> server: request creation of a new county. */
    public record CreateCountyPacket(String name, String dimension, List<BlockPos> vertices,
                                     String office, int color) implements CustomPacketPayload {

        public static final Type<CreateCountyPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "county_create"));

        public static final StreamCodec<FriendlyByteBuf, CreateCountyPacket> STREAM_CODEC =
                new StreamCodec<FriendlyByteBuf, CreateCountyPacket>() {

            @Override
            public void encode(FriendlyByteBuf buf, CreateCountyPacket p) {
                // The field order differs from the sync packet: vertices come before the office,
                // and color is last. encode and decode here must stay in step with each other, not
                // with the other packet.
                buf.writeUtf(p.name);
                buf.writeUtf(p.dimension);
                buf.writeVarInt(p.vertices.size());
                for (BlockPos v : p.vertices) buf.writeLong(v.asLong());
                buf.writeUtf(p.office == null ? "" : p.office);
                buf.writeInt(p.color);
            }

            @Override
            public CreateCountyPacket decode(FriendlyByteBuf buf) {
                String name  = buf.readUtf();
                String dim   = buf.readUtf();
                int    n     = buf.readVarInt();
                List<BlockPos> verts = new ArrayList<>(initialCapacity(n, buf, Long.BYTES));
                for (int i = 0; i < n; i++) verts.add(BlockPos.of(buf.readLong()));
                String office = buf.readUtf();
                int    color  = buf.readInt();
                return new CreateCountyPacket(name, dim, verts,
                        office.isEmpty() ? null : office, color);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(CreateCountyPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Packets without a server player, such as one handled on a client, are ignored.
                if (!(context.player() instanceof ServerPlayer player)) return;

                // Creation is allowed in singleplayer, when the config does not require op, or
                // when the player has permission level 2. Any of the three is enough.
                boolean op = player.server.isSingleplayer()
                        || !ServerConfig.townCreationRequiresOp
                        || player.hasPermissions(2);
                if (!op) {
                    player.sendSystemMessage(Component.literal("§c[County] No permission."));
                    return;
                }

                CountyManager mgr = CountyManager.getInstance();
                mgr.initializeFromServer(player.serverLevel());
                CountyManager.CreateResult r = mgr.createCounty(
                        packet.name(), packet.dimension(), packet.vertices(),
                        packet.office(), packet.color());
                // Only OK changes what clients see and triggers a full rebroadcast. Each rejection
                // is reported only to the requesting player, and any other result is ignored
                // silently.
                switch (r) {
                    case OK -> {
                        // The snapshot goes to every online player, including the creator, before
                        // the confirmation message is sent.
                        CountySync.broadcastAll(player.server);
                        player.sendSystemMessage(Component.literal(
                                "§a[County] Created '" + packet.name() + "'."));
                    }
                    case NAME_TAKEN       -> player.sendSystemMessage(Component.literal("§c[County] Name already taken."));
                    case TOO_FEW_VERTICES -> player.sendSystemMessage(Component.literal("§c[County] Need at least 3 vertices."));
                    case SELF_INTERSECTING -> player.sendSystemMessage(Component.literal("§c[County] Polygon edges cross."));
                    case OVERLAPS_EXISTING -> player.sendSystemMessage(Component.literal("§c[County] Overlaps an existing county."));
                    default -> {}
                }
            });
        }
    }
}
