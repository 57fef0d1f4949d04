/*
 * Checks the rules the start-up jobs rely on, without screens: town lookup, jurisdiction and JSON
 * persistence in TownManager, the storm manager keeping spotter reports and warned flags across
 * cycles, the mapping of legacy warning levels, and the PolygonMath geometry helpers. The town
 * test points the manager at a temporary directory and restores the game's world path in finally,
 * so its towns never reach the shared world.
 */
package com.norvirex.easaddon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.util.PolygonMath;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The rules the start jobs rest on. */
class StartRulesTest {
    /**
     * The dimension id that towns are stored and looked up under.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void townLookupJurisdictionAndJsonRoundTrip() throws Exception {
        Game.host();
        TownManager towns = TownManager.getInstance();
        Path other = Files.createTempDirectory("towns");
        // From here on, towns are saved and loaded under this temporary directory.
        towns.setWorldPath(other);
        try {
            assertTrue(towns.createTown("Office", new BlockPos(20000, 64, 0), OVERWORLD, 300));
            // Village sits 400 blocks from Office, outside Office's 300 radius, and has a radius
            // of 100.
            assertTrue(towns.createTown("Village", new BlockPos(20400, 64, 0), OVERWORLD, 100));
            assertFalse(towns.createTown("office", new BlockPos(0, 64, 0), OVERWORLD, 100), "names are case-insensitive");
            assertTrue(towns.setNWSOffice("Office", true));
            assertTrue(towns.setParentOffice("Village", "Office"));

            // Point 20450 is 50 blocks from Village but 450 from Office, so only Village contains
            // it. The same point in another dimension matches no town.
            assertEquals("Village", towns.getTownAt(new BlockPos(20450, 64, 0), OVERWORLD).getName());
            assertNull(towns.getTownAt(new BlockPos(20450, 64, 0), "minecraft:the_nether"));
            // At 21000 the point is 600 blocks from Village and 1000 from Office, so no town
            // contains it.
            assertNull(towns.getTownAt(new BlockPos(21000, 64, 0), OVERWORLD));
            // The point lies outside Office's own radius, yet Office is returned, because its
            // child town Village covers the point.
            assertEquals("Office", towns.getNWSOfficeAt(new BlockPos(20450, 64, 0), OVERWORLD).getName());
            // Office is filtered out because only its child towns are under test.
            assertEquals(List.of("Village"), towns.getTownsUnderJurisdiction("Office").stream()
                    .map(Town::getName).filter(n -> !n.equals("Office")).toList());

            // Loading an empty directory drops Office, which shows that the towns come from the
            // files.
            towns.setWorldPath(Files.createTempDirectory("empty"));
            assertNull(towns.getTown("Office"));
            // Switching back reloads towns.json, which must keep the parent link, the radius and
            // the NWS flag.
            towns.setWorldPath(other);
            Town village = towns.getTown("Village");
            assertEquals("Office", village.getParentOfficeName());
            assertEquals(100, village.getRadius());
            assertTrue(towns.getTown("Office").isNWSOffice());
        } finally {
            // This is the same path as Game.worldDir(), so later tests see the game's own towns
            // again.
            towns.setWorldPath(Game.worldDir().getParent().resolve("world"));
        }
    }

    @Test
    void stormCycleKeepsSpotterReportsAndDropsUnseenStorms() {
        String out = Game.run("storm add 0 20000 5000", "tick 2");
        // The two ticks let the storm manager take in the new storm before reports are made on it.
        long id = Long.parseLong(out.replaceAll("(?s).*storm (\\d+) added.*", "$1"));
        ServerStormManager storms = ServerStormManager.getInstance();
        storms.confirmSpotterReport(id, false, 3, 0);
        storms.markStormWarned(id);
        // A new cycle rebuilds the storm data, yet the hail report and the warned flag must carry
        // over.
        Game.run("tick 2");
        assertTrue(storms.getStorm(id).isSpotterReportedHail(), "spotter report carried over a new cycle");
        assertTrue(storms.hasBeenWarned(id));
        // Once the storm has left PMWeather, the manager drops it and its warned status.
        Game.run("storm remove " + id, "tick 2");
        assertNull(storms.getStorm(id));
        assertFalse(storms.hasBeenWarned(id), "warned status goes with the storm");
    }

    @Test
    void legacyWarningLevels() {
        // At type 0 and stage 3, 191 mph is an emergency without any flag, while 160 mph needs
        // both of the last two flags.
        assertEquals(WarningLevel.TOR_EMERGENCY, WarningLevel.fromLegacyLevel(0, 3, 191, false, false, false));
        assertEquals(WarningLevel.TOR_EMERGENCY, WarningLevel.fromLegacyLevel(0, 3, 160, false, true, true));
        assertEquals(WarningLevel.TOR_PDS, WarningLevel.fromLegacyLevel(0, 3, 160, false, true, false));
        // Without flags, 137 mph still gives TOR_PDS. At 100 mph only the first flag lifts
        // INDICATED to OBSERVED.
        assertEquals(WarningLevel.TOR_PDS, WarningLevel.fromLegacyLevel(0, 3, 137, false, false, false));
        assertEquals(WarningLevel.TOR_OBSERVED, WarningLevel.fromLegacyLevel(0, 3, 100, true, false, false));
        assertEquals(WarningLevel.TOR_INDICATED, WarningLevel.fromLegacyLevel(0, 3, 100, false, false, false));
        // At stage 2, 80 mph gives DESTRUCTIVE and 70 gives CONSIDERABLE. At stage 1 the warning
        // starts at 58, so 57 gives NONE.
        assertEquals(WarningLevel.SVR_DESTRUCTIVE, WarningLevel.fromLegacyLevel(0, 2, 80, false, false, false));
        assertEquals(WarningLevel.SVR_CONSIDERABLE, WarningLevel.fromLegacyLevel(0, 2, 70, false, false, false));
        assertEquals(WarningLevel.SVR_WARNING, WarningLevel.fromLegacyLevel(0, 1, 58, false, false, false));
        assertEquals(WarningLevel.NONE, WarningLevel.fromLegacyLevel(0, 1, 57, false, false, false));
        // Type 1 never yields a tornado level: even stage 3 at 0 mph gives SVR_DESTRUCTIVE, and
        // type 2 gives NONE even at 200 mph.
        assertEquals(WarningLevel.SVR_CONSIDERABLE, WarningLevel.fromLegacyLevel(1, 1, 75, false, false, false));
        assertEquals(WarningLevel.SVR_DESTRUCTIVE, WarningLevel.fromLegacyLevel(1, 3, 0, false, false, false));
        assertEquals(WarningLevel.NONE, WarningLevel.fromLegacyLevel(2, 3, 200, false, false, false));
    }

    @Test
    void polygonMath() {
        // Same corners in a different order: the bow tie's edges cross at (50, 50).
        List<BlockPos> square = List.of(p(0, 0), p(100, 0), p(100, 100), p(0, 100));
        List<BlockPos> bowTie = List.of(p(0, 0), p(100, 100), p(100, 0), p(0, 100));
        // The 100 by 100 square has area 10000 and centroid (50, 50).
        assertEquals(10000, PolygonMath.area(square), 1e-9);
        assertTrue(PolygonMath.containsPoint(square, 50, 50));
        assertFalse(PolygonMath.containsPoint(square, 150, 50));
        assertTrue(PolygonMath.isSimple(square));
        assertFalse(PolygonMath.isSimple(bowTie));
        assertArrayEquals(new double[]{50, 50}, PolygonMath.centroid(square), 1e-9);
        // The first triangle has its corner (50, 50) inside the square. The second lies wholly
        // beyond (100, 100).
        assertTrue(PolygonMath.polygonsOverlap(square, List.of(p(50, 50), p(150, 50), p(150, 150))));
        assertFalse(PolygonMath.polygonsOverlap(square, List.of(p(200, 200), p(300, 200), p(300, 300))));
        // Point (50, 50) lies inside the other four, so the hull keeps 4 points.
        assertEquals(4, PolygonMath.convexHull(List.of(p(0, 0), p(100, 0), p(50, 50), p(100, 100), p(0, 100))).size());
    }

    private static BlockPos p(int x, int z) {
        // The y value is fixed at 64; the polygon tests use only x and z.
        return new BlockPos(x, 64, z);
    }
}
