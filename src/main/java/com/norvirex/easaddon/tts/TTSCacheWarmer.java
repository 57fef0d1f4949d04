package com.norvirex.easaddon.tts;

import com.norvirex.easaddon.util.LogHelper;

import java.net.ConnectException;
import java.net.http.HttpConnectTimeoutException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Asks the TTS server for phrases ahead of time so that it has them cached
 * when a warning is spoken. The audio that comes back is thrown away.
 *
 * <p>Runs on a daemon thread and never blocks the caller; failures are only logged.
 */
@OnlyIn(Dist.CLIENT)
public final class TTSCacheWarmer {

    private TTSCacheWarmer() {}

    /**
     * Request each distinct phrase once, in order, on a background thread.
     * Stops early when the server cannot be reached at all.
     */
    public static void prewarmPhrases(List<String> phrases) {
        if (phrases == null || phrases.isEmpty()) return;
        // Copied on the calling thread; duplicates and blanks would only repeat or waste a request.
        Set<String> distinct = new LinkedHashSet<>();
        for (String p : phrases) {
            if (p != null && !p.isBlank()) distinct.add(p);
        }

        Thread worker = new Thread(() -> {
            int ok = 0;
            int failed = 0;
            for (String phrase : distinct) {
                try {
                    TomTTSClient.fetchSpeech(phrase);
                    ok++;
                } catch (ConnectException | HttpConnectTimeoutException e) {
                    LogHelper.info("[TomTTS] Pre-warm stopped: TTS server unreachable ({})", e.toString());
                    return;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    failed++;
                    LogHelper.debug("[TomTTS] Pre-warm failed for \"{}\" ({})", phrase, e.toString());
                }
            }
            LogHelper.info("[TomTTS] Pre-warmed {} phrases ({} failed)", ok, failed);
        }, "EASAddon-TTS-Prewarm");
        worker.setDaemon(true);
        worker.start();
    }
}
