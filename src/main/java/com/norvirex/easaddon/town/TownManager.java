package com.norvirex.easaddon.town;

import com.norvirex.easaddon.util.LogHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Central manager for all towns in the world
 * Handles persistence, spatial queries, and NWS office jurisdiction
 */
public class TownManager {
    /**
     * A single shared instance. Which world it serves is switched through setWorldPath.
     */
    private static TownManager instance;
    private static final String TOWN_DATA_FOLDER = "easaddon";
    private static final String TOWN_DATA_FILE = "towns.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Storage
    private final Map<String, Town> townsByName = new ConcurrentHashMap<>();
    /**
     * Stays null until setWorldPath runs. While null, saveData and loadData only log a warning and
     * do nothing.
     */
    private Path currentWorldPath = null;
    /** Set when the towns file exists but could not be read, so saving does not overwrite it. */
    private boolean loadFailed = false;

    private TownManager() {}

    public static TownManager getInstance() {
        if (instance == null) {
            instance = new TownManager();
        }
        return instance;
    }

    /**
     * Set the world path and load data
     */
    public void setWorldPath(Path worldPath) {
        // Calling again with the same path does nothing, so in-memory towns are not reloaded over
        // unsaved state.
        if (this.currentWorldPath == null || !this.currentWorldPath.equals(worldPath)) {
            if (this.currentWorldPath != null) {
                saveData();  // Save previous world before switching
            }
            // The path is assigned only after saving, because saveData writes under
            // currentWorldPath. Swapping first would write the old world's towns into the new
            // world's folder.
            this.currentWorldPath = worldPath;
            this.townsByName.clear();  // Clear towns before loading new world data
            loadData();  // Load towns for new world
        }
    }

    /**
     * Initialize with server - load world path and data
     */
    public void initializeFromServer(ServerLevel level) {
        try {
            Path worldPath = level.getServer().getWorldPath(LevelResource.ROOT);
            setWorldPath(worldPath);
        } catch (Exception e) {
            // Failures are only logged. The manager keeps whatever world and towns it had before.
            LogHelper.error("Failed to initialize TownManager from server: {}", e.getMessage());
        }
    }

    /**
     * Create a new town
     */
    public boolean createTown(String name, BlockPos center, String dimension, int radius) {
        // Keys are lower-cased, so "Foo" and "foo" count as the same town.
        String lowerName = name.toLowerCase();
        if (townsByName.containsKey(lowerName)) {
            return false; // Name already exists
        }

        Town town = new Town(name, center, dimension, radius);
        townsByName.put(lowerName, town);
        // Every change rewrites the whole file at once.
        saveData();
        LogHelper.info("Created town '{}' at {} in {} with radius {}", name, center, dimension, radius);
        return true;
    }

    /**
     * Delete a town
     */
    public boolean deleteTown(String name) {
        String lowerName = name.toLowerCase();
        Town removed = townsByName.remove(lowerName);
        if (removed != null) {
            // Remove this town from any parent office references
            for (Town town : townsByName.values()) {
                // Parent names are matched without case. Children of a deleted office are left
                // without a parent rather than pointing at a missing town.
                if (town.getParentOfficeName() != null && town.getParentOfficeName().toLowerCase().equals(lowerName)) {
                    town.setParentOfficeName(null);
                }
            }
            saveData();
            LogHelper.info("Deleted town '{}'", name);
            return true;
        }
        return false;
    }

    /**
     * Get a town by name
     */
    public Town getTown(String name) {
        return townsByName.get(name.toLowerCase());
    }

    /**
     * Get the town that contains a specific position
     */
    public Town getTownAt(BlockPos pos, String dimension) {
        // Returns the first match in map iteration order. For overlapping towns, which one wins is
        // unspecified.
        for (Town town : townsByName.values()) {
            if (town.getDimension().equals(dimension) && town.containsPosition(pos)) {
                return town;
            }
        }
        return null;
    }

    /**
     * Get the town that contains a specific position (using x, z coordinates)
     */
    public Town getTownAt(double x, double z, String dimension) {
        for (Town town : townsByName.values()) {
            if (town.getDimension().equals(dimension) && town.containsPosition(x, z)) {
                return town;
            }
        }
        return null;
    }

