/*
 * Checks that the county packets' stream codecs rebuild equal values and read exactly the bytes
 * they wrote. roundTrip encodes into a fresh buffer and decodes from the same one. The test feeds
 * it a two-county sync packet, an empty sync packet, an editor-open packet and create packets with
 * and without an office.
 */
package com.norvirex.easaddon.county.network;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.county.County;
import com.norvirex.easaddon.county.network.CountyNetworkPackets.CountySyncPacket;
import com.norvirex.easaddon.county.network.CountyNetworkPackets.CreateCountyPacket;
import com.norvirex.easaddon.county.network.CountyNetworkPackets.OpenCountyEditorPacket;

import io.netty.buffer.Unpooled;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

/** The county packets' codecs read back what they wrote, and nothing more. */
class CountyNetworkPacketsTest {

    /**
     * Bytes left over would mean the encoder writes something the decoder never reads.
     */
    static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void countyPacketsRoundTrip() {
        // The coordinates cover both signs of x and z and y values of -64 and 319.
        List<BlockPos> verts = List.of(new BlockPos(-50000, -64, 3), new BlockPos(50100, 319, -29999), new BlockPos(0, 64, 0));
        // The second county has no office, colour -1 and only two vertices, and the codec carries
        // it unchanged. Creation times are not compared.
        CountySyncPacket sync = roundTrip(CountySyncPacket.STREAM_CODEC, new CountySyncPacket(List.of(
                new County("Adams", "minecraft:overworld", verts, "Quincy", 0xFF55E066, 5L),
                new County("Nether Local", "minecraft:the_nether", verts.subList(0, 2), null, -1, 6L))));
        County a = sync.counties().get(0), b = sync.counties().get(1);
        assertEquals(List.of("Adams", "minecraft:overworld", "Quincy", 0xFF55E066, verts),
                List.of(a.getName(), a.getDimension(), a.getNwsOfficeName(), a.getColor(), a.getVertices()));
        assertEquals(List.of("Nether Local", "minecraft:the_nether", -1, verts.subList(0, 2)),
                List.of(b.getName(), b.getDimension(), b.getColor(), b.getVertices()));
        assertNull(b.getNwsOfficeName());
        assertTrue(roundTrip(CountySyncPacket.STREAM_CODEC, new CountySyncPacket(List.of())).counties().isEmpty());

        // The editor and create packets are compared whole with equals, so every field must match.
        OpenCountyEditorPacket open = new OpenCountyEditorPacket(-52000, 3000, "minecraft:overworld", List.of("Quincy", "Alpha"));
        assertEquals(open, roundTrip(OpenCountyEditorPacket.STREAM_CODEC, open));

        CreateCountyPacket create = new CreateCountyPacket("Baker", "minecraft:overworld", verts, "Quincy", 0xFFFFD200);
        assertEquals(create, roundTrip(CreateCountyPacket.STREAM_CODEC, create));
        // A null office must come back as null.
        assertNull(roundTrip(CreateCountyPacket.STREAM_CODEC, new CreateCountyPacket("B", "d", verts, null, 0)).office());
    }
}
