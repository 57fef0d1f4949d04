/*
 * Tests client-side TTS discovery against a local TtsServer. Client setup should find a server
 * from a discovery document and save its URL, and it should prewarm every static phrase exactly
 * once. Discovery should leave the URL alone when it is custom or when the answer is unusable.
 * Discovery and prewarm run on named background threads, which the tests join through AudioProbe
 * before reading any result. The before and after hooks snapshot and restore the configured URL,
 * its custom flag and the discovery URL, so each test can change them freely.
 */
package com.norvirex.easaddon.tts;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.AudioProbe;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.config.ClientConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedHashSet;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tts.TtsServer;

/** TTS server discovery and the static phrase prewarm that client setup starts. */
class TTSServerDiscoveryTest {
    private TtsServer tts;
    private String url, discovery;
    private boolean custom;

    @BeforeEach
    void server() throws Exception {
        Game.host();
        // Waits for the prewarm thread started with the game, so it cannot overlap with this
        // test's server or config changes.
        AudioProbe.join("EASAddon-TTS-Prewarm", 30000); // the one started with the game
        // Port 0 lets the server take a free port, and tts.url() reports the address it got.
        tts = TtsServer.start(0);
        url = ClientConfig.getTtsServerUrl();
        custom = ClientConfig.isTtsServerUrlCustom();
        discovery = ClientConfig.ttsDiscoveryUrl;
    }

    @AfterEach
    void restore() throws Exception {
        tts.stop();
        // Joins again in case the test started a prewarm that is still running, before the config
        // it reads is restored.
        AudioProbe.join("EASAddon-TTS-Prewarm", 30000);
        ClientConfig.ttsDiscoveryUrl = discovery;
        ClientConfig.setTtsServerUrl(url, custom);
    }

    /** Client setup as the launcher fires it at start, with discovery's once-a-session mark cleared. */
    private static void clientSetup(String discoveryUrl) throws Exception {
        ClientConfig.ttsDiscoveryUrl = discoveryUrl;
        // Discovery keeps a static started flag; clearing it by reflection lets setup run
        // discovery again within the same JVM.
        Field started = TTSServerDiscovery.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        // Posting the setup event on the mod container's bus triggers discovery and prewarm the
        // same way as at launch.
        Game.host().container.getEventBus().post(new FMLClientSetupEvent());
    }

    /** The TTS URL after a discovery run from the given endpoint. */
    private static String discover(String discoveryUrl) throws Exception {
        AudioProbe.join("EASAddon-TTS-Prewarm", 30000);
        ClientConfig.ttsDiscoveryUrl = discoveryUrl;
        Field started = TTSServerDiscovery.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        TTSServerDiscovery.refreshAsync();
        // Blocks until the discovery thread ends, so the URL read next reflects its outcome.
        AudioProbe.join("EASAddon-TTS-Discovery", 15000);
        return ClientConfig.getTtsServerUrl();
    }

    @Test
    void clientSetupDiscoversALocalServerAndSavesItsUrl() throws Exception {
        // Setting Game.LOCAL_TTS as a non-custom URL leaves discovery free to replace it.
        ClientConfig.setTtsServerUrl(Game.LOCAL_TTS, false);
        clientSetup(tts.url() + "/tts-server.json");
        AudioProbe.join("EASAddon-TTS-Discovery", 15000);
        assertEquals(tts.url(), ClientConfig.getTtsServerUrl());
        assertFalse(ClientConfig.isTtsServerUrlCustom());
        // The discovered URL must also be written to the client config file in the game directory.
        String saved = Files.readString(Game.host().gameDir.resolve("config/easaddon-client.toml"));
        assertTrue(saved.contains("ttsServerUrl = \"" + tts.url() + "\""), saved);
    }

    @Test
    void clientSetupPrewarmsEachStaticPhraseOnce() throws Exception {
        ClientConfig.setTtsServerUrl(tts.url(), true);
        // Counts distinct phrases, because duplicates in the list should each be requested only
        // once.
        int distinct = new LinkedHashSet<>(TTSStaticPhrases.getAllStaticPhrases()).size();
        // Captures the log printed while setup and the prewarm join run; checked exceptions are
        // wrapped because the runnable cannot throw them.
        String out = AudioProbe.until(s -> true, 0, () -> {
            try {
                clientSetup(ClientConfig.DEFAULT_TTS_DISCOVERY_URL);
                AudioProbe.join("EASAddon-TTS-Prewarm", 90000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(out.contains("[TomTTS] Pre-warmed " + distinct + " phrases (0 failed)"), out);
        // Splitting on the server's log line for a newly synthesized phrase and subtracting one
        // counts the fresh fetches, and that count must equal the distinct phrase count.
        assertEquals(distinct, out.split("POST /speak 200 \\d+ bytes new ", -1).length - 1, out);
        assertFalse(out.contains(" cached \""), out);
    }

    @Test
    void discoveryKeepsTheUrlWhenItIsCustomOrTheAnswerIsUnusable() throws Exception {
        // Port 1 has nothing listening, but because the URL is marked custom, discovery must keep
        // it even though a working endpoint is offered.
        ClientConfig.setTtsServerUrl("http://127.0.0.1:1", true);
        assertEquals("http://127.0.0.1:1", discover(tts.url() + "/tts-server.json"), "a custom URL is kept");
        ClientConfig.setTtsServerUrl(Game.LOCAL_TTS, false);
        // Each case points discovery at an endpoint with no usable answer, and the non-custom URL
        // must stay as it was.
        assertEquals(Game.LOCAL_TTS, discover(Game.LOCAL_TTS + "/tts-server.json"), "unreachable endpoint");
        assertEquals(Game.LOCAL_TTS, discover(tts.url() + "/speak"), "endpoint answering 405");
        assertEquals(Game.LOCAL_TTS, discover("ftp://127.0.0.1/tts-server.json"), "not http(s)");
    }
}
