package com.norvirex.easaddon.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Identity helpers for PMWeather's blocks.
 *
 * ALL CALLS ARE REFLECTIVE/REGISTRY-ID. PMWeather is optional, so this class never references
 * PMWeather block classes directly. Every PMWeather class is resolved via {@link Class#forName}
 * inside a try/catch, and a missing class simply makes the matching checks fall back to the
 * registry id (or return false).
 */
public final class PMWeatherBlocks {

    // Registry ids. Comparing on the id means no compile-time reference to a PMWeather class is needed.
    public static final ResourceLocation WEATHER_STATION_ID =
            ResourceLocation.fromNamespaceAndPath("pmweather", "metar");
    /**
     * The linked METAR has its own id, separate from the weather station's "metar" id.
     */
    public static final ResourceLocation LINKED_METAR_ID =
            ResourceLocation.fromNamespaceAndPath("pmweather", "linked_metar");
    public static final ResourceLocation TORNADO_SENSOR_ID =
            ResourceLocation.fromNamespaceAndPath("pmweather", "tornado_sensor");
    public static final ResourceLocation RADAR_ID =
            ResourceLocation.fromNamespaceAndPath("pmweather", "radar");

    // Resolved once; {@code null} means the class is absent.
    private static final Class<?> WEATHER_STATION_CLS = forName("dev.protomanly.pmweather.block.WeatherStationBlock");
    /**
     * Each lookup runs once during class initialisation; a missing class leaves null and is never
     * retried.
     */
    private static final Class<?> METAR_CLS = forName("dev.protomanly.pmweather.block.MetarBlock");
    private static final Class<?> TORNADO_SENSOR_CLS = forName("dev.protomanly.pmweather.block.TornadoSensorBlock");
    private static final Class<?> RADAR_CLS = forName("dev.protomanly.pmweather.block.RadarBlock");

    private PMWeatherBlocks() {}

    /**
     * Only ClassNotFoundException is caught; other linkage errors still propagate from class
     * initialisation.
     */
    private static Class<?> forName(String fqn) {
        try {
            return Class.forName(fqn);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /** Does this block have the given registry id? Never throws; an unresolvable registry yields false. */
    private static boolean idMatches(Block block, ResourceLocation id) {
        if (block == null) return false;
        try {
            // Catching Throwable covers a registry that is not ready or a block with no key, both
            // read as no match.
            return BuiltInRegistries.BLOCK.getKey(block).equals(id);
        } catch (Throwable ignored) {
            return false; // Registry lookup failed; treat as no-match.
        }
    }

    // ---- Identity (id, then resolved-class fallback) ----

    /**
     * Is this a PMWeather weather station? Matches the {@code metar} id, then an instance of
     * {@code WeatherStationBlock}; only when that class is absent does a {@code MetarBlock} instance count.
     */
    public static boolean isWeatherStation(Block block) {
        if (block == null) return false;
        // The id is checked before the class, so a station is matched by id even when its class
        // did not resolve.
        if (idMatches(block, WEATHER_STATION_ID)) return true;
        if (WEATHER_STATION_CLS != null && WEATHER_STATION_CLS.isInstance(block)) return true;
        // Fallback only: if WeatherStationBlock doesn't exist, MetarBlock is the station.
        return WEATHER_STATION_CLS == null && METAR_CLS != null && METAR_CLS.isInstance(block);
    }

    public static boolean isWeatherStation(BlockState state) {
        return state != null && isWeatherStation(state.getBlock());
    }

    /**
     * A PMWeather linked METAR: matches the {@code linked_metar} id, or, when {@code WeatherStationBlock}
     * exists, any {@code MetarBlock} instance.
     */
    public static boolean isLinkedMetar(Block block) {
        if (block == null) return false;
        if (idMatches(block, LINKED_METAR_ID)) return true;
        // The MetarBlock class only counts as a linked METAR when WeatherStationBlock also
        // resolved.
        return WEATHER_STATION_CLS != null && METAR_CLS != null && METAR_CLS.isInstance(block);
    }

    /** A weather station or a linked METAR. */
    public static boolean isMetarLike(Block block) {
        return isWeatherStation(block) || isLinkedMetar(block);
    }

    public static boolean isMetarLike(BlockState state) {
        return state != null && isMetarLike(state.getBlock());
    }

    public static boolean isTornadoSensor(Block block) {
        if (block == null) return false;
        // Unlike the station check, the class is tested before the id here.
        if (TORNADO_SENSOR_CLS != null && TORNADO_SENSOR_CLS.isInstance(block)) return true;
        return idMatches(block, TORNADO_SENSOR_ID);
    }

    public static boolean isTornadoSensor(BlockState state) {
        return state != null && isTornadoSensor(state.getBlock());
    }

    /** Is this a PMWeather radar? Matches an instance of the resolved {@code RadarBlock} class, then the {@code radar} id. */
    public static boolean isRadar(Block block) {
        if (block == null) return false;
        if (RADAR_CLS != null && RADAR_CLS.isInstance(block)) return true;
        return idMatches(block, RADAR_ID);
    }

    public static boolean isRadar(BlockState state) {
        return state != null && isRadar(state.getBlock());
    }

    /**
     * Is PMWeather present? True when at least one of the radar, weather station or METAR block
     * classes resolved.
     */
    public static boolean isPMWeatherPresent() {
        // The tornado sensor class is not part of this check.
        return RADAR_CLS != null || WEATHER_STATION_CLS != null || METAR_CLS != null;
    }

    // ---- Radar range ----

    /**
     * Is this radar fitted with PMWeather's range upgrade module? Looks for the
     * {@code ModBlocks.RANGE_UPGRADE_MODULE} block anywhere in the 3x3x3 cube around the radar.
     * Returns false if the block can't be resolved.
     */
    public static boolean hasRangeUpgrade(BlockGetter level, BlockPos radarPos) {
        if (level == null || radarPos == null) return false;
        try {
            // Resolved on every call rather than cached, so an absent ModBlocks class costs a
            // failed lookup each time.
            Class<?> modBlocks = Class.forName("dev.protomanly.pmweather.block.ModBlocks");
            Object deferred = modBlocks.getField("RANGE_UPGRADE_MODULE").get(null);
            if (deferred == null) return false;
            // The field holds a deferred holder; its get() yields the registered Block.
            Block upgrade = (Block) deferred.getClass().getMethod("get").invoke(deferred);
            if (upgrade == null) return false;

            // Scans all 27 positions from -1 to +1 on each axis, including the radar's own
            // position.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (level.getBlockState(radarPos.offset(dx, dy, dz)).is(upgrade)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            // Block class, field or holder unavailable: treat as no upgrade.
            return false;
        }
    }

    /**
     * Display radar range in blocks: 8192 with a range upgrade, otherwise 2048.
     */
    public static double radarDisplayRange(BlockGetter level, BlockPos radarPos) {
        // For example, a radar with no upgrade module in its 3x3x3 cube shows 2048 blocks, and one
        // with the module shows 8192.
        return hasRangeUpgrade(level, radarPos)
                ? 8192.0
                : 2048.0;
    }

    /**
     * Is the running PMWeather 0.17 or newer? Detected by the resolved {@code WeatherStationBlock} class.
     */
    public static boolean isPMWeather017OrNewer() {
        // Version detection rests only on whether WeatherStationBlock resolved.
        return WEATHER_STATION_CLS != null;
    }
}
