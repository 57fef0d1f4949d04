/*
 * Defines the custom network payloads that pass between a station block and its client screens.
 * Each payload is a record that carries its own Type id, a StreamCodec built from a paired static
 * encode and decode, and a static handle method. Server-to-client payloads hand their decoded
 * fields to SPCClientPacketHandler. Client-to-server payloads either find the SPCBlockEntity at
 * the sent position in the sender's level and call into it, or update the Outlook Receiver in the
 * sender's main hand. Every decode reads fields in the same order its encode wrote them, so a
 * field change has to be made to both methods together.
 */
package com.norvirex.easaddon.spc.network;

import com.norvirex.easaddon.spc.OutlookReceiverItem;
import com.norvirex.easaddon.spc.SPCBlockEntity;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.RiskPolygon;
import com.norvirex.easaddon.spc.data.SPCStationData;
import com.norvirex.easaddon.spc.data.WatchBox;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * All network packets for the SPC system.
 */
public class SPCNetworkPackets {

    // ========================================================================
    // Server -> Client: Open SPC Screen
    // ========================================================================

    /**
     * Screen data for an SPC station.
     * Contains station data, outlooks, and watches.
     */
    public record SPCScreenDataPacket(
            BlockPos stationPos,
            String stationName,
            int jurisdictionRadius,
            String dimension,
            Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks,
            List<WatchBox> watches
    ) implements CustomPacketPayload {

        /**
         * Namespaced id that the payload registry uses to match this record to its codec and
         * handler on both sides. It differs from every other id declared in this file.
         */
        public static final Type<SPCScreenDataPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "spc_screen_data"));

        /**
         * StreamCodec.of takes the encoder first and the decoder second, joining the two private
         * methods below into one codec over a plain ByteBuf.
         */
        public static final StreamCodec<ByteBuf, SPCScreenDataPacket> STREAM_CODEC =
                StreamCodec.of(SPCScreenDataPacket::encode, SPCScreenDataPacket::decode);

        /**
         * Wire layout is the position as one long, then name, radius and dimension, then a counted
         * list of outlooks keyed by enum name, then a counted list of watches. Strings are written
         * as a VarInt byte length followed by their UTF-8 bytes.
         */
        private static void encode(ByteBuf buf, SPCScreenDataPacket packet) {
            // asLong packs x, y and z into a single long, so the position costs a fixed 8 bytes;
            // BlockPos.of in decode unpacks it.
            buf.writeLong(packet.stationPos.asLong());
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.stationName);
            buf.writeInt(packet.jurisdictionRadius);
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.dimension);

            // Outlooks
            buf.writeInt(packet.outlooks.size());
            // The count goes out before the entries so decode knows how many pairs to read. Each
            // pair is the constant name followed by the outlook's NBT, written in the map's
            // iteration order.
            for (Map.Entry<ConvectiveOutlook.OutlookType, ConvectiveOutlook> entry : packet.outlooks.entrySet()) {
                // Keying by name() means decode still works if OutlookType constants are
                // reordered, but not if one is renamed on only one side.
                ByteBufCodecs.STRING_UTF8.encode(buf, entry.getKey().name());
                CompoundTag tag = entry.getValue().toNBT();
                ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, tag);
            }

            // Watches
            buf.writeInt(packet.watches.size());
            // Watches are written in list order and decode appends them in the same order, so each
            // watch keeps its position in the list across the wire.
            for (WatchBox watch : packet.watches) {
                ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, watch.toNBT());
            }
        }

        /**
         * Reads the fields back in the order encode wrote them. A mismatch in order or type would
         * misalign every read that follows.
         */
        private static SPCScreenDataPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            String name = ByteBufCodecs.STRING_UTF8.decode(buf);
            int radius = buf.readInt();
            String dim = ByteBufCodecs.STRING_UTF8.decode(buf);

            // The decoded count is the loop bound, so a count of zero yields an empty map and no
            // tags are read.
            int outlookCount = buf.readInt();
            // Decoded outlooks go into a new HashMap, so if the same type name arrived twice the
            // later entry would replace the earlier one.
            Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks = new HashMap<>();
            for (int i = 0; i < outlookCount; i++) {
                String typeName = ByteBufCodecs.STRING_UTF8.decode(buf);
                CompoundTag tag = ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf);
                // valueOf throws IllegalArgumentException when the name matches no current
                // OutlookType constant, which stops decoding of the whole packet.
                ConvectiveOutlook.OutlookType type = ConvectiveOutlook.OutlookType.valueOf(typeName);
                outlooks.put(type, new ConvectiveOutlook(tag));
            }

            int watchCount = buf.readInt();
            List<WatchBox> watches = new ArrayList<>();
            for (int i = 0; i < watchCount; i++) {
                CompoundTag tag = ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf);
                watches.add(new WatchBox(tag));
            }

            return new SPCScreenDataPacket(pos, name, radius, dim, outlooks, watches);
        }

        /**
         * Returns the shared TYPE constant so the network layer can find this payload's codec and
         * handler.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * enqueueWork defers the client handler call to the main game thread, where screens and
         * client state can be touched, instead of running it on the network thread.
         */
        public static void handle(SPCScreenDataPacket packet, IPayloadContext context) {
            context.enqueueWork(() ->
                    SPCClientPacketHandler.handleSPCScreenData(
                            packet.stationPos, packet.stationName,
                            packet.jurisdictionRadius, packet.dimension,
                            packet.outlooks, packet.watches
                    )
            );
        }
    }

    // ========================================================================
    // Server -> Client: Outlook Update
    // ========================================================================

    /**
     * Carries an updated outlook for a station to the client.
     */
    public record OutlookUpdatePacket(
            String stationName,
            ConvectiveOutlook outlook
    ) implements CustomPacketPayload {

        public static final Type<OutlookUpdatePacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "outlook_update"));

        public static final StreamCodec<ByteBuf, OutlookUpdatePacket> STREAM_CODEC =
                StreamCodec.of(OutlookUpdatePacket::encode, OutlookUpdatePacket::decode);

        /**
         * Wire layout is the station name followed by the outlook's NBT. This one outlook is all
         * the update carries.
         */
        private static void encode(ByteBuf buf, OutlookUpdatePacket packet) {
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.stationName);
            ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, packet.outlook.toNBT());
        }

        /**
         * The ConvectiveOutlook is rebuilt from its tag here, so the handler receives a newly
         * constructed object.
         */
        private static OutlookUpdatePacket decode(ByteBuf buf) {
            String name = ByteBufCodecs.STRING_UTF8.decode(buf);
            CompoundTag tag = ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf);
            return new OutlookUpdatePacket(name, new ConvectiveOutlook(tag));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Forwards the name and outlook on the game thread. No position is sent, so the station is
         * identified by its name alone.
         */
        public static void handle(OutlookUpdatePacket packet, IPayloadContext context) {
            context.enqueueWork(() ->
                    SPCClientPacketHandler.handleOutlookUpdate(packet.stationName, packet.outlook)
            );
        }
    }

    // ========================================================================
    // Server -> Client: Watch Update
    // ========================================================================

    /**
     * Carries an issued or cancelled watch to the client.
     */
    public record WatchUpdatePacket(
            String stationName,
            WatchBox watch,
            boolean cancelled
    ) implements CustomPacketPayload {

        public static final Type<WatchUpdatePacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "watch_update"));

        public static final StreamCodec<ByteBuf, WatchUpdatePacket> STREAM_CODEC =
                StreamCodec.of(WatchUpdatePacket::encode, WatchUpdatePacket::decode);

        /**
         * The cancelled flag is written as one byte after the watch NBT, and decode reads it last
         * to match.
         */
        private static void encode(ByteBuf buf, WatchUpdatePacket packet) {
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.stationName);
            ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, packet.watch.toNBT());
            buf.writeBoolean(packet.cancelled);
        }

        private static WatchUpdatePacket decode(ByteBuf buf) {
            String name = ByteBufCodecs.STRING_UTF8.decode(buf);
            CompoundTag tag = ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf);
            boolean cancelled = buf.readBoolean();
            return new WatchUpdatePacket(name, new WatchBox(tag), cancelled);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The full watch travels even for a cancellation, so the client handler gets the complete
         * watch together with the flag.
         */
        public static void handle(WatchUpdatePacket packet, IPayloadContext context) {
            context.enqueueWork(() ->
                    SPCClientPacketHandler.handleWatchUpdate(packet.stationName, packet.watch, packet.cancelled)
            );
        }
    }

    // ========================================================================
    // Server -> Client: Station List (for Outlook Receiver)
    // ========================================================================

    /**
     * Lists the available stations.
     */
    public record StationListPacket(
            List<SPCStationData> stations
    ) implements CustomPacketPayload {

        public static final Type<StationListPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "station_list"));

        public static final StreamCodec<ByteBuf, StationListPacket> STREAM_CODEC =
                StreamCodec.of(StationListPacket::encode, StationListPacket::decode);

        /**
         * Writes the station count, then each station's NBT. An empty list encodes as just the
         * 4-byte zero count.
         */
        private static void encode(ByteBuf buf, StationListPacket packet) {
            buf.writeInt(packet.stations.size());
            for (SPCStationData station : packet.stations) {
                ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, station.toNBT());
            }
        }

        /**
         * Rebuilds each SPCStationData from its tag in wire order, so the client's list keeps the
         * server's ordering.
         */
        private static StationListPacket decode(ByteBuf buf) {
            int count = buf.readInt();
            List<SPCStationData> stations = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                CompoundTag tag = ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf);
                stations.add(new SPCStationData(tag));
            }
            return new StationListPacket(stations);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(StationListPacket packet, IPayloadContext context) {
            context.enqueueWork(() ->
                    SPCClientPacketHandler.handleStationList(packet.stations)
            );
        }
    }

    // ========================================================================
    // Client -> Server: Generate Outlook
    // ========================================================================

    public record GenerateOutlookPacket(
            BlockPos stationPos,
            String outlookType
    ) implements CustomPacketPayload {

        public static final Type<GenerateOutlookPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "generate_outlook"));

        public static final StreamCodec<ByteBuf, GenerateOutlookPacket> STREAM_CODEC =
                StreamCodec.of(GenerateOutlookPacket::encode, GenerateOutlookPacket::decode);

        /**
         * The outlook type travels as its enum name string and is resolved to a constant only in
         * handle, on the server.
         */
        private static void encode(ByteBuf buf, GenerateOutlookPacket packet) {
            buf.writeLong(packet.stationPos.asLong());
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.outlookType);
        }

        private static GenerateOutlookPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            String type = ByteBufCodecs.STRING_UTF8.decode(buf);
            return new GenerateOutlookPacket(pos, type);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Each check ends the task silently when it fails. The sender must be a ServerPlayer in a
         * ServerLevel, and the position must hold an SPCBlockEntity; otherwise nothing happens.
         */
        public static void handle(GenerateOutlookPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    if (player.level() instanceof ServerLevel serverLevel) {
                        // The block entity is looked up in the sender's own level, so the position
                        // refers to the dimension the player is currently in.
                        BlockEntity be = serverLevel.getBlockEntity(packet.stationPos);
                        if (be instanceof SPCBlockEntity spcBE) {
                            // valueOf runs only after the block entity check passes. An unknown
                            // name throws IllegalArgumentException inside the queued task rather
                            // than during decoding.
                            ConvectiveOutlook.OutlookType type = ConvectiveOutlook.OutlookType.valueOf(packet.outlookType);
                            spcBE.generateOutlook(player, type);
                        }
                    }
                }
            });
        }
    }

    // ========================================================================
    // Client -> Server: Issue Watch
    // ========================================================================

    public record IssueWatchPacket(
            BlockPos stationPos,
            String watchType,
            int[] probabilities
    ) implements CustomPacketPayload {

        public static final Type<IssueWatchPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "issue_watch"));

        public static final StreamCodec<ByteBuf, IssueWatchPacket> STREAM_CODEC =
                StreamCodec.of(IssueWatchPacket::encode, IssueWatchPacket::decode);

        /**
         * Layout is position, watch type name, then a length-prefixed int array. Each probability
         * costs 4 bytes, so three values add 4 + 12 = 16 bytes after the name.
         */
        private static void encode(ByteBuf buf, IssueWatchPacket packet) {
            buf.writeLong(packet.stationPos.asLong());
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.watchType);
            buf.writeInt(packet.probabilities.length);
            for (int p : packet.probabilities) {
                buf.writeInt(p);
            }
        }

        private static IssueWatchPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            String type = ByteBufCodecs.STRING_UTF8.decode(buf);
            int probCount = buf.readInt();
            // Rejects a count that is negative or larger than the number of ints left in the
            // buffer, before the array is allocated. With 12 readable bytes the limit is 12 / 4 =
            // 3, so a count of 3 passes and a count of 4 throws DecoderException. Because the
            // division is integer division, 13 readable bytes still allow only 3.
            if (probCount < 0 || probCount > buf.readableBytes() / Integer.BYTES) {
                throw new DecoderException("Invalid probability count: " + probCount);
            }
            // Allocation happens only after the bound check, so the array size never exceeds the
            // number of ints actually present in the buffer.
            int[] probs = new int[probCount];
            for (int i = 0; i < probCount; i++) {
                probs[i] = buf.readInt();
            }
            return new IssueWatchPacket(pos, type, probs);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Uses the same sender, level and block entity checks as the other server handlers, then
         * passes the probability array to issueWatch as decoded.
         */
        public static void handle(IssueWatchPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    if (player.level() instanceof ServerLevel serverLevel) {
                        BlockEntity be = serverLevel.getBlockEntity(packet.stationPos);
                        if (be instanceof SPCBlockEntity spcBE) {
                            // WatchType is resolved by name only after the block entity check. An
                            // unknown name throws IllegalArgumentException inside the queued task.
                            WatchBox.WatchType type = WatchBox.WatchType.valueOf(packet.watchType);
                            spcBE.issueWatch(player, type, packet.probabilities);
                        }
                    }
                }
            });
        }
    }

    // ========================================================================
    // Client -> Server: Cancel Watch
    // ========================================================================

    public record CancelWatchPacket(
            BlockPos stationPos,
            int watchNumber
    ) implements CustomPacketPayload {

        public static final Type<CancelWatchPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "cancel_watch"));

        public static final StreamCodec<ByteBuf, CancelWatchPacket> STREAM_CODEC =
                StreamCodec.of(CancelWatchPacket::encode, CancelWatchPacket::decode);

        /**
         * Only the position and the watch number travel; the server picks out the watch by that
         * number.
         */
        private static void encode(ByteBuf buf, CancelWatchPacket packet) {
            buf.writeLong(packet.stationPos.asLong());
            buf.writeInt(packet.watchNumber);
        }

        private static CancelWatchPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            int num = buf.readInt();
            return new CancelWatchPacket(pos, num);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Runs the same sender, level and block entity checks as the other server handlers before
         * asking the station to cancel the numbered watch.
         */
        public static void handle(CancelWatchPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    if (player.level() instanceof ServerLevel serverLevel) {
                        BlockEntity be = serverLevel.getBlockEntity(packet.stationPos);
                        if (be instanceof SPCBlockEntity spcBE) {
                            spcBE.cancelWatch(player, packet.watchNumber);
                        }
                    }
                }
            });
        }
    }
    // ========================================================================
