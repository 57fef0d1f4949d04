/*
 * Lets a client ask the server to switch a TV block's channel. sendToServer packs the position
 * with asLong and the channel as its id. On the server, handle queues work that proceeds only for
 * a server player within 64 blocks of the TV's centre, in a loaded chunk, where the block entity
 * is a TVBlockEntity. It then applies TVChannel.fromId to that entity. Any failed check drops the
 * request silently, with no reply.
 */
package com.norvirex.easaddon.network;

import com.norvirex.easaddon.tv.TVBlockEntity;
import com.norvirex.easaddon.tv.TVChannel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from client to server to change a TV's channel.
 */
public record TVChannelChangePacket(
        long tvPosLong,
        int channelId
) implements CustomPacketPayload {

    public static final Type<TVChannelChangePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("easaddon", "tv_channel_change")
    );

    /**
     * Both fields use variable-length encodings, and decoding reads them in the same order they
     * are written.
     */
    public static final StreamCodec<FriendlyByteBuf, TVChannelChangePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG,
            TVChannelChangePacket::tvPosLong,
            ByteBufCodecs.VAR_INT,
            TVChannelChangePacket::channelId,
            TVChannelChangePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handle a TV channel change packet on the server.
     */
    public static void handle(TVChannelChangePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A sender that is not a ServerPlayer makes the queued work do nothing.
            if (context.player() instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
                // This reverses the asLong packing done in sendToServer.
                BlockPos pos = BlockPos.of(packet.tvPosLong());

                // Validate player is within range (64 blocks)
                if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0 * 64.0) {
                    // The test compares squared distance against 4096, so no square root is taken.
                    // The 0.5 offsets measure to the block's centre. A player exactly 64.0 blocks
                    // away still passes, because the test is strictly greater-than.
                    return;
                }

                // Validate chunk is loaded
                if (!level.isLoaded(pos)) {
                    // This runs before getBlockEntity, so a position in an unloaded chunk returns
                    // early instead of being looked up.
                    return;
                }

                // Get the TV block entity
                BlockEntity be = level.getBlockEntity(pos);
                // A missing block entity or one of another type fails instanceof, leaving the
                // channel unchanged.
                if (be instanceof TVBlockEntity tvBE) {
                    // Update the channel
                    TVChannel newChannel = TVChannel.fromId(packet.channelId());
                    tvBE.setCurrentChannel(newChannel);
                }
            }
        });
    }

    /**
     * Send a channel change packet from the client to the server.
     */
    public static void sendToServer(BlockPos tvPos, TVChannel channel) {
        // The channel is sent as its integer id rather than the object, so channel must not be
        // null.
        PacketDistributor.sendToServer(new TVChannelChangePacket(tvPos.asLong(), channel.getId()));
    }
}
