// Stand-in for Minecraft's MultiNoiseBiomeSource: picks a vanilla biome from the sampled climate by plain thresholds
// (oceans and coasts by continentalness, rivers along a weirdness band, peaks by erosion, the rest by temperature
// and humidity).
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final Map<ResourceKey<Biome>, Holder<Biome>> holders = new HashMap<>();

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return holders.computeIfAbsent(pick(sampler.sample(x, y, z)), k -> new Holder.Reference<>(k, new Biome()));
    }

    static ResourceKey<Biome> pick(Climate.TargetPoint p) {
        double t = p.temperature(), h = p.humidity(), c = p.continentalness(), e = p.erosion();
        boolean cold = t < -0.45, hot = t > 0.45;
        if (c < -0.3) return cold ? Biomes.FROZEN_OCEAN : c < -0.6 ? Biomes.DEEP_OCEAN : hot ? Biomes.WARM_OCEAN : Biomes.OCEAN;
        if (c < -0.25) return cold ? Biomes.SNOWY_BEACH : Biomes.BEACH;
        if (Math.abs(p.weirdness()) < 0.035 && e < 0.45) return cold ? Biomes.FROZEN_RIVER : Biomes.RIVER;
        if (e > 0.45) return cold || t < -0.2 ? Biomes.SNOWY_SLOPES : Biomes.STONY_PEAKS;
        if (hot) return h < -0.1 ? (e < -0.4 ? Biomes.BADLANDS : Biomes.DESERT) : h > 0.35 ? Biomes.JUNGLE : Biomes.SAVANNA;
        if (cold) return h > 0.1 ? Biomes.TAIGA : Biomes.SNOWY_PLAINS;
        if (h > 0.45 && c < 0.1) return Biomes.SWAMP;
        if (t < -0.2 && h > 0) return Biomes.TAIGA;
        return h > 0.1 ? Biomes.FOREST : Biomes.PLAINS;
    }
}
