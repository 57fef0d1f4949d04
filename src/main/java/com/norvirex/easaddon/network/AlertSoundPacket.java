/*
 * Carries an attention-tone request to the client: whether the source is a TV, a priority, and the
 * source block position. TYPE identifies the payload and STREAM_CODEC serializes it. On receipt,
 * handle copies the three fields and queues a call to AlertSoundPacketHandler.handleClient, which
 * treats BlockPos.ZERO as "no TV".
 */
package com.norvirex.easaddon.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet to trigger alert sound (attention tone) on the client.
 */
public record AlertSoundPacket(
        boolean fromTV,
        int priority,
        BlockPos sourcePos
) implements CustomPacketPayload {

    public static final Type<AlertSoundPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("easaddon", "alert_sound")
    );

    /**
     * Fields are written and read in this order: boolean, fixed-width int, then block position.
     * Reordering or swapping INT for VAR_INT changes the wire format on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AlertSoundPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            AlertSoundPacket::fromTV,
            ByteBufCodecs.INT,
            AlertSoundPacket::priority,
            BlockPos.STREAM_CODEC,
            AlertSoundPacket::sourcePos,
            AlertSoundPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AlertSoundPacket packet, IPayloadContext context) {
        final boolean fromTV = packet.fromTV();
        final int priority = packet.priority();
        final BlockPos sourcePos = packet.sourcePos();

        // enqueueWork defers the client call to the game thread instead of running it on the
        // network thread that decoded the packet.
        context.enqueueWork(() ->
            AlertSoundPacketHandler.handleClient(fromTV, priority, sourcePos)
        );
    }
}