// Client -> Server: Subscribe to Station (for Outlook Receiver)
// ========================================================================

    public record SubscribeStationPacket(
            String stationName
    ) implements CustomPacketPayload {

        public static final Type<SubscribeStationPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "subscribe_station"));

        public static final StreamCodec<ByteBuf, SubscribeStationPacket> STREAM_CODEC =
                StreamCodec.of(SubscribeStationPacket::encode, SubscribeStationPacket::decode);

        /**
         * The whole payload is the station name, written as a length-prefixed UTF-8 string.
         */
        private static void encode(ByteBuf buf, SubscribeStationPacket packet) {
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.stationName);
        }

        private static SubscribeStationPacket decode(ByteBuf buf) {
            return new SubscribeStationPacket(ByteBufCodecs.STRING_UTF8.decode(buf));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The subscription is stored on the item in the sender's main hand, not on a block. If
         * that hand holds anything other than an OutlookReceiverItem, the request is dropped and
         * no message is sent.
         */
        public static void handle(SubscribeStationPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    ItemStack stack = player.getMainHandItem();
                    if (stack.getItem() instanceof OutlookReceiverItem) {
                        OutlookReceiverItem.setSubscribedStation(stack, packet.stationName);
                        // The section-sign prefix is a legacy chat formatting code that colours
                        // this confirmation green.
                        player.sendSystemMessage(Component.literal("\u00a7aSubscribed to station: " + packet.stationName));
                    }
                }
            });
        }
    }
    // ========================================================================
