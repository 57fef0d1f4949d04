package com.norvirex.easaddon.tts;

import com.norvirex.easaddon.AttentionToneClient;
import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.tv.TVBlockEntity;
import com.norvirex.easaddon.util.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.system.MemoryUtil;

/**
 * Tom's voice, CLIENT-SIDE ONLY.
 *
 * <p>The speech for a text is fetched from the Tom TTS server with the plainest request:
 * an HTTP POST of the UTF-8 text to {@code <ttsServerUrl>/speak}, answered with a WAV file.
 * The fetch and decode run on a single background thread; the OpenAL work is handed to the
 * game thread, the same way {@link AttentionToneClient} plays its tone.
 *
 * <p>One voice at a time. A new message replaces the one playing now, unless the one held now
 * (accepted and not yet played, stopped or failed) has a higher priority. The voice waits for the
 * EAS intro (beeps + attention tone) to end.
 */
@OnlyIn(Dist.CLIENT)
public final class TomTTSClient {

    private TomTTSClient() {}

    /** Path on the TTS server that turns the posted text into a WAV file. */
    public static final String SPEAK_PATH = "/speak";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(4);
    // Synthesis of a long warning text can take a while on a busy server.
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    private static final long WAIT_STEP_MS = 50L;
    private static final long WATCH_INTERVAL_MS = 250L;

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

    /** Single daemon thread: requests are fetched one after another and never hold up the game. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EASAddon-TomTTS");
        t.setDaemon(true);
        return t;
    });

    /** Incremented on every accepted message, on stop and on a failed fetch; stale work compares and discards itself. */
    private static final AtomicInteger generation = new AtomicInteger();
    /** Generation of the accepted message still being fetched or waiting for the intro (held while equal to generation). */
    private static volatile int pendingGen = 0;

    // ── State readable from any thread ──
    private static volatile boolean playing         = false;
    /** Epoch-ms when the voice playing now runs out, so isPlayingPublic() ends on time off-thread too. */
    private static volatile long    playingUntilMs  = 0L;
    private static volatile int     currentPriority = 0;
    private static volatile float   currentVolume   = 1.0f;
    private static volatile boolean muted           = false;
    private static volatile BlockPos currentPos     = null;

    /** OpenAL handles (0 = none) and the generation they play; touched only on the game thread. */
    private static int activeSource = 0;
    private static int activeBuffer = 0;
    private static int activeGen    = 0;

    /** Decoded 16-bit little-endian PCM ready for alBufferData. */
    private record Pcm(byte[] data, int alFormat, int sampleRate, long durationMs) {}

