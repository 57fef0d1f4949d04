/*
 * Exercises the WarnGen server handlers by calling doIssue and doUpdate directly against the
 * running game host, and the WarnGen packet codecs by encoding and decoding in memory. Each
 * issuance test calls setUp, which places an EAS block for Dev and adds a storm, and queues
 * teardown commands in cleanup. After each test, tidy restores the ServerConfig fields the tests
 * change, cancels manual warnings left in this file's coordinate band, and then runs the queued
 * commands. Refusals are checked by exact message, so the tests fix both the wording and the order
 * in which the handlers run their checks.
 */
package com.norvirex.easaddon.warngen.network;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.EASBlockEntity;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.county.CountyManager;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.warngen.WarnGenAuditLog;
import com.norvirex.easaddon.warngen.WarnGenOptions;
import com.norvirex.easaddon.warngen.WarningIssuanceMode;
import com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets.*;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The checks of WarnGen issuance and modification, the auto-cancel sweep, and the packets' wire format. */
class WarnGenNetworkPacketsTest {
    /**
     * All tests work near x = 70000 at z of 130000 or more, which is inside the band (x 60000 to
     * 80000, z above 129000) that tidy sweeps for leftover manual warnings.
     */
    private static final int X = 70000;
    /**
     * Teardown commands queued during a test, such as storm removal and bot departures, and run by
     * tidy once the warnings are cancelled.
     */
    private final List<String> cleanup = new ArrayList<>();

    private static ServerLevel level() { return Game.host().server.overworld(); }

    private static ServerPlayer player(String name) { return Game.host().server.getPlayerList().getPlayerByName(name); }

