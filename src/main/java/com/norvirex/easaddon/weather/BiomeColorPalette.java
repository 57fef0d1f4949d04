package com.norvirex.easaddon.weather;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Maps biome resource names to representative ARGB colors for
 * map visualization.
 */
public final class BiomeColorPalette {

    private BiomeColorPalette() {} // static only

    // Ocean/Water
    public static final int COLOR_OCEAN     = 0xFF1B3A66;
    public static final int COLOR_RIVER     = 0xFF3060A0;
    // Beach
    public static final int COLOR_BEACH     = 0xFFE8D592; // warm sand
    // Desert
    public static final int COLOR_DESERT    = 0xFFD9BE6F; // sandy yellow
    public static final int COLOR_BADLANDS  = 0xFFB05E3A; // red clay
    // Grassland
    public static final int COLOR_PLAINS   = 0xFF6FA84C;
    public static final int COLOR_SAVANNA  = 0xFFA0A04A; // olive green
    // Forest/Woods
    public static final int COLOR_FOREST   = 0xFF3C7030; // temperate green
    public static final int COLOR_JUNGLE   = 0xFF2E6B20; // dark jungle green
    public static final int COLOR_TAIGA    = 0xFF48684A; // grey-green forest
    // Contrast
    public static final int COLOR_SNOW     = 0xFFE0ECF0; // icy white
    public static final int COLOR_MOUNTAIN = 0xFF7A7A7A; // grey mountain
    public static final int COLOR_SWAMP    = 0xFF4A6040; // muddy swamp green
    public static final int COLOR_MUSHROOM = 0xFFA04048; // mushroom red
    // Misc
    public static final int COLOR_NETHER   = 0xFF7A2020; // crimson
    public static final int COLOR_END      = 0xFFC0C0E0; // pale lavender
    /**
     * Used only for keyless holders and a null path. Unmatched names fall back to the plains
     * color, not to this.
     */
    public static final int COLOR_UNKNOWN  = 0xFF505050; // dark grey

    /**
     * Get the color for a biome Holder. Returns fallback color if the biome has no key.
     */
    public static int biomeToColor(Holder<Biome> biome) {
        ResourceLocation id = biome.unwrapKey()
            .map(k -> k.location())
            .orElse(null);
        // A holder with no registry key gets grey.
        if (id == null) return COLOR_UNKNOWN;
        // Only the path is matched, so the namespace is ignored and modded biomes are colored by
        // keyword too.
        return pathToColor(id.getPath());
    }

    /**
     * Convert a biome path (e.g. "minecraft:plains" path is "plains") to a color.
     */
    public static int pathToColor(String path) {
        // First match wins, so the order of these checks decides names with several keywords. For
        // example "frozen_river" is river, "snowy_beach" is beach and "frozen_ocean" is ocean.
        if (path == null) return COLOR_UNKNOWN;

        // Nether
        if (path.contains("nether")) return COLOR_NETHER;

        // End
        if (path.contains("end")) return COLOR_END;

        // Mushroom fields
        if (path.contains("mushroom")) return COLOR_MUSHROOM;

        // Ocean variations (deep dark, warm, cold, frozen, etc.)
        if (path.contains("ocean") || path.equals("deep_dark")) return COLOR_OCEAN;

        // River
        if (path.contains("river")) return COLOR_RIVER;

        // Beach / Shore
        if (path.contains("beach") || path.contains("shore")) return COLOR_BEACH;

        // Desert / Badlands / Mesa
        if (path.contains("badlands") || path.contains("mesa")) return COLOR_BADLANDS;
        // Badlands is tested before desert, so a path containing both keywords gets the clay
        // color.
        if (path.contains("desert")) return COLOR_DESERT;

        // Savanna
        if (path.contains("savanna")) return COLOR_SAVANNA;

        // Jungle / Bamboo
        if (path.contains("jungle") || path.contains("bamboo")) return COLOR_JUNGLE;

        // Frozen / Ice / Snowy / Cold (catch-all for icy biomes)
        if (path.contains("snowy") || path.contains("frozen") || path.contains("ice")
                || path.contains("cold")) {
            // Icy keywords are tested before swamp, taiga, forest and mountain, so "snowy_taiga",
            // "snowy_slopes" and "frozen_peaks" all get the snow color.
            return COLOR_SNOW;
        }

        // Swamp / Mangrove
        if (path.contains("swamp") || path.contains("mangrove")) return COLOR_SWAMP;

        // Taiga
        if (path.contains("taiga")) return COLOR_TAIGA;

        // Forest / Dark forest / Grove / Birch / Flower forest
        if (path.contains("forest") || path.contains("grove") || path.contains("birch")
                || path.contains("wooded")) {
            return COLOR_FOREST;
        }

        // Mountain / Peaks / Slopes / Cliffs (non-badlands mountains)
        if (path.contains("mountain") || path.contains("peaks") || path.contains("slopes")
                || path.contains("cliffs")) {
            return COLOR_MOUNTAIN;
        }

        // Plains / Meadow / Sunflower plains
        if (path.contains("plains") || path.contains("meadow") || path.contains("sunflower")) {
            // Unmatched paths fall through to the same plains color, so unknown biomes look
            // exactly like plains.
            return COLOR_PLAINS;
        }

        // Default: temperate green
        return COLOR_PLAINS;
    }
}
