/*
 * Tests the tropical cyclone rules without running a storm. It covers name assignment under each
 * naming mode, with per-world saving and a capped log, and watches that depend on wind, distance,
 * heading and arrival time. It also covers forecast tracks, category and heading strings, and
 * warning zones stored in NBT. The naming test switches the name manager to test world ids and
 * restores the mode, letter C's pool and the current world in finally. The other tests clear the
 * storm ids and block position they used.
 */
package com.norvirex.easaddon.cyclone;

import static com.norvirex.easaddon.cyclone.CycloneNameManager.SetNameResult.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Config;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.config.ServerConfig.CycloneNamingMode;
import com.norvirex.easaddon.cyclone.HurricaneWarningZone.WarningType;
import com.norvirex.easaddon.tornado.ClientTornadoPersistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rules under cyclone names, watches and warning zones. */
class CycloneRulesTest {

    @Test
    void namingModesOwnershipLogCapAndSaveLoad() {
        Game.host();
        CycloneNameManager names = CycloneNameManager.getInstance();
        // The mode and C's pool are kept here because the test changes both and restores them in
        // finally.
        CycloneNamingMode mode = ServerConfig.cycloneNamingMode;
        List<String> poolC = new ArrayList<>(ServerConfig.getNamesForLetter('C'));
        // Names are kept per world id, so everything below belongs to h10_rules only.
        names.onWorldLoad("h10_rules");
        try {
            // Starting from no names makes the letter sequence begin at A.
            names.clearAllNames();
            ServerConfig.setCycloneNamingMode(CycloneNamingMode.AUTOMATIC);
            // The first automatic name comes from letter A's pool and the next storm's from B.
            String a = names.getOrAssignName(900001);
            assertTrue(ServerConfig.getNamesForLetter('A').contains(a), a);
            assertEquals(a, names.getOrAssignName(900001), "a storm keeps its name");
            assertTrue(ServerConfig.getNamesForLetter('B').contains(names.getOrAssignName(900002)));
            // With letter C's pool emptied, the third storm gets a fallback built from the letter
            // and the storm id.
            Config.setNamesForLetter('C', List.of());
            assertEquals("Cyclone-C-900003", names.getOrAssignName(900003), "an empty letter gives the fallback");
            // In automatic mode a player can't set a name.
            assertEquals(MODE_IS_AUTOMATIC, names.setManualName(900001, "Max", "Bob", false));

            ServerConfig.setCycloneNamingMode(CycloneNamingMode.MANUAL);
            // In manual mode a storm has no name until someone gives it one.
            assertNull(names.getOrAssignName(900004), "manual mode names nothing by itself");
            assertEquals(SUCCESS, names.setManualName(900004, "Ivy", "Bob", false));
            // Another player can neither rename nor clear (null) a name that Bob owns.
            assertEquals(OWNED_BY_OTHER_PLAYER, names.setManualName(900004, "Joy", "Cy", false));
            assertEquals(OWNED_BY_OTHER_PLAYER, names.setManualName(900004, null, "Cy", false));
            // The operator flag overrides ownership. The name is trimmed, and the operator becomes
            // the owner.
            assertEquals(SUCCESS, names.setManualName(900004, "  Joy ", "Op", true));
            assertEquals("Joy", names.getCycloneName(900004));
            assertEquals("Op", names.getNameOwner(900004), "an operator takes the name over");
            // Storm 900001 still holds its automatic name from earlier, and a manual name set now
            // hides it.
            assertEquals(SUCCESS, names.setManualName(900001, "Max", "Bob", false));
            assertEquals("Max", names.getCycloneName(900001), "a manual name wins over the automatic one");
            // A blank name clears the manual one.
            names.setManualName(900001, " ", "Bob", false);
            assertEquals(a, names.getCycloneName(900001), "clearing brings the automatic name back");
            // The prefix follows the category: 1 gives Hurricane, 0 Tropical Storm and -1 Tropical
            // Depression.
            assertEquals("Hurricane Joy", names.getDisplayName(900004, 1));
            assertEquals("Tropical Storm Joy", names.getDisplayName(900004, 0));
            assertEquals("Tropical Depression Joy", names.getDisplayName(900004, -1));

            // When naming is disabled there is no name, the display falls back to the category,
            // and even an operator can't set one.
            ServerConfig.setCycloneNamingMode(CycloneNamingMode.DISABLED);
            assertNull(names.getCycloneName(900004));
            assertEquals("Category 1", names.getDisplayName(900004, 1));
            assertEquals(MODE_IS_DISABLED, names.setManualName(900004, "Kai", "Op", true));
            ServerConfig.setCycloneNamingMode(CycloneNamingMode.MANUAL);

            // Loading another world swaps the names out. Loading h10_rules again reads back names,
            // owners, automatic names and next letter index 3, since A, B and C were used.
            names.onWorldLoad("h10_other");
            assertNull(names.getCycloneName(900004), "another world has its own names");
            names.onWorldLoad("h10_rules");
            assertEquals("Joy", names.getCycloneName(900004));
            assertEquals("Op", names.getNameOwner(900004));
            assertEquals(a, names.getCycloneName(900001));
            assertEquals(3, names.getNextLetterIndex());
            // The log keeps events in order: the first is an automatic naming, and the fifth is
            // the operator's change from Ivy to Joy.
            List<CycloneNameManager.NameLogEntry> log = names.getNameLog();
            assertEquals("AUTO", log.get(0).action);
            assertEquals("CHANGE", log.get(4).action);
            assertEquals("Ivy", log.get(4).oldName);

            // There are 120 renames, then a world switch away and back, so the cap must hold after
            // a save and reload.
            for (int i = 0; i < 120; i++) names.setManualName(900005, "N" + i, "Bob", false);
            names.onWorldLoad("h10_other");
            names.onWorldLoad("h10_rules");
            log = names.getNameLog();
            assertEquals(100, log.size(), "the log keeps the newest 100");
            // The oldest entries are dropped, so the newest sits last at index 99.
            assertEquals("N119", log.get(99).newName);
            // getNameLog(5) gives the newest five, oldest first.
            assertEquals(List.of("N115", "N116", "N117", "N118", "N119"), names.getNameLog(5).stream().map(e -> e.newName).toList());
        } finally {
            ServerConfig.setCycloneNamingMode(mode);
            Config.setNamesForLetter('C', poolC);
            // Switches the manager back to the world the running game is using.
            names.onWorldLoad(ClientTornadoPersistence.getCurrentWorldIdentifier());
        }
    }

