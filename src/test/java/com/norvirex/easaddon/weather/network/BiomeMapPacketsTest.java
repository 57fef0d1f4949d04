/*
 * Tests the biome map request and response codecs by encoding both into one buffer and reading
 * them back in order, and tests that the server answers only MAX_REQUESTS_PER_WINDOW out of a
 * burst of requests from a single player.
 */
package com.norvirex.easaddon.weather.network;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.weather.client.BiomeMapCache;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** The biome map request and response codecs, and the server's budget of requests per player. */
class BiomeMapPacketsTest {

    @Test
    void biomeMapPacketsRoundTrip() {
        // A packed BlockPos with a negative x tests the signed long.
        long pos = new BlockPos(-52000, 200, 3000).asLong();
        int[] pixels = new int[128 * 128];
        // i × 977 stays below 2^24 for every index up to 16383, so the alpha byte stays 0xFF while
        // each pixel's colour varies.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | i * 977;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        BiomeMapRequestPacket.STREAM_CODEC.encode(buf, new BiomeMapRequestPacket(pos));
        BiomeMapResponsePacket.STREAM_CODEC.encode(buf, new BiomeMapResponsePacket(pos, pixels));
        assertEquals(pos, BiomeMapRequestPacket.STREAM_CODEC.decode(buf).tvPosLong());
        BiomeMapResponsePacket back = BiomeMapResponsePacket.STREAM_CODEC.decode(buf);
        assertEquals(pos, back.tvPosLong());
        assertArrayEquals(pixels, back.pixels());
        // Both packets are read back, so no trailing bytes are left over.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void aFloodOfRequestsIsSampledOnlyUpToThePlayersBudget() {
        Game.run("join Flood14", "tp 140000 64 0");
        try {
            // Twenty requests at distinct positions in a single tick; the answers land in
            // BiomeMapCache, and only the budgeted count appears there.
            for (int i = 0; i < 20; i++) BiomeMapRequestPacket.sendToServer(new BlockPos(140000 + i, 64, 0));
            Game.run("tick 1");
            int answered = 0;
            for (int i = 0; i < 20; i++) if (BiomeMapCache.getOrBakeTexture(new BlockPos(140000 + i, 64, 0)) != null) answered++;
            assertEquals(BiomeMapRequestPacket.MAX_REQUESTS_PER_WINDOW, answered);
        } finally {
            Game.run("leave Flood14");
        }
    }
}
