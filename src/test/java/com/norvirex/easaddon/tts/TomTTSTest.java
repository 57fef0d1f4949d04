/*
 * Exercises TomTTSClient end to end against a TtsServer on a free local port: speech fetched and
 * played through OpenAL until it is stopped, a lower-priority message dropped while a higher one
 * is being fetched, and a server that is down. Each test sets the server's URL as a custom
 * setting. In finally it stops speech and restores the previous URL and custom flag, so no
 * playback or config outlives the test. The first two tests require OpenAL, which
 * AudioProbe.needOpenAL checks.
 */
package com.norvirex.easaddon.tts;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.AudioProbe;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.config.ClientConfig;

import org.junit.jupiter.api.Test;

import tts.TtsServer;

/** Tom's speech fetched from a TTS server on 127.0.0.1 and played through OpenAL; the server down. */
class TomTTSTest {

    @Test
    void speechFromTheTtsServerPlaysThroughOpenALUntilStopped() throws Exception {
        AudioProbe.needOpenAL();
        TtsServer tts = TtsServer.start(0);
        String url = ClientConfig.getTtsServerUrl();
        boolean custom = ClientConfig.isTtsServerUrlCustom();
        ClientConfig.setTtsServerUrl(tts.url(), true);
        try {
            // "speak stop" first clears any earlier playback; the probe then waits up to 20 s for
            // the client to report that it is playing.
            String out = AudioProbe.until(s -> TomTTSClient.isPlayingPublic(), 20000, "speak stop", "speak Tornado warning for Alpha county.");
            assertTrue(out.contains("POST /speak 200") && out.contains("new \"Tornado warning for Alpha county.\""), out);
            assertTrue(AudioProbe.playing(TomTTSClient.class), out);
            int[] pcm = AudioProbe.buffer(TomTTSClient.class);
            assertEquals(22050, pcm[1], "espeak-ng's rate");
            // At 22050 Hz, 22050 * 2 = 44100 matches one second at two bytes per sample, so a
            // longer buffer means more than a second of speech.
            assertTrue(pcm[0] > 22050 * 2, "more than a second of speech: " + pcm[0]);
            Game.run("speak stop");
            assertFalse(TomTTSClient.isPlayingPublic());
            // Once stopped, the client's OpenAL source reads 0.
            assertEquals(0, AudioProbe.source(TomTTSClient.class));
        } finally {
            Game.run("speak stop");
            ClientConfig.setTtsServerUrl(url, custom);
            tts.stop();
        }
    }

    @Test
    void aLowerPrioritySentWhileAHigherIsFetchedIsIgnored() throws Exception {
        AudioProbe.needOpenAL();
        TtsServer tts = TtsServer.start(0);
        String url = ClientConfig.getTtsServerUrl();
        boolean custom = ClientConfig.isTtsServerUrlCustom();
        ClientConfig.setTtsServerUrl(tts.url(), true);
        try {
            // The "#7" and "#2" prefixes set priorities; the priority-2 message arrives while the
            // priority-7 one is still being fetched, so the log must show it ignored and the
            // speaking line must name priority 7.
            String out = AudioProbe.until(s -> s.contains("[TomTTS] Speaking"), 20000, "speak stop", "speak #7 Tornado emergency for Alpha county.", "speak #2 A statement for Alpha county.");
            assertTrue(out.contains("[TomTTS] Ignoring priority 2 message while speaking priority 7"), out);
            assertTrue(out.contains(" ms at priority 7"), out);
        } finally {
            Game.run("speak stop");
            ClientConfig.setTtsServerUrl(url, custom);
            tts.stop();
        }
    }

    @Test
    void withTheServerDownSpeakLogsTheFailureAndTheGameGoesOn() throws Exception {
        // Starting a server and then stopping it leaves a URL on a port where nothing listens.
        TtsServer down = TtsServer.start(0);
        down.stop();
        String url = ClientConfig.getTtsServerUrl();
        boolean custom = ClientConfig.isTtsServerUrlCustom();
        ClientConfig.setTtsServerUrl(down.url(), true);
        try {
            String out = AudioProbe.until(s -> s.contains("Could not get speech"), 10000, "speak stop", "speak Nobody can fetch this.");
            assertTrue(out.contains("[TomTTS] Could not get speech from " + down.url()), out);
            // After the failed fetch, ticking and an alert still produce the alert sound, so the
            // failure did not block the game, and nothing is left playing.
            out = Game.run("tick 2", "alert 1");
            assertTrue(out.contains("[sound] easaddon:eas_alert"), out);
            assertFalse(TomTTSClient.isPlayingPublic());
        } finally {
            Game.run("speak stop");
            ClientConfig.setTtsServerUrl(url, custom);
        }
    }
}
