/*
 * Drives WarnGen end to end through the game host's scripted commands. It covers opening and
 * drawing on the map screen, issuing from the screen and with /warngen, confirming high-end
 * levels, refusals, modify and cancel, expiry, storm-following, a server restart, the EAS
 * permissions screen and the radar render. Game.run returns a log of chat, screens, packets and
 * renders, which the assertions search. Each test builds its scene with eas(z) on its own z band
 * and queues undo commands in cleanup. tidy cancels the band's warnings and then runs those
 * commands before the next test.
 */
package com.norvirex.easaddon.warngen;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.AlertPolygonManager;
import com.norvirex.easaddon.AttentionToneClient;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

/**
 * WarnGen. Each test has its own EAS block at (70000, 64, z) with a PMWeather radar east of it, and its
 * storm right over the block, so the polygon drawn around the centre of the WarnGen map (a 270 px square at 30,38
 * centred on the block) holds the storm whatever the map's range.
 */
class WarnGenTest {
    /**
     * CX, CY is the map centre in screen pixels: the 270 px map starts at (30, 38), so 30 + 135 =
     * 165 and 38 + 135 = 173.
     */
    private static final int X = 70000, CX = 165, CY = 173;
    /**
     * Commands that undo this test's setup, run in order by tidy. JUnit makes a new instance for
     * each test, so the list starts empty every time.
     */
    private final List<String> cleanup = new ArrayList<>();
    /**
     * Id of the storm made by eas(z), which some tests change or remove.
     */
    private long storm;

    /** Dev stands by a new EAS block (with a radar east of it) at (X, 64, z); a stage-1 supercell sits over it. */
    private BlockPos eas(int z) {
        BlockPos eas = new BlockPos(X, 64, z);
        Game.run("switch Dev", "tp " + X + " 64 " + (z + 3), "place easaddon:eas_block " + X + " 64 " + z,
                "place pmweather:radar " + (X + 1) + " 64 " + z);
        // Switches to an empty slot so the right-clicks on the block are made with an empty hand.
        Game.run("hold " + emptySlot());
        // Adds a storm right over the block, lets 3 ticks pass, and pulls its numeric id from the
        // 'storm N added' text in the output.
        storm = Long.parseLong(Game.run("storm add 0 " + X + " " + z, "tick 3").replaceAll("(?s).*storm (\\d+) added.*", "$1"));
        cleanup.add("storm remove " + storm);
        // Clears Dev's audit history so an issue made in an earlier test does not put this one on
        // cooldown.
        WarnGenAuditLog.getInstance().clearIssuer(Game.host().player.getUUID());
        return eas;
    }

    private static int emptySlot() {
        // Finds the first empty slot in the main inventory, counting from 0.
        int slot = 0;
        while (!Game.host().player.getInventory().items.get(slot).isEmpty()) slot++;
        return slot;
    }

    /** Right-clicks the EAS block and draws a 40 px square around the map centre. */
    private static String openAndDraw(BlockPos eas) {
        // With CX, CY = 165, 173, the corners are (145, 153), (185, 153), (185, 193) and (145,
        // 193), clicked in order round the square.
        return Game.run("use " + eas.getX() + " 64 " + eas.getZ(), "clickat " + (CX - 20) + " " + (CY - 20),
                "clickat " + (CX + 20) + " " + (CY - 20), "clickat " + (CX + 20) + " " + (CY + 20), "clickat " + (CX - 20) + " " + (CY + 20));
    }

    private static List<WarningEntry> warnings(BlockPos near) {
        // Keeps manual warnings within 3000 blocks of near on both x and z. The tests' bands are
        // 6000 blocks apart in z, so each test sees only its own warnings.
        return ServerWarningRegistry.getInstance().getAllManual().stream()
                .filter(e -> Math.abs(e.posX() - near.getX()) < 3000 && Math.abs(e.posZ() - near.getZ()) < 3000).toList();
    }

    @AfterEach
    void tidy() {
        // Closes any screen left open so the next test starts in the world.
        Minecraft.getInstance().setScreen(null);
        Game.run("switch Dev");
        for (WarningEntry e : ServerWarningRegistry.getInstance().getAllManual())
            if (e.posZ() > 69000 && e.posX() > 60000 && e.posX() < 80000) Game.run("/warngen cancel " + e.id());
        Game.run(cleanup.toArray(String[]::new));
        Game.run("switch Dev");
    }

