package com.norvirex.easaddon;

import com.norvirex.easaddon.util.LogHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side storm manager that reads PMWeather storms directly
 * from the server levels.
 *
 * Uses reflection to avoid compile-time dependency on PMWeather.
 */
public class ServerStormManager {

    private static ServerStormManager instance;

    // Reflection fields
    private Class<?> gameBusEventsClass;
    private Class<?> weatherHandlerClass;
    private Class<?> stormClass;
    private Field managersField;
    private Method getStormsMethod;

    private Field stormIdField;
    private Field stormTypeField;
    private Field stageField;
    private Field maxStageField;
    private Field energyField;
    private Field windspeedField;
    private Field maxWindspeedField;
    private Field widthField;
    private Field positionField;
    private Field velocityField;
    private Field tornadoOnGroundTicksField;
    private Field deadField;
    private Field dyingField;
    private Field occlusionField;

    /**
     * Set before the try, so a failed lookup is never retried and pmWeatherAvailable stays false
     * for the life of the singleton.
     */
    private boolean reflectionInitialized = false;
    private boolean pmWeatherAvailable = false;

    // Cache of tracked storms by ID
    private final Map<Long, TrackedStorm> trackedStorms = new ConcurrentHashMap<>();

    // Storms seen in current cycle (for removing dead ones)
    private final Set<Long> currentCycleStormIds = new HashSet<>();

    // Warning tracking - persists until storm dies
    private final Set<Long> warnedStorms = ConcurrentHashMap.newKeySet();

    private ServerStormManager() {
        initializeReflection();
    }

    public static ServerStormManager getInstance() {
        if (instance == null) {
            instance = new ServerStormManager();
        }
        return instance;
    }

    private void initializeReflection() {
        if (reflectionInitialized) return;
        reflectionInitialized = true;

        try {
            gameBusEventsClass = Class.forName("dev.protomanly.pmweather.event.GameBusEvents");
            weatherHandlerClass = Class.forName("dev.protomanly.pmweather.weather.WeatherHandler");
            stormClass = Class.forName("dev.protomanly.pmweather.weather.Storm");

            managersField = gameBusEventsClass.getField("MANAGERS");
            getStormsMethod = weatherHandlerClass.getMethod("getStorms");

            stormIdField = getFieldSafe(stormClass, "ID");
            stormTypeField = getFieldSafe(stormClass, "stormType");
            stageField = getFieldSafe(stormClass, "stage");
            maxStageField = getFieldSafe(stormClass, "maxStage");
            energyField = getFieldSafe(stormClass, "energy");
            windspeedField = getFieldSafe(stormClass, "windspeed");
            maxWindspeedField = getFieldSafe(stormClass, "maxWindspeed");
            widthField = getFieldSafe(stormClass, "width");
            positionField = getFieldSafe(stormClass, "position");
            velocityField = getFieldSafe(stormClass, "velocity");
            tornadoOnGroundTicksField = getFieldSafe(stormClass, "tornadoOnGroundTicks");
            deadField = getFieldSafe(stormClass, "dead");
            dyingField = getFieldSafe(stormClass, "isDying");
            occlusionField = getFieldSafe(stormClass, "occlusion");

            // Reached only if both classes, MANAGERS and getStorms resolve. Individual storm
            // fields may still be null, and the getters then return their defaults.
            pmWeatherAvailable = true;
            LogHelper.info("ServerStormManager: PMWeather reflection initialized successfully");

        } catch (ClassNotFoundException e) {
            LogHelper.warn("ServerStormManager: PMWeather mod not found - warning system disabled");
            pmWeatherAvailable = false;
        } catch (Exception e) {
            LogHelper.error("ServerStormManager: Failed to initialize reflection: {}", e.getMessage());
            pmWeatherAvailable = false;
        }
    }

