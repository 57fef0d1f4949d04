/*
 * Polls PMWeather's storms on the client through reflection and keeps a record for each storm
 * whose type reports shader id 2, naming each new one through CycloneNameManager. The constructor
 * resolves the storm fields and the getStorms method once. onLevelTick then calls
 * updateHurricaneTracking every 20th client tick. That method finds a weather handler through
 * getWeatherHandler's chain of lookups, reads each storm's fields and creates or updates
 * HurricaneData entries in a concurrent map. Load and unload events pass the world identity to
 * CycloneNameManager, and the public getters return copies, counts or names drawn from that map.
 */
package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.EASAddon;
import com.norvirex.easaddon.tornado.ClientTornadoPersistence;
import com.norvirex.easaddon.util.LogHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Tracks hurricane data in real-time
 * Only tracks when PMWeather is installed
 */
@OnlyIn(Dist.CLIENT)
public class HurricaneTracker {

    /**
     * Single shared instance, created by the first getInstance call and reused after that.
     */
    private static HurricaneTracker instance;

    // Map of hurricane IDs to their data
    private final Map<Long, HurricaneData> trackedHurricanes = new ConcurrentHashMap<>();

    // Update tracking
    private int tickCounter = 0;

    // Reflection fields
    private Class<?> weatherHandlerClass;
    /**
     * Reflection handles set by initializeReflection; they stay null when PMWeather is
     * unavailable, and any field resolved before a failing lookup keeps its value.
     */
    private Class<?> stormClass;
    private Field stormPositionField;
    private Field stormWindspeedField;
    private Field stormWidthField;
    private Field stormStageField;
    private Field stormIDField;
    private Field stormDeadField;
    private Field stormTypeField;
    private Field stormVelocityField;
    private Field stormCycloneWindspeedField;
    private Method getStormsMethod;

    /**
     * Gates onLevelTick and isTrackingEnabled; it is set to true only after every field and the
     * getStorms method were resolved.
     */
    private boolean reflectionInitialized = false;

    /**
     * Reflection is set up once, when the instance is created, so PMWeather availability is
     * checked only at the first getInstance call and is never retried.
     */
    private HurricaneTracker() {
        initializeReflection();
    }

    public static HurricaneTracker getInstance() {
        if (instance == null) {
            instance = new HurricaneTracker();
        }
        return instance;
    }

    /**
     * Initialize reflection for weather access
     */
    private void initializeReflection() {
        // Without PMWeather the handles stay null and reflectionInitialized stays false, so ticks
        // return at once.
        if (!EASAddon.isPMWeatherAvailable()) {
            return;
        }

        // All lookups share one try block, so a single missing field disables tracking as a whole
        // rather than only the value that field supplies.
        try {
            weatherHandlerClass = Class.forName("dev.protomanly.pmweather.weather.WeatherHandler");
            stormClass = Class.forName("dev.protomanly.pmweather.weather.Storm");

            // Initialize Storm fields
            stormPositionField = stormClass.getDeclaredField("position");
            // setAccessible is needed so that Field.get can read fields that are not public.
            stormPositionField.setAccessible(true);

            stormWindspeedField = stormClass.getDeclaredField("windspeed");
            stormWindspeedField.setAccessible(true);

            stormWidthField = stormClass.getDeclaredField("width");
            stormWidthField.setAccessible(true);

            stormStageField = stormClass.getDeclaredField("stage");
            stormStageField.setAccessible(true);

            stormIDField = stormClass.getDeclaredField("ID");
            stormIDField.setAccessible(true);

            stormDeadField = stormClass.getDeclaredField("dead");
            stormDeadField.setAccessible(true);

            stormTypeField = stormClass.getDeclaredField("stormType");
            stormTypeField.setAccessible(true);

            stormVelocityField = stormClass.getDeclaredField("velocity");
            stormVelocityField.setAccessible(true);

            stormCycloneWindspeedField = stormClass.getDeclaredField("cycloneWindspeed");
            stormCycloneWindspeedField.setAccessible(true);

            // getDeclaredMethod finds only methods declared on WeatherHandler itself, not
            // inherited ones.
            getStormsMethod = weatherHandlerClass.getDeclaredMethod("getStorms");
            getStormsMethod.setAccessible(true);

            reflectionInitialized = true;
            LogHelper.info("Hurricane tracker reflection initialized successfully");

        } catch (Exception e) {
            LogHelper.error("Failed to initialize hurricane tracker reflection", e);
            reflectionInitialized = false;
        }
    }

