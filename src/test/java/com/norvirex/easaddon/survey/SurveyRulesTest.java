/*
 * Checks the simulated damage generator's rules: which chunks a tornado path reaches and which
 * wind speeds leave damage, debarking or scouring. It also checks that only damage with an
 * original block counts as real, that the survey packet survives its stream codec, and that a
 * leaving player's survey ends without ending the others'. Paths are built by tornado() from rows
 * of x, y, z, wind and width.
 */
package com.norvirex.easaddon.survey;

import static com.norvirex.easaddon.survey.ChunkDamageData.ScouringLevel.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.network.SurveyUpdatePacket;
import com.norvirex.easaddon.tornado.TornadoData;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The simulated damage rules, the survey payload and the end of a leaving player's survey. */
class SurveyRulesTest {
    private static final SimulatedDamageGenerator GEN = SimulatedDamageGenerator.getInstance();

    /**
     * Each row is {x, y, z, wind, width}; wind is cast to int and width to float for the position
     * record.
     */
    private static TornadoData tornado(double[][] points) {
        TornadoData t = new TornadoData(11, 11);
        for (double[] p : points) t.addPositionRecord(new TornadoData.PositionRecord(new Vec3(p[0], p[1], p[2]), 0, (int) p[3], (float) p[4]));
        return t;
    }

    @Test
    void affectedChunksAreThoseWithinTwiceTheWidthFlooredForNegativeCoordinates() {
        // A path with no points reaches no chunks and leaves no damage.
        assertTrue(GEN.generateAffectedChunks(tornado(new double[0][])).isEmpty());
        assertTrue(GEN.generateSimulatedDamage(new ChunkPos(0, 0), tornado(new double[0][])).getDamageRecords().isEmpty());

        // width 10 is raised to 40, so the range is 80 blocks around each point, measured across the ground
        double[][] path = {{-15.5, 70, -15.5, 150, 10}, {500.5, 64, 500.5, 150, 10}};
        // Recomputes the expected chunks by measuring each chunk centre (x * 16 + 8) against both
        // points with an 80-block limit. For example, chunk -6 has centre -88, which lies 72.5
        // blocks from -15.5 across x and 7.5 across z, about 72.9 in all, so it is included.
        Set<ChunkPos> expected = new HashSet<>();
        for (int x = -20; x <= 50; x++) {
            for (int z = -20; z <= 50; z++) {
                for (double[] p : path) {
                    if (Math.hypot(x * 16 + 8 - p[0], z * 16 + 8 - p[2]) <= 80) expected.add(new ChunkPos(x, z));
                }
            }
        }
        Set<ChunkPos> chunks = GEN.generateAffectedChunks(tornado(path));
        assertEquals(expected, chunks);
        assertTrue(chunks.contains(new ChunkPos(-6, -1)), "found only from chunk -1, the floor of -15.5 / 16");
    }

    /** One point 5 blocks (the width 45 vortex's radius of maximum wind) from the sample at x 2, z 2 of chunk 0,0. */
    private static ChunkDamageData damageAtPeak(int wind) {
        return GEN.generateSimulatedDamage(new ChunkPos(0, 0), tornado(new double[][]{{7.5, 64, 2.5, wind, 45}}));
    }

    @Test
    void thresholdsForDamageDebarkingAndScouring() {
        // Wind 59 leaves nothing and 60 leaves a record. Debarking at y 70 and scouring of the
        // ground block at y 63 start at 140, and the scouring grade steps up at 170 and at 200.
        assertTrue(damageAtPeak(59).getDamageRecords().isEmpty());
        assertEquals(60f, damageAtPeak(60).getDamageRecords().get(new BlockPos(2, 64, 2)).windspeed);
        assertTrue(damageAtPeak(139).getDebarkingEvidence().isEmpty());
        assertTrue(damageAtPeak(139).getScouringEvidence().isEmpty());
        assertTrue(damageAtPeak(140).getDebarkingEvidence().contains(new BlockPos(2, 70, 2)));
        BlockPos ground = new BlockPos(2, 63, 2);
        assertEquals(GRASS_TO_DIRT, damageAtPeak(140).getScouringEvidence().get(ground));
        assertEquals(GRASS_TO_DIRT, damageAtPeak(169).getScouringEvidence().get(ground));
        assertEquals(DIRT_TO_MEDIUM, damageAtPeak(170).getScouringEvidence().get(ground));
        assertEquals(DIRT_TO_MEDIUM, damageAtPeak(199).getScouringEvidence().get(ground));
        assertEquals(MEDIUM_TO_HEAVY, damageAtPeak(200).getScouringEvidence().get(ground));

        // a path at 130 mph that strengthens to 200 far away: EF-3+ evidence only near the strong part
        TornadoData t = tornado(new double[][]{{7.5, 64, 2.5, 130, 45}, {1031.5, 64, 2.5, 200, 45}});
        int weakDamage = 0, weakEvidence = 0, strongEvidence = 0;
        for (ChunkPos c : GEN.generateAffectedChunks(t)) {
            ChunkDamageData d = GEN.generateSimulatedDamage(c, t);
            int evidence = d.getDebarkingEvidence().size() + d.getScouringEvidence().size();
            if (c.x < 32) { weakDamage += d.getDamageRecords().size(); weakEvidence += evidence; } else strongEvidence += evidence;
        }
        assertTrue(weakDamage > 0 && strongEvidence > 0 && weakEvidence == 0, weakDamage + " " + strongEvidence + " " + weakEvidence);
    }

