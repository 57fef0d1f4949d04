/*
 * Exercises the county manager directly, without chat commands. One test checks polygon creation
 * against each refusal reason, one reloads the saved file and compares it field by field, and one
 * finds counties by point, by office and by storm radius. Each test gets the singleton through
 * manager() and builds its counties in its own z band near x 51000. Each test deletes its counties
 * in a finally block, so later tests start from the same world.
 */
package com.norvirex.easaddon.county;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.county.CountyManager.CreateResult;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** CountyManager's create rules, its JSON file and its lookups, on the running game's world (x ≈ 51000). */
class CountyRulesTest {
    /**
     * Dimension ids are passed as plain strings; the same square can be placed once in each
     * dimension.
     */
    static final String OW = "minecraft:overworld", NETHER = "minecraft:the_nether";

    /**
     * The corners go round the rectangle in order, so the outline never crosses itself. They sit
     * at different heights, and the lookups below probe at yet other heights.
     */
    static List<BlockPos> square(int x0, int z0, int x1, int z1) {
        return List.of(new BlockPos(x0, 64, z0), new BlockPos(x1, 70, z0), new BlockPos(x1, 64, z1), new BlockPos(x0, 60, z1));
    }

    /**
     * Calls Game.host() first, so there is a running game whose world the manager works on.
     */
    static CountyManager manager() {
        Game.host();
        return CountyManager.getInstance();
    }

    @Test
    void createRefusesTakenNamesFewVerticesCrossingsAndOverlapsButAllowsSharedBorders() {
        CountyManager m = manager();
        try {
            assertEquals(CreateResult.OK, m.createCounty("RulesEast", OW, square(51000, -5000, 51100, -4900), null, -1));
            // A different area under the same name in lower case is still refused, so the name
            // check ignores case.
            assertEquals(CreateResult.NAME_TAKEN, m.createCounty("ruleseast", OW, square(51500, -5000, 51600, -4900), null, -1));
            assertEquals(CreateResult.TOO_FEW_VERTICES, m.createCounty("RulesFew", OW, square(51500, -5000, 51600, -4900).subList(0, 2), null, -1));
            // The vertices go from corner to opposite corner twice, making a bow tie whose two
            // diagonals cross at (51550, -4950).
            assertEquals(CreateResult.SELF_INTERSECTING, m.createCounty("RulesBow", OW, List.of(new BlockPos(51500, 64, -5000),
                    new BlockPos(51600, 64, -4900), new BlockPos(51600, 64, -5000), new BlockPos(51500, 64, -4900)), null, -1));
            // Shifted 50 blocks in x and z, this square shares the area 51050..51100 by
            // -4950..-4900 with RulesEast.
            assertEquals(CreateResult.OVERLAPS_EXISTING, m.createCounty("RulesOver", OW, square(51050, -4950, 51150, -4850), null, -1));
            assertEquals(CreateResult.OVERLAPS_EXISTING, m.createCounty("RulesSame", OW, square(51000, -5000, 51100, -4900), null, -1));
            assertEquals(CreateResult.OVERLAPS_EXISTING, m.createCounty("RulesHalf", OW, square(51050, -5000, 51150, -4900), null, -1));
            // RulesWest only touches RulesEast along x = 51100, and an edge shared without shared
            // area is allowed.
            assertEquals(CreateResult.OK, m.createCounty("RulesWest", OW, square(51100, -5000, 51200, -4900), null, -1));
            // The square refused as RulesOver is accepted in the Nether, because overlap is only
            // checked within one dimension.
            assertEquals(CreateResult.OK, m.createCounty("RulesNether", NETHER, square(51050, -4950, 51150, -4850), null, -1));
            // A refused create leaves nothing stored.
            assertNull(m.getCounty("RulesOver"));
        } finally {
            List.of("RulesEast", "RulesWest", "RulesNether", "RulesSame", "RulesHalf").forEach(m::deleteCounty);
        }
    }

