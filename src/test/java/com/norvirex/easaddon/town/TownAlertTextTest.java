/*
 * Checks the place text in the alert context that TownAlertHelper builds for a storm point and
 * radius: which towns or counties are named, how the list is joined, and the fallbacks when
 * nothing is hit. Each test creates its towns or counties in the shared TownManager and
 * CountyManager singletons, far from other tests' coordinates. It deletes them in a finally block
 * so no later test sees them.
 */
package com.norvirex.easaddon.town;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.county.CountyManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The area and county text forms of TownAlertHelper's alert context (the TV's warning text). */
class TownAlertTextTest {
    private static final String OW = "minecraft:overworld";

    /**
     * Builds the context for a storm at (x, 64, z) in the overworld, with eas as the issuing EAS
     * block and radius as the storm's reach.
     */
    private static TownAlertHelper.AlertContext ctx(BlockPos eas, double x, double z, float radius) {
        return TownAlertHelper.buildAlertContext(eas, new Vec3(x, 64, z), OW, radius);
    }

    @Test
    void areaTextNamesOneTwoSomeOrManyTownsAndFallsBackToTheLocalArea() {
        Game.host();
        TownManager towns = TownManager.getInstance();
        List<String> names = List.of("TvAlpha", "TvBravo", "TvCharlie", "TvDelta", "TvEcho", "TvFoxtrot");
        // Town centres sit 100 blocks apart along x at z 95000. Around TvAlpha's centre, radii of
        // 10, 90, 190 and 490 therefore bring in one, two, three and all six towns.
        for (int i = 0; i < names.size(); i++) towns.createTown(names.get(i), new BlockPos(99000 + 100 * i, 64, 95000), OW, 20);
        try {
            BlockPos eas = new BlockPos(99000, 64, 94000); // in no town
            assertEquals("TvAlpha.", ctx(eas, 99000, 95000, 10).affectedTownsString);
            // Two towns are joined with "and" in no fixed order, so both orders are accepted.
            assertTrue(List.of("TvAlpha and TvBravo", "TvBravo and TvAlpha").contains(ctx(eas, 99000, 95000, 90).affectedTownsString));
            String three = ctx(eas, 99000, 95000, 190).affectedTownsString;
            // Three names take a serial comma; since the order is not fixed, only the pattern is
            // checked, along with the presence of the farthest town, TvCharlie.
            assertTrue(three.matches("Tv\\w+, Tv\\w+, and Tv\\w+") && three.contains("TvCharlie"), three);
            String six = ctx(eas, 99000, 95000, 490).affectedTownsString;
            // Of the six towns, four are named and the other two are counted.
            assertTrue(six.matches("(Tv\\w+, ){4}and 2 other areas"), six);
            // A storm at z 93000 lies 2000 blocks from every town, and the EAS is in no town, so
            // both the office and the area fall back to the local-area wording.
            TownAlertHelper.AlertContext none = ctx(eas, 99000, 93000, 10);
            assertEquals(List.of("your local area", "your local area."), List.of(none.issuingOffice, none.affectedTownsString));
            // One period after the area in the chat lines.
            assertEquals("NWS your local area has issued a Tornado Warning for TvAlpha.", TownAlertHelper.formatTornadoWarningByLevel(WarningLevel.TOR_INDICATED, "", "", ctx(eas, 99000, 95000, 10), null).getString());
            assertEquals("NWS your local area has issued a Severe Thunderstorm Warning for your local area.", TownAlertHelper.formatSevereWarningByLevel(WarningLevel.SVR_WARNING, "", "", none, null, false, 60).getString());
            assertEquals("The Tornado Warning issued for your local area has expired.", TownAlertHelper.formatWarningExpiration(WarningLevel.TOR_INDICATED, none).getString());
            // The hurricane watch wording also ends the area with a single period.
            assertEquals("Hurricane Watch in effect for TvAlpha.", TownAlertHelper.formatHurricaneWatch(90, "", "", 1, ctx(eas, 99000, 95000, 10), 0).getString());
            towns.getTown("TvAlpha").setNWSOffice(true); // an office with no town hit: its surrounding areas
            // With the EAS block on TvAlpha's centre, the office takes that town's name, and
            // because no town is hit the area becomes the office town and its surroundings.
            TownAlertHelper.AlertContext office = ctx(new BlockPos(99000, 64, 95000), 99000, 93000, 10);
            assertEquals(List.of("TvAlpha", "TvAlpha and surrounding areas"), List.of(office.issuingOffice, office.affectedTownsString));
        } finally {
            names.forEach(towns::deleteTown);
        }
    }

    /**
     * Corners of a 100-by-100 square in ring order; stepping x by 100 gives neighbours that share
     * an edge.
     */
    private static List<BlockPos> square(int x, int z) {
        return List.of(new BlockPos(x, 64, z), new BlockPos(x + 100, 64, z), new BlockPos(x + 100, 64, z + 100), new BlockPos(x, 64, z + 100));
    }

    @Test
    void countyTextNamesOneTwoOrFiveCountiesAndCountsTheRest() {
        Game.host();
        CountyManager counties = CountyManager.getInstance();
        TownManager towns = TownManager.getInstance();
        // Seven counties, Tvc0 to Tvc6, side by side along x over z 97000 to 97100; each creation
        // must report OK or the layout the later checks assume would not exist.
        for (int i = 0; i < 7; i++) assertEquals(CountyManager.CreateResult.OK, counties.createCounty("Tvc" + i, OW, square(99000 + 100 * i, 97000), null, -1));
        // Both towns lie inside Tvc0, which spans x 99000 to 99100.
        towns.createTown("TvGolf", new BlockPos(99050, 64, 97050), OW, 10);
        towns.createTown("TvHotel", new BlockPos(99080, 64, 97050), OW, 10);
        try {
            BlockPos eas = new BlockPos(99000, 64, 96000);
            // Every town inside the county is named, nearest to the storm first.
            TownAlertHelper.AlertContext one = ctx(eas, 99050, 97050, 1);
            assertEquals(List.of("Tvc0 County", "Tvc0 County, including TvGolf and TvHotel"), List.of(one.affectedCountiesString, one.affectedTownsString));
            // The point x 99100 is the shared edge of Tvc0 and Tvc1, 10 blocks outside the
            // squares, so radius 15 reaches both counties.
            String two = ctx(eas, 99100, 96990, 15).affectedCountiesString;
            assertTrue(List.of("Tvc0 and Tvc1 Counties", "Tvc1 and Tvc0 Counties").contains(two), two);
            // Centred on x 99350 with radius 400, the storm reaches all seven squares; five are
            // named and two are counted.
            String seven = ctx(eas, 99350, 96990, 400).affectedCountiesString;
            assertTrue(seven.matches("(Tvc\\d, ){5}and 2 more Counties"), seven);
        } finally {
            for (int i = 0; i < 7; i++) counties.deleteCounty("Tvc" + i);
            towns.deleteTown("TvGolf");
            towns.deleteTown("TvHotel");
        }
    }
}