    /**
     * Reads the arguments as x, z pairs at a fixed y of 64; an odd count throws on the unpaired
     * last value.
     */
    private static List<BlockPos> poly(int... xz) {
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < xz.length; i += 2) out.add(new BlockPos(xz[i], 64, xz[i + 1]));
        return out;
    }

    /**
     * Walks the four corners in order around the square, so the edges never cross; square(X,
     * 130000, 100) spans 200 by 200, or 40000 blocks².
     */
    private static List<BlockPos> square(int x, int z, int half) {
        return poly(x - half, z - half, x + half, z - half, x + half, z + half, x - half, z + half);
    }

    /**
     * A storm id of 0 anchors nothing explicitly, and the handler then picks a storm inside the
     * polygon. Headline and body are empty and options are null.
     */
    private static IssueResult issue(ServerPlayer p, BlockPos eas, WarningLevel lvl, List<BlockPos> verts, long storm, int minutes) {
        return WarnGenNetworkPackets.doIssue(p, level(), new IssueWarningPacket(eas, lvl.ordinal(), verts, minutes, "", "", storm, null));
    }

    /**
     * Uses a 30-minute duration and fails the test with the vertices if the issuance unexpectedly
     * succeeds.
     */
    private static String refusal(ServerPlayer p, BlockPos eas, WarningLevel lvl, List<BlockPos> verts, long storm) {
        IssueResult r = issue(p, eas, lvl, verts, storm, 30);
        assertFalse(r.success(), "issued: " + verts);
        return r.message();
    }

    /** An EAS block owned by Dev at (X, 64, z) with Dev beside it, and a stage-1 supercell at (stormX, z). */
    private long setUp(int z, int stormX) {
        // Dev stands 3 blocks south of the block, close enough to pass the proximity check.
        Game.run("switch Dev", "tp " + X + " 64 " + (z + 3), "place easaddon:eas_block " + X + " 64 " + z);
        // The (?s) flag lets the pattern span the multi-line command output; if no "storm N added"
        // appears, the text is left unchanged and parseLong throws.
        long storm = Long.parseLong(Game.run("storm add 0 " + stormX + " " + z, "tick 3").replaceAll("(?s).*storm (\\d+) added.*", "$1"));
        cleanup.add("storm remove " + storm);
        // Clears any cooldown Dev carries from an earlier test so the first issuance isn't
        // refused.
        WarnGenAuditLog.getInstance().clearIssuer(player("Dev").getUUID());
        return storm;
    }

    private static void clearCooldowns(String... names) {
        for (String n : names) WarnGenAuditLog.getInstance().clearIssuer(player(n).getUUID());
    }

    @AfterEach
    void tidy() {
        // These are the values the tests assume at start; a test that fails midway would otherwise
        // leave its changed settings behind.
        ServerConfig.warngenEnabled = true;
        ServerConfig.warningIssuanceMode = WarningIssuanceMode.BOTH_ENABLED;
        ServerConfig.warngenMaxAreaChunks = 65536;
        ServerConfig.warngenNWSJurisdictionEnforcement = false;
        ServerConfig.warngenAllowWarnOutsideOwnJurisdiction = true;
        Game.run("switch Dev");
        // Cancels manual warnings before the cleanup commands remove the storms and bots they
        // refer to.
        for (WarningEntry e : ServerWarningRegistry.getInstance().getAllManual())
            if (e.posZ() > 129000 && e.posX() > 60000 && e.posX() < 80000) Game.run("/warngen cancel " + e.id());
        Game.run(cleanup.toArray(String[]::new));
        // The cleanup commands may change the selected player, so Dev is selected again for the
        // next test.
        Game.run("switch Dev");
    }

    @Test
    void issueChecksRunInOrderAndTheFirstFailureIsReported() {
        // The storm sits on the EAS block itself, so squares centred on X contain it.
        long storm = setUp(130000, X);
        // Dev is about 20 blocks from `away`, far enough to fail the proximity check, which Dev
        // passes at the real block 3 blocks away.
        BlockPos eas = new BlockPos(X, 64, 130000), away = eas.offset(20, 0, 0);
        // Stranger7 is not an authorized user of the block, which is what triggers the access
        // refusal.
        Game.run("join Stranger7", "switch Dev");
        cleanup.add("leave Stranger7");
        ServerPlayer dev = player("Dev");
        // Crossing, concave, far away and larger than 16 chunks: each fix below lets the next check speak.
        List<BlockPos> bad = poly(X + 9000, 130000, X + 10000, 130000, X + 10000, 131000, X + 9000, 131000, X + 9500, 129800);
        // Stranger7 gets the disabled message rather than access denied, which shows the enable
        // switch is checked first.
        ServerConfig.warngenEnabled = false;
        assertEquals("WarnGen is disabled on this server.", refusal(player("Stranger7"), away, WarningLevel.NONE, bad, 0));
        ServerConfig.warngenEnabled = true;
        ServerConfig.warningIssuanceMode = WarningIssuanceMode.MANUAL_DISABLED;
        assertEquals("Manual warnings are disabled by server policy.", refusal(dev, away, WarningLevel.NONE, bad, 0));
        ServerConfig.warningIssuanceMode = WarningIssuanceMode.BOTH_ENABLED;
        assertTrue(refusal(player("Stranger7"), away, WarningLevel.NONE, bad, 0).startsWith("WarnGen access denied."));
        // 20 ticks ago is one second at 20 ticks per second, and the reported 59s left shows a
        // 60-second cooldown.
        WarnGenAuditLog.getInstance().recordIssuance(dev.getUUID(), level().getGameTime() - 20);
        assertEquals("On cooldown - try again in 59s.", refusal(dev, away, WarningLevel.NONE, bad, 0));
        clearCooldowns("Dev");
        assertEquals("Invalid warning level.", refusal(dev, away, WarningLevel.NONE, bad, 0));
        // With a wrong block position and only two vertices, distance is reported, so it is
        // checked before the vertex count.
        assertEquals("You must be near the EAS block to issue warnings.", refusal(dev, away, WarningLevel.SVR_WARNING, bad.subList(0, 2), 0));
        assertEquals("Polygon needs at least 3 vertices.", refusal(dev, eas, WarningLevel.SVR_WARNING, bad.subList(0, 2), 0));
        // 5 + 5 + 3 = 13 vertices, one more than the allowed 12.
        List<BlockPos> thirteen = new ArrayList<>(bad);
        thirteen.addAll(bad);
        thirteen.addAll(bad.subList(0, 3));
        assertEquals("Polygon has too many vertices (max 12).", refusal(dev, eas, WarningLevel.SVR_WARNING, thirteen, 0));
        ServerConfig.warngenMaxAreaChunks = 16;
        // 16 chunks of 256 blocks² each give the 4096 cap; the computed area is matched loosely
        // and not pinned.
        assertTrue(refusal(dev, eas, WarningLevel.SVR_WARNING, bad, 0).matches("Polygon area \\d+ exceeds max 4096 blocks²\\."));
        ServerConfig.warngenMaxAreaChunks = 65536;
        assertEquals("Polygon edges may not cross.", refusal(dev, eas, WarningLevel.SVR_WARNING, bad, 0));
        // The vertex at (X+9500, 130500) dents the outline inward without making any edges cross.
        List<BlockPos> concave = poly(X + 9000, 130000, X + 10000, 130000, X + 10000, 131000, X + 9500, 130500, X + 9000, 131000);
        assertEquals("Polygon must be convex.", refusal(dev, eas, WarningLevel.SVR_WARNING, concave, 0));
        // The corners run from X+9000 to X+10000, so even the nearest one is more than 9000 blocks
        // from the block.
        assertEquals("Polygon vertices are too far from the EAS block (max 8192 blocks).",
                refusal(dev, eas, WarningLevel.SVR_WARNING, square(X + 9500, 130500, 500), 0));
        // This square covers x from X+400 to X+600, and the storm at X lies outside it.
        assertEquals("No active storm is inside the drawn polygon.", refusal(dev, eas, WarningLevel.SVR_WARNING, square(X + 500, 130000, 100), 0));

        // Anchoring: the storm must qualify for the level and lie inside; one warning per class and storm.
        assertEquals("No storm in the polygon meets criteria for TOR (supercell at stage ≥2).",
                refusal(dev, eas, WarningLevel.TOR_INDICATED, square(X, 130000, 100), 0));
        // Passing the storm id explicitly turns the same stage-1 failure into the anchored-storm
        // message.
        assertEquals("Anchored storm doesn't meet criteria for TOR (supercell at stage ≥2).",
                refusal(dev, eas, WarningLevel.TOR_INDICATED, square(X, 130000, 100), storm));
        // Anchoring a storm that lies outside the polygon is refused even though SVR criteria
        // would be met.
        assertEquals("Anchored storm is not inside the drawn polygon.", refusal(dev, eas, WarningLevel.SVR_WARNING, square(X + 500, 130000, 100), storm));
        // The requested 5000 minutes exceeds the cap checked below.
        IssueResult ok = issue(dev, eas, WarningLevel.SVR_WARNING, square(X, 130000, 100), 0, 5000);
        assertTrue(ok.success(), ok.message());
        WarningEntry svr = ServerWarningRegistry.getInstance().getById(ok.warningId());
        // No storm id was passed, yet the entry is anchored to the storm found inside the polygon.
        assertEquals(storm, svr.anchoredStormId());
        // 360 minutes × 1200 ticks per minute = 432000 ticks between issue and expiry.
        assertEquals(360 * 1200L, svr.expiresGameTime() - svr.issuedGameTime(), "duration capped at the maximum");
        // Clearing the cooldown left by the success means the next refusal reports the duplicate.
        clearCooldowns("Dev");
        // Shifting the square by 50 blocks still contains the same storm, which already carries
        // Dev's SVR.
        assertEquals("Storm already has an active SVR warning issued by Dev - cancel it first.",
                refusal(dev, eas, WarningLevel.SVR_WARNING, square(X + 50, 130000, 100), 0));
        // At stage 2 the storm now qualifies for TOR, so the refusal that follows comes from the
        // new square overlapping the active SVR polygon.
        Game.run("storm set " + storm + " stage 2", "tick 2");
        assertEquals("The polygon overlaps an active warning already issued by another NWS office. Only one NWS office can cover any given area at a time.",
                refusal(dev, eas, WarningLevel.TOR_INDICATED, square(X + 50, 130000, 100), 0));
        // This square holds no storm, yet a statement is issued.
        IssueResult sps = issue(dev, eas, WarningLevel.STATEMENT, square(X + 500, 130000, 100), 0, 30);
        assertTrue(sps.success(), "a statement needs no storm: " + sps.message());
    }

    @Test
    void updateKeepsIdIssuerAndAnchorAndChecksWhoMayEditFromWhere() {
        // The storm again sits on the block, now at z 136000.
        long storm = setUp(136000, X);
        BlockPos eas = new BlockPos(X, 64, 136000);
        // Both bots stand 2 blocks south of the block, so only authorization decides the outcome
        // for Other7.
        Game.run("join Fixer7", "tp " + X + " 64 136002", "join Other7", "tp " + X + " 64 136002", "switch Dev");
        ((EASBlockEntity) level().getBlockEntity(eas)).addAuthorizedUser(player("Fixer7").getUUID());
        cleanup.add("leave Fixer7");
        cleanup.add("leave Other7");
        clearCooldowns("Fixer7");
        // Fixer7 issues the warning, so Fixer7 rather than Dev is the recorded issuer.
        IssueResult r = issue(player("Fixer7"), eas, WarningLevel.SVR_WARNING, square(X, 136000, 100), 0, 30);
        assertTrue(r.success(), r.message());
        WarningEntry before = ServerWarningRegistry.getInstance().getById(r.warningId());
        UUID id = r.warningId();

        // An unknown id is reported before any permission check, even for Dev.
        assertEquals("That warning no longer exists.", update(player("Dev"), UUID.randomUUID(), WarningLevel.SVR_WARNING, square(X, 136000, 150)).message());
        // Other7 is near the block but is not the issuer.
        assertEquals("You can only modify warnings you issued.", update(player("Other7"), id, WarningLevel.SVR_WARNING, square(X, 136000, 150)).message());
        // 20 blocks away fails the modification proximity check; the next line moves Fixer7 back
        // to 2 blocks.
        player("Fixer7").teleportTo(X, 64, 136020);
        assertEquals("You must be near the EAS block to modify this warning.", update(player("Fixer7"), id, WarningLevel.SVR_WARNING, square(X, 136000, 150)).message());
        player("Fixer7").teleportTo(X, 64, 136002);
        assertEquals("Invalid warning level.", update(player("Fixer7"), id, WarningLevel.NONE, square(X, 136000, 150)).message());
        assertEquals("Polygon needs at least 3 vertices.", update(player("Fixer7"), id, WarningLevel.SVR_WARNING, square(X, 136000, 150).subList(0, 2)).message());
        ServerConfig.warngenMaxAreaChunks = 16;
        // Update reports the area refusal without numbers; the 300 by 300 square is 90000 blocks²,
        // above the 4096 cap.
        assertEquals("Polygon area is too large.", update(player("Fixer7"), id, WarningLevel.SVR_WARNING, square(X, 136000, 150)).message());
        ServerConfig.warngenMaxAreaChunks = 65536;
        // Listing corners in this order makes the two diagonals edges, which cross at the centre.
        assertEquals("Polygon edges may not cross.", update(player("Fixer7"), id, WarningLevel.SVR_WARNING,
                poly(X - 100, 135900, X + 100, 136100, X + 100, 135900, X - 100, 136100)).message());
        // The nearest corner of this square is 8900 blocks east of the block.
        assertEquals("Polygon vertices are too far from the EAS block.", update(player("Fixer7"), id, WarningLevel.SVR_WARNING,
                square(X + 9000, 136000, 100)).message());

        // An op edits from afar; the warning's own old polygon does not count as an overlap.
        player("Dev").teleportTo(X, 64, 136500);
        // Dev is 500 blocks away, yet the refusal concerns storm criteria rather than distance;
        // the stage-1 storm with its default wind does not qualify for SVR-CON.
        assertEquals("Anchored storm doesn't meet criteria for SVR-CON (supercell/squall with wind ≥70 mph or stage 2).",
                update(player("Dev"), id, WarningLevel.SVR_CONSIDERABLE, square(X, 136000, 150)).message());
        // 70 mph exactly satisfies the ≥70 condition in the refusal message.
        Game.run("storm set " + storm + " windspeed 70", "tick 2");
        IssueResult up = update(player("Dev"), id, WarningLevel.SVR_CONSIDERABLE, square(X, 136000, 150));
        assertTrue(up.success(), up.message());
        WarningEntry after = ServerWarningRegistry.getInstance().getById(id);
        // Only the level differs from the issued entry; issuer, issue time, anchor and storm id
        // survive the edit.
        assertEquals(List.of(before.issuerName(), before.issuedGameTime(), storm, before.stormId(), WarningLevel.SVR_CONSIDERABLE),
                List.of(after.issuerName(), after.issuedGameTime(), after.anchoredStormId(), after.stormId(), after.level()));
        assertEquals(square(X, 136000, 150), after.manualVertices());
        // At 40 mph the storm no longer meets SVR-CON criteria, and the two edits below still
        // succeed: one keeps the level and one downgrades it.
        Game.run("storm set " + storm + " windspeed 40", "tick 2");
        assertTrue(update(player("Dev"), id, WarningLevel.SVR_CONSIDERABLE, square(X, 136000, 140)).success(), "an edit that keeps the level");
        assertTrue(update(player("Fixer7"), id, WarningLevel.SVR_WARNING, square(X, 136000, 150)).success(), "the issuer may downgrade");
        assertEquals(WarningLevel.SVR_WARNING, ServerWarningRegistry.getInstance().getById(id).level());
    }

    /**
     * Uses a 30-minute duration and null options, as issue does.
     */
    private static IssueResult update(ServerPlayer p, UUID id, WarningLevel lvl, List<BlockPos> verts) {
        return WarnGenNetworkPackets.doUpdate(p, level(), new UpdateWarningPacket(id, lvl.ordinal(), verts, 30, null));
    }

    @Test
    void autoCancelReasonsInTheirOrder() {
        // The storm starts at X+500, inside county CA7 and inside the spanning polygon.
        long storm = setUp(142000, X + 500);
        BlockPos eas = new BlockPos(X, 64, 142000);
        String dim = "minecraft:overworld";
        TownManager towns = TownManager.getInstance();
        CountyManager counties = CountyManager.getInstance();
        // Two NWS office towns 2000 blocks apart, one for each county below.
        towns.createTown("OffA7", new BlockPos(X, 64, 142000), dim, 100);
        towns.createTown("OffB7", new BlockPos(X + 2000, 64, 142000), dim, 100);
        towns.setNWSOffice("OffA7", true);
        towns.setNWSOffice("OffB7", true);
        // CA7 covers x from X-1000 to X+1000 under OffA7; CB7 covers X+1000 to X+3000 and starts
        // with no office.
        counties.createCounty("CA7", dim, square(X, 142000, 1000), "OffA7", 0xFFFFFF);
        counties.createCounty("CB7", dim, square(X + 2000, 142000, 1000), null, 0xFFFFFF);
        try {
            // The polygon runs from X+200 into CB7 as far as X+1500, so it crosses the county
            // line.
            List<BlockPos> spanning = poly(X + 200, 141800, X + 1500, 141800, X + 1500, 142200, X + 200, 142200);
            assertTrue(issue(player("Dev"), eas, WarningLevel.SVR_WARNING, spanning, 0, 30).success(), "an unowned county may be entered");
            clearCooldowns("Dev");
            // A statement well away from the storm, kept to show at the end that it is never
            // swept.
            UUID sps = issue(player("Dev"), eas, WarningLevel.STATEMENT, square(X - 500, 142500, 100), 0, 30).warningId();
            // Giving CB7 to OffB7 after issuance is what lets the next storm move count as
            // entering another office's area.
            counties.setOffice("CB7", "OffB7");
            // X+1200 lies in CB7 but still inside the polygon; the 41 ticks give the sweep time to
            // run and report.
            String out = Game.run("storm set " + storm + " position " + (X + 1200) + " 100 142000", "tick 41");
            assertTrue(out.contains("by system - Storm has entered OffB7's jurisdiction."), out);

            // With CB7 unowned again, the warning can be reissued without overlapping another
            // office.
            counties.setOffice("CB7", null);
            Game.run("storm set " + storm + " position " + (X + 500) + " 100 142000", "tick 3");
            clearCooldowns("Dev");
            assertTrue(issue(player("Dev"), eas, WarningLevel.SVR_WARNING, spanning, 0, 30).success());
            // With enforcement on and out-of-jurisdiction warnings disallowed, moving into the
            // unowned CB7 leaves OffA7's area.
            ServerConfig.warngenNWSJurisdictionEnforcement = true;
            ServerConfig.warngenAllowWarnOutsideOwnJurisdiction = false;
            out = Game.run("storm set " + storm + " position " + (X + 1200) + " 100 142000", "tick 41");
            assertTrue(out.contains("by system - Storm has moved outside OffA7's jurisdiction."), out);

            // Leaving the polygon is found before the jurisdiction.
            Game.run("storm set " + storm + " position " + (X + 500) + " 100 142000", "tick 3");
            // Enforcement is switched off again so the last case turns only on the polygon and
            // CB7's office.
            ServerConfig.warngenNWSJurisdictionEnforcement = false;
            ServerConfig.warngenAllowWarnOutsideOwnJurisdiction = true;
            clearCooldowns("Dev");
            assertTrue(issue(player("Dev"), eas, WarningLevel.SVR_WARNING, spanning, 0, 30).success());
            // X+1800 is both past the polygon's edge at X+1500 and inside OffB7's county.
            counties.setOffice("CB7", "OffB7");
            out = Game.run("storm set " + storm + " position " + (X + 1800) + " 100 142000", "tick 41");
            assertTrue(out.contains("by system - Storm has moved out of the warning polygon."), out);
            assertNotNull(ServerWarningRegistry.getInstance().getById(sps), "a warning without a storm is never auto-cancelled");
        } finally {
            // Runs even when an assertion fails, so the towns and counties don't leak into other
            // tests.
            counties.deleteCounty("CA7");
            counties.deleteCounty("CB7");
            towns.deleteTown("OffA7");
            towns.deleteTown("OffB7");
        }
    }

    /**
     * Decodes from the same buffer it encoded into; requiring no bytes left catches a codec that
     * writes more than it reads.
     */
    private static <T> T roundTrip(StreamCodec<ByteBuf, T> codec, T value) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "every byte read");
        return back;
    }

    @Test
    void packetCodecsRoundTrip() {
        // Every option is set away from its default, so a field the codec drops shows up as a
        // mismatch.
        WarnGenOptions opts = new WarnGenOptions();
        opts.sourceOrdinal = 3;
        opts.hailOrdinal = 6;
        opts.windMph = 90;
        opts.ctaMask = WarnGenOptions.CTA_MOTORISTS | WarnGenOptions.CTA_WATER;
        opts.basic = true;
        // Negative coordinates and an x of 29999999 test that large and signed values survive.
        List<BlockPos> verts = poly(-5, 7, 100, -3000, 30000000 - 1, 5);
        // The equality check relies on the packet's equals comparing every component.
        OpenWarnGenScreenPacket open = new OpenWarnGenScreenPacket(new BlockPos(1, -60, 2), 12, 360, 4096.0, true);
        assertEquals(open, roundTrip(OpenWarnGenScreenPacket.STREAM_CODEC, open));

        IssueWarningPacket in = roundTrip(IssueWarningPacket.STREAM_CODEC,
                new IssueWarningPacket(new BlockPos(3, 64, -4), 7, verts, 45, "Héadline", "body", -9L, opts));
        assertEquals(List.of(new BlockPos(3, 64, -4), 7, verts, 45, "Héadline", "body", -9L),
                List.of(in.easBlockPos(), in.warningLevelOrdinal(), in.vertices(), in.durationMinutes(), in.headline(), in.body(), in.anchoredStormId()));
        assertEquals(List.of(3, 6, 90, opts.ctaMask, true),
                List.of(in.options().sourceOrdinal, in.options().hailOrdinal, in.options().windMph, in.options().ctaMask, in.options().basic));
        // Null options and an empty vertex list still encode, and the options decode as defaults:
        // wind 60 and everything else zero or false.
        WarnGenOptions defaults = roundTrip(IssueWarningPacket.STREAM_CODEC,
                new IssueWarningPacket(BlockPos.ZERO, 2, List.of(), 1, "", "", 0L, null)).options();
        assertEquals(List.of(0, 0, 60, 0, false), List.of(defaults.sourceOrdinal, defaults.hailOrdinal, defaults.windMph, defaults.ctaMask, defaults.basic));

        UUID id = UUID.randomUUID();
        // A null reason decodes as an empty string, which is why the expected packet uses "".
        assertEquals(new CancelWarningPacket(id, ""), roundTrip(CancelWarningPacket.STREAM_CODEC, new CancelWarningPacket(id, null)));
        // The update codec carries options too, checked here through windMph.
        UpdateWarningPacket up = roundTrip(UpdateWarningPacket.STREAM_CODEC, new UpdateWarningPacket(id, 5, verts, 20, opts));
        assertEquals(List.of(id, 5, verts, 20, 90), List.of(up.warningId(), up.warningLevelOrdinal(), up.vertices(), up.durationMinutes(), up.options().windMph));

        // A vertex count larger than the bytes that follow fails on reading instead of reserving the room.
        ByteBuf lying = Unpooled.buffer();
        // The bytes give a position, a level ordinal, a claimed count of one million vertices and
        // room for just one vertex.
        lying.writeLong(0).writeInt(2).writeInt(1_000_000).writeLong(0);
        assertThrows(IndexOutOfBoundsException.class, () -> IssueWarningPacket.STREAM_CODEC.decode(lying));
    }
}