    @Test
    void countiesReadBackFromTheirJsonFile() {
        CountyManager m = manager();
        try {
            m.createCounty("RulesSaved", OW, square(51000, -6000, 51100, -5900), "Quincy", 0xFF55E066);
            m.createCounty("RulesLocal", NETHER, square(51000, -6000, 51100, -5900), null, -1);
            County before = m.getCounty("RulesSaved");
            // loadData re-reads the file. The assertNotSame below proves that the county was
            // rebuilt from the file rather than kept in memory.
            m.loadData();
            County after = m.getCounty("rulessaved");
            assertNotSame(before, after);
            // The name keeps its original case even though the lookup used lower case. The
            // creation time and vertex list must also survive unchanged.
            assertEquals(List.of("RulesSaved", OW, "Quincy", 0xFF55E066, before.getCreatedTime(), before.getVertices()),
                    List.of(after.getName(), after.getDimension(), after.getNwsOfficeName(), after.getColor(), after.getCreatedTime(), after.getVertices()));
            // A Nether county with no office comes back with a null office.
            County local = m.getCounty("RulesLocal");
            assertEquals(NETHER, local.getDimension());
            assertNull(local.getNwsOfficeName());
        } finally {
            List.of("RulesSaved", "RulesLocal").forEach(m::deleteCounty);
        }
    }

    @Test
    void lookupsFindCountiesByPointOfficeAndStorm() {
        CountyManager m = manager();
        try {
            m.createCounty("RulesA", OW, square(51000, -7000, 51100, -6900), "Quincy", -1);
            m.createCounty("RulesB", OW, square(51100, -7000, 51200, -6900), null, -1);
            m.createCounty("RulesN", NETHER, square(51000, -7000, 51100, -6900), "QUINCY", -1);
            // RulesA and RulesB share the edge x = 51100. Points 50 blocks on either side of it
            // land in one county each.
            assertEquals("RulesA", m.getCountyAt(51050, -6950, OW).getName());
            // The BlockPos overload is asked at y = 0, below every vertex, and still finds RulesB.
            assertEquals("RulesB", m.getCountyAt(new BlockPos(51150, 0, -6950), OW).getName());
            assertEquals("RulesN", m.getCountyAt(51050, -6950, NETHER).getName());
            assertNull(m.getCountyAt(51250, -6950, OW));
            // The office lookup ignores case ("quincy" matches "Quincy" and "QUINCY") and spans
            // both dimensions. The filter drops counties left in the world by other code.
            assertEquals(List.of("RulesA", "RulesN"), m.getCountiesForOffice("quincy").stream().map(County::getName)
                    .filter(n -> n.startsWith("Rules")).sorted().toList());
            // A null office gives an empty list.
            assertTrue(m.getCountiesForOffice(null).isEmpty());
            // At RulesA's centre, radius 1 falls 50 blocks short of RulesB's edge.
            assertEquals(List.of("RulesA"), names(m.getCountiesAffectedByStorm(new Vec3(51050, 100, -6950), OW, 1)));
            // (51260, -6820) is exactly 100 blocks from RulesB's corner (51200, -6900).
            assertEquals(List.of("RulesB"), names(m.getCountiesAffectedByStorm(new Vec3(51260, 100, -6820), OW, 100)));
            // At radius 99.9 the corner 100 blocks away is missed, so a county exactly at the
            // radius distance counts.
            assertEquals(List.of(), names(m.getCountiesAffectedByStorm(new Vec3(51260, 100, -6820), OW, 99.9f)));
        } finally {
            List.of("RulesA", "RulesB", "RulesN").forEach(m::deleteCounty);
        }
    }

    /**
     * Keeps the manager's order but drops counties whose names don't start with "Rules".
     */
    static List<String> names(List<County> counties) {
        return counties.stream().map(County::getName).filter(n -> n.startsWith("Rules")).toList();
    }
}
