/*
 * Carries one TV's biome color grid from server to client, in reply to a grid request. The
 * position is the packed form from BlockPos.asLong, so the client unpacks it to find the cache
 * entry. The handler runs on the main thread and passes the grid to
 * BiomeMapCache.receiveFromServer. That call stores it and releases any old texture, so the next
 * render bakes a new one.
 */
package com.norvirex.easaddon.weather.network;

import com.norvirex.easaddon.weather.client.BiomeMapCache;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: one-shot reply carrying a 128x128 biome color grid for
 * the specific TV that was requested. Uses a custom flat-int-array StreamCodec:
 * a var-int length followed by each pixel as a plain int.
 */
public record BiomeMapResponsePacket(long tvPosLong, int[] pixels) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BiomeMapResponsePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("easaddon", "biome_map_response"));

    public static final StreamCodec<FriendlyByteBuf, BiomeMapResponsePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(FriendlyByteBuf buf, BiomeMapResponsePacket p) {
                    buf.writeVarLong(p.tvPosLong);
                    // The count goes first so decode can size the array. Decode accepts any count,
                    // and the cache drops arrays whose length is not 128*128.
                    buf.writeVarInt(p.pixels.length);
                    // Each pixel takes a fixed four bytes, so a full 128x128 grid is 16384 * 4 =
                    // 65536 bytes plus the position and count.
                    for (int px : p.pixels) buf.writeInt(px);
                }

                @Override
                public BiomeMapResponsePacket decode(FriendlyByteBuf buf) {
                    long pos = buf.readVarLong();
                    int n = buf.readVarInt();
                    int[] pixels = new int[n];
                    for (int i = 0; i < n; i++) pixels[i] = buf.readInt();
                    return new BiomeMapResponsePacket(pos, pixels);
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BiomeMapResponsePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a client has a biome map cache to fill, so other sides drop the packet.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            BlockPos tvPos = BlockPos.of(packet.tvPosLong);
            BiomeMapCache.receiveFromServer(tvPos, packet.pixels);
        });
    }
}
