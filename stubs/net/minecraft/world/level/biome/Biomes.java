// Stand-in for Minecraft's Biomes: keys of the vanilla biomes the stand-in overworld produces.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only some vanilla biome keys; the game's class lists every vanilla biome.
 */
public final class Biomes {
    private Biomes() {}
    public static final ResourceKey<Biome> PLAINS = key("plains"), FOREST = key("forest"), TAIGA = key("taiga"),
            SNOWY_PLAINS = key("snowy_plains"), DESERT = key("desert"), BADLANDS = key("badlands"),
            SAVANNA = key("savanna"), JUNGLE = key("jungle"), SWAMP = key("swamp"), STONY_PEAKS = key("stony_peaks"),
            SNOWY_SLOPES = key("snowy_slopes"), BEACH = key("beach"), SNOWY_BEACH = key("snowy_beach"),
            RIVER = key("river"), FROZEN_RIVER = key("frozen_river"), OCEAN = key("ocean"),
            DEEP_OCEAN = key("deep_ocean"), FROZEN_OCEAN = key("frozen_ocean"), WARM_OCEAN = key("warm_ocean");

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(path));
    }
}