    /**
     * Get the nearest town to a position (by center distance)
     */
    public Town getNearestTown(BlockPos pos, String dimension) {
        Town nearest = null;
        // Starting at MAX_VALUE lets the first town in the dimension always win. The result is
        // null if the dimension has no towns. Strict < keeps the first-seen town on ties.
        double nearestDistance = Double.MAX_VALUE;

        for (Town town : townsByName.values()) {
            if (!town.getDimension().equals(dimension)) {
                continue;
            }

            double distance = town.getDistanceToCenter(pos);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = town;
            }
        }

        return nearest;
    }

    /**
     * Get all towns within a certain distance from a position
     */
    public List<Town> getTownsInRange(BlockPos pos, String dimension, double range) {
        List<Town> result = new ArrayList<>();
        for (Town town : townsByName.values()) {
            if (!town.getDimension().equals(dimension)) {
                continue;
            }

            double distance = town.getDistanceToCenter(pos);
            // A town counts if its edge falls within range. With range 50 and radius 30, a center
            // 70 away is included because 70 <= 80.
            if (distance <= range + town.getRadius()) {
                result.add(town);
            }
        }
        return result;
    }

    /**
     * Get towns affected by a storm at position with given radius
     * Returns towns whose radius overlaps with the storm
     */
    public List<Town> getTownsAffectedByStorm(Vec3 stormPos, String dimension, float stormRadius) {
        List<Town> affected = new ArrayList<>();

        for (Town town : townsByName.values()) {
            if (!town.getDimension().equals(dimension)) {
                continue;
            }

            double distance = town.getDistanceToCenter(stormPos.x, stormPos.z);
            // Circle overlap test: the town and storm touch when the center distance is at most
            // the sum of the radii.
            if (distance <= (town.getRadius() + stormRadius)) {
                affected.add(town);
            }
        }

        // Sort by distance to storm center (closest first)
        affected.sort((a, b) -> {
            double distA = a.getDistanceToCenter(stormPos.x, stormPos.z);
            double distB = b.getDistanceToCenter(stormPos.x, stormPos.z);
            return Double.compare(distA, distB);
        });

        return affected;
    }

    /**
     * Get all towns under the jurisdiction of an NWS office
     */
    public List<Town> getTownsUnderJurisdiction(String nwsOfficeName) {
        List<Town> result = new ArrayList<>();
        String lowerName = nwsOfficeName.toLowerCase();

        // The office is listed first, but only if it is still flagged as an office. Towns naming
        // it as parent are returned either way.
        Town office = townsByName.get(lowerName);
        if (office != null && office.isNWSOffice()) {
            result.add(office);
        }

        // Find all towns that have this office as their parent
        for (Town town : townsByName.values()) {
            if (town.getParentOfficeName() != null && town.getParentOfficeName().toLowerCase().equals(lowerName)) {
                result.add(town);
            }
        }

        return result;
    }

    /**
     * Get affected towns under jurisdiction of an NWS office within storm range
     */
    public List<Town> getAffectedTownsInJurisdiction(String nwsOfficeName, Vec3 stormPos, String dimension, float stormRadius) {
        // Each town is filtered by dimension here, since jurisdiction lookup ignores dimension.
        List<Town> jurisdictionTowns = getTownsUnderJurisdiction(nwsOfficeName);
        List<Town> affected = new ArrayList<>();

        for (Town town : jurisdictionTowns) {
            if (!town.getDimension().equals(dimension)) {
                continue;
            }

            double distance = town.getDistanceToCenter(stormPos.x, stormPos.z);
            if (distance <= (town.getRadius() + stormRadius)) {
                affected.add(town);
            }
        }

        // Sort by distance to storm center
        affected.sort((a, b) -> {
            double distA = a.getDistanceToCenter(stormPos.x, stormPos.z);
            double distB = b.getDistanceToCenter(stormPos.x, stormPos.z);
            return Double.compare(distA, distB);
        });

        return affected;
    }

    /**
     * Get the NWS office that has jurisdiction over a town
     * Returns the NWS office, or null if the town is not under any office's jurisdiction
     */
    public Town getNWSOfficeForTown(Town town) {
        if (town == null) {
            return null;
        }

        if (town.isNWSOffice()) {
            return town; // This town is itself an NWS office
        }

        if (town.getParentOfficeName() != null) {
            // Returns the named town even if it is no longer flagged as an office. Returns null if
            // no town has that name.
            return townsByName.get(town.getParentOfficeName().toLowerCase());
        }

        return null;
    }

    /**
     * Get the NWS office responsible for a specific position
     */
    public Town getNWSOfficeAt(BlockPos pos, String dimension) {
        Town townAt = getTownAt(pos, dimension);
        // A position outside every town gives null, because getNWSOfficeForTown accepts null.
        return getNWSOfficeForTown(townAt);
    }

    /**
     * Get all towns in the world
     */
    public Collection<Town> getAllTowns() {
        // A snapshot copy. Later changes to the map do not affect it.
        return new ArrayList<>(townsByName.values());
    }

    /**
     * Get all towns in a dimension
     */
    public List<Town> getTownsInDimension(String dimension) {
        return townsByName.values().stream()
            .filter(t -> t.getDimension().equals(dimension))
            .collect(Collectors.toList());
    }

    /**
     * Get all NWS offices
     */
    public List<Town> getNWSOffices() {
        return townsByName.values().stream()
            .filter(Town::isNWSOffice)
            .collect(Collectors.toList());
    }

    /**
     * Set a town as an NWS office
     */
    public boolean setNWSOffice(String townName, boolean isNWS) {
        Town town = getTown(townName);
        if (town == null) {
            return false;
        }

        town.setNWSOffice(isNWS);
        if (isNWS) {
            // Turning the flag off does not touch towns that still name this one as parent.
            town.setParentOfficeName(null); // NWS offices can't have parents
        }
        saveData();
        return true;
    }

    /**
     * Set a parent NWS office for a town
     */
    public boolean setParentOffice(String townName, String parentOfficeName) {
        Town town = getTown(townName);
        if (town == null) {
            return false;
        }

        // "none" in any case clears the parent, just as null does.
        if (parentOfficeName == null || parentOfficeName.equalsIgnoreCase("none")) {
            town.setParentOfficeName(null);
        } else {
            Town parent = getTown(parentOfficeName);
            if (parent == null || !parent.isNWSOffice()) {
                return false; // Parent must be an existing NWS office
            }
            // Either failure returns false with nothing changed and nothing saved.
            if (town.isNWSOffice()) {
                return false; // NWS offices can't have parents
            }
            // Stores the parent's own casing rather than the argument's.
            town.setParentOfficeName(parent.getName());
        }

        saveData();
        return true;
    }

    /**
     * Modify a town's radius
     */
    public boolean setTownRadius(String townName, int radius) {
        Town town = getTown(townName);
        if (town == null) {
            return false;
        }

        town.setRadius(radius);
        saveData();
        return true;
    }

    /**
     * Set the mayor of a town
     */
    public boolean setMayor(String townName, UUID mayorUUID) {
        Town town = getTown(townName);
        if (town == null) {
            return false;
        }

        town.setMayorUUID(mayorUUID);
        saveData();
        return true;
    }

    /**
     * Add an operator to a town
     */
    public boolean addOperator(String townName, UUID operatorUUID) {
        Town town = getTown(townName);
        if (town == null) {
            return false;
        }

        town.addOperator(operatorUUID);
        saveData();
        return true;
    }

    /**
     * Remove an operator from a town
     */
    public boolean removeOperator(String townName, UUID operatorUUID) {
        Town town = getTown(townName);
        if (town == null) {
            return false;
        }

        town.removeOperator(operatorUUID);
        saveData();
        return true;
    }

    // ==================== PERSISTENCE ====================

    /**
     * Save all town data to JSON file
     */
    public void saveData() {
        if (currentWorldPath == null) {
            LogHelper.warn("Cannot save town data: no world path set");
            return;
        }
        if (loadFailed) {
            LogHelper.warn("Cannot save town data: existing towns file failed to load");
            return;
        }

        try {
            Path modDir = currentWorldPath.resolve(TOWN_DATA_FOLDER);
            Files.createDirectories(modDir);
            Path dataFile = modDir.resolve(TOWN_DATA_FILE);

            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            // Only written for reference. loadData never reads it.
            root.addProperty("saveTime", System.currentTimeMillis());

            JsonArray townsArray = new JsonArray();
            for (Town town : townsByName.values()) {
                townsArray.add(townToJson(town));
            }
            root.add("towns", townsArray);

            // Write to a temp file, then move it over the data file
            Path tempFile = modDir.resolve(TOWN_DATA_FILE + ".tmp");
            // A failed write leaves the existing towns.json untouched. Only the temp file is
            // incomplete.
            try (FileWriter writer = new FileWriter(tempFile.toFile(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(tempFile, dataFile, StandardCopyOption.REPLACE_EXISTING);

            LogHelper.info("Saved {} towns to {}", townsByName.size(), dataFile);
        } catch (Exception e) {
            // Errors are swallowed, so callers still get true from mutators. In-memory state stays
            // changed even if it was not saved.
            LogHelper.error("Failed to save town data: {}", e.getMessage());
        }
    }

    /**
     * Load all town data from JSON file
     */
    public void loadData() {
        if (currentWorldPath == null) {
            LogHelper.warn("Cannot load town data: no world path set");
            return;
        }
        loadFailed = false;

        try {
            Path modDir = currentWorldPath.resolve(TOWN_DATA_FOLDER);
            Path dataFile = modDir.resolve(TOWN_DATA_FILE);

            // A missing or empty file means an empty town set, not an error.
            if (!Files.exists(dataFile) || Files.size(dataFile) == 0) {
                LogHelper.info("No town data file found, starting fresh");
                return;
            }

            String jsonContent = Files.readString(dataFile);
            JsonObject root = JsonParser.parseString(jsonContent).getAsJsonObject();

            JsonArray townsArray = root.getAsJsonArray("towns");
            for (JsonElement element : townsArray) {
                // Per-entry handling, so one bad town is skipped without losing the rest.
                try {
                    Town town = townFromJson(element.getAsJsonObject());
                    // The key comes from the name again. Two entries whose names differ only in
                    // case leave the later one.
                    townsByName.put(town.getName().toLowerCase(), town);
                } catch (Exception e) {
                    LogHelper.error("Failed to load town entry: {}", e.getMessage());
                }
            }

            LogHelper.info("Loaded {} towns from {}", townsByName.size(), dataFile);
        } catch (Exception e) {
            loadFailed = true;
            LogHelper.error("Failed to load town data: {}", e.getMessage());
        }
    }

    private JsonObject townToJson(Town town) {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", town.getName());
        obj.addProperty("centerX", town.getCenterPos().getX());
        obj.addProperty("centerY", town.getCenterPos().getY());
        obj.addProperty("centerZ", town.getCenterPos().getZ());
        obj.addProperty("dimension", town.getDimension());
        obj.addProperty("radius", town.getRadius());
        obj.addProperty("isNWSOffice", town.isNWSOffice());

        // Null fields are left out. townFromJson treats a missing key and JSON null the same.
        if (town.getParentOfficeName() != null) {
            obj.addProperty("parentOfficeName", town.getParentOfficeName());
        }

        if (town.getMayorUUID() != null) {
            obj.addProperty("mayorUUID", town.getMayorUUID().toString());
        }

        JsonArray operators = new JsonArray();
        for (UUID uuid : town.getOperatorUUIDs()) {
            operators.add(uuid.toString());
        }
        obj.add("operatorUUIDs", operators);

        obj.addProperty("createdTime", town.getCreatedTime());

        return obj;
    }

    private Town townFromJson(JsonObject obj) {
        String name = obj.get("name").getAsString();
        // Y is saved and restored even though containment ignores it.
        BlockPos center = new BlockPos(obj.get("centerX").getAsInt(), obj.get("centerY").getAsInt(), obj.get("centerZ").getAsInt());
        String dimension = obj.get("dimension").getAsString();
        int radius = obj.get("radius").getAsInt();
        // Missing flag means not an office. Likewise, a missing createdTime becomes the load time.
        boolean isNWSOffice = obj.has("isNWSOffice") && obj.get("isNWSOffice").getAsBoolean();

        String parentOfficeName = null;
        if (obj.has("parentOfficeName") && !obj.get("parentOfficeName").isJsonNull()) {
            parentOfficeName = obj.get("parentOfficeName").getAsString();
        }

        UUID mayorUUID = null;
        if (obj.has("mayorUUID") && !obj.get("mayorUUID").isJsonNull()) {
            mayorUUID = UUID.fromString(obj.get("mayorUUID").getAsString());
        }

        List<UUID> operatorUUIDs = new ArrayList<>();
        if (obj.has("operatorUUIDs")) {
            JsonArray operators = obj.getAsJsonArray("operatorUUIDs");
            for (JsonElement element : operators) {
                // One malformed UUID throws and drops the whole town through the per-entry catch.
                operatorUUIDs.add(UUID.fromString(element.getAsString()));
            }
        }

        long createdTime = obj.has("createdTime") ? obj.get("createdTime").getAsLong() : System.currentTimeMillis();

        return new Town(name, center, dimension, radius, isNWSOffice, parentOfficeName, mayorUUID, operatorUUIDs, createdTime);
    }

    /**
     * Clear all town data
     */
    public void clearAllData() {
        townsByName.clear();
        // Saves the empty set, overwriting the file on disk.
        saveData();
    }
}