    /**
     * Fetch the speech for {@code text} and play it once the attention intro is over.
     *
     * @param text     text to speak
     * @param volume   Tom volume (0..1); zero or less plays nothing
     * @param pos      TV position for the range check, may be null
     * @param priority warning priority; a lower one does not interrupt a higher one
     */
    public static void speak(String text, float volume, BlockPos pos, int priority) {
        if (text == null || text.isBlank() || volume <= 0f) return;
        if ((isPlayingPublic() || pendingGen == generation.get()) && priority < currentPriority) {
            LogHelper.info("[TomTTS] Ignoring priority {} message while speaking priority {}", priority, currentPriority);
            return;
        }

        final int gen = generation.incrementAndGet();
        pendingGen = gen;
        currentPriority = priority;
        // A new message starts unmuted, like a new intro does.
        muted = false;
        currentVolume = clamp(volume);
        final long requestedAtMs = System.currentTimeMillis();

        WORKER.execute(() -> {
            Pcm pcm;
            try {
                pcm = decodeWav(fetchSpeech(text));
            } catch (Exception e) {
                LogHelper.warn("[TomTTS] Could not get speech from {} ({})", ClientConfig.getTtsServerUrl(), e.toString());
                generation.compareAndSet(gen, gen + 1); // releases the hold, unless a newer message took over
                return;
            }
            // The alert packet arrives just before the speech, so the intro is already running.
            // Wait it out, but never longer than a full intro from the request.
            long deadline = requestedAtMs + AttentionToneClient.introDurationMs();
            try {
                while (AttentionToneClient.isIntroActive() && System.currentTimeMillis() < deadline) {
                    if (generation.get() != gen) return;
                    Thread.sleep(WAIT_STEP_MS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (generation.get() != gen) return;
            Minecraft.getInstance().execute(() -> playOnMainThread(gen, pcm, pos, priority));
        });
    }

    /** Stops the voice and the EAS intro. Safe to call from any thread. */
    public static void stopPlayback() {
        generation.incrementAndGet();
        playing = false;
        playingUntilMs = 0L;
        AttentionToneClient.stopIntro();
        Minecraft.getInstance().execute(TomTTSClient::stopOnMainThread);
    }

    /** Silences the voice and the intro; playback goes on so unmuting resumes in place. */
    public static void mutePlayback() {
        muted = true;
        AttentionToneClient.setIntroMuted(true);
        Minecraft.getInstance().execute(TomTTSClient::applyGainOnMainThread);
    }

    /** Restores the voice at {@code volume} and the intro at the alert volume. */
    public static void unmutePlayback(float volume) {
        muted = false;
        currentVolume = clamp(volume);
        AttentionToneClient.setIntroMuted(false);
        Minecraft.getInstance().execute(TomTTSClient::applyGainOnMainThread);
    }

    /** Applies a new Tom volume to the voice playing now (kept silent while muted). */
    public static void onVolumeChanged(float volume) {
        currentVolume = clamp(volume);
        Minecraft.getInstance().execute(TomTTSClient::applyGainOnMainThread);
    }

    /** @return true while Tom's voice is sounding (muted voices count). Thread-safe. */
    public static boolean isPlayingPublic() {
        return playing && System.currentTimeMillis() < playingUntilMs;
    }

    /** @return priority of the message accepted last, which is the one playing now while {@link #isPlayingPublic()}. */
    public static int getCurrentPriority() {
        return currentPriority;
    }

    /**
     * @param pos              TV position; null means not bound to a TV, never out of range
     * @param noPlayerIsBeyond answer when there is no local player
     * @return true when the local player is farther than the TV speaker radius from {@code pos}
     */
    public static boolean isBeyondRange(BlockPos pos, boolean noPlayerIsBeyond) {
        if (pos == null) return false;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return noPlayerIsBeyond;
        // Measured from the block centre, like the server's check.
        double distSq = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        return distSq > TVBlockEntity.SOUND_RANGE * TVBlockEntity.SOUND_RANGE;
    }

    // ══════════════════════════════════════════════════════════════════════════

    /** POSTs the text to the configured server and returns the WAV bytes. Shared with TTSCacheWarmer. */
    static byte[] fetchSpeech(String text) throws IOException, InterruptedException {
        String base = ClientConfig.getTtsServerUrl();
        if (base == null || base.isBlank()) throw new IOException("no TTS server URL configured");
        base = base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        HttpRequest request = HttpRequest.newBuilder(URI.create(base + SPEAK_PATH))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "text/plain; charset=utf-8")
                .header("Accept", "audio/wav")
                .header("User-Agent", "easaddon")
                .POST(HttpRequest.BodyPublishers.ofString(text, StandardCharsets.UTF_8))
                .build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            throw new IOException("TTS server answered " + response.statusCode());
        }
        return response.body();
    }

    /** WAV (any PCM the JDK reads) to 16-bit little-endian mono or stereo PCM. */
    private static Pcm decodeWav(byte[] wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            AudioFormat src = in.getFormat();
            int channels = src.getChannels() >= 2 ? 2 : 1;
            AudioFormat target = new AudioFormat(src.getSampleRate(), 16, channels, true, false);
            try (AudioInputStream pcm16 = AudioSystem.getAudioInputStream(target, in)) {
                byte[] data = pcm16.readAllBytes();
                int rate = Math.round(src.getSampleRate());
                if (data.length == 0 || rate <= 0) throw new IOException("empty audio");
                long durationMs = data.length * 1000L / ((long) rate * channels * 2);
                int format = channels == 2 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16;
                return new Pcm(data, format, rate, durationMs);
            }
        }
    }

