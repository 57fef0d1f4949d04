package com.norvirex.easaddon.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from server to client to play TTS speech.
 */
public record TTSSpeakPacket(
        String text,
        long tvPosLong,  // Position of the TV block
        int priority     // Priority level
) implements CustomPacketPayload {

    /**
     * The namespace and path identify this payload. The same id is needed on both sides.
     */
    public static final Type<TTSSpeakPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("easaddon", "tts_speak")
    );

    /**
     * Fields are encoded in order: UTF-8 text, VAR_LONG position, VAR_INT priority. The -1
     * priority used by the mute markers still encodes under VAR_INT.
     */
    public static final StreamCodec<FriendlyByteBuf, TTSSpeakPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            TTSSpeakPacket::text,
            ByteBufCodecs.VAR_LONG,
            TTSSpeakPacket::tvPosLong,
            ByteBufCodecs.VAR_INT,
            TTSSpeakPacket::priority,
            TTSSpeakPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TTSSpeakPacket packet, IPayloadContext context) {
        // The packed long is decoded back to a BlockPos. Control packets carry 0, which decodes to
        // the origin.
        context.enqueueWork(() ->
            TTSSpeakPacketHandler.handleClient(packet.text(), BlockPos.of(packet.tvPosLong()), packet.priority())
        );
    }

    /**
     * Send a TTS speak command to a specific player.
     */
    public static void sendToPlayer(ServerPlayer player, String text, BlockPos tvPos, int priority) {
        // tvPos is packed with asLong, so it must not be null.
        PacketDistributor.sendToPlayer(player, new TTSSpeakPacket(text, tvPos.asLong(), priority));
    }

    /**
     * Send a stop command to a specific player.
     * Empty text signals a stop request.
     */
    public static void sendStopToPlayer(ServerPlayer player) {
        // Empty text is the stop signal. Position 0 and priority 0 are only fillers here.
        PacketDistributor.sendToPlayer(player, new TTSSpeakPacket("", 0, 0));
    }

    /**
     * Send a mute command to a specific player.
     * Uses a special marker to indicate mute request.
     */
    public static void sendMuteToPlayer(ServerPlayer player) {
        // The text itself is the signal. Any speech text exactly equal to "__MUTE__" would be
        // taken as a mute by the client.
        PacketDistributor.sendToPlayer(player, new TTSSpeakPacket("__MUTE__", 0, -1));
    }

    /**
     * Send an unmute/resume command to a specific player.
     * Uses a special marker to indicate unmute request.
     */
    public static void sendUnmuteToPlayer(ServerPlayer player) {
        // This is matched by exact text on the client, the same way as the mute marker.
        PacketDistributor.sendToPlayer(player, new TTSSpeakPacket("__UNMUTE__", 0, -1));
    }
}
