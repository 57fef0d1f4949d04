/*
 * Drives the county feature as a player would, through typed /county commands, the editor screen's
 * clicks and keys, and the client's synced copy of the counties. The first test walks a county
 * from draft to deletion, checking chat output, counties.json, a restart and the client copy. The
 * second checks the message each bad draft gets. The third samples the editor's biome map from a
 * screenshot, draws a county with the mouse and compares the saved vertices with world(). Every
 * test works near x 50000 and is sent back to spawn afterwards.
 */
package com.norvirex.easaddon.county;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.county.client.ClientCountyData;
import com.norvirex.easaddon.weather.BiomeColorPalette;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /county from chat, the county editor screen with its biome map, county sync. Around x = 50000. */
class CountyTest {

    /**
     * Quincy is made an NWS office and Ruralton is not, which the finish refusals and the office
     * cycling depend on.
     */
    @BeforeAll
    static void offices() {
        Game.run("/easaddon town create Quincy 200 50000 64 -2000", "/easaddon town setnws Quincy true",
                "/easaddon town create Ruralton 200 50500 64 -2000");
    }

    /**
     * Each test teleports far out, and returning to spawn keeps one test's position from carrying
     * into the next.
     */
    @AfterEach
    void backToSpawn() {
        Game.run("tp 0.5 64 0.5");
    }

    /**
     * Reads the client's own list, so a true result means the change reached the client, not just
     * the server.
     */
    static boolean onClient(String name) {
        return ClientCountyData.getCounties().stream().anyMatch(c -> c.getName().equals(name));
    }

    @Test
    void countyIsWalkedFinishedListedAssignedSavedAndDeleted() throws Exception {
        // The fifth point at (50050, 300) is undone, leaving 3. The point (50000, 100) then closes
        // a 100-block square whose centre is (50050, 50).
        String out = Game.run("/county begin Adams", "tp 50000 64 0", "/county point", "tp 50100 64 0", "/county point",
                "tp 50100 64 100", "/county point", "tp 50050 64 300", "/county point", "/county undo",
                "tp 50000 64 100", "/county point", "/county finish Quincy", "/county list", "/county info Adams");
        assertTrue(out.contains("Removed last vertex (3 left)") && out.contains("Created county 'Adams' (4 vertices, office Quincy)")
                && out.contains("- Adams → Quincy (4 verts)") && out.contains("center=50050,50"), out);
        assertTrue(onClient("Adams"));
        out = Game.run("/county assign Adams none", "/county info Adams", "tp 0 64 0", "/county tp Adams");
        assertTrue(out.contains("office=local area") && out.contains("Teleported to Adams."), out);
        // The teleport lands in the middle of the centre block, hence the .5.
        assertEquals(50050.5, Game.host().player.getX());
        assertEquals(50.5, Game.host().player.getZ());
        // The file lives under easaddon in the world folder and holds each county by its quoted
        // name.
        assertTrue(Files.readString(Game.worldDir().resolve("easaddon/counties.json")).contains("\"Adams\""));
        // The restart reloads from disk, so the info after it proves that the office change was
        // saved.
        out = Game.run("restart", "/county info Adams");
        assertTrue(out.contains("Adams: office=local area, verts=4"), out);
        assertTrue(onClient("Adams"), "synced at login");
        out = Game.run("/county delete Adams", "/county list");
        assertTrue(out.contains("Deleted county 'Adams'.") && !out.contains("- Adams"), out);
        assertFalse(onClient("Adams"));
        assertFalse(Files.readString(Game.worldDir().resolve("easaddon/counties.json")).contains("\"Adams\""));
    }

    @Test
    void finishRefusesBadDraftsWithTheirMessages() {
        // Carver is the triangle (50000, 1000), (50100, 1000), (50100, 1100), finished with no
        // office. It is kept until the finally block.
        Game.run("/county begin Carver", "tp 50000 64 1000", "/county point", "tp 50100 64 1000", "/county point",
                "tp 50100 64 1100", "/county point", "/county finish");
        try {
            // A failed finish keeps the draft. The later points therefore join the first one to
            // make (50200, 1000), (50300, 1100), (50300, 1000), (50200, 1100), a bow tie.
            String out = Game.run("/county begin Dale", "tp 50200 64 1000", "/county point", "/county finish",
                    "tp 50300 64 1100", "/county point", "tp 50300 64 1000", "/county point", "tp 50200 64 1100",
                    "/county point", "/county finish");
            assertTrue(out.contains("A county needs at least 3 vertices (have 1).") && out.contains("Polygon edges cross - redraw."), out);
            // After the cancel there is no draft to finish. The new Dale triangle cuts into
            // Carver; at x 50090 both cover z 1050 to 1090. The rejected Ruralton finish leaves
            // the draft in place for the Quincy attempt.
            out = Game.run("/county cancel", "/county finish", "/county begin Dale", "tp 50050 64 1050", "/county point",
                    "tp 50150 64 1050", "/county point", "tp 50150 64 1150", "/county point", "/county finish Ruralton",
                    "/county finish Quincy");
            assertTrue(out.contains("County draft cancelled.") && out.contains("No county in progress.")
                    && out.contains("'Ruralton' is not an NWS office.") && out.contains("Overlaps an existing county"), out);
            // None of the refused finishes saved Dale.
            assertNull(CountyManager.getInstance().getCounty("Dale"));
        } finally {
            Game.run("/county cancel", "/county delete Carver");
        }
    }

