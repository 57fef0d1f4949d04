package com.norvirex.easaddon.spc;

import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.county.County;
import com.norvirex.easaddon.county.CountyManager;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.RiskPolygon;
import com.norvirex.easaddon.spc.data.SPCStationData;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.util.LogHelper;
import com.norvirex.easaddon.util.PMWeatherBlocks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * SPC Manager - Singleton that manages all SPC stations and their outlooks.
 * Uses persistent SavedData for world storage.
 */
public class SPCManager {

    private static SPCManager instance;

    // Station key -> SPCStationData
    private final Map<String, SPCStationData> stations;

    // Server level reference for persistence
    private ServerLevel serverLevel;

    private static final int CLUSTER_DISTANCE = 100;
    private static final int MIN_CLUSTER_SIZE = 3;

    private SPCManager() {
        this.stations = new ConcurrentHashMap<>();
    }

    /**
     * Created lazily on first use and kept for the whole process. initialize decides which world's
     * stations it holds.
     */
    public static SPCManager getInstance() {
        if (instance == null) {
            instance = new SPCManager();
        }
        return instance;
    }

    /**
     * Initialize the manager with a server level for persistence.
     */
    public void initialize(ServerLevel level) {
        // Reloads whenever the level changes or no stations are held. For a world with zero
        // stations this means every call reads the saved data again.
        if (this.serverLevel == level && !stations.isEmpty()) {
            return; // Already initialized
        }

        this.serverLevel = level;
        SPCSavedData savedData = SPCSavedData.get(level);
        // Clearing first makes the in-memory map mirror the saved data exactly, dropping stations
        // from a previous world.
        stations.clear();
        stations.putAll(savedData.getAllStations());
        LogHelper.info("SPCManager initialized with {} stations", stations.size());
    }

    /**
     * Save all stations to persistent storage.
     */
    public void save() {
        // Does nothing until initialize has supplied a level, so changes made earlier are kept
        // only in memory.
        if (serverLevel != null) {
            SPCSavedData savedData = SPCSavedData.get(serverLevel);
            savedData.setAllStations(stations);
            savedData.setDirty();
        }
    }

    // ==================== Station Management ====================

    /**
     * Register a new SPC station.
     */
    public boolean registerStation(String stationName, BlockPos pos, String dimension, int jurisdictionRadius) {
        // The key combines the dimension and the packed block position, so the same coordinates in
        // two dimensions are separate stations.
        String key = getStationKey(pos, dimension);
        if (stations.containsKey(key)) {
            return false; // Station already exists at this location
        }

        SPCStationData data = new SPCStationData(stationName, pos, dimension, jurisdictionRadius);
        stations.put(key, data);
        save(); // Persist to disk
        LogHelper.info("Registered SPC station: {} at {}", stationName, pos);
        return true;
    }

    /**
     * Unregister an SPC station.
     */
    public boolean unregisterStation(BlockPos pos, String dimension) {
        String key = getStationKey(pos, dimension);
        SPCStationData removed = stations.remove(key);
        if (removed != null) {
            save(); // Persist to disk
            return true;
        }
        return false;
    }

    /**
     * Get station at a position.
     */
    public SPCStationData getStation(BlockPos pos, String dimension) {
        return stations.get(getStationKey(pos, dimension));
    }

    /**
     * Get station by name.
     */
    public SPCStationData getStationByName(String name) {
        for (SPCStationData station : stations.values()) {
            // The match is case-insensitive. With duplicate names, whichever the map yields first
            // is returned.
            if (station.getStationName().equalsIgnoreCase(name)) {
                return station;
            }
        }
        return null;
    }

    /**
     * Get all stations.
     */
    public List<SPCStationData> getAllStations() {
        // The copy lets callers iterate while stations are added or removed.
        return new ArrayList<>(stations.values());
    }

    /**
     * Get all stations in a dimension.
     */
    public List<SPCStationData> getStationsInDimension(String dimension) {
        List<SPCStationData> result = new ArrayList<>();
        for (SPCStationData station : stations.values()) {
            if (station.getDimension().equals(dimension)) {
                result.add(station);
            }
        }
        return result;
    }

    /**
     * Calculate effective radius for a station based on jurisdiction mode.
     * Uses direct town-to-station association when available,
     * otherwise falls back to position-based logic.
     */
    public int calculateEffectiveRadius(SPCStationData station) {
        int baseRadius = station.getJurisdictionRadius();
        String dimension = station.getDimension();
        BlockPos stationPos = station.getStationPos();

        try {
            TownManager townManager = TownManager.getInstance();
            List<Town> dimensionTowns = townManager.getTownsInDimension(dimension);

            if (dimensionTowns.isEmpty()) {
                return baseRadius;
            }

            // Find towns associated with this NWS office (if field exists)
            List<Town> associatedTowns = new ArrayList<>();

            for (Town town : dimensionTowns) {
                // Check if town has getNwsOffice method and matches this station
                try {
                    // The first town whose class lacks getNwsOffice, or whose call throws, ends
                    // the whole scan. Towns after it are never checked for an explicit
                    // association.
                    Method getNwsMethod = town.getClass().getMethod("getNwsOffice");
                    String nwsOffice = (String) getNwsMethod.invoke(town);
                    if (nwsOffice != null && nwsOffice.equalsIgnoreCase(station.getStationName())) {
                        associatedTowns.add(town);
                        LogHelper.info("Town {} explicitly associated with NWS {}", town.getName(), station.getStationName());
                    }
                } catch (NoSuchMethodException e) {
                    // Method doesn't exist, continue with position-based logic
                    break;
                } catch (Exception e) {
                    break;
                }
            }

            // If no direct associations found, use position-based logic
            if (associatedTowns.isEmpty()) {
                // Find if there's a town at/near the station (it's an NWS office)
                Town nwsTown = null;
                for (Town town : dimensionTowns) {
                    // Only an NWS-office town whose center lies within 10 blocks (horizontal
                    // distance) of the station is treated as this station's own office.
                    if (!town.isNWSOffice()) continue;
                    BlockPos townCenter = town.getCenterPos();
                    double dist = Math.sqrt(Math.pow(townCenter.getX() - stationPos.getX(), 2) +
                                           Math.pow(townCenter.getZ() - stationPos.getZ(), 2));
                    if (dist < 10) { // If station is within 10 blocks of center, use as NWS
                        nwsTown = town;
                        break;
                    }
                }

                // All non-NWS-office towns are in jurisdiction
                for (Town town : dimensionTowns) {
                    if (!town.isNWSOffice()) {
                        associatedTowns.add(town);
                        LogHelper.info("Town {} (non-NWS) added to jurisdiction of {}", town.getName(), station.getStationName());
                    }
                }
                // Also include the NWS office town if found
                if (nwsTown != null && !associatedTowns.contains(nwsTown)) {
                    associatedTowns.add(nwsTown);
                }
            }

            if (associatedTowns.isEmpty()) {
                return baseRadius;
            }

            // Calculate required radius to cover all associated towns
            int maxRequiredRadius = baseRadius;

            for (Town town : associatedTowns) {
                BlockPos townCenter = town.getCenterPos();
                double distToCenter = Math.sqrt(
                    Math.pow(townCenter.getX() - stationPos.getX(), 2) +
                    Math.pow(townCenter.getZ() - stationPos.getZ(), 2)
                );

                // Required radius to reach the farthest edge of this town
                int requiredRadius = (int) Math.ceil(distToCenter + town.getRadius());
                LogHelper.info("Town {} at distance {}, radius {}, requires coverage of {}",
                    town.getName(), (int)distToCenter, town.getRadius(), requiredRadius);
                if (requiredRadius > maxRequiredRadius) {
                    maxRequiredRadius = requiredRadius;
                }
            }

            // Use the larger of base radius or required radius
            int effectiveRadius = Math.max(baseRadius, maxRequiredRadius);
            LogHelper.info("Effective radius for {}: base={}, towns={}, required to cover all={}",
                station.getStationName(), baseRadius, associatedTowns.size(), effectiveRadius);
            return effectiveRadius;

        } catch (Exception e) {
            LogHelper.warn("Failed to calculate effective radius: {}", e.getMessage());
        }

        // Reached only when the calculation threw; the warning above is the only trace.
        return baseRadius;
    }

