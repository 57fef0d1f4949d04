package com.norvirex.easaddon.tornado;

import com.norvirex.easaddon.EASAddon;
import com.norvirex.easaddon.util.LogHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Records the tornadoes the client sees in PMWeather's storms and keeps them per world in
 * gameDirectory/easaddon/tornadoes/&lt;worldId&gt;.json.
 *
 * A storm with tornadoOnGroundTicks above 0 that is not dead has a tornado on the ground. While it
 * stays down, one path point is added each second; the tornado ends when it lifts, its storm dies,
 * or the storm is gone from the list. Its id is the storm's id, unless that storm already produced
 * a tornado in this world.
 */
@OnlyIn(Dist.CLIENT)
public class ClientTornadoPersistence {

    private static ClientTornadoPersistence instance;

    private static final String DATA_FOLDER = "easaddon";
    private static final String TORNADO_FOLDER = "tornadoes";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int RECORD_INTERVAL_TICKS = 20;

    private final Map<Long, TornadoData> tornadoes = new ConcurrentHashMap<>();
    /**
     * Storm id to the tornado that storm has on the ground right now.
     */
    private final Map<Long, TornadoData> onGround = new HashMap<>();
    /**
     * Null until a world is loaded; a different id from getCurrentWorldIdentifier saves this
     * world's tornadoes and loads the other world's.
     */
    private String currentWorldId = null;
    private int tickCounter = 0;

    // Reflection fields
    private Field clientWeatherHandlerField;
    private Method getStormsMethod;
    private Field stormIDField;
    private Field stormDeadField;
    private Field stormOnGroundField;
    private Field stormPositionField;
    private Field stormWindspeedField;
    private Field stormWidthField;
    private boolean reflectionInitialized = false;

    private ClientTornadoPersistence() {
        initializeReflection();
    }

    public static ClientTornadoPersistence getInstance() {
        if (instance == null) {
            instance = new ClientTornadoPersistence();
        }
        return instance;
    }

    /**
     * A file-safe id of the world and dimension the client is in, e.g.
     * "sp_New_World_minecraft_overworld" in single player (the world folder's name) or
     * "mp_play.example.net_minecraft_overworld" on a server (its address).
     */
    public static String getCurrentWorldIdentifier() {
        Minecraft mc = Minecraft.getInstance();
        String world;
        MinecraftServer server = mc.getSingleplayerServer();
        if (server != null) {
            Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            world = "sp_" + (root.getFileName() != null ? root.getFileName().toString() : "world");
        } else {
            ServerData serverData = mc.getCurrentServer();
            world = "mp_" + (serverData != null ? serverData.ip : "unknown");
        }
        if (mc.level != null) {
            world += "_" + mc.level.dimension().location();
        }
        // Anything other than letters, digits, '.', '_' and '-' becomes '_', so ':' and '/' never
        // reach a file name.
        return world.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * All-or-nothing like HurricaneTracker: one missing member leaves recording off.
     */
    private void initializeReflection() {
        if (!EASAddon.isPMWeatherAvailable()) {
            return;
        }
        try {
            Class<?> clientEventsClass = Class.forName("dev.protomanly.pmweather.event.GameBusClientEvents");
            Class<?> weatherHandlerClass = Class.forName("dev.protomanly.pmweather.weather.WeatherHandler");
            Class<?> stormClass = Class.forName("dev.protomanly.pmweather.weather.Storm");

            clientWeatherHandlerField = clientEventsClass.getField("weatherHandler");
            getStormsMethod = weatherHandlerClass.getDeclaredMethod("getStorms");
            getStormsMethod.setAccessible(true);

            stormIDField = stormClass.getDeclaredField("ID");
            stormDeadField = stormClass.getDeclaredField("dead");
            stormOnGroundField = stormClass.getDeclaredField("tornadoOnGroundTicks");
            stormPositionField = stormClass.getDeclaredField("position");
            stormWindspeedField = stormClass.getDeclaredField("windspeed");
            stormWidthField = stormClass.getDeclaredField("width");
            for (Field f : new Field[]{stormIDField, stormDeadField, stormOnGroundField, stormPositionField, stormWindspeedField, stormWidthField}) {
                f.setAccessible(true);
            }

            reflectionInitialized = true;
            LogHelper.info("Tornado recorder reflection initialized successfully");
        } catch (Exception e) {
            LogHelper.error("Failed to initialize tornado recorder reflection", e);
            reflectionInitialized = false;
        }
    }

    /**
     * Client level ticks only; every 20th tick follows a world change and samples the storms.
     */
    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Pre event) {
        if (!event.getLevel().isClientSide())
            return;

        tickCounter++;
        if (tickCounter % RECORD_INTERVAL_TICKS == 0) {
            ensureWorldLoaded();
            if (reflectionInitialized) {
                updateRecording();
            }
        }
    }

