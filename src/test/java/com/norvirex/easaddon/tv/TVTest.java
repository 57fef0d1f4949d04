/*
 * Scene tests of the TV in a running game. The TV mirrors the warning of its bound EAS block, and
 * Tom's speech and the alert tone reach players in range but not one far away. Sneak-use mutes
 * Tom, and the channel screen switches between EAS alerts and the weather channel. A lower warning
 * does not replace a tornado, and a WarnGen warning aimed at the bound EAS shows up. Helpers set
 * up a bound TV with a near and a far bystander, add storms by command and turn them into
 * tornadoes, and cleanUp removes the storm and the players. Each test uses its own x range so the
 * blocks of different tests stay apart, and the checks read the "[net] ... to Player" lines the
 * game prints for packets.
 */
package com.norvirex.easaddon.tv;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.tts.TomTTSClient;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import tts.TtsServer;

/** The TV mirrors its EAS block, Tom reads the warning in reach, the channel screen, WarnGen warnings on the TV. */
class TVTest {

    /** Player {@code name} (op) binds a transmitter to an EAS block at (x, 64, 5) and with it a TV at (x+3, 64, 0);
     *  TvNear stands 10 blocks from the TV, TvFar 200. */
    static String boundTv(String name, int x) {
        // TvNear joins at x+13, 10 blocks from the TV at x+3, and TvFar at x+200, 197 blocks from
        // it; the named player joins last, so it is the current one for the commands that follow.
        Game.run("join TvNear", "tp " + (x + 13) + " 64 0", "join TvFar", "tp " + (x + 200) + " 64 0", "join " + name + " op");
        // Returns the output of the linking steps, which callers search for the link message.
        return Game.run("tp " + x + " 64 0", "place easaddon:eas_block " + x + " 64 5", "give easaddon:eas_transmitter", "hold 0",
                "sneak on", "use " + x + " 64 5", "sneak off", "place easaddon:tv " + (x + 3) + " 64 0", "use " + (x + 3) + " 64 0");
    }

    static long storm(int x, int z) {
        // Throws NumberFormatException if the "storm N added" line is missing, which fails the
        // test early.
        return Long.parseLong(Game.run("storm add 0 " + x + " " + z).replaceAll("(?s).*storm (\\d+) added.*", "$1"));
    }

    static String tornado(long id, int wind) {
        // Two ticks follow the stage and wind change so the resulting warning traffic appears in
        // the returned output.
        return Game.run("storm set " + id + " stage 3", "storm set " + id + " windspeed " + wind, "tick 2");
    }

    static void cleanUp(long stormId, String name) {
        Game.run("storm remove " + stormId, "tick 2", "switch Dev", "leave " + name, "leave TvNear", "leave TvFar");
    }

    @Test
    void tvShowsTheEasWarningAndTomReadsItToPlayersInReach() throws Exception {
        TtsServer tts = TtsServer.start(0);
        String url = ClientConfig.getTtsServerUrl();
        boolean custom = ClientConfig.isTtsServerUrlCustom();
        ClientConfig.setTtsServerUrl(tts.url());
        long id = 0;
        try {
            // An unbound TV renders the no-link text.
            assertTrue(Game.run("join TvA op", "place easaddon:tv 90003 64 40", "render 90003 64 40").contains("text NO EAS LINK"));
            assertTrue(boundTv("TvA", 90000).contains("TV linked to EAS Block at 90000, 64, 5"));
            id = storm(90100, 100);
            // Switching to TvNear first makes the local client TvNear's, so its tone shows up as a
            // [sound] line.
            String out = Game.run("switch TvNear") + tornado(id, 120);
            // TvNear's client sounds the TV's tone; TvA, in reach, gets tone and speech; TvFar neither.
            assertTrue(out.contains("[sound] easaddon:eas_alert") && out.contains("[net] easaddon:tts_speak to TvA"), out);
            assertFalse(out.contains("alert_sound to TvFar") || out.contains("tts_speak to TvFar"), out);
            assertTrue(Game.run("render 90003 64 0").contains("text TORNADO WARNING"));
            // Reads the client level's copy of the TV, so the check covers the synced state.
            TVBlockEntity copy = (TVBlockEntity) Minecraft.getInstance().level.getBlockEntity(new BlockPos(90003, 64, 0));
            assertTrue(copy.getWarningText().contains("National Weather Service"), copy.getWarningText());
            String heard = "";
            // Polls for up to 80 × 250 ms = 20 s until the TTS server logs the cleaned,
            // upper-cased warning text.
            for (int i = 0; i < 80 && !heard.contains("\"THE NATIONAL WEATHER SERVICE"); i++) heard += Game.run("wait 250");
            assertTrue(heard.contains("\"THE NATIONAL WEATHER SERVICE"), heard);
        } finally {
            TomTTSClient.stopPlayback();
            ClientConfig.setTtsServerUrl(url, custom);
            tts.stop();
            cleanUp(id, "TvA");
        }
    }

