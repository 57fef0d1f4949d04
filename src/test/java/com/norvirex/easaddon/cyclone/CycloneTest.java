/*
 * Drives the game with Game.run command scripts, then checks the printed output and the shared
 * singleton managers for cyclone naming, the tracker item and its screens, and hurricane watches
 * and warnings. Each test spawns storms with the storm helper, which reads each new id from the
 * command output. Every test removes its storms in a finally block, and the tests that change the
 * naming mode restore it there too, because the managers and config outlive a single test. Each
 * test places its blocks at its own z (0, 20000 or 50000) east of the town at x = 100000.
 */
package com.norvirex.easaddon.cyclone;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.RegistryHandler;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.ForecastTrackManager;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.weather.ClientWarningRegistry;
import com.norvirex.easaddon.weather.ServerWarningRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

/** Cyclone names, the tracker item and its screens, hurricane watches and warnings (town at x = 100000). */
class CycloneTest {

    @Test
    void cyclonesAreNamedRenamedLoggedAndKeptOverARestart() {
        // One storm at the town's x, 3000 blocks to the south.
        long id = storm(100000, 3000);
        try {
            // Runs 21 ticks before listing, so automatic naming has had time to give the storm a
            // name that getHurricaneName can read.
            String out = Game.run("tick 21", "/cyclone list");
            String auto = HurricaneTracker.getInstance().getHurricaneName(id);
            assertNotNull(auto, "named in automatic mode");
            assertTrue(out.contains(auto + " (ID: " + id + ")"), out);
            // The first rename is refused while the mode is still automatic, and the same command
            // succeeds once the mode is manual. The restart then shows that the name and its
            // setter are kept, and namelog shows the SET entry.
            out = Game.run("/cyclone name " + id + " Alice", "/cyclone mode manual", "/cyclone name " + id + " Alice",
                    "restart", "/cyclone list", "/easaddon namelog 5");
            assertTrue(out.contains("Cannot change names in AUTOMATIC mode"), out);
            assertTrue(out.contains("Alice (ID: " + id + ")") && out.contains("[by Dev]"), out);
            assertTrue(out.contains("SET: Dev set ID " + id + ": (none) -> Alice"), out);
            // Clearing the manual name falls back to the automatic name read at the start.
            out = Game.run("/cyclone clear " + id, "/cyclone list");
            // The leading "] " ties the name to the start of a list entry rather than to any other
            // text that contains it.
            assertTrue(out.contains("] " + auto + " (ID: " + id + ")"), "the automatic name is back: " + out);
            // After resetall in disabled mode the storm has no name and the letter index is back
            // at 0.
            out = Game.run("/cyclone resetall", "/cyclone mode disabled", "/cyclone list");
            assertTrue(out.contains("(unnamed) (ID: " + id + ")"), out);
            assertEquals(0, CycloneNameManager.getInstance().getNextLetterIndex());
        } finally {
            // Puts back automatic mode, which the first assertion of this test relies on.
            Game.run("/cyclone mode automatic", "storm remove " + id);
        }
    }

