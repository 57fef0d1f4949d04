package com.norvirex.easaddon;

import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.tts.TomTTSClient;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.openal.AL10;
import org.lwjgl.system.MemoryUtil;

/**
 * Plays the NWR attention tone as a generated sine wave through OpenAL,
 * CLIENT-SIDE ONLY.
 *
 * - Adds small fades at start & end to avoid clicks.
 *
 * Use {@link #play()}          for the default-length tone.
 * Use {@link #playIntro}       for the stock EAS beeps optionally followed by the
 *                              NWR attention tone.
 * Use {@link #introDurationMs} to get the total pre-audio wait time.
 */
@OnlyIn(Dist.CLIENT)
public final class AttentionToneClient {

    private AttentionToneClient() {}

    public static final float  FREQUENCY_HZ           = 1050.0f;
    private static final int   SAMPLE_RATE             = 44100;

    public static final float  DEFAULT_DURATION_SEC    = 4.0f;     // fallback for short beep play()
    public static final float  STOCK_BEEPS_DURATION_SEC = 5.15f;   // length of the stock EAS beeps
    public static final float  POST_TONE_GAP_SEC        = 0.8f;    // reserved (unused in current timing)

    /** Total silence before the voice/TTS begins on playback start. */
    public static long introDurationMs() {
        // Keep these in step with the same constants in playIntro. With the tone enabled the wait
        // is 5150 + 4800 = 9950 ms.
        long beeps = 5150L;
        long tone = ClientConfig.useNwrAttentionTone() ? 4800L : 0L;
        return beeps + tone;
    }

    // Short fade to reduce edge clicks
    private static final float FADE_SEC = 0.02f; // 20ms

    /**
     * These are OpenAL handles, and 0 means none. In this class they are only touched inside
     * mc.execute tasks or methods called from them, so they stay on the game thread.
     */
    private static int activeSource = 0;
    private static int activeBuffer = 0;

    // ── Intro-audio state ──

    /** TV BlockPos for mid-tone range checking. null until playIntro() is called. */
    private static volatile BlockPos introTvPos          = null;
    /** True while intro audio is scheduled or playing. */
    private static volatile boolean  introActive         = false;
    /** True when the player has muted alert audio.
     *  Prevents delayed callbacks from re-starting audio after mute. */
    private static volatile boolean  introMuted          = false;
    /** Incremented on every new broadcast; stale delayed callbacks are discarded. */
    private static final AtomicInteger introGeneration   = new AtomicInteger();
    /** Estimated epoch-ms when the intro audio finishes. Fallback timeout for onClientTick. */
    private static volatile long     introEndsAtMs       = 0L;