    @Test
    void watchThresholdsCooldownAndArrivalTime() {
        // The singleton remembers issued watches, so every storm id used here is cleared in
        // finally.
        HurricaneWatchManager watches = HurricaneWatchManager.getInstance();
        Vec3 west = new Vec3(-3, 0, 0); // 10 blocks a second: 600 a minute toward the EAS
        try {
            // 1300 blocks out with radius 400, the storm's edge must travel 900 blocks. At 600 a
            // minute that takes 1.5 minutes, or 90000 ms.
            HurricaneWatchManager.WatchResult r = watch(910001, 1300, west, 74);
            assertTrue(r.shouldIssueWatch && r.isHurricaneWatch && !r.isTropicalStormWatch);
            assertEquals(90000, r.estimatedArrivalMs, "radius 400 reached half way through the second minute");
            assertEquals(1, r.category);
            assertEquals("W", r.direction);
            assertEquals(22, r.movementSpeedMPH);
            // Repeating the same storm is refused by the cooldown until clearWatch resets it.
            assertFalse(watch(910001, 1300, west, 74).shouldIssueWatch, "no second watch within 5 minutes");
            watches.clearWatch(910001);
            assertTrue(watch(910001, 1300, west, 74).shouldIssueWatch, "cleared watch can be issued again");

            // 39 mph gives a tropical storm watch with category 0, while 38 gives none.
            r = watch(910002, 1300, west, 39);
            assertTrue(r.shouldIssueWatch && r.isTropicalStormWatch && !r.isHurricaneWatch);
            assertEquals(0, r.category);
            assertFalse(watch(910003, 1300, west, 38).shouldIssueWatch, "below tropical storm force");
            // 3400 − 400 = 3000 blocks, exactly 5 minutes at 600 a minute, is still in time; one
            // block more is not.
            assertEquals(300000, watch(910004, 3400, west, 74).estimatedArrivalMs, "arrives at the 5-minute mark");
            assertFalse(watch(910005, 3401, west, 74).shouldIssueWatch, "arrives after 5 minutes");
            // 399 blocks from the EAS is inside the 400-block radius.
            assertFalse(watch(910006, 399, west, 74).shouldIssueWatch, "already inside the storm: a warning, not a watch");
            assertFalse(watch(910007, 500, new Vec3(3, 0, 0), 74).shouldIssueWatch, "moving away");

            // The track starts at (0, 100, 0) and moves west at the same speed with width 800 and
            // wind 74. It has six points ending 3000 blocks west, which at 600 blocks a minute is
            // five minutes out.
            ForecastTrack track = ForecastTrack.createFromStorm(1, "Ana", new Vec3(0, 100, 0), west, 800, 74, 1, true);
            assertEquals(6, track.points.size());
            assertEquals(-3000, track.points.get(5).x, 1e-9);
            // 90 seconds at 600 a minute puts the storm at x = −900.
            assertEquals(-900, track.getPredictedPosition(90000).x, 1e-9);
            // The track runs along z = 0, so a point 100 blocks off it is 100 away.
            assertEquals(100, track.getMinDistanceToPoint(-1000, 100), 1e-9);
            // A location is affected only within the 400-block radius: 399 blocks off counts, 401
            // doesn't.
            assertTrue(track.willAffectLocation(-1000, 399) && !track.willAffectLocation(-1000, 401));
        } finally {
            for (long id = 910001; id <= 910007; id++) watches.clearWatch(id);
        }
    }