    /**
     * Get towns that a station can issue watches on.
     * Uses direct town-to-station association when available,
     * otherwise all non-NWS towns in dimension + the NWS office town.
     */
    public List<Town> getTownsInJurisdiction(SPCStationData station) {
        List<Town> result = new ArrayList<>();
        BlockPos stationPos = station.getStationPos();
        String dimension = station.getDimension();

        try {
            TownManager townManager = TownManager.getInstance();
            List<Town> dimensionTowns = townManager.getTownsInDimension(dimension);

            // First, check for explicit associations
            for (Town town : dimensionTowns) {
                try {
                    Method getNwsMethod = town.getClass().getMethod("getNwsOffice");
                    String nwsOffice = (String) getNwsMethod.invoke(town);
                    if (nwsOffice != null && nwsOffice.equalsIgnoreCase(station.getStationName())) {
                        result.add(town);
                    }
                } catch (NoSuchMethodException e) {
                    // No explicit association, fall through to position-based
                    break;
                } catch (Exception e) {
                    break;
                }
            }

            // If no explicit associations, use position-based logic
            if (result.isEmpty()) {
                // All non-NWS-office towns in jurisdiction
                for (Town town : dimensionTowns) {
                    if (!town.isNWSOffice()) {
                        result.add(town);
                    }
                }
                // Add the NWS office town if found
                for (Town town : dimensionTowns) {
                    if (town.isNWSOffice()) {
                        BlockPos townCenter = town.getCenterPos();
                        double dist = Math.sqrt(Math.pow(townCenter.getX() - stationPos.getX(), 2) +
                                               Math.pow(townCenter.getZ() - stationPos.getZ(), 2));
                        // Same 10-block match as calculateEffectiveRadius, measured horizontally
                        // from the town center.
                        if (dist < 10) {
                            if (!result.contains(town)) {
                                result.add(town);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.warn("Failed to get towns in jurisdiction: {}", e.getMessage());
        }

        return result;
    }

    // ==================== Outlook Generation ====================

    /**
     * Generate an outlook for a station.
     * Queues background generation and returns the station's current outlook,
     * or an empty one if none exists yet.
     * Call generateOutlookAsync for real-time generation with callback.
     */
    public ConvectiveOutlook generateOutlook(SPCStationData station, ConvectiveOutlook.OutlookType type, UUID issuedBy, ServerLevel level) {
        // Queue background generation
        generateOutlookAsync(station, type, issuedBy, level, null);

        // Return the existing outlook while the job runs
        ConvectiveOutlook existing = station.getOutlook(type);
        // The background job queued above does not touch this return value. Callers see the new
        // outlook only through the station once the job finalizes.
        if (existing != null) {
            return existing;
        }

        // Return empty outlook - it will be updated when the job finishes
        return new ConvectiveOutlook(type, station.getStationPos(), station.getDimension(),
            issuedBy, issuedBy == null, station.getStationName());
    }

    /**
     * Generate an outlook synchronously using cached data.
     * Falls back to async generation if no cache exists.
     */
    public ConvectiveOutlook generateOutlookSync(SPCStationData station, ConvectiveOutlook.OutlookType type, UUID issuedBy, ServerLevel level) {
        // Jobs and caches are keyed by station name plus type, so two stations with the same name
        // share one cache entry and one job.
        String cacheKey = station.getStationName() + "_" + type.name();

        // Check if we have a cached risk grid from a recent outlook job
        Map<BlockPos, Float> riskGrid = cachedRiskGrids.get(cacheKey);
        // Any non-empty cached grid is used here whatever its age. The 60-second freshness only
        // applies in sampleRiskGrid and the passive-refresh check.
        if (riskGrid != null && !riskGrid.isEmpty()) {
            long gameTime = level.getGameTime();
            ConvectiveOutlook outlook = new ConvectiveOutlook(type, station.getStationPos(), station.getDimension(),
                issuedBy, issuedBy == null, station.getStationName(), gameTime);

            // Generate risk polygons from cached grid
            int effectiveRadius = calculateEffectiveRadius(station);
            // This must use the same step formula as generateOutlookAsync. Otherwise the neighbour
            // probes in clusterAdjacentPoints fall between cached grid points and every point
            // becomes its own cluster.
            int cachedStep = Math.max(50, (2 * effectiveRadius) / OUTLOOK_GRID_STEPS);
            List<RiskPolygon> polygons = generateNestedRiskPolygons(riskGrid, station, cachedStep);
            for (RiskPolygon polygon : polygons) {
                outlook.addRiskPolygon(polygon);
            }

            station.setOutlook(outlook);
            station.markOutlookUpdated(type, gameTime);
            save();
            LogHelper.info("Generated {} outlook for station {} with {} polygons (updates remaining: {})",
                type, station.getStationName(), polygons.size(), station.getUpdatesRemaining(type, gameTime));
            return outlook;
        }

        // If no cache, do async generation and return empty
        generateOutlookAsync(station, type, issuedBy, level, null);
        ConvectiveOutlook existing = station.getOutlook(type);
        if (existing != null) {
            return existing;
        }

        return new ConvectiveOutlook(type, station.getStationPos(), station.getDimension(),
            issuedBy, issuedBy == null, station.getStationName());
    }

    /**
     * Reflection getDeclaredFields() that returns an empty array instead of
     * throwing when the fields of a class cannot be resolved on the current side,
     * so a caller's listing continues with the remaining classes.
     */
    private static Field[] safeDeclaredFields(Class<?> clazz) {
        try {
            return clazz.getDeclaredFields();
        } catch (Throwable t) {
            LogHelper.info("  <fields of {} unavailable on this side: {}>", clazz.getName(), t.toString());
            return new Field[0];
        }
    }

    /**
     * Debug method to find and inspect PMWeather blocks near a position.
     * Searches for block entities and dumps their field values.
     */
    public void debugMetarBlockFields(ServerLevel level, BlockPos searchCenter, int searchRadius) {
        LogHelper.info("=== PMWeather Block Debug ===");
        LogHelper.info("Player at: {}, searching radius {}", searchCenter, searchRadius);

        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();

        // Search for pmweather block entities
        for (int dx = -searchRadius; dx <= searchRadius; dx++) {
            for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                // Scan full height at this XZ
                for (int dy = minY - searchCenter.getY(); dy <= maxY - searchCenter.getY(); dy++) {
                    BlockPos checkPos = searchCenter.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(checkPos);
                    String regName = state.getBlock().builtInRegistryHolder().key().location().toString();

                    // Check if it's a pmweather metar block
                    if (regName.contains("metar") || regName.contains("pmweather")) {
                        LogHelper.info("Found: {} at {}", regName, checkPos);
                        LogHelper.info("Block class: {}", state.getBlock().getClass().getName());

                        // Get block entity
                        BlockEntity be = level.getBlockEntity(checkPos);
                        if (be != null) {
                            LogHelper.info("BlockEntity actual class: {}", be.getClass().getName());
                            LogHelper.info("BlockEntity superclass: {}", be.getClass().getSuperclass().getName());

                            // Walk the full class hierarchy so inherited fields are listed too
                            LogHelper.info("--- ALL FIELDS ---");
                            // Stops before Object so only the block entity's own hierarchy is
                            // listed.
                            for (Class<?> clazz = be.getClass(); clazz != null && !clazz.equals(Object.class); clazz = clazz.getSuperclass()) {
                                LogHelper.info("Fields from {}", clazz.getName());
                                for (Field field : safeDeclaredFields(clazz)) {
                                    field.setAccessible(true);
                                    try {
                                        Object value = field.get(be);
                                        String valueStr = value != null ? value.toString() : "null";
                                        // Truncate long values
                                        if (valueStr.length() > 200) {
                                            valueStr = valueStr.substring(0, 200) + "...";
                                        }
                                        LogHelper.info("  {} ({}) = {}", field.getName(), field.getType().getSimpleName(), valueStr);

                                        // Check for common array types and dump them
                                        if (value instanceof float[] arr) {
                                            LogHelper.info("    ^ float[]: {}", java.util.Arrays.toString(arr));
                                        }
                                        if (value instanceof int[] arr) {
                                            LogHelper.info("    ^ int[]: {}", java.util.Arrays.toString(arr));
                                        }
                                        // Dump PMWeather objects one level deep
                                        if (value != null && field.getType().getName().startsWith("dev.protomanly")) {
                                            LogHelper.info("    ^ PMWeather object, dumping its fields:");
                                            for (Field subField : safeDeclaredFields(value.getClass())) {
                                                subField.setAccessible(true);
                                                try {
                                                    Object subValue = subField.get(value);
                                                    String subValueStr = subValue != null ? subValue.toString() : "null";
                                                    if (subValueStr.length() > 100) subValueStr = subValueStr.substring(0, 100) + "...";
                                                    LogHelper.info("      {} ({}) = {}", subField.getName(), subField.getType().getSimpleName(), subValueStr);
                                                } catch (Exception e2) {
                                                    LogHelper.info("      {} = <error>", subField.getName());
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogHelper.info("  {} ({}) = <error: {}>", field.getName(), field.getType().getSimpleName(), e.getMessage());
                                    }
                                }
                            }

                            // Also try to find methods
                            LogHelper.info("--- ALL METHODS ---");
                            for (Method method : be.getClass().getDeclaredMethods()) {
                                LogHelper.info("  {}({}) -> {}",
                                    method.getName(),
                                    java.util.Arrays.stream(method.getParameterTypes())
                                        .map(Class::getSimpleName)
                                        .collect(java.util.stream.Collectors.joining(", ")),
                                    method.getReturnType().getSimpleName());
                            }

                            // Try calling getters with no args (common pattern)
                            LogHelper.info("--- TESTING ZERO-ARG METHODS ---");
                            for (Method method : be.getClass().getDeclaredMethods()) {
                                if (method.getParameterCount() == 0 && !method.getReturnType().equals(void.class)) {
                                    method.setAccessible(true);
                                    try {
                                        Object result = method.invoke(be);
                                        String resultStr = result != null ? result.toString() : "null";
                                        if (resultStr.length() > 200) {
                                            resultStr = resultStr.substring(0, 200) + "...";
                                        }
                                        LogHelper.info("  {}() = {}", method.getName(), resultStr);

                                        // Check for risk arrays
                                        if (result instanceof float[] arr) {
                                            LogHelper.info("    ^ float[]: {}", java.util.Arrays.toString(arr));
                                        }
                                    } catch (Exception e) {
                                        LogHelper.info("  {}() = <error: {}>", method.getName(), e.getMessage());
                                    }
                                }
                            }

                            // Only the first matching block that has a block entity is dumped.
                            return; // Found one, stop searching
                        } else {
                            LogHelper.info("Block has no BlockEntity");
                        }
                    }
                }
            }
        }

        LogHelper.info("No pmweather/metar blocks found within {} blocks", searchRadius);
    }

    /**
     * Find PMWeather METAR-like blocks within the station's jurisdiction.
     * Uses PMWeatherBlocks for the block checks.
     */
    private List<BlockPos> findMetarBlocksInRange(ServerLevel level, BlockPos center, int radius) {
        List<BlockPos> metarBlocks = new ArrayList<>();

        if (!PMWeatherBlocks.isPMWeatherPresent()) {
            LogHelper.warn("PMWeather block classes not found");
            return metarBlocks;
        }

        // Use a smaller grid search with cylinder shape (full height, limited XZ)
        int step = Math.max(16, radius / 10);

        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dz = -radius; dz <= radius; dz += step) {
                // Check if within circular radius
                if ((dx * dx + dz * dz) > radius * radius) continue;

                // Sample at multiple Y levels
                for (int dy = -64; dy <= 320; dy += 16) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(checkPos);

                    if (PMWeatherBlocks.isMetarLike(state)) {
                        metarBlocks.add(checkPos);
                    }
                }
            }
        }

        return metarBlocks;
    }

    /**
     * Extract risk data from a metar block entity.
     * Uses reflection to access PMWeather's internal data.
     */
    private float[] extractMetarRiskData(ServerLevel level, BlockPos metarPos, ConvectiveOutlook.OutlookType type) {
        try {
            // Get the metar block entity
            Class<?> metarBEClass = Class.forName("dev.protomanly.pmweather.block.entity.MetarBlockEntity");
            BlockEntity be = level.getBlockEntity(metarPos);
            if (be == null || !metarBEClass.isInstance(be)) {
                return null;
            }

            // Try to find a risk field, checking candidate names in order of priority
            String[] possibleFieldNames;
            switch (type) {
                case DAY1:
                    possibleFieldNames = new String[]{"risk", "riskDay1", "day1Risk", "risk0to24", "riskList"};
                    break;
                case DAY2:
                    possibleFieldNames = new String[]{"riskDay2", "day2Risk", "risk24to48"};
                    break;
                case DAY3:
                    possibleFieldNames = new String[]{"riskDay3", "day3Risk", "risk48to72"};
                    break;
                default:
                    possibleFieldNames = new String[]{"risk"};
            }

            // Names are tried in order, and a field of an unhandled type falls through to the next
            // name. Any error other than a missing field ends the lookup and returns null via the
            // outer catch.
            for (String fieldName : possibleFieldNames) {
                try {
                    java.lang.reflect.Field field = be.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object value = field.get(be);

                    if (value instanceof float[]) {
                        LogHelper.info("Found risk field '{}' as float[] with {} values", fieldName, ((float[]) value).length);
                        return (float[]) value;
                    } else if (value instanceof java.util.List<?>) {
                        @SuppressWarnings("unchecked")
                        java.util.List<Number> list = (java.util.List<Number>) value;
                        float[] arr = new float[list.size()];
                        for (int i = 0; i < list.size(); i++) {
                            Object item = list.get(i);
                            if (item instanceof Number) {
                                // Non-numeric list items stay 0 in the result.
                                arr[i] = ((Number) item).floatValue();
                            }
                        }
                        LogHelper.info("Found risk field '{}' as List with {} values", fieldName, arr.length);
                        return arr;
                    } else if (value instanceof Float) {
                        LogHelper.info("Found risk field '{}' as single Float: {}", fieldName, value);
                        return new float[]{(Float) value};
                    }
                } catch (NoSuchFieldException e) {
                    // Field doesn't exist, try next
                }
            }

            // If no field found, try accessor methods
            String[] possibleMethodNames;
            switch (type) {
                case DAY1:
                    possibleMethodNames = new String[]{"getRisk", "getDay1Risk", "getRiskDay1"};
                    break;
                case DAY2:
                    possibleMethodNames = new String[]{"getDay2Risk", "getRiskDay2"};
                    break;
                case DAY3:
                    possibleMethodNames = new String[]{"getDay3Risk", "getRiskDay3"};
                    break;
                default:
                    possibleMethodNames = new String[]{"getRisk"};
            }

            for (String methodName : possibleMethodNames) {
                try {
                    Method method = be.getClass().getDeclaredMethod(methodName);
                    method.setAccessible(true);
                    Object result = method.invoke(be);

                    if (result instanceof float[]) {
                        return (float[]) result;
                    } else if (result instanceof java.util.List<?>) {
                        @SuppressWarnings("unchecked")
                        java.util.List<Number> list = (java.util.List<Number>) result;
                        float[] arr = new float[list.size()];
                        for (int i = 0; i < list.size(); i++) {
                            Object item = list.get(i);
                            if (item instanceof Number) {
                                arr[i] = ((Number) item).floatValue();
                            }
                        }
                        return arr;
                    } else if (result instanceof Float) {
                        return new float[]{(Float) result};
                    }
                } catch (NoSuchMethodException e) {
                    // Method doesn't exist, try next
                }
            }

            return null;

        } catch (Exception e) {
            LogHelper.warn("Failed to extract metar risk data: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Cache of recently generated risk grids (station name + outlook type -> grid).
     * Entries count as fresh for 60 seconds.
     */
    private final java.util.Map<String, java.util.Map<BlockPos, Float>> cachedRiskGrids = new ConcurrentHashMap<>();
    private final java.util.Map<String, Long> cacheTimestamps = new ConcurrentHashMap<>();
    /**
     * Used for passive-refresh and sampleRiskGrid freshness only; game time plays no part.
     */
    private static final long CACHE_DURATION_MS = 60000; // 60 seconds

    /** In-flight multi-tick outlook generations keyed by station + outlook type. */
    private final Map<String, OutlookJob> activeJobs = new ConcurrentHashMap<>();

    /**
     * Per-tick budget for outlook generation: at most this many sounding samples,
     * with a nanosecond limit as an outer safety net.
     */
    private static final int JOB_SAMPLES_PER_TICK = 256;
    /** Samples taken per non-anchor grid point — see samplePointInto. */
    private static final int CHEAP_SAMPLES_PER_POINT = 2;
    /**
     * 4 ms of the 50 ms server tick, checked before each sample, so one slow sample can overrun
     * it.
     */
    private static final long JOB_TICK_BUDGET_NANOS = 4_000_000L;
    /** Target grid resolution per axis, independent of station jurisdiction size. */
    private static final int OUTLOOK_GRID_STEPS = 32;
    /** Sounding construction parameters. */
    private static final int SOUNDING_STEP = 300;
    private static final int SOUNDING_TOP = 15000;
    /** Ticks per Minecraft day. */
    private static final int DAY_LENGTH_TICKS = 24000;
    /** Offset applied to the day boundary when choosing the target day's start tick. */
    private static final int DAY_TICK_OFFSET = 1000;
    /** Spacing of the anchor samples across the target day. */
    private static final int RISK_SAMPLE_STRIDE = 1000;
    /**
     * 24000 / 1000 = 24 anchor samples per day.
     */
    private static final int RISK_SAMPLES_PER_DAY = DAY_LENGTH_TICKS / RISK_SAMPLE_STRIDE;
    /**
     * Dawn automation state per dimension: the last observed time of day (to
     * detect a day boundary) and the game time of the last check (throttle).
     */
    private final java.util.Map<String, Integer> lastTimeOfDayByDim = new ConcurrentHashMap<>();
    private final java.util.Map<String, Long> lastDawnCheckByDim = new ConcurrentHashMap<>();
    private static final int DAWN_CHECK_INTERVAL_TICKS = 20;

    /**
     * Sample the risk grid from PMWeather data for an outlook.
     * Returns cached grid immediately if available, otherwise queues generation.
     */
    private Map<BlockPos, Float> sampleRiskGrid(SPCStationData station, ServerLevel level, ConvectiveOutlook.OutlookType type) {
        // Same name-plus-type key as generateOutlookAsync, so a job queued here is found there as
        // already running.
        String cacheKey = station.getStationName() + "_" + type.name();

        // Check cache first
        Long cacheTime = cacheTimestamps.get(cacheKey);
        if (cacheTime != null && System.currentTimeMillis() - cacheTime < CACHE_DURATION_MS) {
            Map<BlockPos, Float> cached = cachedRiskGrids.get(cacheKey);
            if (cached != null && !cached.isEmpty()) {
                LogHelper.info("Using cached risk grid for {} - {} points", cacheKey, cached.size());
                // Returns a copy so callers cannot change the cached grid.
                return new HashMap<>(cached);
            }
        }

        // Cache miss - queue background generation; the caller just keeps the
        // previous outlook until the job finalizes and broadcasts the update
        if (!activeJobs.containsKey(cacheKey)) {
            generateOutlookAsync(station, type, null, level, null);
        }
        Map<BlockPos, Float> cached = cachedRiskGrids.get(cacheKey);
        // While a job runs this returns the previous grid, possibly older than 60 seconds, or an
        // empty map.
        return cached != null ? new HashMap<>(cached) : new HashMap<>();
    }

    /**
     * Queue outlook generation using PMWeather sounding risk.
     */
    public void generateOutlookAsync(SPCStationData station, ConvectiveOutlook.OutlookType type, UUID issuedBy,
                                      ServerLevel level, java.util.function.Consumer<ConvectiveOutlook> callback) {
        generateOutlookAsync(station, type, issuedBy, level, callback, false);
    }

    /**
     * Core outlook generation as a non-blocking queued job: guards against
     * double-queueing, resolves the PMWeather handles once, captures the
     * data-time anchor once, and enqueues an {@link OutlookJob} that
     * {@link #tickOutlookJobs()} drains a bounded number of samples per tick.
     *
     * @param recalculate replace an in-flight job and skip the fresh-cache check
     */
    public void generateOutlookAsync(SPCStationData station, ConvectiveOutlook.OutlookType type, UUID issuedBy,
                                      ServerLevel level, java.util.function.Consumer<ConvectiveOutlook> callback,
                                      boolean recalculate) {
        String calcKey = station.getStationName() + "_" + type.name();

        // Already generating this station+type — don't double-queue unless
        // recalculating, which drops the in-flight job and starts a fresh one.
        if (activeJobs.containsKey(calcKey)) {
            if (!recalculate) {
                LogHelper.info("Outlook generation already in progress for {}", calcKey);
                return;
            }
            // The in-flight job is dropped with all its progress, and its callback is never run by
            // this manager. The new job starts from scratch with a fresh time anchor.
            activeJobs.remove(calcKey);
        }

        // Only passive refreshes (no issuer, no callback, no recalculate) may be skipped. They are
        // skipped when this type's grid is under 60 seconds old and the station already holds an
        // outlook of this type.
        if (!recalculate && issuedBy == null && callback == null) {
            // Passive refresh — skip when this type's cache is fresh AND an
            // outlook already exists for the station.
            Long ts = cacheTimestamps.get(calcKey);
            Map<BlockPos, Float> fresh = cachedRiskGrids.get(calcKey);
            if (ts != null && fresh != null && !fresh.isEmpty()
                    && (System.currentTimeMillis() - ts) < CACHE_DURATION_MS
                    && station.getOutlook(type) != null) {
                return;
            }
        }

        // Resolve the PMWeather handles once; the job reuses them for every sample.
        Object weatherHandler;
        List<?> storms;
        java.lang.reflect.Constructor<?> soundingCtor;
        Method getRiskMethod;
        try {
            Class<?> gbeClass = Class.forName("dev.protomanly.pmweather.event.GameBusEvents");
            java.lang.reflect.Field managersField = gbeClass.getField("MANAGERS");
            java.util.Map<?, ?> managers = (java.util.Map<?, ?>) managersField.get(null);
            // MANAGERS is looked up by the level's dimension key. A dimension without a weather
            // handler queues no job at all.
            weatherHandler = managers.get(level.dimension());
            if (weatherHandler == null) {
                LogHelper.warn("No weather handler for {} - skipping {} outlook", level.dimension().location(), type);
                return;
            }
            Method getStormsMethod = weatherHandler.getClass().getMethod("getStorms");
            storms = (List<?>) getStormsMethod.invoke(weatherHandler);
            Class<?> soundingClass = Class.forName("dev.protomanly.pmweather.weather.Sounding");
            Class<?> weatherHandlerClass = Class.forName("dev.protomanly.pmweather.weather.WeatherHandler");
            soundingCtor = soundingClass.getConstructor(weatherHandlerClass, Vec3.class, Level.class, int.class, int.class, int.class);
            getRiskMethod = soundingClass.getMethod("getRisk", int.class);
        } catch (Exception e) {
            LogHelper.error("Failed to resolve PMWeather for {} outlook: {}", type, e.getMessage());
            return;
        }

        BlockPos center = station.getStationPos();
        int effectiveRadius = calculateEffectiveRadius(station);
        // Grid step scales with station size so the point count stays bounded
        // (about OUTLOOK_GRID_STEPS steps across the diameter, at least 50 blocks).
        int step = Math.max(50, (2 * effectiveRadius) / OUTLOOK_GRID_STEPS);

        int dayOffset;
        switch (type) {
            case DAY1: dayOffset = 0; break;
            case DAY2: dayOffset = 1; break;
            case DAY3: dayOffset = 2; break;
            default:   dayOffset = 0; break;
        }

        // Capture the data-time anchor once so every grid point (and every tick
        // the job spends finishing the sweep) samples against the same clock.
        long dayTime = level.getDayTime();
        // The window starts at the latest tick at or before now whose time of day is 23000,
        // shifted forward one day per dayOffset. For example, dayTime 30000 gives (31000 / 24000)
        // * 24000 - 1000 = 23000 for DAY1 and 47000 for DAY2; dayTime 22900 gives -1000 for DAY1.
        long startTick = dayOffset * (long) DAY_LENGTH_TICKS - DAY_TICK_OFFSET + ((dayTime + DAY_TICK_OFFSET) / DAY_LENGTH_TICKS) * DAY_LENGTH_TICKS;
        // Advance relative to the current day time, passed as the Sounding time argument. For DAY1
        // it lies in (-24000, 0], so part of the sampled day is before now. With dayTime 30000 it
        // is -7000 for DAY1 and 17000 for DAY2.
        long sampleBaseOffset = startTick - dayTime;

        // Only positions in loaded chunks are sampled; the rest of the grid is
        // extrapolated from them when the job finalizes.
        List<BlockPos> points = new ArrayList<>();
        List<BlockPos> allGridPoints = new ArrayList<>();
        // The lattice is anchored at the station position. Storm grids and clustering use the same
        // center and step, so their points coincide with these.
        for (int dx = -effectiveRadius; dx <= effectiveRadius; dx += step) {
            for (int dz = -effectiveRadius; dz <= effectiveRadius; dz += step) {
                if (dx * dx + dz * dz > effectiveRadius * effectiveRadius) continue;
                BlockPos p = center.offset(dx, 0, dz);
                allGridPoints.add(p);
                // Unloaded positions are only recorded in allGridPoints. Their values come from
                // extrapolateRiskGrid, never from a sounding.
                if (level.isLoaded(p)) points.add(p);
            }
        }

        // markGameTime is taken when the job is queued. The outlook and markOutlookUpdated use it,
        // not the time the job finishes.
        OutlookJob job = new OutlookJob(calcKey, station, type, issuedBy, callback, level, level.getGameTime(), center,
                effectiveRadius, step, sampleBaseOffset, points, allGridPoints, weatherHandler, storms, soundingCtor, getRiskMethod);
        activeJobs.put(calcKey, job);
        LogHelper.info("Queued {} outlook for {} ({}/{} grid points in loaded chunks, step {})", type, station.getStationName(), points.size(), allGridPoints.size(), step);
    }

    // ==================== Background outlook jobs ====================

    /**
     * One in-flight outlook generation, processed in phases across ticks:
     *  <ol>
     *   <li><b>Anchor</b> — the loaded grid point nearest the center is sampled
     *       every {@link #RISK_SAMPLE_STRIDE} ticks across the target day, giving
     *       its day risk, its peak and the peak's tick {@link #anchorPeakTick};
     *       anchorRatio = dayRisk / peak.</li>
     *   <li><b>Point</b> — every other loaded grid point gets
     *       {@link #CHEAP_SAMPLES_PER_POINT} samples, starting at the anchor's peak
     *       tick and spread evenly over the day; the largest is scaled by
     *       anchorRatio.</li>
     *   <li><b>Finalize</b> — extrapolated, cached, polygons rebuilt, callback/broadcast.</li>
     * </ol>
     */
    private static final class OutlookJob {
        final String calcKey;
        final SPCStationData station;
        final ConvectiveOutlook.OutlookType type;
        final UUID issuedBy;
        final java.util.function.Consumer<ConvectiveOutlook> callback;
        final ServerLevel level;
        final long markGameTime;
        final BlockPos center;
        final int radius;
        final int step;
        final long sampleBaseOffset;
        final List<BlockPos> points;
        final List<BlockPos> allGridPoints;
        final Object weatherHandler;
        final List<?> storms;
        final java.lang.reflect.Constructor<?> soundingCtor;
        final Method getRiskMethod;
        final Map<BlockPos, Float> riskGrid = new HashMap<>();

        int index = 0;  // index into points for the point phase
        BlockPos anchorPos;
        boolean anchorDone = false;
        int anchorPeakTick = 0;
        float anchorRatio = 1.0f;
        int sampleIndex = 0;   // samples taken for the current anchor/point
        float accumulated = 0.0f;
        float peak = 0.0f;

        OutlookJob(String calcKey, SPCStationData station, ConvectiveOutlook.OutlookType type, UUID issuedBy,
                    java.util.function.Consumer<ConvectiveOutlook> callback, ServerLevel level, long markGameTime,
                    BlockPos center, int radius, int step, long sampleBaseOffset, List<BlockPos> points,
                    List<BlockPos> allGridPoints, Object weatherHandler, List<?> storms,
                    java.lang.reflect.Constructor<?> soundingCtor, Method getRiskMethod) {
            this.calcKey = calcKey;
            this.station = station;
            this.type = type;
            this.issuedBy = issuedBy;
            this.callback = callback;
            this.level = level;
            this.markGameTime = markGameTime;
            this.center = center;
            this.radius = radius;
            this.step = step;
            this.sampleBaseOffset = sampleBaseOffset;
            this.points = points;
            this.allGridPoints = allGridPoints;
            this.weatherHandler = weatherHandler;
            this.storms = storms;
            this.soundingCtor = soundingCtor;
            this.getRiskMethod = getRiskMethod;
            // The anchor is the loaded point closest to the center.
            BlockPos best = null;
            long bestDistSq = Long.MAX_VALUE;
            for (BlockPos p : points) {
                long dx = p.getX() - center.getX();
                long dz = p.getZ() - center.getZ();
                long d = dx * dx + dz * dz;
                if (d < bestDistSq) { bestDistSq = d; best = p; }
            }
            this.anchorPos = best;
            // With no loaded point the anchor phase is skipped. The points list is then empty too,
            // so the next tick finalizes at once with an empty grid.
            if (best == null) this.anchorDone = true; // no loaded anchor → straight to finalize
        }
    }

    /**
     * Drain the active outlook jobs. Bounded by both {@link #JOB_SAMPLES_PER_TICK}
     * and {@link #JOB_TICK_BUDGET_NANOS} so a big sweep spreads over several ticks
     * instead of freezing one.
     */
    public void tickOutlookJobs() {
        if (activeJobs.isEmpty()) return;
        long start = System.nanoTime();
        int processed = 0;
        java.util.Iterator<java.util.Map.Entry<String, OutlookJob>> it = activeJobs.entrySet().iterator();
        while (it.hasNext()) {
            OutlookJob job = it.next().getValue();
            // Drain this job within the tick budget, then move to the next; work
            // beyond the budget waits for the next tick.
            while ((!job.anchorDone || job.index < job.points.size())
                    && processed < JOB_SAMPLES_PER_TICK
                    && System.nanoTime() - start < JOB_TICK_BUDGET_NANOS) {
                if (!job.anchorDone) {
                    stepAnchor(job);
                } else {
                    // index only advances once a point has taken all its samples (or is the
                    // anchor). One loop pass is one sample, and that is what processed counts.
                    if (samplePointInto(job, job.points.get(job.index))) job.index++;
                }
                processed++;
            }
            // The finalize cost is not bounded by the per-tick budget. Extrapolation is targets ×
            // samples weight evaluations, about 800 × 800 for a full-size grid.
            if (job.anchorDone && job.index >= job.points.size()) {
                finalizeJob(job);
                it.remove();
            }
            // Stops visiting further jobs once the shared budget is spent. The map's iteration
            // order decides which job gets the budget first on the next tick.
            if (processed >= JOB_SAMPLES_PER_TICK || System.nanoTime() - start >= JOB_TICK_BUDGET_NANOS) break;
        }
    }

    /** One PMWeather sounding risk at the given time advance; -1 on failure. */
    private float sampleRiskAt(OutlookJob job, BlockPos pos, int advance) {
        try {
            Vec3 v = new Vec3(pos.getX(), pos.getY(), pos.getZ());
            // The same advance is passed both when building the sounding and to getRisk. Any
            // reflection or cast failure is reported as -1, never thrown.
            Object sounding = job.soundingCtor.newInstance(job.weatherHandler, v, job.level, SOUNDING_STEP, SOUNDING_TOP, advance);
            return (float) job.getRiskMethod.invoke(sounding, advance);
        } catch (Exception e) {
            return -1f;
        }
    }

    /** Anchor phase: one sample per stride, folded into the day accumulation. */
    private void stepAnchor(OutlookJob job) {
        // Anchor samples run at 0, 1000, …, 23000 ticks into the target day.
        int withinDay = job.sampleIndex * RISK_SAMPLE_STRIDE;
        int advance = (int) (job.sampleBaseOffset + withinDay);
        float r = sampleRiskAt(job, job.anchorPos, advance);
        if (r >= 0) {
            // Strictly greater, so ties keep the earliest tick as the peak tick.
            if (r > job.peak) { job.peak = r; job.anchorPeakTick = withinDay; }
            // Each sample adds twice its share of the day mean.
            job.accumulated += Math.max(r * (1.0f / RISK_SAMPLES_PER_DAY) * 2.0f, 0f);
        }
        job.sampleIndex++;
        if (job.sampleIndex < RISK_SAMPLES_PER_DAY) return;

        float finished = finishDayRisk(job.accumulated, job.peak, job.type);
        // With no day damping the ratio lies in [1/1.5, 1]; DAY2 and DAY3 damping lower it
        // further. A near-zero peak would make the division meaningless, so the ratio stays 1 and
        // the point phase leaves values unscaled.
        job.anchorRatio = job.peak > 0.0001f ? finished / job.peak : 1f;
        job.riskGrid.put(job.anchorPos, finished);
        job.anchorDone = true;
        // sampleIndex, accumulated and peak are shared between the anchor and point phases. They
        // must be reset here or the first point would inherit the anchor's count and peak.
        job.sampleIndex = 0;
        job.accumulated = 0f;
        job.peak = 0f;
        LogHelper.info("{} outlook for {}: anchor risk {} peaks at day-tick {} (ratio {})",
                job.type, job.station.getStationName(), String.format("%.3f", finished),
                job.anchorPeakTick, String.format("%.3f", job.anchorRatio));
    }

    /**
     * Point phase: one sample per call at one loaded point. The samples start at
     * the anchor's peak tick and are spread evenly over the day; once
     * {@link #CHEAP_SAMPLES_PER_POINT} are taken, the largest (scaled by the
     * anchor ratio) goes into the grid and true is returned.
     */
    private boolean samplePointInto(OutlookJob job, BlockPos pos) {
        // Returns true without taking a sample, so the caller advances past the anchor.
        // sampleIndex and peak are left untouched for the next point.
        if (pos.equals(job.anchorPos)) return true; // anchor was measured fully in the anchor phase
        // With CHEAP_SAMPLES_PER_POINT = 2 the offsets are 12000 apart. For example, anchor peak
        // tick 15000 samples day ticks 15000 and 3000 (floorMod wraps past 24000).
        int withinDay = Math.floorMod(job.anchorPeakTick + job.sampleIndex * (DAY_LENGTH_TICKS / CHEAP_SAMPLES_PER_POINT), DAY_LENGTH_TICKS);
        float r = sampleRiskAt(job, pos, (int) (job.sampleBaseOffset + withinDay));
        // A failed sample returns -1. Because peak starts at 0 it never lowers the peak, and a
        // point whose samples all fail is stored as 0.
        if (r > job.peak) job.peak = r;
        job.sampleIndex++;
        if (job.sampleIndex < CHEAP_SAMPLES_PER_POINT) return false; // not finalized yet
        // The point value is the larger of the two samples times the anchor's day-risk-to-peak
        // ratio. For example, a peak of 2.0 with ratio 0.79 stores 1.58.
        job.riskGrid.put(pos, Math.max(job.peak, 0f) * job.anchorRatio);
        job.sampleIndex = 0;
        job.peak = 0f;
        return true;
    }

    /**
     * Fill every grid point the sweep skipped (unloaded chunks) with an inverse
     * distance-weighted estimate from the sampled points, so the outlook covers
     * the whole jurisdiction. The weight 1/(d^2 + 1) stays finite at a sample point.
     */
    private void extrapolateRiskGrid(OutlookJob job) {
        List<BlockPos> targets = job.allGridPoints;
        if (targets == null || targets.isEmpty()) return;

        // Snapshot the sampled set so we interpolate from real data only (not from values we add below).
        List<Map.Entry<BlockPos, Float>> sampled = new ArrayList<>(job.riskGrid.entrySet());
        if (sampled.isEmpty()) return;

        int filled = 0;
        for (BlockPos target : targets) {
            // allGridPoints and the sampled points are both built with center.offset(dx, 0, dz),
            // so equal lattice positions compare equal here.
            if (job.riskGrid.containsKey(target)) continue; // already sampled from real data
            double weightSum = 0.0;
            double valueSum = 0.0;
            for (Map.Entry<BlockPos, Float> e : sampled) {
                BlockPos src = e.getKey();
                double dx = target.getX() - src.getX();
                double dz = target.getZ() - src.getZ();
                // The +1 keeps the weight finite; a target is never itself a sample, because
                // sampled targets are skipped above. Worked example: samples 100 blocks away (risk
                // 1.0) and 200 blocks away (risk 0.0) weigh 1/10001 and 1/40001, giving about
                // 0.80.
                double weight = 1.0 / (dx * dx + dz * dz + 1.0);
                weightSum += weight;
                valueSum += weight * e.getValue();
            }
            if (weightSum > 0.0) {
                job.riskGrid.put(target, (float) (valueSum / weightSum));
                filled++;
            }
        }
        LogHelper.info("{} outlook for {}: {} sampled points extrapolated to {} grid points",
                job.type, job.station.getStationName(), sampled.size(), sampled.size() + filled);
    }

    /**
     * Turn the anchor's day accumulation and peak into its day risk: the square
     * root of the scaled accumulation, kept between peak / 1.5 and peak.
     * Day 2 is damped and Day 3 damped and capped.
     */
    private static float finishDayRisk(float accumulated, float peak, ConvectiveOutlook.OutlookType type) {
        // accumulated is twice the day mean (24 samples of 2r/24 each). Worked example: peak 1.2,
        // mean 0.3 gives accumulated 0.6 and sqrt(0.6 / 1.5) = 0.632. scaledPeak is 0.8, so 0.632
        // lies inside [0.533, 0.8] and becomes 0.949 after * 1.5. DAY2 then gives 0.878 and DAY3
        // gives 0.806.
        float risk = (float) Math.sqrt(accumulated / 1.5f);
        float scaledPeak = peak / 1.5f;
        // The clamp keeps the result between peak / 1.5 and peak before day damping. A zero peak
        // always yields zero, whatever was accumulated.
        risk = Math.max(scaledPeak / 1.5f, Math.min(scaledPeak, risk)) * 1.5f;
        switch (type) {
            case DAY2: risk *= 0.925f;
                break;
            case DAY3: risk = Math.min(risk * 0.85f, 1.4f);
                break;
            default: break;
        }
        return risk;
    }

    /**
     * Runs once per outlook on the job's last tick: extrapolates and caches the
     * grid, builds the risk polygons, attaches them to a fresh outlook, then
     * invokes the caller's callback or broadcasts to all players.
     */
    private void finalizeJob(OutlookJob job) {
        try {
            if (job.riskGrid.isEmpty()) {
                // Returning before caching keeps the previous cached grid, the previous outlook
                // and the update time. The callback is not invoked and nothing is broadcast.
                LogHelper.warn("{} outlook for {}: no loaded sample points; keeping previous outlook", job.type, job.station.getStationName());
                return;
            }
            // Fill the unloaded-chunk points with inverse-distance-weighted
            // estimates from the sampled ones.
            extrapolateRiskGrid(job);

            // DAY1 only: blend in storm-based risk; max() so it only ever raises a point.
            if (job.type == ConvectiveOutlook.OutlookType.DAY1 && job.storms != null && !job.storms.isEmpty()) {
                // Uses the same center, radius and step as the sounding grid, so max-merging lines
                // up point for point.
                Map<BlockPos, Float> stormGrid = calculateStormBasedRisk(job.center, job.radius, job.step, job.storms);
                for (Map.Entry<BlockPos, Float> e : stormGrid.entrySet()) {
                    job.riskGrid.merge(e.getKey(), e.getValue(), Math::max);
                }
            }

            // The job's own map becomes the cache entry. Readers that hand grids out
            // (sampleRiskGrid, sampleRiskGridForClient) copy it first.
            cachedRiskGrids.put(job.calcKey, job.riskGrid);
            // Wall-clock milliseconds, compared against CACHE_DURATION_MS. The outlook itself is
            // stamped in game ticks.
            cacheTimestamps.put(job.calcKey, System.currentTimeMillis());

            // Stamp the outlook with the game time captured when the job was queued.
            ConvectiveOutlook outlook = new ConvectiveOutlook(job.type, job.station.getStationPos(), job.station.getDimension(),
                job.issuedBy, job.issuedBy == null, job.station.getStationName(), job.markGameTime);

            List<RiskPolygon> polygons = generateNestedRiskPolygons(job.riskGrid, job.station, job.step);
            for (RiskPolygon polygon : polygons) outlook.addRiskPolygon(polygon);

            job.station.setOutlook(outlook);
            job.station.markOutlookUpdated(job.type, job.markGameTime);
            save();

            LogHelper.info("Generated {} outlook for {} with {} polygons", job.type, job.station.getStationName(), polygons.size());

            if (job.callback != null) {
                // A callback replaces the broadcast, so callback callers must deliver the outlook
                // themselves.
                job.callback.accept(outlook);
            } else {
                // Without a callback every player in the job's level receives the update. Players
                // in other dimensions do not.
                broadcastOutlook(job.level, job.station.getStationName(), outlook);
            }
        } catch (Exception e) {
            LogHelper.error("Outlook finalize failed for {}: {}", job.calcKey, e.getMessage());
        }
    }

    /**
     * Sample risk grid from metar block data.
     * Uses inverse-distance weighting when multiple metars are available.
     */
    private Map<BlockPos, Float> sampleFromMetarData(BlockPos center, int radius, int sampleInterval,
                                                      Map<BlockPos, float[]> metarRiskData) {
        Map<BlockPos, Float> riskGrid = new HashMap<>();

        for (int dx = -radius; dx <= radius; dx += sampleInterval) {
            for (int dz = -radius; dz <= radius; dz += sampleInterval) {
                // Check if within circular radius
                if ((dx * dx + dz * dz) > radius * radius) continue;

                BlockPos samplePos = center.offset(dx, 0, dz);

                // Inverse-distance weighted interpolation from all metar sources
                float interpolatedRisk = interpolateRiskFromMetars(samplePos, metarRiskData);
                riskGrid.put(samplePos, interpolatedRisk);
            }
        }

        // Check max risk in grid
        float maxRisk = 0;
        int nonZero = 0;
        for (float v : riskGrid.values()) {
            if (v > maxRisk) maxRisk = v;
            if (v > 0.01f) nonZero++;
        }
        LogHelper.info("MetarBlock risk grid: {} points, {} nonzero, maxRisk={}", riskGrid.size(), nonZero, maxRisk);

        return riskGrid;
    }

    /**
     * Interpolate risk at a position from multiple metar data sources.
     * Uses inverse-distance-squared weighted average.
     */
    private float interpolateRiskFromMetars(BlockPos pos, Map<BlockPos, float[]> metarRiskData) {
        if (metarRiskData.isEmpty()) {
            return 0.0f;
        }

        double totalWeight = 0;
        double weightedRisk = 0;

        for (Map.Entry<BlockPos, float[]> entry : metarRiskData.entrySet()) {
            BlockPos metarPos = entry.getKey();
            float[] risks = entry.getValue();

            // Calculate horizontal distance (ignore Y)
            double dist = Math.sqrt(Math.pow(pos.getX() - metarPos.getX(), 2) +
                                   Math.pow(pos.getZ() - metarPos.getZ(), 2));

            // Avoid division by zero - use minimum distance of 1 block
            if (dist < 1.0) dist = 1.0;

            // Inverse distance squared weighting
            double weight = 1.0 / (dist * dist);

            // Average the risk over the available time slots
            float avgRisk = 0;
            for (float r : risks) {
                avgRisk += r;
            }
            avgRisk /= risks.length;

            weightedRisk += avgRisk * weight;
            totalWeight += weight;
        }

        return totalWeight > 0 ? (float)(weightedRisk / totalWeight) : 0.0f;
    }

    /**
     * Sample a grid of risk values using sounding data.
     * Uses PMWeather's Sounding class and getRisk() method.
     *
     * @param station The station generating the outlook
     * @param level The server level
     * @param type The outlook type (affects sample time range)
     * @param center The center position for sampling
     * @param radius The sampling radius
     * @param sampleInterval The grid sampling interval
     * @return Map of BlockPos -> peak risk value
     */
    private Map<BlockPos, Float> sampleFromSoundings(SPCStationData station, ServerLevel level,
                                                      ConvectiveOutlook.OutlookType type, BlockPos center,
                                                      int radius, int sampleInterval) {
        Map<BlockPos, Float> riskGrid = new HashMap<>();

        // Determine sample times based on outlook type
        // Each day is 24000 ticks in Minecraft
        int timeStart, timeEnd, timeStep;
        switch (type) {
            case DAY1:
                timeStart = 0;
                timeEnd = 24000;
                // Unlike the job path, this sweep keeps the peak over the time range without any
                // day-mean blending.
                timeStep = 2000; // Sample every 2000 ticks (12 samples for day 1)
                break;
            case DAY2:
                timeStart = 24000;
                timeEnd = 48000;
                timeStep = 3000; // Sample every 3000 ticks (8 samples for day 2)
                break;
            case DAY3:
                timeStart = 48000;
                timeEnd = 72000;
                timeStep = 4000; // Sample every 4000 ticks (6 samples for day 3)
                break;
            default:
                timeStart = 0;
                timeEnd = 24000;
                timeStep = 2000;
        }

        // Use PMWeather's Sounding class to sample risk
        try {
            // Get the weather handler for the dimension
            Class<?> gbeClass = Class.forName("dev.protomanly.pmweather.event.GameBusEvents");
            java.lang.reflect.Field managersField = gbeClass.getField("MANAGERS");
            @SuppressWarnings("unchecked")
            java.util.Map<?, ?> managers = (java.util.Map<?, ?>) managersField.get(null);

            Object weatherHandler = managers.get(level.dimension());
            if (weatherHandler == null) {
                LogHelper.warn("No weather handler found for dimension {}", level.dimension());
                return riskGrid; // No weather data available
            }

            // Get storms list
            Method getStormsMethod = weatherHandler.getClass().getMethod("getStorms");
            @SuppressWarnings("unchecked")
            List<Object> storms = (List<Object>) getStormsMethod.invoke(weatherHandler);

            LogHelper.info("PMWeather storms in dimension: {}", storms.size());

            // Get Sounding class for risk calculation
            Class<?> soundingClass = Class.forName("dev.protomanly.pmweather.weather.Sounding");
            Class<?> weatherHandlerClass = Class.forName("dev.protomanly.pmweather.weather.WeatherHandler");
            java.lang.reflect.Constructor<?> soundingConstructor = soundingClass.getConstructor(
                weatherHandlerClass, Vec3.class, Level.class, int.class, int.class, int.class);
            Method getRiskMethod = soundingClass.getMethod("getRisk", int.class);

            // Sample grid points
            int successCount = 0;
            int failCount = 0;
            boolean debuggedOnce = false;
            for (int dx = -radius; dx <= radius; dx += sampleInterval) {
                for (int dz = -radius; dz <= radius; dz += sampleInterval) {
                    if ((dx * dx + dz * dz) > radius * radius) continue;

                    BlockPos samplePos = center.offset(dx, 0, dz);

                    // Create sounding for this location
                    Vec3 pos = new Vec3(samplePos.getX(), samplePos.getY(), samplePos.getZ());
                    try {
                        float peakRisk = 0;

                        // Sample across the time range
                        for (int t = timeStart; t < timeEnd; t += timeStep) {
                            Object sounding = soundingConstructor.newInstance(
                                weatherHandler, pos, level, 250, 16000, t
                            );
                            float risk = (float) getRiskMethod.invoke(sounding, t);
                            if (risk > peakRisk) peakRisk = risk;

                            // Debug first sounding only
                            if (!debuggedOnce && t == timeStart) {
                                try {
                                    // Try to get sounding data
                                    java.lang.reflect.Field dataField = soundingClass.getDeclaredField("data");
                                    dataField.setAccessible(true);
                                    Map<?, ?> data = (Map<?, ?>) dataField.get(sounding);

                                    // Get computed values for debugging
                                    Method getSBParcelMethod = soundingClass.getMethod("getSBParcel");
                                    Object parcel = getSBParcelMethod.invoke(sounding);
                                    Method getCAPEMethod = soundingClass.getMethod("getCAPE", parcel.getClass());
                                    Object capeResult = getCAPEMethod.invoke(sounding, parcel);

                                    float cape = 0, cin = 0, cape3 = 0;
                                    if (capeResult != null) {
                                        Method capeGetter = capeResult.getClass().getMethod("CAPE");
                                        Method cinhGetter = capeResult.getClass().getMethod("CINH");
                                        Method cape3Getter = capeResult.getClass().getMethod("CAPE3");
                                        cape = (float) capeGetter.invoke(capeResult);
                                        cin = (float) cinhGetter.invoke(capeResult);
                                        cape3 = (float) cape3Getter.invoke(capeResult);
                                    }

                                    Method getLapseRateMethod = soundingClass.getMethod("getLapseRate", int.class, int.class);
                                    Float lr = (Float) getLapseRateMethod.invoke(sounding, 0, 3000);

                                    LogHelper.info("Sounding at {} - dataPoints={}, CAPE={}, CINH={}, CAPE3={}, LapseRate={}, initialRisk={}",
                                        samplePos, data.size(), cape, cin, cape3, lr, risk);
                                } catch (Exception e) {
                                    LogHelper.info("Sounding debug (partial): initialRisk={} - {}", risk, e.getMessage());
                                }
                                debuggedOnce = true;
                            }
                        }
                        riskGrid.put(samplePos, peakRisk);
                        successCount++;
                    } catch (Exception e) {
                        // A point whose sounding fails is kept as 0, so it still counts as a grid
                        // point.
                        riskGrid.put(samplePos, 0.0f);
                        failCount++;
                        if (failCount == 1) {
                            LogHelper.error("Sounding creation failed: {}", e.getMessage(), e);
                        }
                    }
                }
            }
            // Check max risk in grid
            float maxRisk = 0;
            for (float v : riskGrid.values()) {
                if (v > maxRisk) maxRisk = v;
            }
            LogHelper.info("Sounding risk grid: {} succeeded, {} failed, maxRisk={}", successCount, failCount, maxRisk);

            // If sounding sampling returned no real data, try using storm-based fallback
            if (maxRisk < 0.01f && !storms.isEmpty()) {
                LogHelper.info("Sounding risk=0, using storm-based risk for {} storms", storms.size());
                riskGrid = calculateStormBasedRisk(center, radius, sampleInterval, storms);
            }
        } catch (Exception e) {
            LogHelper.error("Failed to sample sounding risk grid: {}", e.getMessage(), e);
        }

        return riskGrid;
    }

    /**
     * Calculate risk based on storm proximity and intensity.
     *
     * @param center The jurisdiction center
     * @param radius The jurisdiction radius
     * @param sampleInterval The grid sampling interval
     * @param storms List of storm objects from PMWeather
     * @return Map of BlockPos -> highest storm risk at that point
     */
    private Map<BlockPos, Float> calculateStormBasedRisk(BlockPos center, int radius, int sampleInterval, List<?> storms) {
        Map<BlockPos, Float> riskGrid = new HashMap<>();

        for (int dx = -radius; dx <= radius; dx += sampleInterval) {
            for (int dz = -radius; dz <= radius; dz += sampleInterval) {
                if ((dx * dx + dz * dz) > radius * radius) continue;

                BlockPos samplePos = center.offset(dx, 0, dz);
                float maxStormRisk = 0;

                for (Object storm : storms) {
                    try {
                        Vec3 stormPos = (Vec3) storm.getClass().getField("position").get(storm);
                        int windspeed = storm.getClass().getField("windspeed").getInt(storm);
                        int stage = storm.getClass().getField("stage").getInt(storm);
                        // An unknown or unreadable storm type gives -1 and falls to the generic
                        // branch below.
                        int stormType = getStormTypeShaderId(storm.getClass().getField("stormType").get(storm));

                        double dist = Math.sqrt(Math.pow(samplePos.getX() - stormPos.x, 2) +
                                               Math.pow(samplePos.getZ() - stormPos.z, 2));

                        // Base risk and reach from storm type, stage and wind speed
                        float baseRisk = 0;
                        float effectiveRadius = 500;
                        if (stormType == 0) {
                            // Type 0 storms below stage 1 keep base risk 0 and contribute nothing.
                            if (stage >= 3) { baseRisk = 2.5f; effectiveRadius = 800.0f + windspeed * 5.0f; }
                            else if (stage >= 2) { baseRisk = 1.8f; effectiveRadius = 600.0f + windspeed * 4.0f; }
                            else if (stage >= 1) { baseRisk = 1.2f; effectiveRadius = 400.0f + windspeed * 3.0f; }
                        } else if (stormType == 1) {
                            float width = 100;
                            try {
                                width = storm.getClass().getField("width").getFloat(storm);
                            } catch (Exception e) { /* Use default */ }

                            // Risk steps by wind speed
                            if (windspeed >= 157) baseRisk = 2.8f;
                            else if (windspeed >= 111) baseRisk = 2.4f;
                            else if (windspeed >= 74) baseRisk = 2.0f;
                            else if (windspeed >= 39) baseRisk = 1.5f;
                            else baseRisk = 1.0f;

                            // For example, windspeed 120 with the default width 100 gives base 2.4
                            // and reach 300 + 1200 = 1500 blocks.
                            effectiveRadius = width * 3.0f + windspeed * 10.0f;
                        } else {
                            // For example, windspeed 40 gives base 1.3 and reach 460 blocks.
                            baseRisk = 0.8f + (windspeed / 80.0f);
                            effectiveRadius = 300.0f + windspeed * 4.0f;
                        }

                        // Quadratic falloff from full strength at the storm to 30% at the edge of its reach
                        if (dist < effectiveRadius) {
                            float proximityFactor = 1.0f - (float) (dist / effectiveRadius);
                            proximityFactor *= proximityFactor;
                            // For example, base 2.5 with reach 1000 gives 2.5 at the storm, 1.19
                            // at 500 blocks and close to 0.75 at the edge. Points beyond the reach
                            // get nothing from this storm.
                            float stormRisk = baseRisk * (0.3f + 0.7f * proximityFactor);
                            if (stormRisk > maxStormRisk) maxStormRisk = stormRisk;
                        }
                    } catch (Exception e) {
                        // Skip invalid storms
                    }
                }

                // Overlapping storms do not add up; each point keeps only the strongest storm's
                // value.
                riskGrid.put(samplePos, maxStormRisk);
            }
        }

        // Check max risk in grid
        float maxRisk = 0;
        int nonZero = 0;
        for (float v : riskGrid.values()) {
            if (v > maxRisk) maxRisk = v;
            if (v > 0.01f) nonZero++;
        }
        LogHelper.info("Storm-based risk grid: {} points, {} nonzero, maxRisk={}", riskGrid.size(), nonZero, maxRisk);

        return riskGrid;
    }

    /**
     * Return the cached risk grid for client rendering without creating an outlook.
     * If none is cached, queues generation and returns an empty map.
     */
    public Map<BlockPos, Float> sampleRiskGridForClient(SPCStationData station, ServerLevel level, ConvectiveOutlook.OutlookType type) {
        String cacheKey = station.getStationName() + "_" + type.name();
        Map<BlockPos, Float> cached = cachedRiskGrids.get(cacheKey);
        // Any non-empty cached grid is returned here regardless of age.
        if (cached != null && !cached.isEmpty()) {
            return new HashMap<>(cached);
        }
        if (!activeJobs.containsKey(cacheKey)) {
            generateOutlookAsync(station, type, null, level, null);
        }
        return new HashMap<>();
    }

    /**
     * Generate nested risk polygons from a risk grid.
     * Each risk level gets a convex hull per spatially separate cluster of
     * qualifying points, up to MAX_AREAS_PER_RISK_LEVEL per level.
     */
    private List<RiskPolygon> generateNestedRiskPolygons(Map<BlockPos, Float> riskGrid, SPCStationData station, int gridStep) {
        List<RiskPolygon> allPolygons = new ArrayList<>();

        // Generate outlines for each risk level from lowest to highest
        // Each level can have multiple separate outlines
        int[] riskLevels = {1, 2, 3, 4, 5, 6};

        for (int riskLevel : riskLevels) {
            List<BlockPos> points = new ArrayList<>();

            for (Map.Entry<BlockPos, Float> entry : riskGrid.entrySet()) {
                int pointRisk = RiskPolygon.getRiskFromValue(entry.getValue());
                // A point qualifies for every level up to its own, so higher-level areas lie
                // within lower-level point sets and the polygons nest.
                if (pointRisk >= riskLevel) {
                    points.add(entry.getKey());
                }
            }

            if (points.size() >= 3) {
                List<List<BlockPos>> clusters = clusterAdjacentPoints(points, gridStep);
                // Largest areas first
                clusters.sort((a, b) -> Integer.compare(b.size(), a.size()));
                int drawn = 0;
                for (List<BlockPos> cluster : clusters) {
                    if (drawn >= MAX_AREAS_PER_RISK_LEVEL) break;
                    // Clusters of one or two points can never form an area. Collinear clusters
                    // yield a hull under 3 vertices, are skipped as well, and do not count toward
                    // MAX_AREAS_PER_RISK_LEVEL.
                    if (cluster.size() < 3) continue;
                    List<BlockPos> hull = computeConvexHull(cluster);
                    if (hull.size() >= 3) {
                        allPolygons.add(new RiskPolygon(riskLevel, hull, station.getDimension()));
                        drawn++;
                    }
                }
                LogHelper.info("Risk level {}: {} qualifying points -> {} area(s)", riskLevel, points.size(), drawn);
            }
        }

        LogHelper.info("Generated {} nested risk polygons", allPolygons.size());
        return allPolygons;
    }

    /** At most this many distinct areas render per risk level per outlook. */
    private static final int MAX_AREAS_PER_RISK_LEVEL = 6;

    /**
     * Split qualifying grid points into spatially-adjacent clusters via
     * flood-fill over a (x,z) lookup. Two points are adjacent if they are
     * one grid step apart orthogonally or diagonally.
     */
    private List<List<BlockPos>> clusterAdjacentPoints(List<BlockPos> points, int gridStep) {
        Map<Long, BlockPos> lookup = new HashMap<>();
        for (BlockPos p : points) lookup.put(gridKey(p), p);

        List<List<BlockPos>> clusters = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        for (BlockPos seed : points) {
            long seedKey = gridKey(seed);
            // add returns false for a point already claimed by an earlier flood fill, so each
            // point belongs to exactly one cluster.
            if (!visited.add(seedKey)) continue;
            List<BlockPos> cluster = new ArrayList<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(seed);
            cluster.add(seed);
            while (!queue.isEmpty()) {
                BlockPos cur = queue.poll();
                // Check 8 surrounding neighbors (orthogonal + diagonal)
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oz == 0) continue;
                        // Adjacency is an exact one-step offset on the lattice. Points off the
                        // lattice never join a cluster.
                        BlockPos probe = cur.offset(ox * gridStep, 0, oz * gridStep);
                        long key = gridKey(probe);
                        BlockPos neighbour = lookup.get(key);
                        if (neighbour != null && visited.add(key)) {
                            cluster.add(neighbour);
                            queue.add(neighbour);
                        }
                    }
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static long gridKey(BlockPos pos) {
        // X fills the high 32 bits and Z the low 32 (masked so a negative Z does not sign-extend
        // over X). Every (x, z) pair gets a distinct key, and Y is ignored.
        return ((long) pos.getX() << 32) ^ (pos.getZ() & 0xFFFFFFFFL);
    }

    private static int getStormTypeShaderId(Object stormTypeObj) {
        if (stormTypeObj == null) return -1;
        try {
            return (Integer) stormTypeObj.getClass().getMethod("getShaderId").invoke(stormTypeObj);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Andrew's monotone chain convex hull algorithm.
     * Returns vertices in counter-clockwise order.
     */
    private List<BlockPos> computeConvexHull(List<BlockPos> points) {
        if (points.size() < 3) return new ArrayList<>(points);

        // Sort by x, then z
        points.sort((a, b) -> {
            if (a.getX() != b.getX()) return Integer.compare(a.getX(), b.getX());
            return Integer.compare(a.getZ(), b.getZ());
        });

        List<BlockPos> hull = new ArrayList<>();

        // Build lower hull
        for (BlockPos p : points) {
            // Dropping on <= 0 also removes collinear points, so straight runs of grid points keep
            // only their end vertices.
            while (hull.size() >= 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                hull.remove(hull.size() - 1);
            }
            hull.add(p);
        }

        // Build upper hull
        int lowerSize = hull.size();
        for (int i = points.size() - 2; i >= 0; i--) {
            BlockPos p = points.get(i);
            while (hull.size() > lowerSize && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                hull.remove(hull.size() - 1);
            }
            hull.add(p);
        }

        // Remove last point (same as first)
        hull.remove(hull.size() - 1);

        return hull;
    }

    /**
     * Cross product of OA and OB vectors.
     * Positive = counter-clockwise, negative = clockwise, zero = collinear.
     */
    private long cross(BlockPos o, BlockPos a, BlockPos b) {
        // The casts make the products 64-bit, so coordinate differences up to the int range do not
        // overflow.
        return (long) (a.getX() - o.getX()) * (b.getZ() - o.getZ()) -
               (long) (a.getZ() - o.getZ()) * (b.getX() - o.getX());
    }

    // ==================== Watch Issuance ====================

    /**
     * Issue a new watch from a station, using the level's current game time for expiration.
     */
    public WatchBox issueWatch(SPCStationData station, WatchBox.WatchType watchType,
                               List<BlockPos> vertices, int durationMinutes, UUID issuedBy, ServerLevel level) {
        // Generate sequential watch number
        int watchNumber = station.getNextWatchNumber();

        WatchBox watch = new WatchBox(
            watchType,
            watchNumber,
            station.getStationPos(),
            station.getDimension(),
            issuedBy,
            durationMinutes,
            station.getStationName(),
            level.getGameTime() // Pass current game time for expiration
        );

        // Vertices are set before the town and county lookups, which take the same list.
        watch.setVertices(vertices);

        // Calculate affected towns
        List<String> affectedTowns = calculateAffectedTowns(vertices, station.getDimension());
        watch.setAffectedTowns(affectedTowns);

        // Get affected counties
        List<String> affectedCounties = new ArrayList<>();
        List<County> counties = CountyManager.getInstance().getCountiesIntersecting(vertices, station.getDimension());
        for (County c : counties) {
            affectedCounties.add(c.getName());
        }
        watch.setAffectedCounties(affectedCounties);

        // Check for PDS (Particularly Dangerous Situation) - triggered by high-risk outlook
        ConvectiveOutlook day1 = station.getOutlook(ConvectiveOutlook.OutlookType.DAY1);
        // The PDS flag follows the station's stored Day 1 outlook. Its expiry is not checked here.
        if (day1 != null && day1.getHighestRiskLevel() >= 5) {
            watch.setPDS(true); // High risk triggers PDS designation
        }

        // Calculate probability for Tornado Watch
        if (watchType == WatchBox.WatchType.TORNADO_WATCH) {
            int tornadoProbability = calculateTornadoProbability(station, level);
            watch.setProbabilityTornado(tornadoProbability);
        }

        // save runs after the station records the watch, so the watch number drawn above is
        // persisted with it.
        station.issueWatch(watch);
        save(); // Persist watch issuance

        LogHelper.info("Issued {} #{} from station {} affecting {} towns",
            watchType, watchNumber, station.getStationName(), affectedTowns.size());

        return watch;
    }

    /**
     * Calculate which towns are affected by a watch polygon.
     */
    private List<String> calculateAffectedTowns(List<BlockPos> vertices, String dimension) {
        List<String> affected = new ArrayList<>();

        try {
            TownManager townManager = TownManager.getInstance();
            for (Town town : townManager.getTownsInDimension(dimension)) {
                BlockPos townCenter = town.getCenterPos();
                // Only the town's center is tested, so a town whose edge reaches into the watch
                // but whose center lies outside is not listed.
                if (isPointInPolygon(townCenter.getX(), townCenter.getZ(), vertices)) {
                    affected.add(town.getName());
                }
            }
        } catch (Exception e) {
            LogHelper.warn("Failed to calculate affected towns: {}", e.getMessage());
        }

        return affected;
    }

    /**
     * The highest unexpired Day-1 risk at a map position across this
     * dimension's stations (0 where none).
     */
    public int getDay1RiskAtPosition(double x, double z, String dimension, long currentGameTime) {
        int highest = 0;
        for (SPCStationData station : stations.values()) {
            if (!station.getDimension().equals(dimension)) continue;
            ConvectiveOutlook outlook = station.getOutlook(ConvectiveOutlook.OutlookType.DAY1);
            // Expired outlooks are skipped, so a position only covered by stale outlooks reads 0.
            if (outlook == null || outlook.isExpired(currentGameTime)) continue;
            highest = Math.max(highest, outlook.getRiskAtPosition(x, z));
        }
        return highest;
    }

    /**
     * Ray-casting algorithm to check if a point is inside a polygon.
     */
    private boolean isPointInPolygon(double x, double z, List<BlockPos> vertices) {
        if (vertices.size() < 3) return false;

        int intersections = 0;
        int n = vertices.size();

        for (int i = 0; i < n; i++) {
            BlockPos p1 = vertices.get(i);
            BlockPos p2 = vertices.get((i + 1) % n);

            double x1 = p1.getX(), z1 = p1.getZ();
            double x2 = p2.getX(), z2 = p2.getZ();

            // The half-open test counts a vertex for only one of its two edges. It also excludes
            // horizontal edges (z1 == z2), so the division below never divides by zero.
            if ((z1 <= z && z < z2) || (z2 <= z && z < z1)) {
                double xIntersect = x1 + (z - z1) / (z2 - z1) * (x2 - x1);
                if (x < xIntersect) {
                    intersections++;
                }
            }
        }

        return (intersections % 2) == 1;
    }

    /**
     * Calculate probability of tornado for Tornado Watch based on outlook risk.
     */
    private int calculateTornadoProbability(SPCStationData station, ServerLevel level) {
        ConvectiveOutlook day1 = station.getOutlook(ConvectiveOutlook.OutlookType.DAY1);
        if (day1 == null) return 30; // Default 30% if no outlook

        int highestRisk = day1.getHighestRiskLevel();
        // Levels 0, 1 and anything above 6 give 10. A station with no Day 1 outlook gives 30.
        switch (highestRisk) {
            case 2: return 15;
            case 3: return 30;
            case 4: return 50;
            case 5: return 70;
            case 6: return 95;
            default: return 10;
        }
    }

    /**
     * Cancel a watch from a station.
     */
    public void cancelWatch(SPCStationData station, int watchNumber) {
        station.cancelWatch(watchNumber);
        save(); // Persist watch cancellation
        LogHelper.info("Cancelled watch #{} from station {}", watchNumber, station.getStationName());
    }

    // ==================== Risk Query ====================

    /**
     * Get the highest risk level at a position across the dimension's stations
     * for the given outlook type.
     */
    public int getRiskAtPosition(BlockPos pos, String dimension, ConvectiveOutlook.OutlookType outlookType) {
        int highestRisk = 0;

        for (SPCStationData station : getStationsInDimension(dimension)) {
            ConvectiveOutlook outlook = station.getOutlook(outlookType);
            // Unlike getDay1RiskAtPosition, outlook expiry is not checked here.
            if (outlook != null) {
                int risk = outlook.getRiskAtPosition(pos.getX(), pos.getZ());
                // Use the most severe risk when multiple outlooks overlap
                highestRisk = Math.max(highestRisk, risk);
            }
        }

        return highestRisk;
    }

    /**
     * Get all active watches at a position.
     * For expiration against a game time use getActiveWatchesAtPosition(pos, dimension, gameTime).
     */
    public List<WatchBox> getActiveWatchesAtPosition(BlockPos pos, String dimension) {
        List<WatchBox> watches = new ArrayList<>();

        for (SPCStationData station : getStationsInDimension(dimension)) {
            for (WatchBox watch : station.getActiveWatches()) {
                if (watch.containsPoint(pos.getX(), pos.getZ())) {
                    watches.add(watch);
                }
            }
        }

        return watches;
    }

    /**
     * Get all active watches at a position with game time for accurate expiration checking.
     */
    public List<WatchBox> getActiveWatchesAtPosition(BlockPos pos, String dimension, long currentGameTime) {
        List<WatchBox> watches = new ArrayList<>();

        for (SPCStationData station : getStationsInDimension(dimension)) {
            for (WatchBox watch : station.getActiveWatches(currentGameTime)) {
                if (watch.containsPoint(pos.getX(), pos.getZ())) {
                    watches.add(watch);
                }
            }
        }

        return watches;
    }

    // ==================== Permission Checks ====================

    /**
     * Check if player can use a station (is mayor/operator of containing town).
     */
    public boolean canPlayerUseStation(ServerPlayer player, SPCStationData station) {
        // First check if player has op permissions (level 2+)
        if (player.hasPermissions(2)) {
            return true;
        }

        try {
            TownManager townManager = TownManager.getInstance();
            // Town membership is decided by the station's block position, not by the player's
            // location.
            Town town = townManager.getTownAt(station.getStationPos(), station.getDimension());
            if (town == null) {
                // Outside a town only operators can use the station.
                return false; // Station not in a town
            }

            // Mayor can always use their towns stations
            if (town.getMayorUUID() != null && town.getMayorUUID().equals(player.getUUID())) {
                return true;
            }

            // Town operators can use stations
            if (town.isOperator(player.getUUID())) {
                return true;
            }

        } catch (Exception e) {
            LogHelper.warn("Failed to check player permissions: {}", e.getMessage());
        }

        return false;
    }

    // ==================== Server Tick ====================

    /**
     * Dawn automation, throttled to once per DAWN_CHECK_INTERVAL_TICKS per
     * dimension: expires watches, and on the first observation or when the
     * time of day wraps into a new day (with risk automation enabled) forces
     * regeneration of every outlook type for every station in the dimension.
     */
    public void tickDawnAutomation(ServerLevel level) {
        String dim = level.dimension().location().toString();
        long now = level.getGameTime();

        long lastCheck = lastDawnCheckByDim.getOrDefault(dim, Long.MIN_VALUE);
        // Long.MIN_VALUE marks "never checked", so the first call always runs. If game time moves
        // backwards (now < lastCheck), the throttle is bypassed and the check runs at once.
        if (lastCheck != Long.MIN_VALUE && now >= lastCheck && now - lastCheck < DAWN_CHECK_INTERVAL_TICKS) return;
        lastDawnCheckByDim.put(dim, now);

        // Expire watches
        for (SPCStationData station : getStationsInDimension(dim)) {
            // Watches are expired on every throttled check, whether or not a new day begins.
            station.cleanupExpiredWatches(now);
        }

        // Detect a day boundary from the time of day wrapping around
        int timeOfDay = (int) Math.floorMod(level.getDayTime(), (long) DAY_LENGTH_TICKS);
        Integer prev = lastTimeOfDayByDim.put(dim, timeOfDay);
        boolean firstObservation = (prev == null);
        // Any decrease in time of day counts as a new day, whether from the daily wrap or from
        // setting the time backwards. With checks every 20 ticks, the wrap is seen as the value
        // dropping.
        boolean newDay = firstObservation || timeOfDay < prev || (timeOfDay == 0 && prev != 0);
        // The stored time of day is updated even when automation is off, so turning it on does not
        // trigger on a stale value.
        if (!newDay || !ServerConfig.enableRiskAutomation) return;

        List<SPCStationData> dimStations = getStationsInDimension(dim);
        if (dimStations.isEmpty()) return;
        LogHelper.info("{} in {} - regenerating all outlooks for {} station(s)",
                firstObservation ? "World load" : "New Minecraft day", dim, dimStations.size());
        for (SPCStationData station : dimStations) {
            for (ConvectiveOutlook.OutlookType type : ConvectiveOutlook.OutlookType.values()) {
                // recalculate = true replaces any in-flight job and ignores a fresh cache, so
                // every type is rebuilt against the new day's anchor.
                generateOutlookAsync(station, type, null, level, null, true);
            }
        }
    }

    private void broadcastOutlook(ServerLevel level, String stationName, ConvectiveOutlook outlook) {
        try {
            com.norvirex.easaddon.spc.network.SPCNetworkPackets.OutlookUpdatePacket packet =
                new com.norvirex.easaddon.spc.network.SPCNetworkPackets.OutlookUpdatePacket(stationName, outlook);

            // Send to every player in the level
            for (ServerPlayer p : level.players()) {
                // Only players in this level receive the packet. Any failure, including errors, is
                // logged at debug level only.
                PacketDistributor.sendToPlayer(p, packet);
            }
        } catch (Throwable t) {
            LogHelper.debug("Failed to broadcast outlook update: {}", t.getMessage());
        }
    }

    // ==================== Utilities ====================

    private String getStationKey(BlockPos pos, String dimension) {
        return dimension + ":" + pos.asLong();
    }

    /**
     * Clear all stations.
     */
    public void clearAll() {
        stations.clear();
        // The empty map is persisted too, so cleared stations stay gone after a reload.
        save(); // Persist the clear
    }
}