    // The editor's map: 270 px square at (30, 38) on the 640x360 screen, 8000 blocks across at zoom 1.
    static BlockPos world(double cx, double cz, double zoom, int mx, int my) {
        // Turns a screen pixel into a block: the pixel's fraction across the map, less a half,
        // times the blocks shown. At zoom 1.15 the map spans about 6956.5 blocks. Pixel (200, 100)
        // around (52000, 3000) therefore gives x = 52000 + 0.1296 × 6956.5 ≈ 52902 and z = 3000 −
        // 0.2704 × 6956.5 ≈ 1119.
        double range = 8000 / zoom;
        return new BlockPos((int) Math.round(cx + ((mx - 30) / 270.0 - 0.5) * range), 64,
                (int) Math.round(cz + ((my - 38) / 270.0 - 0.5) * range));
    }

    /**
     * Renders whatever screen is open into an image for the pixel checks.
     */
    static BufferedImage shot() {
        return GuiGraphics.renderScreen(Minecraft.getInstance().screen, 0, 0);
    }

    @Test
    void editorShowsTheBiomeMapAndSavesAClickedCounty() {
        // High up: the map is still sampled (the server ignores requests from over 128 blocks away).
        String out = Game.run("tp 52000 200 3000", "/county gui", "screen");
        assertTrue(out.contains("[screen] CountyEditorScreen"), out);
        BufferedImage before = shot();
        Set<Integer> biomes = new HashSet<>(), palette = Set.of(BiomeColorPalette.COLOR_OCEAN, BiomeColorPalette.COLOR_PLAINS,
                BiomeColorPalette.COLOR_FOREST, BiomeColorPalette.COLOR_DESERT, BiomeColorPalette.COLOR_SNOW,
                BiomeColorPalette.COLOR_TAIGA, BiomeColorPalette.COLOR_BEACH, BiomeColorPalette.COLOR_MOUNTAIN);
        // Samples every fourth pixel in the map's part of the capture.
        for (int y = 80; y < 590; y += 4) for (int x = 64; x < 590; x += 4) biomes.add(before.getRGB(x, y));
        // Only colours from the biome palette are kept, so text, borders and blended pixels don't
        // count.
        biomes.retainAll(palette);
        assertTrue(biomes.size() >= 4, "biome map colours: " + biomes);

        // Scrolling at (165, 173), the map's centre, zooms in one step. Saving then fails first
        // with no name, then with only two vertices.
        out = Game.run("scroll 165 173 1", "click Save County", "screen", "type #0 Baker", "clickat 200 100",
                "clickat 250 100", "click Save County", "screen");
        assertTrue(out.contains("Enter a name.") && out.contains("Need at least 3 vertices."), out);
        assertNull(CountyManager.getInstance().getCounty("Baker"));
        // The right-click at (220, 130) removes the vertex just placed there, and z undoes (200,
        // 160). The drag moves (250, 150) to (260, 170), leaving three vertices, and the Color
        // button picks the colour checked below.
        out = Game.run("clickat 250 150", "clickat 220 130", "clickat 220 130 1", "clickat 200 160", "key z",
                "drag 250 150 260 170", "click Color ▮", "screen");
        assertTrue(out.contains("Vertices: 3"), out);
        // Each click at (415, 83) steps to another office. The loop stops once Quincy shows, after
        // at most 20 tries.
        for (int i = 0; i < 20 && !Game.run("screen").contains("[Office: Quincy]"); i++) Game.run("clickat 415 83");
        out = Game.run("click Save County", "screen");
        assertTrue(out.contains("[County] Created 'Baker'.") && out.contains("[screen] none"), out);
        County baker = CountyManager.getInstance().getCounty("Baker");
        try {
            // This is the zoom after one scroll step, needed to turn the clicked pixels back into
            // blocks.
            double zoom = 1.15;
            assertEquals(List.of(world(52000, 3000, zoom, 200, 100), world(52000, 3000, zoom, 250, 100),
                    world(52000, 3000, zoom, 260, 170)), baker.getVertices());
            assertEquals("Quincy", baker.getNwsOfficeName());
            assertEquals(0xFFFFD200, baker.getColor());
            assertTrue(onClient("Baker"));
            Game.run("/county gui", "screen");
            BufferedImage after = shot();
            int changed = 0;
            // Reopened at the same spot, the editor should differ from the first shot mainly by
            // Baker's outline. More than 100 changed pixels shows that the outline is drawn.
            for (int y = 62; y < 596; y++) for (int x = 62; x < 596; x++) if (before.getRGB(x, y) != after.getRGB(x, y)) changed++;
            assertTrue(changed > 100, "outline pixels: " + changed);
        } finally {
            // Esc closes the reopened editor before the delete.
            Game.run("esc", "/county delete Baker");
        }
    }
}