    /**
     * Places the storm the given distance due east of the EAS block's centre, at y 100, width 800,
     * named Ana. The +0.5 matches the block centre so the distances come out whole.
     */
    private static HurricaneWatchManager.WatchResult watch(long id, double distance, Vec3 velocity, int wind) {
        BlockPos eas = new BlockPos(100000, 64, 10000);
        return HurricaneWatchManager.getInstance().checkForWatch(id, new Vec3(100000.5 + distance, 100, 10000.5), velocity,
                800, wind, "Ana", eas);
    }

    @Test
    void categoriesDirectionsAndWarningArc() {
        // Each pair of winds sits on either side of a category boundary; for example, 73 is still
        // TS and 74 is Cat 1.
        int[] winds = {38, 39, 73, 74, 95, 96, 110, 111, 129, 130, 156, 157};
        String[] names = {"TD", "TS", "TS", "Cat 1", "Cat 1", "Cat 2", "Cat 2", "Cat 3", "Cat 3", "Cat 4", "Cat 4", "Cat 5"};
        int[] categories = {-1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5};
        for (int i = 0; i < winds.length; i++) {
            HurricaneData d = new HurricaneData(1);
            // Only the wind matters here; the width is 800 and position and velocity are zero.
            d.updateData(winds[i], 800, 1, Vec3.ZERO, Vec3.ZERO);
            assertEquals(names[i], d.getCategory(), winds[i] + " mph");
            assertEquals(categories[i], HurricaneWarningZone.calculateCategory(winds[i]), winds[i] + " mph");
        }

        HurricaneData d = new HurricaneData(2);
        // Before any velocity is set, the heading reads "---".
        assertEquals("---", d.getDirectionString());
        String[] expected = {"N", "NE", "E", "SE", "S", "W"};
        // North is −z. The small off-axis parts of the last two vectors still come out as S and W.
        Vec3[] velocities = {new Vec3(0, 0, -1), new Vec3(1, 0, -1), new Vec3(1, 0, 0), new Vec3(1, 0, 1), new Vec3(0.1, 0, 1), new Vec3(-1, 0, 0.1)};
        for (int i = 0; i < expected.length; i++) {
            // Over the six updates, winds fall from 120 to 115 and widths rise from 800 to 805.
            d.updateData(120 - i, 800 + i, 1, new Vec3(i * 3, 0, i * 4), velocities[i]);
            assertEquals(expected[i], d.getDirectionString());
        }
        // A velocity of length 0.5 is reported as 3 mph.
        d.setVelocity(new Vec3(0.3, 0, 0.4));
        assertEquals(3, d.getMovementSpeedMPH());
        // The maximum wind is the highest seen (the first update), the current wind the last one,
        // and the width the largest.
        assertEquals(120, d.getMaxWindspeed());
        assertEquals(115, d.getCurrentWindspeed());
        assertEquals(805, d.getMaxWidth(), 1e-6);
        assertEquals(1, d.getPositionHistory().size(), "one path point per 10 s");
        // The path runs from (0, 0, 0) to (3, 0, 4), 5 blocks, then to (3, 0, 10), 6 more, for 11.
        d.addPositionRecord(new HurricaneData.PositionRecord(new Vec3(3, 0, 4), 0, 100, 800, Vec3.ZERO));
        d.addPositionRecord(new HurricaneData.PositionRecord(new Vec3(3, 0, 10), 0, 100, 800, Vec3.ZERO));
        assertEquals(11, d.getTotalPathLength(), 1e-9);

        // The zone is for storm 1 at the origin with heading 90, which the checks show points to
        // +x. It has arc 45, inland depth 1000 and range 2048.
        HurricaneWarningZone east = new HurricaneWarningZone(1, 0, 0, 0.2, 90, 100, 2, WarningType.HURRICANE_WARNING, 1000, 45, 2048);
        assertTrue(east.isPointInWarningZone(100, 0, 0, 0, 2048, true, 10));
        // With arc 45, a point exactly 45 degrees off the heading still counts.
        assertTrue(east.isPointInWarningZone(100, -100, 0, 0, 2048, true, 10), "45 degrees off the heading");
        assertFalse(east.isPointInWarningZone(0, -100, 0, 0, 2048, true, 10), "90 degrees off the heading");
        assertFalse(east.isPointInWarningZone(-100, 0, 0, 0, 2048, true, 10), "behind the storm");
        assertFalse(east.isPointInWarningZone(100, 0, 0, 0, 2048, false, 10), "over water");
        // The last two arguments are whether the point is over land and how far inland it lies;
        // 1001 is past the zone's depth of 1000.
        assertFalse(east.isPointInWarningZone(100, 0, 0, 0, 2048, true, 1001), "beyond the inland depth");
    }

