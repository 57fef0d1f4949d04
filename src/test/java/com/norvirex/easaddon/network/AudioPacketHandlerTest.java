/*
 * Checks how the client handles TTS speak requests and alert sounds. A local TtsServer stands in
 * for the speech server, and AudioProbe reads gain and source state. BeforeAll starts the server
 * and points the client config at it, and AfterAll puts the earlier URL and custom flag back. Each
 * test saves the volume or tone settings it changes and restores them in finally.
 */
package com.norvirex.easaddon.network;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.AttentionToneClient;
import com.norvirex.easaddon.AudioProbe;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.tts.TomTTSClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tts.TtsServer;

/** TTSSpeakPacketHandler's dispatch (mute, unmute, volume 0) and AlertSoundPacketHandler's suppression. */
class AudioPacketHandlerTest {
    private static final String LONG = "This is a test of the emergency alert system for Alpha county. A tornado warning is in effect"
            + " for the whole county until five fifteen. Take cover now in an interior room on the lowest floor.";
    private static TtsServer tts;
    private static String url;
    private static boolean custom;

    @BeforeAll
    static void server() throws Exception {
        AudioProbe.needOpenAL();
        tts = TtsServer.start(0);
        // Saved so AfterAll can point the client back at the earlier server.
        url = ClientConfig.getTtsServerUrl();
        custom = ClientConfig.isTtsServerUrlCustom();
        ClientConfig.setTtsServerUrl(tts.url(), true);
    }

    @AfterAll
    static void restore() {
        Game.run("speak stop");
        // tts is null if setup stopped before the server started, in which case the URL was never
        // changed.
        if (tts == null) return;
        ClientConfig.setTtsServerUrl(url, custom);
        tts.stop();
    }

    /** Tom speaks the long text at this priority (the intro of an earlier alert is stopped first). */
    private static void tomSpeaks(int priority) {
        // Stops any current speech, then speaks the long text with a #priority marker. It waits up
        // to 20000 for Tom to be playing, and the assertion fails with the collected output if Tom
        // is still silent.
        String out = AudioProbe.until(s -> TomTTSClient.isPlayingPublic(), 20000, "speak stop", "speak #" + priority + " " + LONG);
        assertTrue(TomTTSClient.isPlayingPublic(), out);
    }

    @Test
    void muteUnmuteMarkersSilenceAndResumeTomAndVolumeZeroDropsTheText() {
        double tom = ClientConfig.tomVolume;
        try {
            tomSpeaks(2);
            // Mute keeps Tom speaking but sets his gain to 0.
            Game.run("speak mute");
            assertTrue(AudioProbe.playing(TomTTSClient.class), "muted speech goes on");
            assertEquals(0f, AudioProbe.gain(TomTTSClient.class));
            // A volume set while muted takes effect on unmute, giving a gain of 0.6.
            ClientConfig.setTomVolume(0.6);
            Game.run("speak unmute");
            assertEquals(0.6f, AudioProbe.gain(TomTTSClient.class), 0.001f);
            // At Tom volume 0 the new text is dropped: nothing is posted to the server, and the
            // current priority stays 2 even though the request asked for 9.
            ClientConfig.setTomVolume(0);
            String out = Game.run("speak #9 Nobody asks the server for this.", "wait 1500");
            assertFalse(out.contains("[tts] POST"), out);
            assertEquals(2, TomTTSClient.getCurrentPriority(), "the dropped text did not replace the voice");
        } finally {
            ClientConfig.setTomVolume(tom);
            Game.run("speak stop");
        }
    }

    @Test
    void alertIsSkippedAtVolumeZeroOrUnderTomAtEqualOrHigherPriorityAndTheToneNeedsTheNwrSetting() {
        double volume = ClientConfig.alertVolume;
        boolean nwr = ClientConfig.useNwrAttentionTone;
        try {
            // With alert volume 0 an alert plays neither the sound nor the intro.
            ClientConfig.setAlertVolume(0);
            String out = Game.run("speak stop", "alert tv 3");
            assertFalse(out.contains("[sound]") || AttentionToneClient.isIntroActive(), out);
            ClientConfig.setAlertVolume(volume);

            // While Tom speaks at priority 3, alerts at 3 and 2 are skipped and only the one at 4
            // plays.
            tomSpeaks(3);
            out = Game.run("alert tv 3", "alert tv 2");
            assertFalse(out.contains("[sound] easaddon:eas_alert") || AttentionToneClient.isIntroActive(), out);
            assertTrue(Game.run("alert tv 4").contains("[sound] easaddon:eas_alert"));

            // With the NWR setting off, the alert sound still plays, but no attention tone source
            // exists after the 5400 wait.
            ClientConfig.setUseNwrAttentionTone(false);
            out = Game.run("speak stop", "alert tv 4", "wait 5400", "tick");
            assertTrue(out.contains("[sound] easaddon:eas_alert"), out);
            assertEquals(0, AudioProbe.source(AttentionToneClient.class), "no tone with the NWR setting off");
        } finally {
            ClientConfig.setAlertVolume(volume);
            ClientConfig.setUseNwrAttentionTone(nwr);
            Game.run("speak stop");
        }
    }
}