    @Test
    void trackerBindsBesideAnEasBlockAndShowsTheStorms() {
        // The cyclone block at 100003 sits next to the EAS block at 100002, while the one at
        // 100010 has no EAS neighbour.
        Game.run("tp 100000 64 0", "place easaddon:eas_block 100002 64 2", "place easaddon:cyclone_block 100003 64 2",
                "place easaddon:cyclone_block 100010 64 2", "give easaddon:cyclone_tracker");
        // Holds the slot that give just filled with the tracker.
        Game.run("hold " + slot(RegistryHandler.CYCLONE_TRACKER.get()));
        List<Long> storms = new ArrayList<>();
        // Saved here and restored in finally, because the test switches to manual mode.
        ServerConfig.CycloneNamingMode mode = ServerConfig.cycloneNamingMode;
        try {
            // Using the unbound tracker and then sneak-using the lone cyclone block should print
            // both refusal messages.
            String out = Game.run("useitem", "sneak on", "use 100010 64 2");
            assertTrue(out.contains("Cyclone Tracker not bound!") && out.contains("must be adjacent to an EAS Block"), out);
            out = Game.run("use 100003 64 2", "sneak off");
            assertTrue(out.contains("Cyclone Tracker bound to Cyclone Block at 100003, 64, 2"), out);
            // Eight storms, 300 blocks apart along x, starting 500 blocks east of the town.
            for (int i = 0; i < 8; i++) storms.add(storm(100500 + 300 * i, 0));
            // pinned is given speed, a heading and a name; ended is later removed to exercise
            // Clear Inactive.
            long pinned = storms.get(0), ended = storms.get(1);
            Game.run("storm set " + pinned + " cycloneWindspeed 120", "storm set " + pinned + " velocity 0.3 0 0", "tick 21",
                    "/cyclone mode manual", "/cyclone name " + pinned + " Alice");

            // A scroll of -1 moves the list down one row, so with seven rows showing the header
            // reads "Showing 2-8".
            out = Game.run("useitem", "screen", "scroll 320 200 -1", "screen");
            assertTrue(out.contains("[screen] CycloneTrackerScreen") && out.contains("Alice"), out);
            int total = HurricaneTracker.getInstance().getTotalHurricaneCount();
            assertTrue(out.contains("Showing 2-8 of " + total), "scrolled one row: " + out);
            // The refreshed screen text is needed to find the y of the pinned storm's row.
            out = Game.run("click Refresh", "screen");
            // Clicks 3 pixels below the row's text y to open the storm's detail screen, pins it,
            // and goes back to the list.
            out = Game.run("clickat 200 " + (rowY(out, pinned) + 3), "screen", "click Pin", "click Back", "screen");
            // The detail screen should show the 120 mph wind as Cat 3.
            assertTrue(out.contains("[screen] CycloneDetailScreen") && out.contains("Alice (#" + pinned + ")")
                    && out.contains("Cat 3") && out.contains("120 mph") && out.contains("Path history: "), out);
            // In the printed list a pinned row's id carries a leading asterisk.
            assertTrue(out.contains("text (180," + rowY(out, pinned) + ") *" + pinned), "pinned row is starred: " + out);

            Game.run("storm remove " + pinned, "storm remove " + ended);
            HurricaneTracker.getInstance().getHurricaneData(pinned).setLastSeenTime(0); // unseen for over 30 s
            HurricaneTracker.getInstance().getHurricaneData(ended).setLastSeenTime(0);
            // Clear Inactive drops storms that have gone unseen, but a pinned storm is kept.
            out = Game.run("click Refresh", "click Clear Inactive", "screen");
            assertNotNull(HurricaneTracker.getInstance().getHurricaneData(pinned), "Clear Inactive keeps a pinned storm");
            assertNull(HurricaneTracker.getInstance().getHurricaneData(ended));
            // No row at x 180 still shows the id of the ended storm without a star.
            assertFalse(Pattern.compile("text \\(180,\\d+\\) " + ended + "\n").matcher(out).find(), out);
        } finally {
            // Closes the screen so the next test starts with no screen open.
            Minecraft.getInstance().setScreen(null);
            ServerConfig.setCycloneNamingMode(mode);
            for (long s : storms) Game.run("storm remove " + s);
        }
    }

    @Test
    void approachingCycloneGivesWatchThenWarningAndClearsWhenItWeakens() {
        // The block above the radar, where forecast tracks and warning zones are looked up.
        BlockPos overlay = new BlockPos(100001, 65, 20000);
        Game.run("tp 100000 64 20000", "place easaddon:eas_block 100002 64 20000", "place easaddon:cyclone_block 100003 64 20000",
                "place pmweather:radar 100001 64 20000", "place easaddon:radar_overlay 100001 65 20000",
                "give easaddon:eas_transmitter");
        // Sneak-use binds the held transmitter to the EAS block at 100002.
        Game.run("hold " + slot(RegistryHandler.EAS_TRANSMITTER.get()), "sneak on", "use 100002 64 20000", "sneak off");
        // The storm starts 1500 blocks east of the town.
        long id = storm(101500, 20000);
        ServerConfig.CycloneNamingMode mode = ServerConfig.cycloneNamingMode;
        try {
            // A named 90 mph storm heading west at 2 blocks per tick should raise a watch with an
            // alert sound, a forecast track, and a white overlay drawing.
            String out = Game.run("/cyclone mode manual", "/cyclone name " + id + " Bella", "storm set " + id + " cycloneWindspeed 90",
                    "storm set " + id + " velocity -2 0 0", "tick 5", "render 100001 65 20000");
            assertTrue(out.contains("[chat to Dev] Hurricane Watch in effect") && out.contains("[sound] easaddon:eas_alert"), out);
            assertEquals("Bella", HurricaneWatchManager.getInstance().getWatchStatus(id).stormName);
            assertFalse(ForecastTrackManager.getTracksAt(overlay).isEmpty(), "forecast track on the overlay");
            assertTrue(out.contains("radar_overlay_white"), out);

            // Moving the storm 150 blocks from the town upgrades the watch to a warning. The watch
            // track leaves the overlay, and the warning zone shows up in both the server and the
            // client registries.
            out = Game.run("storm set " + id + " position 100150 100 20000", "tick 5");
            assertTrue(out.contains("[chat to Dev] Hurricane Warning in effect"), out);
            assertTrue(ForecastTrackManager.getTracksAt(overlay).isEmpty(), "the warning replaces the watch track");
            assertEquals(id, HurricaneWarningManager.getWarningZonesAt(overlay).iterator().next().stormId);
            assertTrue(ServerWarningRegistry.getInstance().getAllActive().stream()
                    .anyMatch(e -> e.stormId() == id && e.level() == WarningLevel.HURRICANE_WARNING));
            assertTrue(ClientWarningRegistry.getInstance().getAll().stream().anyMatch(e -> e.stormId() == id));

            // Both wind values fall to 30 mph, which is below 39, so the zone is cleared and the
            // overlay draws nothing.
            out = Game.run("storm set " + id + " cycloneWindspeed 30", "storm set " + id + " windspeed 30", "tick 5",
                    "render 100001 65 20000");
            assertTrue(HurricaneWarningManager.getWarningZonesAt(overlay).isEmpty(), "below 39 mph the zone is cleared");
            assertTrue(out.contains("nothing drawn"), out);
        } finally {
            ServerConfig.setCycloneNamingMode(mode);
            Game.run("storm remove " + id, "tick 1");
        }
    }

