// Stand-in for Minecraft's RandomState: the seeded noises of one level, here just its climate sampler.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final Climate.Sampler sampler;

    public RandomState(long seed) { this.sampler = Climate.Sampler.create(seed); }
    public Climate.Sampler sampler() { return sampler; }
}
