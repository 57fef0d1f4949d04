package com.norvirex.easaddon.weather.network;

import com.norvirex.easaddon.weather.BiomeColorPalette;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: "sample a 128x128 biome grid centered on this TV's
 * position," so the server can compute the grid using its authoritative
 * {@link ServerLevel} biome source and send the result back.
 *
 * <p>Used by the client-side biome map cache (see
 * {@link com.norvirex.easaddon.weather.client.BiomeMapCache}) to populate a
 * per-TV pixel grid on demand. Server validates that the sender is within a
 * reasonable distance of the TV, then calls
 * {@link BiomeColorPalette#biomeToColor(Holder)} for each grid cell.
 */
public record BiomeMapRequestPacket(long tvPosLong) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BiomeMapRequestPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("easaddon", "biome_map_request"));

    public static final StreamCodec<FriendlyByteBuf, BiomeMapRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG, BiomeMapRequestPacket::tvPosLong,
                    BiomeMapRequestPacket::new
            );

    /**
     * GRID_SIZE must equal BiomeMapCache.GRID_SIZE, or the client discards every reply for having
     * the wrong length.
     */
    public static final int GRID_SIZE = 128;
    public static final int WORLD_RANGE_BLOCKS = 8000;

    /**
     * Each player has at most MAX_REQUESTS_PER_WINDOW requests sampled per REQUEST_WINDOW_MS. The
     * window equals the client's retry time, so a dropped request's retry falls in a new window.
     */
    static final int MAX_REQUESTS_PER_WINDOW = 16;
    static final long REQUEST_WINDOW_MS = 8000L;
    // Per player: the start (epoch millis) of the current window and the requests accepted in it.
    private static final Map<UUID, long[]> requestWindows = new ConcurrentHashMap<>();

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BiomeMapRequestPacket packet, IPayloadContext context) {
        // enqueueWork moves the body onto the server main thread, where the level and chunk source
        // are read.
        context.enqueueWork(() -> {
            // Without a ServerPlayer there is no level and no one to reply to, so the request is
            // dropped.
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel level = player.serverLevel();
            BlockPos tvPos = BlockPos.of(packet.tvPosLong());

            // Ignore requests for TVs more than 128 blocks from the player.
            double max = 128 * 128;
            // Squared distances avoid a square root: 128*128 = 16384, measured to the centre of
            // the TV block.
            if (player.distanceToSqr(tvPos.getX() + 0.5, tvPos.getY() + 0.5,
                    tvPos.getZ() + 0.5) > max) {
                return;
            }

            // Each accepted request costs 16384 biome lookups on the server thread, so a flood of
            // requests is dropped past the player's budget for the window.
            long now = System.currentTimeMillis();
            long[] window = requestWindows.computeIfAbsent(player.getUUID(), id -> new long[] {now, 0});
            if (now - window[0] >= REQUEST_WINDOW_MS) {
                window[0] = now;
                window[1] = 0;
            }
            if (++window[1] > MAX_REQUESTS_PER_WINDOW) return;
            int[] pixels = sampleBiomeGrid(level, tvPos);
            BiomeMapResponsePacket response = new BiomeMapResponsePacket(packet.tvPosLong(), pixels);
            // The reply echoes the raw packed position so the client keys its cache the same way.
            PacketDistributor.sendToPlayer(player, response);
        });
    }

    public static void sendToServer(BlockPos tvPos) {
        PacketDistributor.sendToServer(new BiomeMapRequestPacket(tvPos.asLong()));
    }

    /**
     * Sample a 128x128 biome grid around {@code tvPos}. Each cell covers
     * {@code WORLD_RANGE_BLOCKS / GRID_SIZE} blocks. Y is fixed at 96,
     * clamped into world bounds.
     *
     * <p>Uses the world's {@link BiomeSource} {@code getNoiseBiome} directly,
     * so it doesn't require loaded chunks.
     */
    private static int[] sampleBiomeGrid(ServerLevel level, BlockPos tvPos) {
        int[] pixels = new int[GRID_SIZE * GRID_SIZE];
        // half = 4000 and step = 8000 / 128 = 62 with integer division, so X runs from tvX - 4000
        // to tvX - 4000 + 127*62 = tvX + 3874.
        int half = WORLD_RANGE_BLOCKS / 2;
        int step = WORLD_RANGE_BLOCKS / GRID_SIZE;

        BiomeSource biomeSource = level.getChunkSource().getGenerator().getBiomeSource();
        Climate.Sampler sampler = level.getChunkSource().randomState().sampler();

        // Keeps 96 unless the build range excludes it. A level built from 0 to 64 samples y = 63.
        int sampleY = Math.max(
                level.getMinBuildHeight() + 1,
                Math.min(level.getMaxBuildHeight() - 1, 96));
        // Biome noise is stored per 4 blocks. fromBlock shifts right by 2, so y = 96 becomes 24.
        int quartY = QuartPos.fromBlock(sampleY);

        for (int py = 0; py < GRID_SIZE; py++) {
            // Rows follow Z and columns follow X, so lower Z (north) is the top row of the
            // texture.
            int worldZ = tvPos.getZ() - half + py * step;
            int quartZ = QuartPos.fromBlock(worldZ);
            for (int px = 0; px < GRID_SIZE; px++) {
                int worldX = tvPos.getX() - half + px * step;
                int quartX = QuartPos.fromBlock(worldX);
                try {
                    Holder<Biome> biome = biomeSource.getNoiseBiome(quartX, quartY, quartZ, sampler);
                    pixels[py * GRID_SIZE + px] = BiomeColorPalette.biomeToColor(biome);
                } catch (Exception e) {
                    // Fill cells that fail to sample with the "unknown" grey.
                    pixels[py * GRID_SIZE + px] = 0xFF505050;
                }
            }
        }
        return pixels;
    }
}