    /**
     * Level tick event - update hurricane tracking
     */
    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Pre event) {
        // Server levels fire the same tick event; only client-side levels are tracked.
        if (!event.getLevel().isClientSide())
            return;

        // Only tick if reflection is initialized
        if (!reflectionInitialized)
            return;

        // Update every second (20 ticks)
        tickCounter++;
        // The counter counts every client level tick, so an update runs on counts 20, 40, 60 and
        // so on, about once a second at 20 ticks per second.
        if (tickCounter % 20 == 0) {
            updateHurricaneTracking(event.getLevel());
        }
    }

    /**
     * Level load event - handle world changes
     */
    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (!event.getLevel().isClientSide())
            return;

        // Notify name manager of world load
        String worldId = ClientTornadoPersistence.getCurrentWorldIdentifier();
        // The identifier from ClientTornadoPersistence ties name assignment to the current world.
        CycloneNameManager.getInstance().onWorldLoad(worldId);
        LogHelper.info("CycloneNameManager loaded for world: {}", worldId);
    }

    /**
     * Level unload event - handle world changes
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        // Only the name manager is notified here; tracked records stay in place until clearData or
        // removeInactiveHurricane drops them.
        if (!event.getLevel().isClientSide())
            return;

        // Notify name manager of world unload
        CycloneNameManager.getInstance().onWorldUnload();
    }

    /**
     * Update hurricane tracking data
     */
    private void updateHurricaneTracking(Level level) {
        try {
            // The handler is looked up again on each update rather than cached, so the tracker
            // follows whatever getWeatherHandler finds at the time.
            Object weatherHandler = getWeatherHandler(level);
            if (weatherHandler == null)
                return;

            // The cast assumes getStorms returns a List; any failure here or in the handler call
            // goes to the outer catch and is logged at debug level.
            @SuppressWarnings("unchecked")
            java.util.List<Object> storms = (java.util.List<Object>) getStormsMethod.invoke(weatherHandler);
            if (storms == null)
                return;

            Set<Long> currentHurricaneIds = new HashSet<>();

            for (Object storm : storms) {
                if (storm == null)
                    continue;

                try {
                    // Check if it's a hurricane (shader ID 2)
                    Object stormType = stormTypeField.get(storm);
                    // A storm type without a public getShaderId, or a null type, yields -1 and is
                    // skipped like any type other than 2.
                    int shaderId = getStormTypeShaderId(stormType);
                    if (shaderId != 2)
                        continue;

                    // Get storm data
                    long stormId = (long) stormIDField.get(storm);
                    Vec3 position = (Vec3) stormPositionField.get(storm);
                    int windspeed = (int) stormWindspeedField.get(storm);
                    float cycloneWindspeed = (float) stormCycloneWindspeedField.get(storm);
                    float width = (float) stormWidthField.get(storm);
                    int stage = (int) stormStageField.get(storm);
                    boolean dead = (boolean) stormDeadField.get(storm);
                    Vec3 velocity = (Vec3) stormVelocityField.get(storm);

                    // Dead storms are still processed below, where they are marked inactive, but
                    // they are left out of the set that shields records from the stale sweep.
                    if (!dead) {
                        currentHurricaneIds.add(stormId);
                    }

                    // Update or create hurricane data
                    HurricaneData hurricaneData = trackedHurricanes.get(stormId);
                    // A storm first seen while already dead still gets a record and a name, and is
                    // then marked inactive in the same pass.
                    boolean isNew = hurricaneData == null;
                    if (isNew) {
                        hurricaneData = new HurricaneData(stormId);
                        trackedHurricanes.put(stormId, hurricaneData);

                        // Assign a name for the new cyclone
                        String assignedName = CycloneNameManager.getInstance().getOrAssignName(stormId);
                        // The name is stored only when the manager returns one; otherwise the
                        // record keeps whatever name HurricaneData starts with.
                        if (assignedName != null) {
                            hurricaneData.setName(assignedName);
                            LogHelper.info("New hurricane {} detected, assigned name: {}", stormId, assignedName);
                        }
                    }

                    // Update hurricane state
                    int effectiveWindspeed = cycloneWindspeed > 0 ? (int) cycloneWindspeed : windspeed;
                    if (!dead) {
                        hurricaneData.updateData(effectiveWindspeed, width, stage, position, velocity);
                    } else {
                        hurricaneData.markInactive();
                    }

                } catch (Exception e) {
                    LogHelper.debug("Error processing hurricane storm: {}", e.getMessage());
                }
            }

            // Mark hurricanes not in current list as inactive
            long currentTime = System.currentTimeMillis();
            // Stale sweep: an active record missing from this pass is marked inactive only once
            // more than 30000 ms have passed since getLastSeenTime. So a storm absent from a
            // single poll stays active for up to 30 seconds. Records are marked here but never
            // removed.
            for (HurricaneData hurricane : trackedHurricanes.values()) {
                if (hurricane.isActive() && !currentHurricaneIds.contains(hurricane.getId())) {
                    // If hurricane hasn't been seen in 30 seconds, mark as inactive
                    if (currentTime - hurricane.getLastSeenTime() > 30000) {
                        hurricane.markInactive();
                        LogHelper.info("Marked hurricane {} as inactive", hurricane.getId());
                    }
                }
            }

        } catch (Exception e) {
            LogHelper.debug("Error in hurricane tracking update: {}", e.getMessage());
        }
    }

    /**
     * Get weather handler from level
     */
    private Object getWeatherHandler(Level level) {
        // The sources are tried in order and the first handler found is returned; each step
        // swallows its own exceptions so that a failure moves on to the next step.
        try {
            // Try multiple ways to access weather handler

            // Method 1: Try GameBusClientEvents
            try {
                // getField sees only public fields, and the value found here is returned without
                // the weatherHandlerClass check that the later steps apply.
                Class<?> gameBusClientEventsClass = Class.forName("dev.protomanly.pmweather.event.GameBusClientEvents");
                Field whField = gameBusClientEventsClass.getField("weatherHandler");
                Object wh = whField.get(null);
                if (wh != null)
                    return wh;
            } catch (Exception ignored) {
            }

            // Method 2: Try WeatherHandlerClient
            try {
                Class<?> weatherHandlerClientClass = Class
                        .forName("dev.protomanly.pmweather.weather.WeatherHandlerClient");

                // Try to find a static field that might hold the instance
                Field[] staticFields = weatherHandlerClientClass.getDeclaredFields();
                // Only static fields are read, with a null receiver.
                for (Field field : staticFields) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        try {
                            field.setAccessible(true);
                            Object fieldValue = field.get(null);
                            if (fieldValue != null && weatherHandlerClass.isInstance(fieldValue)) {
                                return fieldValue;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Try to find a method that returns the instance
                try {
                    Method[] methods = weatherHandlerClientClass.getDeclaredMethods();
                    for (Method method : methods) {
                        // Any static method whose name contains getInstance is invoked with no
                        // arguments; methods that take parameters throw and are skipped.
                        if (Modifier.isStatic(method.getModifiers()) && method.getName().contains("getInstance")) {
                            try {
                                method.setAccessible(true);
                                Object result = method.invoke(null);
                                if (result != null && weatherHandlerClass.isInstance(result)) {
                                    return result;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            } catch (ClassNotFoundException ignored) {
            }

            // Method 3: Try to find weather handler in PMWeather main class
            try {
                // Every declared field is read with a null receiver; instance fields throw and the
                // inner catch skips them. Besides direct instances, this step also looks inside
                // Map values and Collection elements.
                Class<?> pmweatherMainClass = Class.forName("dev.protomanly.pmweather.PMWeather");
                Field[] pmFields = pmweatherMainClass.getDeclaredFields();
                for (Field field : pmFields) {
                    try {
                        field.setAccessible(true);
                        Object fieldValue = field.get(null);
                        if (fieldValue != null && weatherHandlerClass.isInstance(fieldValue)) {
                            return fieldValue;
                        }
                        // Also check if it's a map containing weather handlers
                        if (fieldValue instanceof java.util.Map<?, ?> map) {
                            for (Object value : map.values()) {
                                if (value != null && weatherHandlerClass.isInstance(value)) {
                                    return value;
                                }
                            }
                        }
                        // Also check if it's a collection containing weather handlers
                        if (fieldValue instanceof java.util.Collection<?> collection) {
                            for (Object value : collection) {
                                if (value != null && weatherHandlerClass.isInstance(value)) {
                                    return value;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (ClassNotFoundException ignored) {
            }

            // Method 4: Try to find weather handler as a field in the level
            Field[] levelFields = level.getClass().getDeclaredFields();
            // These are the declared fields of the level's own runtime class, read with the level
            // as receiver.
            for (Field field : levelFields) {
                field.setAccessible(true);
                try {
                    Object fieldValue = field.get(level);
                    if (fieldValue != null && weatherHandlerClass.isInstance(fieldValue)) {
                        return fieldValue;
                    }
                } catch (Exception ignored) {
                }
            }

            // Method 5: Try to find weather handler in the level's superclass
            Class<?> levelSuperClass = level.getClass().getSuperclass();
            // Only the direct superclass is scanned, not any class higher in the hierarchy.
            if (levelSuperClass != null) {
                Field[] superFields = levelSuperClass.getDeclaredFields();
                for (Field field : superFields) {
                    field.setAccessible(true);
                    try {
                        Object fieldValue = field.get(level);
                        if (fieldValue != null && weatherHandlerClass.isInstance(fieldValue)) {
                            return fieldValue;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // Method 6: Try alternative approaches to find weather handler
            Object altResult = findWeatherHandlerAlternative();
            if (altResult != null)
                return altResult;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls the public getShaderId method on the storm type's runtime class. A null type or any
     * failure returns -1, which never equals the 2 that updateHurricaneTracking keeps.
     */
    private static int getStormTypeShaderId(Object stormTypeObj) {
        if (stormTypeObj == null)
            return -1;
        try {
            return (int) stormTypeObj.getClass().getMethod("getShaderId").invoke(stormTypeObj);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Alternative approach to find weather handler
     */
    private Object findWeatherHandlerAlternative() {
        // Scans static fields of a fixed list of class names; a class that is not present throws
        // ClassNotFoundException and is skipped.
        try {
            // Try to find any static instance of WeatherHandler in PMWeather classes
            String[] classesToCheck = {
                    "dev.protomanly.pmweather.PMWeather",
                    "dev.protomanly.pmweather.weather.WeatherHandlerClient",
                    "dev.protomanly.pmweather.weather.WeatherManager",
                    "dev.protomanly.pmweather.ClientSetup",
                    "dev.protomanly.pmweather.event.GameBusClientEvents",
                    "dev.protomanly.pmweather.event.GameBusEvents"
            };

            // A field matches when its value is a handler instance or a Map holding one; unlike
            // step 3, Collections are not searched here.
            for (String className : classesToCheck) {
                try {
                    Class<?> clazz = Class.forName(className);
                    Field[] fields = clazz.getDeclaredFields();

                    for (Field field : fields) {
                        if (Modifier.isStatic(field.getModifiers())) {
                            try {
                                field.setAccessible(true);
                                Object value = field.get(null);

                                if (value != null && weatherHandlerClass.isInstance(value)) {
                                    return value;
                                }

                                // Also check if it's a map containing weather handlers
                                if (value instanceof java.util.Map<?, ?> map) {
                                    for (Object mapValue : map.values()) {
                                        if (mapValue != null && weatherHandlerClass.isInstance(mapValue)) {
                                            return mapValue;
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get all tracked hurricane data
     */
    public List<HurricaneData> getAllHurricaneData() {
        // The list is a new copy, but it holds the same HurricaneData objects, so later tracker
        // updates show through.
        return new ArrayList<>(trackedHurricanes.values());
    }

    /**
     * Get active hurricane data
     */
    public List<HurricaneData> getActiveHurricaneData() {
        // The three-argument collect builds a fresh ArrayList of the records whose isActive is
        // true.
        return trackedHurricanes.values().stream()
                .filter(HurricaneData::isActive)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    /**
     * Get specific hurricane data by ID
     */
    public HurricaneData getHurricaneData(long id) {
        // Returns null for an id that has never been tracked or that has been removed.
        return trackedHurricanes.get(id);
    }

    /**
     * Set a custom name for a hurricane
     */
    public void setHurricaneName(long id, String name) {
        HurricaneData data = trackedHurricanes.get(id);
        // For an untracked id nothing happens, and no manual name is recorded in the manager
        // either.
        if (data != null) {
            data.setName(name);
            // Also set as manual name in the name manager
            CycloneNameManager.getInstance().setManualName(id, name);
        }
    }

    /**
     * Get hurricane name (uses CycloneNameManager first, then fallback to
     * HurricaneData name)
     */
    public String getHurricaneName(long id) {
        // First try to get name from CycloneNameManager
        String name = CycloneNameManager.getInstance().getCycloneName(id);
        // A name from the manager takes priority, so a name set only on the HurricaneData record
        // shows here only when the manager has none.
        if (name != null) {
            return name;
        }

        // Fallback to HurricaneData name
        HurricaneData data = trackedHurricanes.get(id);
        return data != null ? data.getName() : null;
    }

    /**
     * Get the display name for a hurricane based on settings
     */
    public String getHurricaneDisplayName(long id) {
        HurricaneData data = trackedHurricanes.get(id);
        if (data == null) {
            // Returned for untracked ids; otherwise the category comes from the record's current
            // windspeed and the manager formats the name.
            return "Unknown";
        }

        int category = HurricaneWarningZone.calculateCategory(data.getCurrentWindspeed());
        return CycloneNameManager.getInstance().getDisplayName(id, category);
    }

    /**
     * Get total count of tracked hurricanes
     */
    public int getTotalHurricaneCount() {
        // Counts inactive records too, since they remain in the map until they are removed.
        return trackedHurricanes.size();
    }

    /**
     * Get count of active hurricanes
     */
    public int getActiveHurricaneCount() {
        return (int) trackedHurricanes.values().stream()
                .filter(HurricaneData::isActive)
                .count();
    }

    /**
     * Force update tracking
     */
    public void forceUpdate() {
        // Runs one update at once on the current client level, without the tick counter; nothing
        // happens while no level is loaded.
        if (Minecraft.getInstance().level != null) {
            updateHurricaneTracking(Minecraft.getInstance().level);
        }
    }

    /**
     * Remove inactive hurricane
     */
    public void removeInactiveHurricane(long id) {
        HurricaneData hurricane = trackedHurricanes.get(id);
        // Active records are never removed here; only records already marked inactive are dropped.
        if (hurricane != null && !hurricane.isActive()) {
            trackedHurricanes.remove(id);
        }
    }

    /**
     * Clear all tracked hurricane data
     */
    public void clearData() {
        // Drops every record but leaves CycloneNameManager's names untouched.
        trackedHurricanes.clear();
    }

    /**
     * Check if tracking is enabled (PMWeather loaded and reflection initialized)
     */
    public boolean isTrackingEnabled() {
        // Both conditions must hold; reflectionInitialized alone reflects only the check made at
        // construction.
        return reflectionInitialized && EASAddon.isPMWeatherAvailable();
    }

}