// Client -> Server: Save Outlook (from Drawing Screen)
// ========================================================================

    public record SaveOutlookPacket(
            BlockPos stationPos,
            String dimension,
            int outlookTypeOrdinal,
            List<RiskPolygon> polygons
    ) implements CustomPacketPayload {

        public static final Type<SaveOutlookPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "save_outlook"));

        public static final StreamCodec<ByteBuf, SaveOutlookPacket> STREAM_CODEC =
                StreamCodec.of(SaveOutlookPacket::encode, SaveOutlookPacket::decode);

        /**
         * Layout is position, dimension, outlook type as an ordinal int, then a counted list of
         * polygon NBT tags. This payload uses COMPOUND_TAG for its tags, where the others use
         * TRUSTED_COMPOUND_TAG.
         */
        private static void encode(ByteBuf buf, SaveOutlookPacket packet) {
            buf.writeLong(packet.stationPos.asLong());
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.dimension);
            // Sending the ordinal ties the wire value to OutlookType's declaration order, so
            // client and server have to declare the constants in the same order.
            buf.writeInt(packet.outlookTypeOrdinal);
            buf.writeInt(packet.polygons.size());
            for (RiskPolygon poly : packet.polygons) {
                ByteBufCodecs.COMPOUND_TAG.encode(buf, poly.toNBT());
            }
        }

        /**
         * Polygons are appended in wire order, so the decoded list matches the sender's list
         * order.
         */
        private static SaveOutlookPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            String dim = ByteBufCodecs.STRING_UTF8.decode(buf);
            int typeOrdinal = buf.readInt();
            int count = buf.readInt();
            List<RiskPolygon> polys = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                CompoundTag tag = ByteBufCodecs.COMPOUND_TAG.decode(buf);
                polys.add(new RiskPolygon(tag));
            }
            return new SaveOutlookPacket(pos, dim, typeOrdinal, polys);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Looks up the station in the sender's level and forwards the dimension, type and polygons
         * to saveOutlook only when the position holds an SPCBlockEntity.
         */
        public static void handle(SaveOutlookPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) context.player();
                ServerLevel level = player.serverLevel();
                BlockEntity blockEntity = level.getBlockEntity(packet.stationPos);

                if (blockEntity instanceof SPCBlockEntity spcBE) {
                    // The ordinal indexes values() directly, so with N constants the valid range
                    // is 0 to N-1. For example, with four constants an ordinal of 4 throws
                    // ArrayIndexOutOfBoundsException inside the queued task.
                    ConvectiveOutlook.OutlookType type = ConvectiveOutlook.OutlookType.values()[packet.outlookTypeOrdinal];
                    // The dimension string is passed to saveOutlook exactly as the client sent it.
                    // It is separate from the level that was used for the block entity lookup.
                    spcBE.saveOutlook(player, packet.dimension, type, packet.polygons);
                }
            });
        }
    }
    // ========================================================================
