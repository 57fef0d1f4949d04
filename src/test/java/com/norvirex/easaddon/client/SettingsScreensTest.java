/*
 * Drives the mod's config screen and the client, server and WarnGen settings screens through
 * launcher lines such as click, clickat, drag, type and scroll, then checks the ClientConfig and
 * ServerConfig statics, the saved client toml and the screen output. Each test saves the settings
 * it touches and restores them through the setters in finally, and escapes out of any open screen.
 * retype is shared with SettingsRulesTest.
 */
package com.norvirex.easaddon.client;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.warngen.WarningIssuanceMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The mod's config screen and the client, server and WarnGen settings screens, driven from the launcher. */
class SettingsScreensTest {

    /** Clicks the field at x,y, empties it and types text. */
    static String[] retype(int x, int y, String text) {
        // Forty backspaces clear a field of up to 40 characters. Empty text skips typing, which
        // leaves the field empty.
        List<String> lines = new ArrayList<>(List.of("clickat " + x + " " + y));
        for (int i = 0; i < 40; i++) lines.add("key backspace");
        if (!text.isEmpty()) lines.add("type " + text);
        return lines.toArray(String[]::new);
    }

    @Test
    void configScreenOpensFromTheModListAndServerSettingsNeedPermission() {
        String out = Game.run("config", "screen");
        // The config screen lists Server Settings as a button with a position, so it is active in
        // single player.
        assertTrue(out.contains("[screen] ConfigScreen") && out.contains("[Server Settings...] at"), out);
        // Done on the client screen goes back to ConfigScreen, and a second Done closes
        // everything.
        out = Game.run("click Client Settings...", "screen", "click Done", "click Done", "screen");
        assertTrue(out.contains("[screen] ClientSettingsScreen") && out.contains("[screen] none"), out);
        try {
            // A guest on a dedicated server sees the button inactive, and clicking it leaves
            // ConfigScreen open.
            out = Game.run("restart server", "join SettingsGuest", "config", "click Server Settings...", "screen");
            assertTrue(out.contains("[Server Settings...] (inactive)") && out.contains("[screen] ConfigScreen"), out);
            // An operator gets ServerSettingsScreen.
            out = Game.run("join SettingsOp op", "config", "click Server Settings...", "screen");
            assertTrue(out.contains("[screen] ServerSettingsScreen"), out);
        } finally {
            Game.run("restart single");
        }
    }

    @Test
    void clientSettingsApplyAtOnceSaveOnCloseAndSurviveARestart() throws Exception {
        Game.host();
        // Saved so finally can restore every client setting this test changes.
        double volume = ClientConfig.alertVolume, tom = ClientConfig.tomVolume;
        boolean time = ClientConfig.useIngameTime, debug = ClientConfig.disableDebugOutput, nwr = ClientConfig.useNwrAttentionTone;
        String url = ClientConfig.ttsServerUrl;
        boolean custom = ClientConfig.ttsServerUrlIsCustom;
        Path file = Game.host().gameDir.resolve("config/easaddon-client.toml");
        try {
            // Dragging the alert slider to x 320 sets 0.5, and dragging the TTS slider to x 100
            // sets 0. The three clicks toggle the time format, debug output and attention tone.
            Game.run("config", "click Client Settings...", "drag 470 60 320 60", "drag 470 84 100 84",
                    "clickat 320 108", "clickat 320 132", "clickat 320 156");
            assertEquals(0.5, ClientConfig.alertVolume, 0.01);
            assertEquals(0.0, ClientConfig.tomVolume);
            // Values apply at once, but the file is written only on close.
            assertFalse(Files.readString(file).contains("tomVolume = 0.0"), "saved before closing");
            Game.run(retype(470, 190, "http://127.0.0.1:5002"));
            Minecraft mc = Minecraft.getInstance();
            // Running init again must keep the typed URL rather than reset the field.
            mc.screen.init(mc, mc.screen.width, mc.screen.height); // a window resize runs init again
            String out = Game.run("screen", "click Done", "screen");
            assertTrue(out.contains("[Tom TTS Volume: OFF]") && out.contains("[screen] ConfigScreen"), out);
            assertEquals(!time, ClientConfig.useIngameTime);
            assertEquals(!debug, ClientConfig.disableDebugOutput);
            assertEquals(!nwr, ClientConfig.useNwrAttentionTone);
            assertEquals("http://127.0.0.1:5002", ClientConfig.getTtsServerUrl());
            // A URL typed here is marked as custom.
            assertTrue(ClientConfig.isTtsServerUrlCustom());
            String saved = Files.readString(file);
            // After Done, the file holds both the zero volume and the custom flag.
            assertTrue(saved.contains("tomVolume = 0.0") && saved.contains("ttsServerUrlIsCustom = true"), saved);

            Path dir = Files.createTempDirectory("easaddon-restart");
            Files.createDirectories(dir.resolve("config"));
            Files.copy(file, dir.resolve("config/easaddon-client.toml"));
            // A fresh launcher process reads only the copied file, so the labels show what was
            // saved.
            out = Game.launch(List.of(), dir, "config", "click Client Settings...", "screen");
            assertTrue(out.contains("[Alert Volume: 50%]") && out.contains("[Tom TTS Volume: OFF]")
                    && out.contains("field #0 = \"http://127.0.0.1:5002\""), out);
            // The time setting was toggled, so the label names the opposite of the original
            // choice.
            assertTrue(out.contains("[Alert Time Format: " + (time ? "Real World" : "In-Game") + "]"), out);
        } finally {
            Game.run("esc", "esc");
            ClientConfig.setAlertVolume(volume);
            ClientConfig.setTomVolume(tom);
            ClientConfig.setUseIngameTime(time);
            ClientConfig.setDisableDebugOutput(debug);
            ClientConfig.setUseNwrAttentionTone(nwr);
            ClientConfig.setTtsServerUrl(url, custom);
        }
    }