    @Test
    void sneakUseMutesAndUnmutesTomForPlayersInReach() {
        long id = 0;
        try {
            boundTv("TvB", 92000);
            // Slot 1 is not the transmitter slot, so a sneak-use toggles mute; players in reach,
            // including TvNear, receive a tts_speak for the mute notice.
            String out = Game.run("hold 1", "sneak on", "use 92003 64 0");
            assertTrue(out.contains("Tom is muted on this TV.") && out.contains("[net] easaddon:tts_speak to TvNear"), out);
            assertFalse(out.contains("to TvFar"), out);
            assertTrue(((TVBlockEntity) Minecraft.getInstance().level.getBlockEntity(new BlockPos(92003, 64, 0))).isTomMuted());
            id = storm(92100, 100);
            out = tornado(id, 100);
            // While Tom is muted, TvNear still gets the alert tone but no speech.
            assertTrue(out.contains("[net] easaddon:alert_sound to TvNear"), out);
            assertFalse(out.contains("tts_speak to TvNear"), out);
            out = Game.run("use 92003 64 0", "sneak off") + tornado(id, 140);
            // The unmute marker, then the speech of the upgraded warning.
            assertTrue(out.contains("Tom is unmuted on this TV."), out);
            // Two speak packets reach TvNear after the unmute: the unmute notice and the upgraded
            // 140 mph warning.
            assertEquals(2, out.split("tts_speak to TvNear", -1).length - 1, out);
        } finally {
            cleanUp(id, "TvB");
        }
    }

