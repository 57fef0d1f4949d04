// Stand-in for Minecraft's LegacyRandomSource: the 48-bit linear congruential generator (same steps as java.util.Random).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private static final long MULT = 0x5DEECE66DL, ADD = 0xBL, MASK = (1L << 48) - 1;
    private long seed;

    public LegacyRandomSource(long seed) { setSeed(seed); }

    @Override public void setSeed(long seed) { this.seed = (seed ^ MULT) & MASK; }

    private int next(int bits) {
        // This stub never checks for concurrent use, unlike Minecraft's LegacyRandomSource, which
        // throws when two threads advance the seed at once.
        seed = (seed * MULT + ADD) & MASK;
        return (int) (seed >>> (48 - bits));
    }

    @Override public int nextInt() { return next(32); }

    @Override public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
        int bits, val;
        do { bits = next(31); val = bits % bound; } while (bits - val + (bound - 1) < 0);
        return val;
    }

    @Override public long nextLong() { return ((long) next(32) << 32) + next(32); }
    @Override public boolean nextBoolean() { return next(1) != 0; }
    @Override public float nextFloat() { return next(24) / (float) (1 << 24); }
    @Override public double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }
}
