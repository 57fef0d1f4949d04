// Stand-in for Minecraft's BiomeSource: answers the biome at a quart (4-block) position.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** x, y, z are quart coordinates (block >> 2). */
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