    @Test
    void eachEasOnTheTrackAlertsItsOwnHoldersAndClearsOnceTheStormIsOutOfRange() {
        // The overlay belongs to the second EAS setup at x 99000, 1000 blocks west.
        BlockPos overlay = new BlockPos(99001, 65, 50000);
        Game.run("tp 100000 64 50000", "place easaddon:eas_block 100002 64 50000", "place easaddon:cyclone_block 100003 64 50000",
                "give easaddon:eas_transmitter");
        Game.run("hold " + slot(RegistryHandler.EAS_TRANSMITTER.get()), "sneak on", "use 100002 64 50000", "sneak off");
        // A second player, Bee10, builds their own EAS with a radar and binds a transmitter there.
        // "switch Dev" then hands control back to the first player.
        Game.run("join Bee10", "tp 99000 64 50000", "place easaddon:eas_block 99002 64 50000", "place easaddon:cyclone_block 99003 64 50000",
                "place pmweather:radar 99001 64 50000", "place easaddon:radar_overlay 99001 65 50000", "give easaddon:eas_transmitter");
        Game.run("hold " + slot(RegistryHandler.EAS_TRANSMITTER.get()), "sneak on", "use 99002 64 50000", "sneak off", "switch Dev");
        long id = storm(101500, 50000);
        try {
            // Heading west at 3 blocks per tick, the storm puts both EAS sites under a watch.
            String out = Game.run("storm set " + id + " cycloneWindspeed 90", "storm set " + id + " velocity -3 0 0", "tick 5");
            assertTrue(out.contains("[chat to Dev] Hurricane Watch in effect") && out.contains("[chat to Bee10] Hurricane Watch in effect"), out);

            // The storm is parked above Dev's EAS, so only Dev gets a warning.
            out = Game.run("storm set " + id + " velocity 0 0 0", "storm set " + id + " position 100002 100 50000", "tick 2");
            assertTrue(out.contains("[chat to Dev] Hurricane Warning in effect"), out);
            // Splitting on the marker and subtracting one counts its occurrences: a single
            // "warning_delta to Bee10" gives two parts, so the count is 1.
            assertEquals(1, out.split("warning_delta to Bee10").length - 1, "the watch at the other EAS leaves the warning be: " + out);
            // Moving the storm above Bee10's EAS gives that site its own warning and a zone at its
            // overlay.
            out = Game.run("storm set " + id + " position 99002 100 50000", "tick 2");
            assertTrue(out.contains("[chat to Bee10] Hurricane Warning in effect"), out);
            assertEquals(id, HurricaneWarningManager.getWarningZonesAt(overlay).iterator().next().stormId);

            // x 102500 is 3500 blocks from the second EAS, which is out of range, so its zone is
            // cleared.
            Game.run("storm set " + id + " position 102500 100 50000", "tick 2");
            assertTrue(HurricaneWarningManager.getWarningZonesAt(overlay).isEmpty(), "out of range, the zone is cleared");
        } finally {
            // Removes the storm and the second player, then makes Dev the active player again.
            Game.run("storm remove " + id, "tick 1", "leave Bee10", "switch Dev");
        }
    }

    private static long storm(int x, int z) {
        // (?s) lets .* span line breaks, so the whole output is replaced by the captured id. If no
        // "storm N added" line is printed, parseLong throws.
        return Long.parseLong(Game.run("storm add 2 " + x + " " + z).replaceAll("(?s).*storm (\\d+) added.*", "$1"));
    }

    /** The slot of the item just given (the last one holding it: give fills the first free slot). */
    private static int slot(Item item) {
        var items = Game.host().player.getInventory().items;
        for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).getItem() == item) return i;
        // Reached only when no slot holds the item.
        throw new AssertionError("not given: " + item);
    }

    /** The y of the tracker row of this storm in a printed screen. */
    private static int rowY(String screen, long id) {
        // Matches the row text at x 180 with an optional pin star. The trailing newline stops id 1
        // from matching a row for id 12.
        Matcher m = Pattern.compile("text \\(180,(\\d+)\\) \\*?" + id + "\n").matcher(screen);
        // Each match overwrites y, so the last occurrence in the output wins; -1 means no row was
        // found.
        int y = -1;
        while (m.find()) y = Integer.parseInt(m.group(1));
        assertTrue(y > 0, "row " + id + " not shown: " + screen);
        return y;
    }

}
