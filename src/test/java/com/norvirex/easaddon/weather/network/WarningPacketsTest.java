/*
 * Writes warning delta packets and login sync packets into one buffer, reads them back in the same
 * order and requires equal values and no leftover bytes.
 */
package com.norvirex.easaddon.weather.network;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.weather.WarningEntry;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** A warning entry, the deltas and the login sync survive the wire. */
class WarningPacketsTest {

    @Test
    void warningEntriesDeltasAndSyncRoundTrip() {
        // An automatic entry with negative, fractional and non-zero fields and multi-line text, so
        // each field's encoding is tested.
        WarningEntry auto = WarningEntry.forAuto(UUID.randomUUID(), 6_000_001L, "minecraft:overworld", WarningLevel.TOR_PDS,
                0, 3, 120.5f, 60100.25, 100, -5.5, 0.3, -0.1, 45f, 12, 614.4f, 409.6f, 33f,
                "BULLETIN - EAS ACTIVATION REQUESTED\nTornado Warning", "TORNADO WARNING - PDS", 1000L, 1020L);
        // A manual entry in the nether with a negative storm id, a vertex list, an anchor and an
        // EAS position, fields the automatic entry lacks.
        WarningEntry manual = new WarningEntry(UUID.randomUUID(), -4L, "minecraft:the_nether", WarningLevel.HURRICANE_WARNING,
                2, 1, 800f, -1, 2, 3, 0, 0, -90f, 0, 0f, 0f, 0f, "text", "", 5L, 6L, true, UUID.randomUUID(), "Dev", 9000L,
                List.of(new BlockPos(60000, 64, 0), new BlockPos(-60100, 70, 300), new BlockPos(60000, 64, 500)), 3L,
                new BlockPos(60000, 64, 0));
        // ADD and UPDATE carry a whole entry with no id, while REMOVE carries only the id.
        WarningDeltaPacket add = new WarningDeltaPacket(WarningDeltaPacket.ADD, auto, null);
        WarningDeltaPacket update = new WarningDeltaPacket(WarningDeltaPacket.UPDATE, manual, null);
        WarningDeltaPacket remove = new WarningDeltaPacket(WarningDeltaPacket.REMOVE, null, auto.id());

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Every packet goes into one buffer, so a codec that over-reads or under-reads shifts the
        // ones after it.
        for (WarningDeltaPacket p : List.of(add, update, remove)) WarningDeltaPacket.STREAM_CODEC.encode(buf, p);
        WarningSyncPacket.STREAM_CODEC.encode(buf, new WarningSyncPacket(List.of(manual, auto)));
        // An empty sync tests the zero-length list case.
        WarningSyncPacket.STREAM_CODEC.encode(buf, new WarningSyncPacket(List.of()));

        assertEquals(add, WarningDeltaPacket.STREAM_CODEC.decode(buf));
        assertEquals(update, WarningDeltaPacket.STREAM_CODEC.decode(buf));
        assertEquals(remove, WarningDeltaPacket.STREAM_CODEC.decode(buf));
        assertEquals(List.of(manual, auto), WarningSyncPacket.STREAM_CODEC.decode(buf).entries());
        assertEquals(List.of(), WarningSyncPacket.STREAM_CODEC.decode(buf).entries());
        assertEquals(0, buf.readableBytes());
    }
}
