/*
 * Tests of the EAS intro: the first two drive the game with Game.run commands and read OpenAL
 * state through AudioProbe, and they are skipped when there is no OpenAL device. Each ends with
 * "speak stop" in a finally block, so the next test starts silent. The last test calls the private
 * sine generator by reflection and checks its length, frequency, peak and silent ends.
 */
package com.norvirex.easaddon;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** The EAS alert sound, then the 1050 Hz NWR attention tone through OpenAL. */
class AttentionToneTest {

    @Test
    void alertPlaysTheBeepsThenAfter5150msTheToneThroughOpenAL() {
        AudioProbe.needOpenAL();
        try {
            // After 4500 ms the beeps are still running, so no source may exist yet; the tone is
            // then awaited in 650 ms steps for up to 3000 ms.
            String out = Game.run("speak stop", "alert tv 3", "tick", "wait 4500", "tick");
            assertTrue(out.contains("[sound] easaddon:eas_alert volume=1.00"), out);
            assertTrue(AttentionToneClient.isIntroActive());
            assertEquals(0, AudioProbe.source(AttentionToneClient.class), "no tone before the beeps end");
            AudioProbe.until(s -> AudioProbe.playing(AttentionToneClient.class), 3000, "wait 650");
            assertTrue(AudioProbe.playing(AttentionToneClient.class));
            // 352800 bytes is 4 s × 44100 samples × 2 bytes per 16-bit mono sample.
            assertArrayEquals(new int[] {352800, 44100}, AudioProbe.buffer(AttentionToneClient.class), "4 s of 16-bit mono at 44.1 kHz");
        } finally {
            Game.run("speak stop");
        }
    }

    @Test
    void aStopArrivingWhileTheDelayedToneIsQueuedKeepsItSilent() throws Exception {
        AudioProbe.needOpenAL();
        try {
            Game.run("speak stop", "alert tv 3", "tick");
            // 5600 ms lies past the 5150 ms delay, so the tone is queued on the game thread but
            // has not yet played when the stop arrives.
            Thread.sleep(5600); // the delayed callback has queued the tone; the game thread has not run it yet
            Game.run("speak stop");
            assertFalse(AttentionToneClient.isIntroActive());
            assertEquals(0, AudioProbe.source(AttentionToneClient.class), "no tone after the stop");
        } finally {
            Game.run("speak stop");
        }
    }

    @Test
    void tonePcmIsFourSecondsOf1050HzWithSilentEdges() throws Exception {
        Method m = AttentionToneClient.class.getDeclaredMethod("generateSineWavePcm", float.class, float.class, int.class);
        m.setAccessible(true);
        byte[] pcm = (byte[]) m.invoke(null, AttentionToneClient.FREQUENCY_HZ, AttentionToneClient.DEFAULT_DURATION_SEC, 44100);
        assertEquals(4 * 44100 * 2, pcm.length);
        int crossings = 0, peak = 0;
        short prev = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            // The low byte is masked to stay unsigned, while the high byte keeps its sign through
            // the shift, which rebuilds a signed little-endian sample.
            short s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if (prev < 0 && s >= 0) crossings++;
            peak = Math.max(peak, Math.abs(s));
            prev = s;
        }
        // A 1050 Hz tone has one rising zero crossing per cycle, 4200 in 4 s, with 2 allowed
        // either way for the edges.
        assertEquals(4 * 1050, crossings, 2, "rising zero crossings of a 1050 Hz tone in 4 s");
        assertTrue(peak > 22000 && peak <= 23000, "peak " + peak);
        // Both bytes of the first and last sample are zero only when the sample is exactly zero.
        assertEquals(0, pcm[0] | pcm[1]);
        assertEquals(0, pcm[pcm.length - 2] | pcm[pcm.length - 1]);
    }
}