    /**
     * Called when the alert volume changes mid-playback.
     * Applies the new gain immediately to the active AL source.
     */
    public static void onVolumeChanged(float newVolume) {
        // The gain is held to 0..1, so for example 1.4 becomes 1.0 before it reaches AL_GAIN.
        final float clamped = Math.max(0f, Math.min(1f, newVolume));
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (activeSource != 0) {
                try {
                    // Don't override intro mute — only write volume if unmuted
                    AL10.alSourcef(activeSource, AL10.AL_GAIN, introMuted ? 0f : clamped);
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Tone with the user volume and default duration. */
    public static void play() {
        // Use the user-set volume; default duration.
        play(ClientConfig.getAlertVolume(), DEFAULT_DURATION_SEC);
    }

    /** @param volume final gain before fade (0..1)
     *  @param durationSec tone duration in seconds
     */
    public static void play(float volume, float durationSec) {
        // A zero or negative volume or duration plays nothing and builds no PCM.
        if (volume <= 0f || durationSec <= 0f) return;

        // Generate PCM on the caller thread (CPU only), then queue OpenAL work
        byte[] pcm = generateSineWavePcm(FREQUENCY_HZ, durationSec, SAMPLE_RATE);

        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> playPcmOnMainThread(pcm, SAMPLE_RATE, volume));
    }

    /**
     * Stops any playing EAS alert sound instance, plays the EAS alert sound
     * (a handful of short beeps), then, if enabled, fires the attention tone
     * after {@code STOCK_BEEPS_DURATION_SEC} seconds so it does not overlap.
     *
     * Also stores the TV position for mid-tone range checking. The intro stops
     * if the player walks out of range partway through.
     *
     * @param tvPos Position of the TV
     * @param volume Alert volume (0.0 to 1.0)
     * @param withNwrTone Whether to play the attention tone after the beeps
     */
    public static void playIntro(BlockPos tvPos, float volume, boolean withNwrTone) {
        if (volume <= 0f) return;

        // The new generation number makes any delayed callback from an earlier broadcast fail its
        // check and exit.
        final int gen = introGeneration.incrementAndGet();
        introTvPos = tvPos;
        // A new broadcast starts unmuted even if the previous one was muted.
        introMuted = false;
        introActive = true;

        // onClientTick uses this end time to clear the intro state if nothing stops it first.
        long totalBriefingMs = 5150L + (withNwrTone ? 4800L : 0L);
        introEndsAtMs = System.currentTimeMillis() + totalBriefingMs;

        Minecraft mc = Minecraft.getInstance();

        // 1. Stop any playing eas_alert sound and play it once
        mc.execute(() -> {
            // Stopping the previous beep instance first keeps repeated broadcasts from stacking
            // their beeps.
            stopBeepsOnMainThread();
            if (mc.player != null) {
                // Play the stock EAS Alert sound one time (short burst of beeps)
                mc.player.playSound(RegistryHandler.EAS_ALERT.get(), volume, 1.0f);
            }
        });

        // Without the tone nothing more is scheduled. introActive then stays true until
        // onClientTick passes introEndsAtMs.
        if (!withNwrTone) return;

        // 2. After the stock beeps finish, fire the attention tone
        long beepDurationMs = 5150L;
        // The delayed executor runs on a pool thread, not the game thread. The OpenAL
        // work is handed back through mc.execute.
        CompletableFuture.delayedExecutor(beepDurationMs, TimeUnit.MILLISECONDS)
            .execute(() -> {
                if (introGeneration.get() != gen || !introActive) return;
                // Bail early if muted — don't let delayed callback restart audio
                if (introMuted) return;
                if (TomTTSClient.isBeyondRange(introTvPos, true)) {
                    stopIntro();
                    return;
                }

                // The volume is reread from config when the callback fires rather than taken from
                // the argument, so a change made during the beeps applies.
                final float vol = ClientConfig.getAlertVolume();
                if (vol <= 0f) return;
                byte[] pcm = generateSineWavePcm(FREQUENCY_HZ, DEFAULT_DURATION_SEC, SAMPLE_RATE);
                mc.execute(() -> {
                    if (introGeneration.get() != gen || !introActive) return;
                    playPcmOnMainThread(pcm, SAMPLE_RATE, introMuted ? 0f : vol);
                });
            });
    }

    /** @return true while intro audio is scheduled or playing. */
    public static boolean isIntroActive() {
        return introActive;
    }

    /**
     * Immediately cancels any pending tone callbacks AND stops any
     * currently-playing AL audio source.  Safe to call from any thread.
     */
    public static void stopIntro() {
        // Bumping the generation makes a pending delayed tone callback discard itself.
        introGeneration.incrementAndGet();
        introActive    = false;
        introEndsAtMs  = 0L;
        introTvPos     = null;
        // Dispatch AL + sound cleanup onto the game thread
        Minecraft.getInstance().execute(() -> {
            stopBeepsOnMainThread();
            stopOnMainThread();
        });
    }

    /**
     * Set introMuted flag and update the playing AL source gain immediately.
     */
    public static void setIntroMuted(boolean muted) {
        // The flag is set on the calling thread before any queued task, so a delayed callback that
        // fires in between already sees the mute.
        introMuted = muted;
        if (muted) {
            Minecraft.getInstance().execute(() -> {
                // Stop any playing eas_alert sound instance
                stopBeepsOnMainThread();
                // Also silence the active AL source in case it's currently mid-playback
                if (activeSource != 0) {
                    try { AL10.alSourcef(activeSource, AL10.AL_GAIN, 0f); } catch (Throwable ignored) {}
                }
            });
        } else {
            // Restore gain immediately when unmuting mid-playback
            onVolumeChanged(ClientConfig.getAlertVolume());
        }
    }

    /**
     * Called once per client tick.
     * Ends the intro when its time limit expires, or stops it when out of range.
     */
    public static void onClientTick() {
        if (!introActive) return;
        // After the time limit the state is cleared but sounds are left to finish on their own.
        if (System.currentTimeMillis() > introEndsAtMs) {
            // Audio should be done — clear state without stopping sounds
            introActive = false;
            introTvPos  = null;
            return;
        }
        // Check if player moved out of range during the intro
        if (TomTTSClient.isBeyondRange(introTvPos, true)) {
            stopIntro();
        }
    }

    // ══════════════════════════════════════════════════════════════════════════

    /** Stop the playing eas_alert sound instance. */
    private static void stopBeepsOnMainThread() {
        try {
            Minecraft.getInstance().getSoundManager().stop(
                RegistryHandler.EAS_ALERT.get().getLocation(),
                SoundSource.PLAYERS);
        } catch (Throwable ignored) {}
    }

    private static void playPcmOnMainThread(byte[] pcm, int sampleRate, float volume) {
        try {
            // Stopping first keeps at most one tone source and buffer alive. A second play()
            // replaces the first tone.
            stopOnMainThread(); // ensure single instance

            activeSource = AL10.alGenSources();
            activeBuffer = AL10.alGenBuffers();

            ByteBuffer bb = MemoryUtil.memAlloc(pcm.length);
            bb.put(pcm).flip();

            AL10.alBufferData(activeBuffer, AL10.AL_FORMAT_MONO16, bb, sampleRate);
            // OpenAL copies the data in alBufferData, so the native buffer can be freed straight
            // away.
            MemoryUtil.memFree(bb);

            AL10.alSourcei(activeSource, AL10.AL_BUFFER, activeBuffer);
            AL10.alSourcef(activeSource, AL10.AL_GAIN, volume);
            // Listener-relative at the origin with rolloff 0 means the tone is equally loud
            // wherever the player stands.
            AL10.alSourcei(activeSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);

            // Center-of-head: listener-relative at the origin, no distance rolloff
            AL10.alSource3f(activeSource, AL10.AL_POSITION, 0f, 0f, 0f);
            AL10.alSourcef(activeSource, AL10.AL_ROLLOFF_FACTOR, 0f);

            AL10.alSourcePlay(activeSource);
        } catch (Throwable t) {
            EASAddon.LOGGER.error("[AttentionTone] Failed to play tone", t);
            // This releases whichever handle was already created before the failure.
            stopOnMainThread();
        }
    }

    private static void stopOnMainThread() {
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

    /**
     * Generate a 16-bit mono sine tone:
     * - Starts with tiny fade-in
     * - Ends with tiny fade-out
     */
    private static byte[] generateSineWavePcm(float freq, float durationSec, int sampleRate) {
        // There is always at least one sample. For example, 4.0 s × 44100 = 176400 samples, which
        // is 352800 bytes.
        int totalSamples = Math.max(1, Math.round(durationSec * sampleRate));
        // 0.02 × 44100 = 882 fade samples at each end. For very short tones the check below halves
        // the total instead.
        int fadeSamples  = Math.max(1, Math.round(FADE_SEC * sampleRate));

        // Safety: ensure fade fits; if duration is very short, reduce fade
        if (fadeSamples * 2 > totalSamples) fadeSamples = totalSamples / 2;

        byte[] out = new byte[totalSamples * 2]; // 16-bit mono
        // This is the phase step per sample: 2π × 1050 / 44100 ≈ 0.1496 rad, so exactly 42 samples
        // per cycle.
        final double step = (2.0 * Math.PI) * freq / sampleRate;
        // The peak |s × amp × env| is at most 23000, below 32767, so the short cast below never
        // wraps.
        final double amp = 23000.0; // ~70% full scale

        for (int i = 0; i < totalSamples; i++) {
            double s = Math.sin(i * step);

            // Smooth fade-in/out using a half-cosine for warmer edges
            float env = 1.0f;
            if (i < fadeSamples) {
                env = (float) (0.5 - 0.5 * Math.cos(Math.PI * i / fadeSamples)); // 0→1
            } else if (i >= totalSamples - fadeSamples) {
                // j reaches 0 on the last sample, so both the first and the last sample have an
                // envelope of 0.
                int j = (totalSamples - 1) - i; // 0 at end - fade
                env = (float) (0.5 - 0.5 * Math.cos(Math.PI * j / fadeSamples)); // 1→0
            }

            short sample16 = (short) Math.round(s * amp * env);

            // little-endian
            out[i * 2]     = (byte)(sample16 & 0xFF);
            // The low byte is written first, so each sample occupies two bytes in little-endian
            // order.
            out[i * 2 + 1] = (byte)((sample16 >> 8) & 0xFF);
        }
        return out;
    }
}