// Client -> Server: Request Drawing Screen
// ========================================================================

    public record RequestDrawingScreenPacket(
            BlockPos stationPos,
            String dimension,
            int outlookTypeOrdinal
    ) implements CustomPacketPayload {

        public static final Type<RequestDrawingScreenPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "request_drawing_screen"));

        public static final StreamCodec<ByteBuf, RequestDrawingScreenPacket> STREAM_CODEC =
                StreamCodec.of(RequestDrawingScreenPacket::encode, RequestDrawingScreenPacket::decode);

        /**
         * Carries the position, dimension and outlook type as an ordinal, in that order, matching
         * decode below.
         */
        private static void encode(ByteBuf buf, RequestDrawingScreenPacket packet) {
            buf.writeLong(packet.stationPos.asLong());
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.dimension);
            buf.writeInt(packet.outlookTypeOrdinal);
        }

        private static RequestDrawingScreenPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            String dim = ByteBufCodecs.STRING_UTF8.decode(buf);
            int typeOrdinal = buf.readInt();
            return new RequestDrawingScreenPacket(pos, dim, typeOrdinal);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Converts the ordinal to an OutlookType only after the sender, level and block entity
         * checks pass, then asks the station to open the drawing screen for the sender.
         */
        public static void handle(RequestDrawingScreenPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    if (player.level() instanceof ServerLevel serverLevel) {
                        BlockEntity be = serverLevel.getBlockEntity(packet.stationPos);
                        if (be instanceof SPCBlockEntity spcBE) {
                            // Follows the same ordinal rule as SaveOutlookPacket: the value
                            // indexes values() directly, so it has to fall within the enum's
                            // range.
                            ConvectiveOutlook.OutlookType type = ConvectiveOutlook.OutlookType.values()[packet.outlookTypeOrdinal];
                            spcBE.openDrawingScreen(player, type);
                        }
                    }
                }
            });
        }
    }
    // ========================================================================