    @Test
    void warningZonesRoundTripThroughNbt() {
        BlockPos pos = new BlockPos(100000, 65, 30000);
        try {
            // With no zones stored, no key is written.
            CompoundTag empty = new CompoundTag();
            HurricaneWarningManager.writeWarningZones(pos, empty);
            assertFalse(empty.contains("hurricaneWarnings"), "no zones, no key");

            // The later hurricane warning for storm 1 replaces this watch, leaving two zones.
            HurricaneWarningManager.addWarningZone(pos, new HurricaneWarningZone(1, 0.1, 0.2, 0.3, 40, 80, 1, WarningType.HURRICANE_WATCH, 900, 30, 1024));
            HurricaneWarningZone hurricane = new HurricaneWarningZone(1, 0.4, 0.5, 0.25, -35.5, 140, 4, WarningType.HURRICANE_WARNING, 1000, 45, 2048);
            HurricaneWarningZone tropical = new HurricaneWarningZone(2, 0.6, 0.7, 0.1, 180, 50, 0, WarningType.TROPICAL_STORM_WARNING, 1000, 45, 2048);
            HurricaneWarningManager.addWarningZone(pos, hurricane);
            HurricaneWarningManager.addWarningZone(pos, tropical);
            assertEquals(2, HurricaneWarningManager.getWarningZonesAt(pos).size(), "one zone per storm");

            CompoundTag tag = new CompoundTag();
            HurricaneWarningManager.writeWarningZones(pos, tag);
            HurricaneWarningManager.clearWarningZones(pos);
            assertFalse(HurricaneWarningManager.hasActiveWarnings(pos));
            // Reading back restores both zones in their stored order, compared field by field
            // below.
            HurricaneWarningManager.readWarningZones(pos, tag);
            List<HurricaneWarningZone> back = new ArrayList<>(HurricaneWarningManager.getWarningZonesAt(pos));
            assertEquals(2, back.size());
            for (HurricaneWarningZone[] pair : new HurricaneWarningZone[][]{{hurricane, back.get(0)}, {tropical, back.get(1)}}) {
                HurricaneWarningZone a = pair[0], b = pair[1];
                assertEquals(List.of(a.stormId, a.stormCenterX, a.stormCenterZ, a.stormWidth, a.directionAngle, a.windspeed, a.category,
                        a.warningType, a.inlandDepth, a.warningArcWidth, a.radarRange),
                        List.of(b.stormId, b.stormCenterX, b.stormCenterZ, b.stormWidth, b.directionAngle, b.windspeed, b.category,
                        b.warningType, b.inlandDepth, b.warningArcWidth, b.radarRange));
            }

            ((CompoundTag) ((ListTag) tag.get("hurricaneWarnings")).get(0)).remove("radarRange");
            // The first stored zone now has no range, so reading it falls back to the configured
            // radar range.
            HurricaneWarningManager.readWarningZones(pos, tag);
            assertEquals(Config.getRadarDisplayRange(), HurricaneWarningManager.getWarningZonesAt(pos).iterator().next().radarRange,
                    "a zone saved without its range takes the configured one");
            // Only zones whose storm id is in the set are kept.
            HurricaneWarningManager.retainWarningZones(pos, Set.of(2L));
            assertEquals(2, HurricaneWarningManager.getWarningZonesAt(pos).iterator().next().stormId);
        } finally {
            // Clears the test block position.
            HurricaneWarningManager.clearWarningZones(pos);
        }
    }
}
