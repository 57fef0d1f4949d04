// Stand-in for Minecraft's Climate: a sampler of climate noises (temperature, humidity, continentalness, erosion,
// weirdness) built from a world seed with simplex noise.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public final class Climate {
    private Climate() {}

    /** Climate values at one position, each roughly in [-1, 1]. */
    public record TargetPoint(double temperature, double humidity, double continentalness, double erosion, double weirdness) {}

    public record Sampler(SimplexNoise temperature, SimplexNoise humidity, SimplexNoise continentalness,
                          SimplexNoise erosion, SimplexNoise weirdness) {
        public static Sampler create(long seed) {
            LegacyRandomSource r = new LegacyRandomSource(seed);
            return new Sampler(new SimplexNoise(r), new SimplexNoise(r), new SimplexNoise(r), new SimplexNoise(r), new SimplexNoise(r));
        }

        /** x, y, z are quart coordinates; y plays no part in this flat climate. */
        public TargetPoint sample(int x, int y, int z) {
            return new TargetPoint(octaves(temperature, x, z, 220), octaves(humidity, x, z, 180),
                    octaves(continentalness, x, z, 420), octaves(erosion, x, z, 150), octaves(weirdness, x, z, 260));
        }

        private static double octaves(SimplexNoise n, int x, int z, double scale) {
            return (n.getValue(x / scale, z / scale) + 0.5 * n.getValue(x * 2 / scale, z * 2 / scale)) / 1.5;
        }
    }
}
