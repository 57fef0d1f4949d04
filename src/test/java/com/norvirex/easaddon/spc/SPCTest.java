/*
 * Exercises the SPC features end to end through Game.run console commands: station commands,
 * outlook generation and persistence across a restart, the SPC block's screens, issuing and
 * cancelling watches, the outlook receiver item and outlook generation at the day wrap. Before
 * each test the Dev player stands at 80000, 64, 80000 and a fresh temporary town folder holds one
 * NWS office town. After each test any open screen is closed and the commands queued by storm and
 * block are run. Active watches are then cancelled, the named stations are unregistered and the
 * towns are reloaded from the server world. Tests that change the held item, stderr or server
 * config put them back in finally blocks.
 */
package com.norvirex.easaddon.spc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.severe.SevereWatchManager;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.spc.network.SPCClientData;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.weather.ServerWarningRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SPC station block, /spc, outlooks, watches and the outlook receiver, from the launcher.
 * Towns live in a private town folder for each test (one NWS office town "Spcville" at 80000, 80000), so
 * other areas' towns do not widen the station's jurisdiction.
 */
class SPCTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private static final ConvectiveOutlook.OutlookType DAY1 = ConvectiveOutlook.OutlookType.DAY1;
    /**
     * Commands queued by the storm and block helpers and replayed in order by cleanUp, so storms
     * and placed blocks are removed even when an assertion fails partway through a test.
     */
    private final List<String> cleanup = new ArrayList<>();

    @BeforeEach
    void nwsOfficeTown() throws Exception {
        Game.run("join Dev op", "tp 80000 64 80000");
        TownManager towns = TownManager.getInstance();
        // Pointing the manager at an empty temporary directory before createTown keeps this test's
        // towns apart from the world's; cleanUp reloads the real towns afterwards.
        towns.setWorldPath(Files.createTempDirectory("spc-towns"));
        assertTrue(towns.createTown("Spcville", new BlockPos(80000, 64, 80000), OVERWORLD, 300));
        towns.setNWSOffice("Spcville", true);
        // Client-side SPC data is emptied so checks on what the client received see only this
        // test's updates.
        SPCClientData.clearAll();
    }

    @AfterEach
    void cleanUp() {
        Minecraft.getInstance().setScreen(null);
        Game.run(cleanup.toArray(String[]::new));
        SevereWatchManager watches = SevereWatchManager.getInstance();
        // Each watch this query returns is cancelled by its number so no watch stays active into
        // the next test.
        for (WatchBox w : watches.getActiveAsWatchBoxes(OVERWORLD, BlockPos.ZERO, "", 0)) watches.cancelByNumber(w.getWatchNumber());
        for (String name : List.of("Spcville", "KOUN8", "KTLX8")) {
            var station = SPCManager.getInstance().getStationByName(name);
            // getStationByName gives null when no station has the name, so only stations that
            // exist are unregistered.
            if (station != null) SPCManager.getInstance().unregisterStation(station.getStationPos(), station.getDimension());
        }
        TownManager.getInstance().initializeFromServer(Game.host().server.overworld());
    }

    private String storm(int x, int z) {
        String out = Game.run("storm add 0 " + x + " " + z);
        // The regex keeps only the number in "storm N added", so output containing "storm 7 added"
        // queues "storm remove 7".
        cleanup.add("storm remove " + out.replaceAll("(?s).*storm (\\d+) added.*", "$1"));
        return out;
    }

    private String block(String pos) {
        // The break is queued before placing, so the block is removed even if a later step fails.
        cleanup.add("break " + pos);
        return Game.run("place easaddon:spc_block " + pos);
    }

    /**
     * Returns group 1 of the first match as an int; the assertion fails with the whole output as
     * its message when nothing matches.
     */
    private static int number(Pattern p, String out) {
        Matcher m = p.matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void stationCommandsCreateRefuseDuplicateListInfoAndDelete() {
        // The second create differs only in case and is refused, so station names are compared
        // without regard to case. The first two creates take the player's position, and the third
        // gives an explicit one.
        String out = Game.run("/spc station create KOUN8 500", "/spc station create koun8 400",
                "/spc station create KTLX8 600 80100 64 80100", "/spc station list", "/spc station info KOUN8");
        assertTrue(out.contains("Created SPC station 'KOUN8' at 80000, 64, 80000 with radius 500 blocks"), out);
        assertTrue(out.contains("A station with that name already exists"), out);
        assertTrue(out.contains("Created SPC station 'KTLX8' at 80100, 64, 80100 with radius 600 blocks"), out);
        assertTrue(out.contains("KOUN8 - 80000, 64, 80000") && out.contains("KTLX8 - 80100, 64, 80100"), out);
        assertTrue(out.contains("Base Radius: 500 blocks") && out.contains("Towns: Spcville") && out.contains("Outlooks: None"), out);
        // After the delete, info reports the station as not found and the list no longer shows it.
        out = Game.run("/spc station delete KTLX8", "/spc station list", "/spc station info KTLX8");
        assertTrue(out.contains("Deleted SPC station: KTLX8") && out.contains("Station not found: KTLX8"), out);
        assertFalse(out.contains("KTLX8 - "), out);
    }

    @Test
    void outlookGenerateDebugRiskRestartAndClear() {
        // The storm is 150 blocks east of the player, inside the station's 500-block radius, so
        // the generated outlook has risk to draw.
        storm(80150, 80000);
        // "tick 20" runs before the info and debug commands so that the outlook started by
        // generate is present when they report.
        String out = Game.run("/spc station create KOUN8 500", "/spc outlook generate KOUN8 day1", "tick 20",
                "/spc station info KOUN8", "/spc debug risk KOUN8");
        assertTrue(out.contains("Generating day1 outlook for KOUN8"), out);
        // Requires a non-zero polygon count on the second line after the "DAY1:" header.
        assertTrue(Pattern.compile("DAY1:\\n.*\\n.*Risk Polygons: [1-9]").matcher(out).find(), out);
        assertTrue(Pattern.compile("Risk grid: \\d+ total points, [1-9]\\d* non-zero").matcher(out).find(), out);
        // A server restart must keep both the station and its active DAY1 outlook.
        out = Game.run("restart", "/spc station list", "/spc station info KOUN8");
        assertTrue(out.contains("KOUN8 - 80000, 64, 80000") && out.contains("[OUTLOOK ACTIVE]") && out.contains("DAY1:"), out);
        out = Game.run("/spc outlook clear KOUN8", "/spc station info KOUN8");
        assertTrue(out.contains("Cleared outlook for station: KOUN8") && out.contains("Outlooks: None"), out);
    }

    @Test
    void debugMetarDumpsTheMetarBlockNextToThePlayer() {
        cleanup.add("break 80003 64 80000");
        Game.run("place pmweather:linked_metar 80003 64 80000", "tick 2");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The metar dump is printed to stderr, so stderr is captured in a buffer and restored in
        // finally even if the command throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        String out;
        try {
            out = Game.run("/spc debug metar");
        } finally {
            System.setErr(err);
        }
        assertTrue(out.contains("Searching for MetarBlock within 32 blocks..."), out);
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Found: pmweather:linked_metar at") && text.contains("risk (float[])"), text);
    }

    /** The open screen's panel accent bar is drawn at full colour, under no second translucent background. */
    static void assertUndimmed() {
        // Counts pixels exactly equal to the accent colour; a translucent layer drawn over the
        // panel would blend them, so the count would drop below the threshold of 100.
        BufferedImage shot = GuiGraphics.renderScreen(Minecraft.getInstance().screen, 0, 0);
        int accent = 0;
        for (int y = 0; y < shot.getHeight(); y++) for (int x = 0; x < shot.getWidth(); x++) if (shot.getRGB(x, y) == GuiTheme.ACCENT) accent++;
        assertTrue(accent > 100, "full-colour accent pixels: " + accent);
    }

    @Test
    void spcBlockOpensStationScreenGeneratesDrawsAndViewsOutlooks() {
        // This block sits about 700 blocks from Spcville, so using it reports the station as not
        // initialized.
        String out = block("80700 64 80700") + Game.run("use 80700 64 80700");
        assertTrue(out.contains("Station not initialized. Right-click again."), out);
        storm(80150, 80000);
        out = block("80002 64 80002") + Game.run("use 80002 64 80002", "screen");
        assertTrue(out.contains("[screen] SPCScreen \"Storm Prediction Center - Spcville\""), out);
        assertUndimmed();
        // The station screen reports a 303-block jurisdiction, no DAY1 outlook and no watches
        // before anything is generated.
        assertTrue(out.contains("Jurisdiction: 303 blocks") && out.contains("DAY1: None") && out.contains("Active Watches: 0"), out);

        // The ticks give the Auto D1 generation time to finish and send its chat result.
        out = Game.run("click Auto D1", "tick 20");
        assertTrue(out.matches("(?s).*DAY1 Outlook generated\\. Highest risk: §.(TSTM|MRGL|SLGT|ENH|MDT|HIGH).*"), out);
        assertNotNull(SPCClientData.getOutlook("Spcville", DAY1), "the player's client got the update");

        out = Game.run("use 80002 64 80002", "click Draw D1", "screen");
        assertTrue(out.contains("[screen] OutlookDrawingScreen \"Draw DAY1 Outlook\""), out);
        assertTrue(out.matches("(?s).*RiskGrid: \\d+ pts, [1-9]\\d* nonzero.*"), out);
        // A window resize reruns init: it keeps the redo step and the cleared map.
        Minecraft mc = Minecraft.getInstance();
        Game.run("click Clear All", "click Undo");
        mc.screen.init(mc, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        Game.run("click Redo");
        mc.screen.init(mc, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        // MDT is picked and four clicks mark the corners of a 25-pixel square. Finish Poly closes
        // the shape before Save & Issue stores it as a manual outlook.
        out = Game.run("click MDT", "clickat 150 170", "clickat 175 170", "clickat 175 195",
                "clickat 150 195", "click Finish Poly", "click Save & Issue");
        assertTrue(out.contains("DAY1 Outlook saved and issued. Highest risk: §cMDT §7(1 polygons)"), out);
        ConvectiveOutlook saved = SPCManager.getInstance().getStationByName("Spcville").getOutlook(DAY1);
        assertFalse(saved.isAutoGenerated());
        // The MDT square covers the town centre, where the saved outlook reports risk level 5.
        assertEquals(5, saved.getRiskAtPosition(80000, 80000));

        out = Game.run("use 80002 64 80002", "click View Outlooks", "screen");
        assertTrue(out.contains("[screen] OutlookViewScreen") && out.contains("Manual"), out);
        assertUndimmed();
        assertTrue(out.matches("(?s).*Your Risk:\\n  text \\(\\d+,\\d+\\) MDT\\n.*"), out);

        // Breaking the block must also drop the station from the manager.
        Game.run("esc", "break 80002 64 80002");
        assertNull(SPCManager.getInstance().getStationByName("Spcville"), "breaking the block unregisters the station");
    }

    @Test
    void spcBlockRegistersOnUseOnceTheTownIsAnOfficeAndNoSecondStationOfThatName() {
        // While the town is not an NWS office, using the block registers nothing. Once the office
        // flag is set, the same block registers on the next use.
        TownManager.getInstance().setNWSOffice("Spcville", false);
        String out = block("80002 64 80012") + Game.run("use 80002 64 80012");
        assertTrue(out.contains("Station not initialized. Right-click again."), out);
        TownManager.getInstance().setNWSOffice("Spcville", true);
        out = Game.run("use 80002 64 80012", "screen");
        assertTrue(out.contains("[screen] SPCScreen \"Storm Prediction Center - Spcville\""), out);
        // A second block in the same town must not add a second Spcville station; the list keeps
        // the first block's position.
        out = block("80004 64 80012") + Game.run("use 80004 64 80012", "/spc station list");
        assertTrue(out.contains("Spcville - 80002, 64, 80012"), out);
        // Splitting on the entry prefix yields one more part than there are entries, so a single
        // entry gives 2 parts and a count of 1.
        assertEquals(1, out.split("Spcville - ").length - 1, out);
    }

    @Test
    void watchScreensIssueOnlyFromTierThreeListAndCancel() throws Exception {
        block("80002 64 80004");
        // At the screen's starting tornado probability the Issue button refuses and shows a hint,
        // and no watch text appears.
        String out = Game.run("use 80002 64 80004", "click TOR Watch", "click Issue Watch", "screen");
        assertTrue(out.contains("[screen] WatchDrawingScreen") && out.contains("Set at least Mod tornado probability to issue a watch."), out);
        assertFalse(out.contains("WATCH #"), out);

        // Two steps up with ">" reach a probability the screen accepts; the issue log then reports
        // risk=5.
        out = Game.run("click >", "click >", "click Issue Watch");
        int tor = number(Pattern.compile("TORNADO WATCH #(\\d+) IN EFFECT UNTIL"), out);
        assertTrue(out.contains("(hover) §7THE NATIONAL WEATHER SERVICE HAS ISSUED TORNADO WATCH " + tor), out);
        assertTrue(out.contains("[Dev] TORNADO WATCH #" + tor + " issued for 1 towns (risk=5, PDS=false)"), out);
        // The watch must reach the shared warning registry and the world's warngen audit log, not
        // just chat.
        assertTrue(ServerWarningRegistry.getInstance().getAllActive().stream().anyMatch(e -> e.headline().startsWith("TORNADO WATCH #" + tor + " ")));
        assertTrue(Files.readString(Game.worldDir().resolve("easaddon/warngen-audit.log")).contains("[Dev] TORNADO WATCH #" + tor + " issued"));

        // The severe thunderstorm watch is issued at time 17000. The station screen is then
        // reopened to list both watches.
        out = Game.run("time 17000", "click SVR Watch", "click Issue Watch", "click Close", "use 80002 64 80004", "click Active Watches", "screen");
        int svr = number(Pattern.compile("SEVERE THUNDERSTORM WATCH #(\\d+) IN EFFECT"), out);
        assertTrue(out.contains("[screen] ActiveWatchesScreen") && out.contains("SVR TSTM WATCH #" + svr), out);
        assertFalse(out.contains("TORNADO WATCH #" + tor + " [PDS]"), "a tier 5 tornado watch is not PDS");
        // Reads the row's y from the "text (x,y)" screen dump so the click at x 320, two pixels
        // lower, lands on that row.
        int y = number(Pattern.compile("text \\(\\d+,(\\d+)\\) TORNADO WATCH #" + tor + "\n"), out);
        out = Game.run("clickat 320 " + (y + 2), "click Cancel");
        assertTrue(out.contains("Watch #" + tor + " has been §cCANCELLED §eby NWS Spcville"), out);
        assertTrue(ServerWarningRegistry.getInstance().getAllActive().stream().noneMatch(e -> e.headline().startsWith("TORNADO WATCH #" + tor + " ")));
        // The severe thunderstorm watch ends at midnight while the list is open; cancelling it then cancels nothing.
        y = number(Pattern.compile("text \\(\\d+,(\\d+)\\) SVR TSTM WATCH #" + svr + "\n"), Game.run("tick 1200", "screen"));
        out = Game.run("clickat 320 " + (y + 2), "click Cancel");
        assertTrue(out.contains("No active watch #" + svr + " found.") && !out.contains("Watch #" + svr + " has been"), out);
        // After a restart the station screen shows no active watches.
        out = Game.run("esc", "restart", "tick", "use 80002 64 80004", "screen");
        assertTrue(out.contains("Active Watches: 0"), out);
    }

    @Test
    void outlookReceiverListsSubscribesShowsAndForgetsDeletedStation() {
        var inv = Game.host().player.getInventory();
        Game.run("give easaddon:outlook_receiver");
        int slot = 0;
        while (!(inv.items.get(slot).getItem() instanceof OutlookReceiverItem) || OutlookReceiverItem.getSubscribedStation(inv.items.get(slot)) != null) slot++;
        int held = slot;
        try {
            String out = Game.run("hold " + held, "useitem");
            // With no SPC stations yet, using the receiver only explains how to get one.
            assertTrue(out.contains("No SPC stations available in this dimension.") && out.contains("Place an SPC Block in an NWS Office town first."), out);
            storm(80150, 80000);
            out = block("80002 64 80006") + Game.run("/spc outlook generate Spcville day1", "tick 20", "useitem", "screen");
            assertTrue(out.contains("[screen] StationSelectScreen") && out.contains("[NWS Spcville]"), out);
            out = Game.run("click NWS Spcville", "useitem", "screen");
            assertTrue(out.contains("[chat to Dev] §aSubscribed to station: Spcville"), out);
            assertEquals("Spcville", OutlookReceiverItem.getSubscribedStation(inv.items.get(held)));
            assertTrue(out.contains("[screen] OutlookReceiverScreen \"SPC Outlook - Spcville\"") && out.contains("[Auto-generated]"), out);
            assertUndimmed();
            assertTrue(out.matches("(?s).*Your Risk Level:\\n  text \\(\\d+,\\d+\\) -(TSTM|MRGL|SLGT|ENH|MDT|HIGH)\\n.*"), out);
            // A tornado watch issued from the station screen must show on the receiver's screen
            // with its number.
            out = Game.run("esc", "use 80002 64 80006", "click TOR Watch", "click >", "click >", "click Issue Watch", "esc", "useitem", "screen");
            int tor = number(Pattern.compile("TORNADO WATCH #(\\d+) IN EFFECT UNTIL"), out);
            assertTrue(out.contains("Active Watches: 1") && out.contains("TOR #" + tor + " ("), out);
            // Once the station is deleted, the next use of the receiver reports it gone and clears
            // the stored subscription.
            out = Game.run("esc", "/spc station delete Spcville", "useitem");
            assertTrue(out.contains("Subscribed station 'Spcville' no longer exists."), out);
            assertNull(OutlookReceiverItem.getSubscribedStation(inv.items.get(held)));
        } finally {
            // The slot is emptied so later tests never find a receiver still subscribed.
            inv.items.set(held, ItemStack.EMPTY);
        }
    }

    @Test
    void dayOneRiskOverTheTownIssuesTheDailyTornadoWatch() {
        storm(80150, 80000);
        block("80002 64 80008");
        // From time 23900, 250 ticks reach 24150 and cross the day wrap at 24000, where the
        // automation issues a watch from the DAY1 risk over the town.
        String out = Game.run("/spc outlook generate Spcville day1", "tick 20", "time 23900", "tick 250");
        int n = number(Pattern.compile("\\[Auto-SPC\\] TORNADO WATCH #(\\d+) issued for 1 towns"), out);
        assertTrue(out.contains("TORNADO WATCH #" + n + " IN EFFECT UNTIL"), out);
    }

    @Test
    void riskAutomationRegeneratesEveryOutlookWhenTheDayWraps() {
        // The static config flag is saved and restored in finally so other tests keep their
        // setting.
        boolean before = ServerConfig.enableRiskAutomation;
        try {
            storm(80150, 80000);
            block("80002 64 80010");
            // The flag is switched on through the config screen's toggle, not by setting the field
            // directly.
            Game.run("time 1000", "tick 40", "config", "click Server Settings...", "click Auto Outlook Generation: OFF", "esc", "esc");
            assertTrue(ServerConfig.enableRiskAutomation);
            String out = Game.run("tick 40", "/spc station info Spcville");
            // Turning automation on does not generate outlooks by itself; nothing appears until
            // the day wraps.
            assertTrue(out.contains("Outlooks: None"), out);
            out = Game.run("time 23990", "tick 60", "/spc station info Spcville");
            assertTrue(out.contains("Active Outlooks: 3") && out.contains("DAY1:") && out.contains("DAY2:") && out.contains("DAY3:"), out);
            assertTrue(out.contains("Auto-generated: true") && out.matches("(?s).*Risk Polygons: [1-9].*"), out);
        } finally {
            ServerConfig.setEnableRiskAutomation(before);
        }
    }
}