    private Field getFieldSafe(Class<?> clazz, String name) {
        try {
            // getField finds public fields, including inherited ones. getDeclaredField finds
            // non-public fields declared on this class only. An exception from setAccessible is
            // not caught here and ends initialization in the caller's catch.
            Field field = clazz.getField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // Try declared field
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                return null;
            }
        }
    }

    public boolean isPMWeatherAvailable() {
        return pmWeatherAvailable;
    }

    /**
     * Gets the weather handler for a specific level.
     */
    private Object getWeatherHandler(ServerLevel level) {
        if (!pmWeatherAvailable || managersField == null) {
            return null;
        }

        try {
            // MANAGERS is static, hence the null receiver. The map is looked up by the level's
            // dimension key.
            Map<?, ?> managers = (Map<?, ?>) managersField.get(null);
            return managers.get(level.dimension());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets raw storm objects from a level.
     */
    private List<?> getRawStorms(Object weatherHandler) {
        if (weatherHandler == null || getStormsMethod == null) {
            return Collections.emptyList();
        }

        try {
            return (List<?>) getStormsMethod.invoke(weatherHandler);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Begins a new update cycle.
     * Clears the set of storms seen in current cycle.
     */
    public void beginUpdateCycle() {
        // currentCycleStormIds is a plain HashSet, so the begin, update and end calls of a cycle
        // must run on one thread.
        currentCycleStormIds.clear();
    }

    /**
     * Ends the current update cycle and removes storms that weren't seen.
     * Only call this after processing ALL dimensions in the current cycle.
     * @return Set of storm IDs that were removed (died)
     */
    public Set<Long> endUpdateCycle() {
        Set<Long> removedStormIds = new HashSet<>();

        // Now remove storms that weren't seen in this cycle
        java.util.Iterator<Long> iter = trackedStorms.keySet().iterator();
        while (iter.hasNext()) {
            Long stormId = iter.next();
            if (!currentCycleStormIds.contains(stormId)) {
                iter.remove();
                // Warned status is dropped together with the storm, so hasBeenWarned reports false
                // for that ID afterwards.
                warnedStorms.remove(stormId); // Clear warning status when storm dies
                removedStormIds.add(stormId);
            }
        }

        return removedStormIds;
    }

    /**
     * Updates storm data from a server level.
     * Does NOT remove dead storms - call endUpdateCycle() after processing all levels.
     */
    public void updateFromLevel(ServerLevel level) {
        if (!pmWeatherAvailable) {
            return;
        }

        Object weatherHandler = getWeatherHandler(level);
        if (weatherHandler == null) {
            return;
        }

        List<?> rawStorms = getRawStorms(weatherHandler);
        for (Object storm : rawStorms) {
            // A storm that is null, dead, has ID 0 or fails to parse is never added to
            // currentCycleStormIds, so it is removed at the next endUpdateCycle even if it was
            // tracked before.
            if (storm == null) continue;

            try {
                TrackedStorm tracked = parseStorm(storm);
                if (tracked != null) {
                    // Tag with dimension
                    tracked.setDimensionKey(level.dimension().location().toString());

                    currentCycleStormIds.add(tracked.getId());

                    // Preserve previous warning level and spotter confirmation
                    TrackedStorm existing = trackedStorms.get(tracked.getId());
                    if (existing != null) {
                        tracked.setCurrentWarningLevel(existing.getCurrentWarningLevel());
                        tracked.setSpotterConfirmed(existing.isSpotterConfirmed());
                        tracked.setSpotterReportedHail(existing.isSpotterReportedHail());
                        tracked.setSpotterReportedWind(existing.isSpotterReportedWind());
                        tracked.setHailSizeReported(existing.getHailSizeReported());
                        tracked.setWindGustReported(existing.getWindGustReported());
                        tracked.setFirstSeenTime(existing.getFirstSeenTime());
                        tracked.setWarningWindspeed(existing.getWarningWindspeedRaw());
                    }

                    trackedStorms.put(tracked.getId(), tracked);
                }
            } catch (Exception e) {
                // Skip this storm if parsing fails
                LogHelper.debug("ServerStormManager: Error parsing storm: {}", e.getMessage());
            }
        }
    }

    /**
     * Parses a raw storm object into a TrackedStorm.
     */
    private TrackedStorm parseStorm(Object storm) {
        try {
            // 0 also comes back when the ID field is missing or unreadable, in which case every
            // storm is skipped.
            long id = getLongField(storm, stormIdField, 0L);
            if (id == 0) return null; // Invalid storm

            boolean dead = getBooleanField(storm, deadField, false);
            if (dead) return null; // Skip dead storms

            TrackedStorm tracked = new TrackedStorm(id);

            // Get stormType shaderId
            tracked.setStormType(getStormTypeShaderId(storm, stormTypeField));
            tracked.setStage(getIntField(storm, stageField, 1));
            tracked.setMaxStage(getIntField(storm, maxStageField, 1));
            tracked.setEnergy(getIntField(storm, energyField, 0));
            tracked.setWindspeed(getIntField(storm, windspeedField, 0));
            tracked.setMaxWindspeed(getIntField(storm, maxWindspeedField, 0));
            tracked.setWidth(getFloatField(storm, widthField, 0f));
            tracked.setPosition(getVec3Field(storm, positionField, Vec3.ZERO));
            tracked.setVelocity(getVec3Field(storm, velocityField, Vec3.ZERO));
            tracked.setTornadoOnGroundTicks(getIntField(storm, tornadoOnGroundTicksField, 0));
            tracked.setDying(getBooleanField(storm, dyingField, false));
            tracked.setOcclusion(getFloatField(storm, occlusionField, 0f));

            return tracked;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the shader ID from a StormType object via its getShaderId() method.
     */
    private int getStormTypeShaderId(Object obj, Field field) {
        // 0 is returned for a missing field, a null type or any failure, so it cannot be told
        // apart from a real shader ID of 0.
        if (field == null) {
            return 0;
        }

        try {
            Object stormTypeObj = field.get(obj);
            if (stormTypeObj == null) {
                return 0;
            }
            // Call getShaderId() method on the StormType object
            Method getShaderId = stormTypeObj.getClass().getMethod("getShaderId");
            // The unboxing cast throws ClassCastException for a non-Integer result, and the catch
            // below turns that into 0.
            return (int) getShaderId.invoke(stormTypeObj);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * getInt accepts byte, short, char and int fields. A long, float or double field throws
     * IllegalArgumentException, and the default is returned.
     */
    private int getIntField(Object obj, Field field, int defaultValue) {
        if (field == null) return defaultValue;
        try {
            return field.getInt(obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private long getLongField(Object obj, Field field, long defaultValue) {
        if (field == null) return defaultValue;
        try {
            return field.getLong(obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private float getFloatField(Object obj, Field field, float defaultValue) {
        if (field == null) return defaultValue;
        try {
            return field.getFloat(obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private boolean getBooleanField(Object obj, Field field, boolean defaultValue) {
        if (field == null) return defaultValue;
        try {
            return field.getBoolean(obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private Vec3 getVec3Field(Object obj, Field field, Vec3 defaultValue) {
        if (field == null) return defaultValue;
        try {
            Object value = field.get(obj);
            // Any non-Vec3 value, including null, yields the default.
            if (value instanceof Vec3) {
                return (Vec3) value;
            }
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Gets all tracked storms.
     */
    public Collection<TrackedStorm> getTrackedStorms() {
        // This is a read-only live view, so it reflects later puts and removals while it is being
        // iterated.
        return Collections.unmodifiableCollection(trackedStorms.values());
    }

    /**
     * Gets a tracked storm by ID.
     */
    public TrackedStorm getStorm(long id) {
        return trackedStorms.get(id);
    }

    /**
     * Gets storms that meet supercell criteria.
     */
    public List<TrackedStorm> getSupercells() {
        // toList returns an unmodifiable snapshot taken at call time.
        return trackedStorms.values().stream()
                .filter(TrackedStorm::isSupercell)
                .toList();
    }

    /**
     * Gets storms with a tornado on the ground.
     */
    public List<TrackedStorm> getTornadoStorms() {
        List<TrackedStorm> result = new ArrayList<>();
        for (TrackedStorm storm : trackedStorms.values()) {
            if (storm.hasTornadoOnGround()) {
                result.add(storm);
            }
        }
        return result;
    }

    /**
     * Gets storms within a radius of a position.
     */
    public List<TrackedStorm> getStormsWithinRadius(Vec3 position, double radius) {
        // Comparing squared distances avoids a square root. For example, radius 100 gives 10000. A
        // negative radius squares to the same value as its absolute value.
        double radiusSq = radius * radius;
        return trackedStorms.values().stream()
                .filter(storm -> storm.getPosition().distanceToSqr(position) <= radiusSq)
                .toList();
    }

    /**
     * Clears all tracked storms.
     */
    public void clearStorms() {
        trackedStorms.clear();
        warnedStorms.clear();
        currentCycleStormIds.clear();
    }

    /**
     * Updates the current warning level for a storm.
     */
    public void updateStormWarningLevel(long stormId, WarningLevel level) {
        // An untracked ID is ignored. For tracked storms the level survives cycles because
        // updateFromLevel copies it forward.
        TrackedStorm storm = trackedStorms.get(stormId);
        if (storm != null) {
            storm.setCurrentWarningLevel(level);
        }
    }

    /**
     * Marks a storm as warned. Storms stay in warnedStorms until they die.
     * @param stormId The storm ID to mark as warned
     */
    public void markStormWarned(long stormId) {
        // The ID is stored even if it is not tracked. endUpdateCycle only clears IDs found in
        // trackedStorms, so such an entry stays until clearStorms.
        warnedStorms.add(stormId);
    }

    /**
     * Checks if a storm has been warned.
     * @param stormId The storm ID to check
     * @return true if the storm has been warned
     */
    public boolean hasBeenWarned(long stormId) {
        return warnedStorms.contains(stormId);
    }

    /**
     * Confirms a spotter report on a storm for a specific hazard.
     * @param stormId The storm ID with the spotter report
     * @param tornedoConfirmed Whether the spotter confirmed a tornado
     * @param hailSize Reported hail size (0 = no hail reported)
     * @param windGust Reported wind gust (0 = no wind reported)
     */
    public void confirmSpotterReport(long stormId, boolean tornedoConfirmed, int hailSize, int windGust) {
        TrackedStorm storm = trackedStorms.get(stormId);
        if (storm != null) {
            // Flags are only ever raised, never cleared here. A hail size or wind gust of 0 or
            // less leaves the earlier report in place.
            if (tornedoConfirmed) {
                storm.setSpotterConfirmed(true);
            }
            if (hailSize > 0) {
                storm.setHailSizeReported(hailSize);
            }
            if (windGust > 0) {
                storm.setWindGustReported(windGust);
            }
        }
    }

    /**
     * Computes the warning level for a storm based on its current status.
     *
     * @param stormId The ID of the storm
     * @return The appropriate WarningLevel, or NONE if the storm is not tracked
     */
    public WarningLevel computeWarningLevel(long stormId) {
        TrackedStorm storm = trackedStorms.get(stormId);
        if (storm == null) {
            return WarningLevel.NONE;
        }
        return storm.computeWarningLevel();
    }

    /**
     * Computes warning level from raw values (legacy support).
     */
    public WarningLevel computeWarningLevel(int stormType, int stage, int windspeed, long stormId) {
        TrackedStorm storm = trackedStorms.get(stormId);
        boolean spotterConfirmed = false;
        boolean isLongTrack = false;
        boolean isWide = false;

        // An untracked ID computes with spotter, long-track and wide all false.
        if (storm != null) {
            spotterConfirmed = storm.isSpotterConfirmed();
            isLongTrack = storm.isLongTrack();
            isWide = storm.isWideTornado();
        }

        return WarningLevel.fromLegacyLevel(stormType, stage, windspeed, spotterConfirmed, isLongTrack, isWide);
    }

}