// Server -> Client: Open Drawing Screen
// ========================================================================

    public record OpenDrawingScreenPacket(
            BlockPos stationPos,
            String stationName,
            int jurisdictionRadius,
            String dimension,
            int outlookTypeOrdinal,
            List<RiskPolygon> existingPolygons,
            Map<Long, Float> riskGrid
    ) implements CustomPacketPayload {

        public static final Type<OpenDrawingScreenPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "open_drawing_screen"));

        public static final StreamCodec<ByteBuf, OpenDrawingScreenPacket> STREAM_CODEC =
                StreamCodec.of(OpenDrawingScreenPacket::encode, OpenDrawingScreenPacket::decode);

        /**
         * Layout is position, name, radius, dimension and type ordinal, then counted polygon tags,
         * then a counted risk grid whose entries are a raw long key and a float value.
         */
        private static void encode(ByteBuf buf, OpenDrawingScreenPacket packet) {
            buf.writeLong(packet.stationPos.asLong());
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.stationName);
            buf.writeInt(packet.jurisdictionRadius);
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.dimension);
            buf.writeInt(packet.outlookTypeOrdinal);

            // Existing polygons
            buf.writeInt(packet.existingPolygons.size());
            for (RiskPolygon poly : packet.existingPolygons) {
                ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, poly.toNBT());
            }

            // Risk grid
            buf.writeInt(packet.riskGrid.size());
            // Each grid entry costs 12 bytes, 8 for the key and 4 for the value, so a grid of 100
            // cells adds 4 + 1200 = 1204 bytes including its count. Entries go out in the map's
            // iteration order.
            for (Map.Entry<Long, Float> entry : packet.riskGrid.entrySet()) {
                buf.writeLong(entry.getKey());
                buf.writeFloat(entry.getValue());
            }
        }

        private static OpenDrawingScreenPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            String name = ByteBufCodecs.STRING_UTF8.decode(buf);
            int radius = buf.readInt();
            String dim = ByteBufCodecs.STRING_UTF8.decode(buf);
            int typeOrdinal = buf.readInt();

            int count = buf.readInt();
            List<RiskPolygon> polys = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                CompoundTag tag = ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf);
                polys.add(new RiskPolygon(tag));
            }

            int gridCount = buf.readInt();
            // Keys land in a new HashMap, so the client's iteration order need not match the
            // server's, and a repeated key keeps only its last value.
            Map<Long, Float> grid = new HashMap<>();
            for (int i = 0; i < gridCount; i++) {
                long key = buf.readLong();
                float val = buf.readFloat();
                grid.put(key, val);
            }

            return new OpenDrawingScreenPacket(pos, name, radius, dim, typeOrdinal, polys, grid);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Passes every field, including the ordinal that has not been converted to an enum, to the
         * client handler on the game thread.
         */
        public static void handle(OpenDrawingScreenPacket packet, IPayloadContext context) {
            context.enqueueWork(() ->
                    SPCClientPacketHandler.handleOpenDrawingScreen(
                            packet.stationPos, packet.stationName,
                            packet.jurisdictionRadius, packet.dimension,
                            packet.outlookTypeOrdinal, packet.existingPolygons,
                            packet.riskGrid
                    )
            );
        }
    }

    /**
     * Server -> Client: Data for the outlook receiver (outlooks + watches for a station).
     */
    public record ReceiverDataPacket(
            String stationName,
            Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks,
            List<WatchBox> watches
    ) implements CustomPacketPayload {

        public static final Type<ReceiverDataPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "receiver_data"));

        public static final StreamCodec<ByteBuf, ReceiverDataPacket> STREAM_CODEC =
                StreamCodec.of(ReceiverDataPacket::encode, ReceiverDataPacket::decode);

        /**
         * Same shape as the outlook and watch sections of SPCScreenDataPacket, but without
         * position, radius or dimension, and with outlook types sent as ordinal ints instead of
         * names.
         */
        private static void encode(ByteBuf buf, ReceiverDataPacket packet) {
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.stationName);

            // Outlooks
            buf.writeInt(packet.outlooks.size());
            for (Map.Entry<ConvectiveOutlook.OutlookType, ConvectiveOutlook> entry : packet.outlooks.entrySet()) {
                // An ordinal costs a fixed 4 bytes but depends on constant order, while the name
                // key used by SPCScreenDataPacket depends on spelling. Client and server need
                // matching OutlookType declarations either way.
                buf.writeInt(entry.getKey().ordinal());
                ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, entry.getValue().toNBT());
            }

            // Watches
            buf.writeInt(packet.watches.size());
            for (WatchBox watch : packet.watches) {
                ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, watch.toNBT());
            }
        }

        private static ReceiverDataPacket decode(ByteBuf buf) {
            String name = ByteBufCodecs.STRING_UTF8.decode(buf);

            int outlookCount = buf.readInt();
            Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks = new HashMap<>();
            for (int i = 0; i < outlookCount; i++) {
                int ordinal = buf.readInt();
                CompoundTag tag = ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf);
                // An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException
                // and stops decoding of the whole packet.
                ConvectiveOutlook.OutlookType type = ConvectiveOutlook.OutlookType.values()[ordinal];
                outlooks.put(type, new ConvectiveOutlook(tag));
            }

            int watchCount = buf.readInt();
            List<WatchBox> watches = new ArrayList<>();
            for (int i = 0; i < watchCount; i++) {
                CompoundTag tag = ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf);
                watches.add(new WatchBox(tag));
            }

            return new ReceiverDataPacket(name, outlooks, watches);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Hands the station name, outlook map and watch list to the client handler on the game
         * thread.
         */
        public static void handle(ReceiverDataPacket packet, IPayloadContext context) {
            context.enqueueWork(() ->
                    SPCClientPacketHandler.handleReceiverData(
                            packet.stationName, packet.outlooks, packet.watches
                    )
            );
        }
    }
}