    @Test
    void channelScreenSwitchesToTheWeatherChannelAndBack() {
        long id = 0;
        try {
            boundTv("TvC", 94000);
            id = storm(94100, 100);
            tornado(id, 120);
            // The screen lists both channels, with the current one marked.
            String out = Game.run("hold 1", "use 94003 64 0", "screen");
            assertTrue(out.contains("[§a▶ EAS Alerts]") && out.contains("[§fWeather Channel]"), out);
            // The wait between two renders lets the weather channel draw its animated parts.
            out = Game.run("click Weather Channel", "tick 2", "render 94003 64 0", "wait 1000", "render 94003 64 0");
            assertTrue(out.contains("text WEATHER CHANNEL") && out.contains(" active"), out);
            assertTrue(out.matches("(?s).*\n  text \\S\n.*"), out); // the ticker, drawn a glyph at a time
            // The radar layer is baked from the PMWeather storms: the storm shows as echo.
            String radar = out.replaceAll("(?s).*\\((easaddon:weather_channel_radar_-?\\d+)\\).*", "$1");
            NativeImage img = Minecraft.getInstance().getTextureManager().getTexture(ResourceLocation.parse(radar)).getPixels();
            int echo = 0;
            for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) if (img.getPixelRGBA(x, y) >>> 24 != 0) echo++;
            assertTrue(echo > 0);
            out = Game.run("use 94003 64 0", "screen", "click EAS Alerts", "render 94003 64 0");
            assertTrue(out.contains("[§a▶ Weather Channel]") && out.contains("text TORNADO WARNING"), out);
        } finally {
            cleanUp(id, "TvC");
        }
    }

    @Test
    void weatherChannelFocusesANewWarningInItsStatusLine() {
        long id = 0;
        try {
            boundTv("TvE", 98000);
            Game.run("hold 1", "use 98003 64 0", "click Weather Channel", "tick 2", "render 98003 64 0");
            id = storm(98100, 100);
            String out = tornado(id, 100) + Game.run("render 98003 64 0");
            assertTrue(out.contains("text TOR 98100,100"), out);
        } finally {
            cleanUp(id, "TvE");
        }
    }

    @Test
    void aLowerWarningNeitherTakesTheScreenNorAlertsOnEitherChannel() {
        for (int x : new int[]{100000, 102000}) { // the EAS channel, then the weather channel
            long tor = 0, svr = 0;
            try {
                boundTv("TvF", x);
                // On the weather-channel pass, the channel is switched before either storm exists.
                if (x == 102000) Game.run("hold 1", "use " + (x + 3) + " 64 0", "click Weather Channel", "tick 2");
                tor = storm(x + 100, 100);
                tornado(tor, 120);
                svr = storm(x + 110, 110);
                // The EAS warns of the new storm; the TV keeps the tornado, also past its 10 s poll.
                String out = Game.run("storm set " + svr + " stage 2", "tick 202");
                assertTrue(out.contains("issued a Severe Thunderstorm Warning"), out);
                // The severe warning sends no further alert tone to TvNear.
                assertFalse(out.contains("alert_sound to TvNear"), out);
                TVBlockEntity copy = (TVBlockEntity) Minecraft.getInstance().level.getBlockEntity(new BlockPos(x + 3, 64, 0));
                assertEquals("TORNADO WARNING", copy.getWarningTitle());
            } finally {
                Game.run("storm remove " + svr);
                cleanUp(tor, "TvF");
            }
        }
    }

    @Test
    void aWeatherChannelTvAmidSeveralWarningsAlertsOnceOnItsFirstTick() {
        long tor = 0, svr = 0;
        try {
            // An EAS block at z 10 carries both warnings before the TV is bound; boundTv then
            // places its own block at z 5.
            Game.run("switch Dev", "tp 104000 64 0", "place easaddon:eas_block 104000 64 10");
            tor = storm(104100, 100);
            svr = storm(104110, 110);
            tornado(tor, 120);
            Game.run("storm set " + svr + " stage 2", "tick 2");
            String out = boundTv("TvG", 104000) + Game.run("hold 1", "use 104003 64 0", "click Weather Channel", "tick 1");
            // Joining the weather channel amid two active warnings must sound exactly one alert.
            assertEquals(1, out.split("alert_sound to TvNear", -1).length - 1, out);
        } finally {
            Game.run("storm remove " + svr, "switch Dev", "break 104000 64 10");
            cleanUp(tor, "TvG");
        }
    }

    @Test
    void manualWarnGenWarningAimedAtTheBoundEasReachesTheTv() {
        long id = 0;
        try {
            boundTv("TvD", 96000);
            id = storm(96050, 50); // stage 1, no wind: no automatic warning
            String out = Game.run("tick 2", "tp 96000 64 5",
                    "/warngen issue SVR_WARNING 30 \"95980,20;96120,20;96120,120;95980,120\" " + id + " Storm near TvD");
            assertTrue(out.contains("[WarnGen] Issued."), out);
            String render = Game.run("render 96003 64 0");
            // The warning is cancelled before the assertion, so a failed render check still leaves
            // no active warning behind.
            Game.run("/warngen cancel " + out.replaceAll("(?s).*Issued\\. ID=([0-9a-f-]+).*", "$1"));
            assertTrue(render.contains("text SEVERE THUNDERSTORM WARNING"), render);
        } finally {
            cleanUp(id, "TvD");
        }
    }
}