    @Test
    void serverSettingsValidateRangesApplyTogglesAndEscapeDiscards() {
        Game.host();
        // Saved so finally can undo what this test changes.
        int detection = ServerConfig.radarDetectionRange, display = ServerConfig.radarDisplayRange;
        ServerConfig.CycloneNamingMode mode = ServerConfig.cycloneNamingMode;
        boolean risk = ServerConfig.enableRiskAutomation, townOp = ServerConfig.townCreationRequiresOp;
        try {
            Game.run("config", "click Server Settings...");
            // 100 is below the minimum of 256, so Done must be refused.
            String out = Game.run(retype(340, 49, "100")) + Game.run("click Done", "screen");
            assertTrue(out.contains("Detection range minimum: 256") && out.contains("[screen] ServerSettingsScreen"), out);
            Game.run(retype(340, 49, "1000"));
            Game.run(retype(340, 73, "3000"));
            // The three clicks toggle risk automation and the op requirement, and cycle the naming
            // mode.
            Game.run("clickat 320 98", "clickat 320 146", "clickat 320 170");
            assertEquals(!risk, ServerConfig.enableRiskAutomation);
            assertEquals(!townOp, ServerConfig.townCreationRequiresOp);
            // The toggles are stored at once, but the naming mode is stored only on Done.
            assertEquals(mode, ServerConfig.cycloneNamingMode, "naming mode waits for Done");
            // The WarnGen screen opens from server settings. Its Done goes back there, and the
            // next Done stores and closes.
            out = Game.run("click WarnGen / Auto-Watch Settings…", "screen", "click Done", "click Done", "screen");
            assertTrue(out.contains("[screen] WarnGenSettingsScreen") && out.contains("[screen] ConfigScreen"), out);
            assertEquals(1000, ServerConfig.radarDetectionRange);
            assertEquals(3000, ServerConfig.radarDisplayRange);
            // The mode moves one step among three values, so ordinal 2 wraps to 0.
            assertEquals(ServerConfig.CycloneNamingMode.values()[(mode.ordinal() + 1) % 3], ServerConfig.cycloneNamingMode);
            Game.run("click Server Settings...");
            Game.run(retype(340, 49, "600"));
            // Escape discards the typed 600, so the stored 1000 stays.
            out = Game.run("esc", "screen");
            assertTrue(out.contains("[screen] ConfigScreen"), out);
            assertEquals(1000, ServerConfig.radarDetectionRange);
        } finally {
            Game.run("esc");
            ServerConfig.setRadarDetectionRange(detection);
            ServerConfig.setRadarDisplayRange(display);
            ServerConfig.setCycloneNamingMode(mode);
            ServerConfig.setEnableRiskAutomation(risk);
            ServerConfig.setTownCreationRequiresOp(townOp);
        }
    }

    @Test
    void warnGenSettingsRowsChangeServerConfigAndScrollToTheLastRow() {
        Game.host();
        // Saved so finally can restore what the WarnGen rows change.
        WarningIssuanceMode mode = ServerConfig.warningIssuanceMode;
        boolean local = ServerConfig.weatherChannelLocalCoverageOnly;
        int minVertices = ServerConfig.warngenMinVertices, interval = ServerConfig.severeWatchTickIntervalTicks;
        try {
            // The click at y 63 cycles the issuance mode and the one at y 111 toggles local-only
            // coverage.
            Game.run("config", "click Server Settings...", "click WarnGen / Auto-Watch Settings…", "clickat 440 63", "clickat 440 111");
            Game.run(retype(495, 211, "5"));
            // The expected mode is one step on, wrapping past the last value to the first.
            assertEquals(WarningIssuanceMode.values()[(mode.ordinal() + 1) % WarningIssuanceMode.values().length], ServerConfig.warningIssuanceMode);
            assertEquals(!local, ServerConfig.weatherChannelLocalCoverageOnly);
            // The minimum-vertices field at y 211 is stored as soon as it is typed.
            assertEquals(5, ServerConfig.warngenMinVertices);
            // Scrolling by -30 moves the list down until the tick-interval row is shown.
            String out = Game.run("scroll 320 150 -30", "screen");
            assertTrue(out.contains("Auto-evaluator tick interval (ticks)"), out);
            // After the scroll, the tick-interval field sits at y 309.
            Game.run(retype(495, 309, "40"));
            assertEquals(40, ServerConfig.severeWatchTickIntervalTicks);
            // Done on the WarnGen screen returns to ServerSettingsScreen, which opened it.
            out = Game.run("click Done", "screen");
            assertTrue(out.contains("[screen] ServerSettingsScreen"), out);
        } finally {
            Game.run("esc", "esc");
            ServerConfig.setWarningIssuanceMode(mode);
            ServerConfig.setWeatherChannelLocalCoverageOnly(local);
            ServerConfig.setWarngenMinVertices(minVertices);
            ServerConfig.setSevereWatchTickIntervalTicks(interval);
        }
    }
}