    private static void playOnMainThread(int gen, Pcm pcm, BlockPos pos, int priority) {
        if (generation.get() != gen) return;
        pendingGen = 0; // from here the voice plays (playing holds it) or fails
        if (ALC10.alcGetCurrentContext() == 0L) {
            LogHelper.warn("[TomTTS] No OpenAL context, skipping speech");
            return;
        }
        if (isBeyondRange(pos, true)) {
            LogHelper.info("[TomTTS] Out of range of the TV at {}, skipping speech", pos);
            return;
        }
        stopOnMainThread(); // one voice at a time
        try {
            activeSource = AL10.alGenSources();
            activeBuffer = AL10.alGenBuffers();

            ByteBuffer bb = MemoryUtil.memAlloc(pcm.data().length);
            try {
                bb.put(pcm.data()).flip();
                AL10.alBufferData(activeBuffer, pcm.alFormat(), bb, pcm.sampleRate());
            } finally {
                MemoryUtil.memFree(bb);
            }

            AL10.alSourcei(activeSource, AL10.AL_BUFFER, activeBuffer);
            AL10.alSourcef(activeSource, AL10.AL_GAIN, muted ? 0f : currentVolume);
            // Center-of-head like the attention tone: listener-relative, no distance rolloff.
            AL10.alSourcei(activeSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(activeSource, AL10.AL_POSITION, 0f, 0f, 0f);
            AL10.alSourcef(activeSource, AL10.AL_ROLLOFF_FACTOR, 0f);
            AL10.alSourcePlay(activeSource);

            activeGen = gen;
            currentPriority = priority;
            currentPos = pos;
            playingUntilMs = System.currentTimeMillis() + pcm.durationMs();
            playing = true;
            LogHelper.info("[TomTTS] Speaking {} ms at priority {}", pcm.durationMs(), priority);
            scheduleWatch(gen);
        } catch (Throwable t) {
            LogHelper.error("[TomTTS] Failed to play speech", t);
            stopOnMainThread();
        }
    }

    /** Re-checks the playing voice every WATCH_INTERVAL_MS: frees it when done, stops it out of range. */
    private static void scheduleWatch(int gen) {
        CompletableFuture.delayedExecutor(WATCH_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .execute(() -> Minecraft.getInstance().execute(() -> watchOnMainThread(gen)));
    }

    private static void watchOnMainThread(int gen) {
        if (activeGen != gen || activeSource == 0) return; // replaced or stopped
        boolean done;
        try {
            done = AL10.alGetSourcei(activeSource, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING;
        } catch (Throwable t) {
            done = true;
        }
        if (done) {
            stopOnMainThread();
        } else if (isBeyondRange(currentPos, true)) {
            LogHelper.info("[TomTTS] Player left the TV's range, stopping speech");
            stopOnMainThread();
        } else {
            scheduleWatch(gen);
        }
    }

    private static void applyGainOnMainThread() {
        if (activeSource != 0) {
            try {
                AL10.alSourcef(activeSource, AL10.AL_GAIN, muted ? 0f : currentVolume);
            } catch (Throwable ignored) {}
        }
    }

    private static void stopOnMainThread() {
        playing = false;
        activeGen = 0;
        if (activeSource != 0) {
            try {
                AL10.alSourceStop(activeSource);
                AL10.alDeleteSources(activeSource);
            } catch (Throwable ignored) {}
            activeSource = 0;
        }
        if (activeBuffer != 0) {
            try {
                AL10.alDeleteBuffers(activeBuffer);
            } catch (Throwable ignored) {}
            activeBuffer = 0;
        }
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