    /**
     * Leaving a client level ends the tornadoes on the ground and saves the world's file.
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (!event.getLevel().isClientSide())
            return;

        endAll();
        save();
        currentWorldId = null;
        tornadoes.clear();
    }

    private void updateRecording() {
        try {
            Object weatherHandler = clientWeatherHandlerField.get(null);
            if (weatherHandler == null)
                return;

            List<?> storms = (List<?>) getStormsMethod.invoke(weatherHandler);
            if (storms == null)
                return;

            Set<Long> stillOnGround = new HashSet<>();
            for (Object storm : storms) {
                if (storm == null)
                    continue;
                try {
                    boolean dead = (boolean) stormDeadField.get(storm);
                    int onGroundTicks = (int) stormOnGroundField.get(storm);
                    Vec3 position = (Vec3) stormPositionField.get(storm);
                    if (dead || onGroundTicks <= 0 || position == null)
                        continue;

                    long stormId = (long) stormIDField.get(storm);
                    record(stormId, position, (int) stormWindspeedField.get(storm), (float) stormWidthField.get(storm));
                    stillOnGround.add(stormId);
                } catch (Exception e) {
                    LogHelper.debug("Error recording tornado storm: {}", e.getMessage());
                }
            }

            // Storms that lifted, died or vanished since the last pass end their tornado.
            for (Long stormId : new ArrayList<>(onGround.keySet())) {
                if (!stillOnGround.contains(stormId)) {
                    end(stormId);
                }
            }
        } catch (Exception e) {
            LogHelper.debug("Error in tornado recording update: {}", e.getMessage());
        }
    }

    /**
     * Adds a path point to the tornado the storm has on the ground, starting a new tornado when
     * it has none.
     */
    public TornadoData record(long stormId, Vec3 position, int windspeed, float width) {
        TornadoData tornado = onGround.get(stormId);
        if (tornado == null) {
            // A storm that touches down again gets a fresh id derived from its own.
            long id = stormId;
            int touchdown = 1;
            while (tornadoes.containsKey(id)) {
                id = stormId * 100 + touchdown++;
            }
            tornado = new TornadoData(id, stormId);
            tornadoes.put(id, tornado);
            onGround.put(stormId, tornado);
            LogHelper.info("Tornado {} touched down (storm {})", id, stormId);
        }
        tornado.addPositionRecord(new TornadoData.PositionRecord(position, System.currentTimeMillis(), windspeed, width));
        return tornado;
    }

    private void end(long stormId) {
        TornadoData tornado = onGround.remove(stormId);
        if (tornado == null)
            return;
        tornado.setActive(false);
        LogHelper.info("Tornado {} ended after {} path points", tornado.getId(), tornado.getPositionHistory().size());
        save();
    }

    private void endAll() {
        for (Long stormId : new ArrayList<>(onGround.keySet())) {
            end(stormId);
        }
    }

    public TornadoData getTornado(long id) {
        ensureWorldLoaded();
        return tornadoes.get(id);
    }

    /**
     * The current world's tornadoes, oldest first.
     */
    public List<TornadoData> getAllTornadoes() {
        ensureWorldLoaded();
        return getAllTornadoesUnchecked();
    }

    private void ensureWorldLoaded() {
        if (Minecraft.getInstance().level == null)
            return;
        String worldId = getCurrentWorldIdentifier();
        if (!worldId.equals(currentWorldId)) {
            if (currentWorldId != null) {
                endAll();
                save();
            }
            currentWorldId = worldId;
            load();
        }
    }

    private Path getDataFile() {
        if (currentWorldId == null)
            return null;
        try {
            Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve(DATA_FOLDER).resolve(TORNADO_FOLDER);
            Files.createDirectories(dir);
            return dir.resolve(currentWorldId + ".json");
        } catch (Exception e) {
            LogHelper.error("Failed to get tornado data file path: {}", e.getMessage());
            return null;
        }
    }

    private void load() {
        tornadoes.clear();
        onGround.clear();
        Path dataFile = getDataFile();
        if (dataFile == null || !Files.exists(dataFile))
            return;

        try {
            JsonObject root = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
            if (root.has("tornadoes")) {
                for (JsonElement elem : root.getAsJsonArray("tornadoes")) {
                    TornadoData tornado = TornadoData.fromJson(elem.getAsJsonObject());
                    tornadoes.put(tornado.getId(), tornado);
                }
            }
            LogHelper.info("Loaded {} recorded tornadoes for world {}", tornadoes.size(), currentWorldId);
        } catch (Exception e) {
            // An unreadable file starts the world empty; the next save replaces it.
            LogHelper.error("Failed to load tornado data: {}", e.getMessage());
            tornadoes.clear();
        }
    }

    private void save() {
        Path dataFile = getDataFile();
        // A world that never had a tornado gets no file.
        if (dataFile == null || (tornadoes.isEmpty() && !Files.exists(dataFile)))
            return;

        try {
            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            JsonArray list = new JsonArray();
            for (TornadoData tornado : getAllTornadoesUnchecked()) {
                list.add(tornado.toJson());
            }
            root.add("tornadoes", list);

            Path tempFile = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
            try (FileWriter writer = new FileWriter(tempFile.toFile(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(tempFile, dataFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LogHelper.error("Failed to save tornado data: {}", e.getMessage());
        }
    }

    /**
     * Sorted like getAllTornadoes, without following a world change (saving must write the world
     * it belongs to).
     */
    private List<TornadoData> getAllTornadoesUnchecked() {
        List<TornadoData> list = new ArrayList<>(tornadoes.values());
        list.sort(Comparator.comparingLong(TornadoData::getFirstSeenTime).thenComparingLong(TornadoData::getId));
        return list;
    }
}