    @Test
    void openCommandAndEasClickOpenTheMapForDrawingAndEditing() throws Exception {
        BlockPos eas = eas(70000);
        // Creates a town near the block and a county from four corner points spanning 69900 to
        // 70300 around it, then opens WarnGen by command. The screen dump lists both by name.
        String out = Game.run("/easaddon town create Wg7Town 100 " + (X + 100) + " 64 70050", "tp 69900 64 69900", "/county begin Wg7County",
                "/county point", "tp 70300 64 69900", "/county point", "tp 70300 64 70300", "/county point", "tp 69900 64 70300",
                "/county point", "/county finish", "tp " + X + " 64 70003", "/warngen open", "screen");
        cleanup.add("/county delete Wg7County");
        cleanup.add("/easaddon town delete Wg7Town");
        assertTrue(out.contains("[screen] WarnGenScreen") && out.contains(") Wg7Town") && out.contains(") Wg7County"), out);
        // Issues an SVR by command over a 400-block square, then opens the map by right-clicking
        // the block with nothing drawn yet.
        out = Game.run("esc", "/warngen issue SVR_WARNING 30 \"69800,69800;70200,69800;70200,70200;69800,70200\" 0 x", "use " + X + " 64 70000", "screen");
        assertTrue(out.contains("[screen] WarnGenScreen") && out.contains("Vertices: 0/12"), out);
        BufferedImage map = GuiGraphics.renderScreen(Minecraft.getInstance().screen, 0, 0);
        int orange = 0;
        // Counts pure orange (0xFFA500) pixels in the map area of the rendered screen. More than
        // 20 means the active SVR polygon is drawn.
        for (int x = 60; x < 600; x++) for (int y = 76; y < 616; y++) if ((map.getRGB(x, y) & 0xFFFFFF) == 0xFFA500) orange++;
        assertTrue(orange > 20, "the active SVR is drawn on the map");

        // A trailing 1 makes the click a right-click. Here it lands on the third corner and leaves
        // 3 of the 4 vertices.
        out = openAndDraw(eas) + Game.run("clickat " + (CX + 20) + " " + (CY + 20) + " 1", "screen");
        assertTrue(out.contains("Vertices: 3/12"), "right-click removes a vertex");
        // Dragging a corner 10 px outward and then pressing z brings the count from 3 to 2.
        out = Game.run("drag " + (CX + 20) + " " + (CY - 20) + " " + (CX + 30) + " " + (CY - 30), "key z", "screen");
        assertTrue(out.contains("Vertices: 2/12"), out);
        // Captures the map range N from the '±N blk' label so later zoom changes can be compared
        // with it.
        String range = out.replaceAll("(?s).*text \\(\\d+,\\d+\\) ±(\\d+) blk.*", "$1");
        out = Game.run("scroll " + CX + " " + CY + " 3", "screen");
        assertFalse(out.contains("±" + range + " blk"), "scrolling zooms in: " + out);
        // Pressing r brings the range back to its first value, and c clears every vertex.
        out = Game.run("key r", "key c", "screen");
        assertTrue(out.contains("±" + range + " blk") && out.contains("Vertices: 0/12"), out);

        // A click at (400, 47) steps the warning type, here from SVR to SVR-CON. Typing 99 after
        // the duration field's 30 gives 3099, and the screen then shows the 1 to 360 minute range.
        out = Game.run("clickat 400 47", "type #0 99", "screen");
        assertTrue(out.contains("Type: SVR-CON") && out.contains("field #0 = \"3099\"") && out.contains("Duration: 1-360 min"), out);
        Game.run("click Test alert tone");
        // The tone's OpenAL source id is a private static field read by reflection. Its state must
        // be AL_PLAYING after the button is pressed.
        java.lang.reflect.Field source = AttentionToneClient.class.getDeclaredField("activeSource");
        source.setAccessible(true);
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei((int) source.get(null), AL10.AL_SOURCE_STATE), "the test tone plays");
    }

    @Test
    void issueReachesRegistryHoldersNearbyPlayersRadarAuditLogAndSavedData() throws Exception {
        BlockPos eas = eas(76000);
        // Near7 stands 300 blocks from the block and Far7 14000 blocks away. Dev gets a
        // transmitter and sneak-uses it on the block.
        Game.run("join Near7", "tp " + (X + 300) + " 64 76000", "join Far7", "tp " + X + " 64 90000", "switch Dev",
                "give easaddon:eas_transmitter", "sneak on", "use " + X + " 64 76000", "sneak off");
        // Back to an empty slot so the next right-click is made with an empty hand.
        Game.run("hold " + emptySlot());
        cleanup.add("leave Near7");
        cleanup.add("leave Far7");
        // Each click steps one option: Radar indicated to Radar confirmed, None to Penny, 60 to 70
        // mph, and the Motorists call to action on.
        String out = openAndDraw(eas) + Game.run("click Customize EAS…", "click Source: Radar indicated", "click Hail: None",
                "click Wind (SVR): 60 mph", "click [ ] Motorists", "screen");
        assertTrue(out.contains("[Source: Radar confirmed]") && out.contains("[Hail: Penny]") && out.contains("[Wind (SVR): 70 mph]")
                && out.contains("[§a[x] Motorists]"), out);
        out = Game.run("click Done", "click Issue Warning", "tick 1");
        assertTrue(out.contains("[chat to Dev] NWS your local area has issued a Severe Thunderstorm Warning"), out);
        assertTrue(out.contains("penny size hail is expected") && out.contains("HAZARD...70 mph wind gusts")
                && out.contains("Motorists should not take shelter"), "the customized text: " + out);
        // The alert sound reaches Near7 but not the distant Far7. The warning text goes only to
        // Dev, who holds the transmitter bound to the block.
        assertTrue(out.contains("[net] easaddon:alert_sound to Near7") && !out.contains("alert_sound to Far7"), out);
        assertFalse(out.contains("[chat to Near7] NWS"), "only holders of a bound transmitter get the text");
        assertTrue(out.contains("[sound] easaddon:eas_alert") && out.contains("[chat to Dev] §a[WarnGen] SVR issued."), out);
        WarningEntry e = warnings(eas).get(0);
        assertEquals(WarningLevel.SVR_WARNING, e.level());
        assertEquals(4, e.manualVertices().size());
        assertEquals(eas, e.easBlockPos());
        // The radar's overlay block sits one block above the radar at (X + 1, 65, z) and must hold
        // a polygon for the warning's storm.
        BlockPos overlay = new BlockPos(X + 1, 65, 76000);
        assertTrue(Game.run("block " + (X + 1) + " 65 76000").contains("easaddon:radar_overlay with block entity"));
        assertEquals(e.stormId(), AlertPolygonManager.getPolygonsAt(overlay).get(0).stormId);
        // The audit log file in the world folder records the issue together with the warning's x
        // position.
        assertTrue(Files.readString(Game.worldDir().resolve("easaddon/warngen-audit.log")).contains("Dev issued SVR near (" + (int) e.posX()));
        // The warning must also be in the saved data, matched by id.
        ListTag saved = WarnGenSavedData.getOrCreate(Game.host().server.overworld()).save(new CompoundTag(), null).getList("entries", 10);
        assertTrue(saved.stream().anyMatch(t -> ((CompoundTag) t).getUUID("id").equals(e.id())));
    }

    @Test
    void destructiveAndPdsAndEmergencyWaitForConfirm() {
        BlockPos eas = eas(82000);
        // Raises the storm to stage 3 with wind 200 so it meets the criteria for the tornado
        // levels chosen below.
        Game.run("storm set " + storm + " stage 3", "storm set " + storm + " windspeed 200", "tick 2");
        // Two type steps from SVR reach SVR-DSW. Issuing opens the confirm screen, whose issue
        // button stays inactive while CONFIRM is not typed.
        String out = openAndDraw(eas) + Game.run("clickat 400 47", "clickat 400 47", "click Issue Warning", "screen", "click Issue SVR-DSW", "tick 1");
        assertTrue(out.contains("[screen] WarnGenConfirmScreen") && out.contains("[§cIssue SVR-DSW] (inactive)"), out);
        assertTrue(warnings(eas).isEmpty(), "nothing is sent without CONFIRM");
        // After Cancel the type is still SVR-DSW, so three more steps reach TOR-PDS and one more
        // reaches TOR-E.
        out = Game.run("click Cancel", "clickat 400 47", "clickat 400 47", "clickat 400 47", "click Issue Warning", "screen");
        assertTrue(out.contains("[§cIssue TOR-PDS] (inactive)"), out);
        out = Game.run("click Cancel", "clickat 400 47", "click Issue Warning", "screen");
        assertTrue(out.contains("[§cIssue TOR-E] (inactive)"), out);
        assertTrue(warnings(eas).isEmpty());
        // Typing CONFIRM into the field activates the button, and the TOR-E goes out.
        out = Game.run("type #0 CONFIRM", "click Issue TOR-E", "tick 1");
        assertTrue(out.contains("[WarnGen] TOR-E issued."), out);
        assertEquals(WarningLevel.TOR_EMERGENCY, warnings(eas).get(0).level());
    }

    @Test
    void eachRefusalHasItsMessage() {
        BlockPos eas = eas(88000);
        // Nobody7 is neither owner nor authorized, so the right-click is refused. Without op, the
        // /warngen command is unknown to them.
        String out = Game.run("join Nobody7", "tp " + X + " 64 88002", "use " + X + " 64 88000", "/warngen open");
        cleanup.add("leave Nobody7");
        assertTrue(out.contains("[chat to Nobody7] §cYou are not authorized to issue warnings from this EAS Block."), out);
        assertTrue(out.contains("[error to Nobody7] Unknown command or insufficient permissions"), out);
        // Two clicks give only 2 vertices, so the screen refuses before anything is sent.
        out = Game.run("switch Dev", "tp " + X + " 64 88003", "use " + X + " 64 88000", "clickat 100 100", "clickat 120 100", "click Issue Warning", "screen");
        assertTrue(out.contains("Polygon needs ≥3 vertices."), out);
        // Each command fails for one reason: only 2 vertices; a bow-tie whose edges cross; a
        // vertex at x 79000, which is 9000 blocks from the block and over 8192; and a square 500
        // blocks off that misses the storm.
        String[][] refusals = {
                {"70000,88000;70100,88000", "Polygon needs at least 3 vertices."},
                {"69900,87900;70100,88100;70100,87900;69900,88100", "Polygon edges may not cross."},
                {"69900,87900;79000,87900;79000,88100;69900,88100", "Polygon vertices are too far from the EAS block (max 8192 blocks)."},
                {"70500,88500;70600,88500;70600,88600", "No active storm is inside the drawn polygon."}};
        for (String[] r : refusals) {
            out = Game.run("/warngen issue SVR_WARNING 30 \"" + r[0] + "\" 0 x");
            assertTrue(out.contains("[error to Dev] " + r[1]), out);
        }
        // The storm from eas is a stage-1 supercell, below the stage-2 TOR criterion.
        out = Game.run("/warngen issue TOR_INDICATED 30 \"69900,87900;70100,87900;70100,88100;69900,88100\" 0 x");
        assertTrue(out.contains("No storm in the polygon meets criteria for TOR (supercell at stage ≥2)."), out);
        String square = "/warngen issue SVR_WARNING 30 \"69900,%d;70100,%d;70100,%d;69900,%d\" 0 x";
        // The first square holds the storm and is issued. The second, sent right after, hits the
        // 60 s cooldown.
        out = Game.run(String.format(square, 87900, 87900, 88100, 88100), String.format(square, 88200, 88200, 88400, 88400));
        assertTrue(out.contains("[error to Dev] On cooldown - try again in 60s."), out);
        // Each pass clears the cooldown, adds a storm at z + 300, + 600 or + 900, and issues
        // around it. The first two passes bring the active count to 3, and the third pass is
        // refused.
        for (int i = 1; i <= 3; i++) {
            WarnGenAuditLog.getInstance().clearIssuer(Game.host().player.getUUID());
            cleanup.add("storm remove " + Game.run("storm add 0 " + X + " " + (88000 + i * 300)).replaceAll("(?s).*storm (\\d+) added.*", "$1"));
            int z = 88000 + i * 300;
            out = Game.run("tick 3", String.format(square, z - 100, z - 100, z + 100, z + 100));
        }
        assertTrue(out.contains("[error to Dev] You already have 3 active warning(s). Cancel one first."), out);
    }

    @Test
    void modifyKeepsTheIdAndCancelWorksFromScreenMapAndCommand() {
        BlockPos eas = eas(94000);
        // The list shows each warning by its level, the first 8 characters of its id, and the
        // issuer.
        String out = openAndDraw(eas) + Game.run("click Issue Warning", "tick 1", "/warngen list");
        WarningEntry first = warnings(eas).get(0);
        assertTrue(out.contains("• SVR (" + first.id().toString().substring(0, 8) + ") by Dev"), out);
        // After the wind rises to 70, the warning is picked by clicking the map centre. A corner
        // is dragged 10 px out and the type stepped to SVR-CON, then the warning is updated in
        // place.
        out = Game.run("storm set " + storm + " windspeed 70", "tick 2", "use " + X + " 64 94000", "click Modify a warning", "clickat " + CX + " " + CY,
                "drag " + (CX + 20) + " " + (CY + 20) + " " + (CX + 30) + " " + (CY + 30), "clickat 400 47", "click Update Warning", "tick 1");
        assertTrue(out.contains("[chat to Dev] §a[WarnGen] Warning upgraded to SVR-CON."), out);
        WarningEntry updated = warnings(eas).get(0);
        // Modify keeps the id while the vertices change.
        assertEquals(first.id(), updated.id());
        assertNotEquals(first.manualVertices(), updated.manualVertices());
        out = Game.run("use " + X + " 64 94000", "click My active warnings…", "click Cancel", "tick 1");
        assertTrue(out.contains("SVR-CON cancelled " + first.id().toString().substring(0, 8) + " by Dev - Cancelled via GUI"), out);

        WarnGenAuditLog.getInstance().clearIssuer(Game.host().player.getUUID());
        // A right-click 5 px below the centre, inside the active warning, brings up a cancel
        // prompt, and a click at (300, 200) accepts it.
        out = openAndDraw(eas) + Game.run("click Issue Warning", "tick 1", "use " + X + " 64 94000", "clickat " + CX + " " + (CY + 5) + " 1",
                "screen", "clickat 300 200", "tick 1");
        assertTrue(out.contains("Cancel warning?") && out.contains("Cancelled via WarnGen map"), out);
        assertTrue(warnings(eas).isEmpty());

        WarnGenAuditLog.getInstance().clearIssuer(Game.host().player.getUUID());
        // The level is accepted in lower case. The id is cut out of the 'Issued. ID=' text and
        // must match the registered warning.
        out = Game.run("/warngen issue svr_warning 30 \"69900,93900;70100,93900;70100,94100;69900,94100\" 0 Wg7 test");
        String id = out.replaceAll("(?s).*Issued\\. ID=([-0-9a-f]+).*", "$1");
        assertEquals(id, warnings(eas).get(0).id().toString());
        // Words after the id become the cancel reason shown in the message.
        out = Game.run("/warngen cancel " + id + " storm weakened", "/warngen list");
        assertTrue(out.contains("SVR cancelled " + id.substring(0, 8) + " by Dev - storm weakened"), out);
        assertTrue(warnings(eas).isEmpty());
    }

    @Test
    void submitRechecksTheDurationAndIsNotHeldByTheVertexCapNotice() {
        BlockPos eas = eas(124000);
        openAndDraw(eas);
        String out = Game.run("type #0 00", "clickat " + (CX - 30) + " " + CY, "click Issue Warning", "tick 1", "screen");
        assertTrue(out.contains("[screen] WarnGenScreen") && out.contains("field #0 = \"3000\"") && out.contains("Duration: 1-360 min"), out);
        assertTrue(warnings(eas).isEmpty(), "nothing is sent with the bad duration");

        Game.run("esc", "use " + X + " 64 124000");
        int[] ring = {0, -40, 20, -35, 35, -20, 40, 0, 35, 20, 20, 35, 0, 40, -20, 35, -35, 20, -40, 0, -35, -20, -20, -35};
        for (int i = 0; i < ring.length; i += 2) Game.run("clickat " + (CX + ring[i]) + " " + (CY + ring[i + 1]));
        out = Game.run("clickat " + CX + " " + CY, "screen", "click Issue Warning", "tick 1");
        assertTrue(out.contains("Maximum 12 vertices.") && out.contains("[chat to Dev] §a[WarnGen] SVR issued."), out);
    }

    @Test
    void warningsExpireAndFollowTheirStorm() {
        BlockPos eas = eas(100000);
        // A 1-minute warning lasts 1200 ticks: it is still there after 1150 and gone after 1250.
        Game.run("tp " + X + " 64 100000", "/warngen issue SVR_WARNING 1 \"69900,99900;70100,99900;70100,100100;69900,100100\" 0 x", "tick 1150");
        assertEquals(1, warnings(eas).size());
        String out = Game.run("tick 100", "render " + (X + 1) + " 65 100000");
        assertTrue(warnings(eas).isEmpty(), "gone after its minute");
        assertTrue(out.contains("[render] RadarOverlayBlockEntity") && !out.contains("text SVR"), "and off the radar: " + out);

        WarnGenAuditLog.getInstance().clearIssuer(Game.host().player.getUUID());
        Game.run("/warngen issue SVR_WARNING 30 \"69900,99900;70100,99900;70100,100100;69900,100100\" 0 x");
        // Moving the storm to x 70500, outside the square's 69900 to 70100, cancels the warning
        // within 45 ticks.
        out = Game.run("storm set " + storm + " position 70500 100 100000", "tick 45");
        assertTrue(out.contains("SVR cancelled") && out.contains("Storm has moved out of the warning polygon."), out);
        WarnGenAuditLog.getInstance().clearIssuer(Game.host().player.getUUID());
        // A new square around the storm's new place. Removing the storm then cancels this warning
        // as dissipated.
        Game.run("/warngen issue SVR_WARNING 30 \"70400,99900;70600,99900;70600,100100;70400,100100\" 0 x");
        out = Game.run("storm remove " + storm, "tick 45");
        assertTrue(out.contains("SVR cancelled") && out.contains("Storm has dissipated."), out);
        assertTrue(warnings(eas).isEmpty());
    }

    @Test
    void activeWarningIsBackAfterARestart() {
        BlockPos eas = eas(106000);
        Game.run("tp " + X + " 64 106000", "/warngen issue SVR_WARNING 30 \"69900,105900;70100,105900;70100,106100;69900,106100\" 0 x");
        String id = warnings(eas).get(0).id().toString();
        // 50 ticks pass before the stop, so the restart carries a warning that has already been
        // running.
        Game.run("tick 50");
        Game.host().stop();
        AlertPolygonManager.clearPolygons(new BlockPos(X + 1, 65, 106000)); // a new JVM starts with no polygons in memory
        Game.host().start(true);
        // After the restart the warning must be listed again and drawn on the radar.
        String out = Game.run("/warngen list", "render " + (X + 1) + " 65 106000");
        assertTrue(out.contains("• SVR (" + id.substring(0, 8) + ") by Dev") && out.contains("text SVR"), out);
        out = Game.run("storm remove " + storm, "tick 45", "render " + (X + 1) + " 65 106000");
        assertTrue(out.contains("Storm has dissipated."), "the clocks go on after a restart, so the sweep runs: " + out);
        assertFalse(out.contains("text SVR"), out);
    }

    @Test
    void easPermissionsScreenAddsAndRemovesIssuers() {
        BlockPos eas = eas(112000);
        Game.run("join Helper7", "switch Dev", "sneak on", "use " + X + " 64 112000", "sneak off");
        cleanup.add("leave Helper7");
        // The sneak-use opened the EAS permissions screen. Typing a name and pressing Add makes
        // Helper7 an authorized user next to the owner, Dev.
        String out = Game.run("screen", "type #0 Helper7", "click Add", "screen");
        assertTrue(out.contains("[screen] EASPermissionsScreen") && out.contains("§aAdded §fHelper7 §ato authorized users.")
                && out.contains(") Owner: Dev") && out.contains(") Helper7"), out);
        out = Game.run("switch Helper7", "tp " + X + " 64 112002") + openAndDraw(eas) + Game.run("click Issue Warning", "tick 1");
        assertTrue(out.contains("[chat to Helper7] §a[WarnGen] SVR issued."), out);
        // ✕ removes Helper7 again, after which a right-click by Helper7 is refused.
        out = Game.run("switch Dev", "sneak on", "use " + X + " 64 112000", "sneak off", "click ✕", "switch Helper7", "use " + X + " 64 112000");
        assertTrue(out.contains("§aRemoved authorized user.")
                && out.contains("[chat to Helper7] §cYou are not authorized to issue warnings from this EAS Block."), out);
    }

    @Test
    void renderDrawsTheWarningPolygonOverTheRadar() {
        BlockPos eas = eas(118000);
        String out = openAndDraw(eas) + Game.run("click Issue Warning", "tick 1", "render " + (X + 1) + " 65 118000");
        assertTrue(out.contains("[render] RadarOverlayBlockEntity") && out.contains("text SVR"), out);
        // 48 vertices are 12 quads of 4 vertices each. The 4 edges and the centre dot make 6
        // quads, and each is drawn in both windings.
        assertTrue(out.contains("radar_overlay_white): 48 vertices (12 quads)"), "4 edges and the centre dot, both windings: " + out);
    }
}