    @Test
    void onlyDamageWithAnOriginalBlockIsReal() {
        ChunkPos c = new ChunkPos(0, 0);
        Map<ChunkPos, ChunkDamageData> map = new HashMap<>(Map.of(c, damageAtPeak(200)));
        // False for a null map and for a chunk the map lacks. It is also false while the chunk
        // holds only simulated records.
        assertFalse(GEN.hasRealDamage(c, null));
        assertFalse(GEN.hasRealDamage(new ChunkPos(1, 0), map));
        assertFalse(GEN.hasRealDamage(c, map), "simulated samples carry no original block");
        // A record that carries a block state counts as real damage.
        map.get(c).addDamage(new BlockPos(1, 64, 1), Blocks.AIR.defaultBlockState(), null, 90f, 90);
        assertTrue(GEN.hasRealDamage(c, map));
    }

    @Test
    void surveyPayloadRoundTrips() {
        // A negative long id and an empty player name test the edge values. The stop packet's null
        // name comes back as "", and its action is the string "stop".
        SurveyUpdatePacket start = new SurveyUpdatePacket(-1234567890123L, SurveyUpdatePacket.ACTION_START, "Dev", "");
        SurveyUpdatePacket stop = new SurveyUpdatePacket(7, SurveyUpdatePacket.ACTION_STOP, null, "disconnected");
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        for (SurveyUpdatePacket p : List.of(start, stop)) SurveyUpdatePacket.STREAM_CODEC.encode(buf, p);
        assertEquals(start, SurveyUpdatePacket.STREAM_CODEC.decode(buf));
        assertEquals(new SurveyUpdatePacket(7, "stop", "", "disconnected"), SurveyUpdatePacket.STREAM_CODEC.decode(buf));
        // The two decodes must consume exactly the bytes the two encodes wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void aLeavingPlayersSurveyEndsForTheOthersOnly() {
        // Idle11 never starts a survey, so it only watches; Stay11 and Gone11 survey tornadoes
        // 1101 and 1102.
        Game.run("join Gone11", "join Stay11", "join Idle11");
        ServerSurveyManager surveys = ServerSurveyManager.getInstance();
        ServerPlayer gone = Game.host().server.getPlayerList().getPlayerByName("Gone11");
        ServerPlayer stay = Game.host().server.getPlayerList().getPlayerByName("Stay11");
        surveys.handleClientAction(stay, 1101, SurveyUpdatePacket.ACTION_START, "");
        surveys.handleClientAction(gone, 1102, SurveyUpdatePacket.ACTION_START, "");
        try {
            String out = Game.run("leave Gone11");
            assertTrue(out.contains("[chat to Idle11] §eGone11§7's damage survey of tornado §e1102 §7ended. §8(disconnected)"), out);
            // Stay11 is sent the end update, but in this harness it has no client to receive it.
            assertTrue(out.contains("easaddon:survey_update to Stay11: no client attached"), out);
            assertFalse(out.contains("survey_update to Gone11"), "the leaving player is not sent their own end");
            assertNull(surveys.getSurveyedTornado(gone.getUUID()));
            assertEquals(1101L, surveys.getSurveyedTornado(stay.getUUID()), "other surveys go on");
            out = Game.run("leave Idle11");
            assertFalse(out.contains("survey_update"), "a player without a survey leaves quietly: " + out);
        } finally {
            // Stay11 leaves and control returns to Dev even when an assertion fails.
            Game.run("leave Stay11", "switch Dev");
        }
    }
}
