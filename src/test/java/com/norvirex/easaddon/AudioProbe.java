package com.norvirex.easaddon;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.junit.jupiter.api.Assumptions;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;

/** Test probe for the client's audio: what OpenAL holds for a class's playing source, and the game's output and log. */
public final class AudioProbe {
    private AudioProbe() {}

    /** The launcher opens OpenAL at start; with no device (no ALSOFT_CONF=alsoft.conf here) the playback checks are skipped. */
    public static void needOpenAL() {
        Game.host();
        Assumptions.assumeTrue(ALC10.alcGetCurrentContext() != 0L, "no OpenAL device: run the tests with ALSOFT_CONF=alsoft.conf");
    }

    /** The OpenAL source that AttentionToneClient or TomTTSClient plays now (0 = none). */
    public static int source(Class<?> owner) {
        try {
            Field f = owner.getDeclaredField("activeSource");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean playing(Class<?> owner) {
        int s = source(owner);
        return s != 0 && AL10.alGetSourcei(s, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    public static float gain(Class<?> owner) { return AL10.alGetSourcef(source(owner), AL10.AL_GAIN); }

    /** Size in bytes and sample rate of the PCM in the playing source's buffer. */
    public static int[] buffer(Class<?> owner) {
        int b = AL10.alGetSourcei(source(owner), AL10.AL_BUFFER);
        return new int[] {AL10.alGetBufferi(b, AL10.AL_SIZE), AL10.alGetBufferi(b, AL10.AL_FREQUENCY)};
    }

    /**
     * Runs the host lines, then lets the game run ("wait 100") until done holds for what was printed and logged
     * (standard output and the log on standard error), or ms pass. Returns that text.
     */
    public static String until(Predicate<String> done, long ms, String... lines) {
        return until(done, ms, () -> Game.run(lines));
    }

    /** The same after an action of the test's own. */
    public static String until(Predicate<String> done, long ms, Runnable action) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(tee(out, seen));
        System.setErr(tee(err, seen));
        try {
            action.run();
            for (long end = System.currentTimeMillis() + ms; !done.test(text(seen)) && System.currentTimeMillis() < end; ) Game.run("wait 100");
            return text(seen);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    /** Waits for the mod's background thread with this name to end. */
    public static void join(String thread, long ms) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join(ms);
    }

    private static String text(ByteArrayOutputStream b) {
        synchronized (b) { return b.toString(StandardCharsets.UTF_8); }
    }

    private static PrintStream tee(PrintStream a, ByteArrayOutputStream b) {
        return new PrintStream(new OutputStream() {
            @Override public void write(int c) { a.write(c); synchronized (b) { b.write(c); } }
        }, true, StandardCharsets.UTF_8);
    }
}
