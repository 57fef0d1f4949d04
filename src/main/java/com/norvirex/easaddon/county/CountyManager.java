/*
 * Keeps the named polygon regions for one world in memory and persists them as JSON under that
 * world's folder. setWorldPath or initializeFromServer must run first. Until then saveData and
 * loadData return at once, so changes are never written. Creating, deleting, clearing and changing
 * office or color each rewrite the whole file straight away. Queries filter the map by dimension
 * and test geometry through County or PolygonMath. If an existing file can't be read, later saves
 * are refused so that file is not overwritten with a partial list.
 */
package com.norvirex.easaddon.county;

import com.norvirex.easaddon.util.LogHelper;
import com.norvirex.easaddon.util.PolygonMath;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class CountyManager {

    private static CountyManager instance;

    private static final String DATA_FOLDER = "easaddon";
    private static final String DATA_FILE = "counties.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Keys are lowercased names, so "Elm" and "elm" are the same county, while County keeps the
     * name as typed.
     */
    private final Map<String, County> countiesByName = new ConcurrentHashMap<>();
    private Path currentWorldPath = null;
    /** Set when the counties file exists but could not be read, so saving does not overwrite it. */
    private boolean loadFailed = false;

    private CountyManager() {}

    public static CountyManager getInstance() {
        if (instance == null) instance = new CountyManager();
        return instance;
    }

    /**
     * Passing the current path again does nothing, so repeated calls neither reload nor drop
     * unsaved state. On a switch the old world is saved before the map is cleared. Clearing first
     * would write an empty list over the old world's file.
     */
    public void setWorldPath(Path worldPath) {
        if (currentWorldPath == null || !currentWorldPath.equals(worldPath)) {
            if (currentWorldPath != null) saveData();
            currentWorldPath = worldPath;
            countiesByName.clear();
            loadData();
        }
    }

    public void initializeFromServer(ServerLevel level) {
        try {
            setWorldPath(level.getServer().getWorldPath(LevelResource.ROOT));
        } catch (Exception e) {
            // The failure is only logged, so the previous world path and counties stay in place.
            LogHelper.error("Failed to initialize CountyManager from server: {}", e.getMessage());
        }
    }

    // --- Lifecycle API ---

    public enum CreateResult {
        OK,
        NAME_TAKEN,
        TOO_FEW_VERTICES,
        SELF_INTERSECTING,
        OVERLAPS_EXISTING
    }

    public CreateResult createCounty(String name, String dimension, List<BlockPos> vertices,
                                     String office, int color) {
        String key = name.toLowerCase();
        // Checks run in a fixed order (name, vertex count, self-intersection, overlap), and only
        // the first failure is reported.
        if (countiesByName.containsKey(key)) return CreateResult.NAME_TAKEN;
        if (vertices == null || vertices.size() < 3) return CreateResult.TOO_FEW_VERTICES;
        if (!PolygonMath.isSimple(vertices)) return CreateResult.SELF_INTERSECTING;

        for (County c : countiesByName.values()) {
            if (!c.getDimension().equals(dimension)) continue;
            // Only counties in the same dimension are compared, and this uses the interior test
            // rather than the polygonsOverlap test that getCountiesIntersecting uses.
            if (PolygonMath.polygonsOverlapInterior(vertices, c.getVertices())) {
                return CreateResult.OVERLAPS_EXISTING;
            }
        }

        County county = new County(name, dimension, vertices, office, color, System.currentTimeMillis());
        countiesByName.put(key, county);
        // The file is written only when the result is OK, so rejected attempts leave it untouched.
        saveData();
        LogHelper.info("Created county '{}' ({} verts) in {}", name, vertices.size(), dimension);
        return CreateResult.OK;
    }

    public boolean deleteCounty(String name) {
        County removed = countiesByName.remove(name.toLowerCase());
        // An unknown name returns false without writing the file.
        if (removed != null) { saveData(); return true; }
        return false;
    }

    public County getCounty(String name) {
        return name == null ? null : countiesByName.get(name.toLowerCase());
    }

    public boolean setOffice(String countyName, String officeName) {
        County c = getCounty(countyName);
        if (c == null) return false;
        // A null office name or "none" in any case clears the office.
        c.setNwsOfficeName(officeName == null || officeName.equalsIgnoreCase("none") ? null : officeName);
        saveData();
        return true;
    }

    public boolean setColor(String countyName, int color) {
        County c = getCounty(countyName);
        if (c == null) return false;
        c.setColor(color);
        saveData();
        return true;
    }

    // --- Queries ---

    public County getCountyAt(double x, double z, String dimension) {
        for (County c : countiesByName.values()) {
            // Linear scan that returns the first match in map iteration order, or null when no
            // county in that dimension contains the point.
            if (c.getDimension().equals(dimension) && c.containsPoint(x, z)) return c;
        }
        return null;
    }

    public County getCountyAt(BlockPos pos, String dimension) {
        // The block's y is ignored, because containment is tested only in x and z.
        return getCountyAt(pos.getX(), pos.getZ(), dimension);
    }

    public Collection<County> getAllCounties() {
        // Returns a new list, so callers can't add or remove counties through it, but the County
        // objects are the same instances held in the map.
        return new ArrayList<>(countiesByName.values());
    }

    public List<County> getCountiesInDimension(String dimension) {
        return countiesByName.values().stream()
                .filter(c -> c.getDimension().equals(dimension))
                .collect(Collectors.toList());
    }

    public List<County> getCountiesForOffice(String officeName) {
        if (officeName == null) return new ArrayList<>();
        // Both sides are lowercased, so the office match ignores case, and counties without an
        // office never match.
        String lower = officeName.toLowerCase();
        return countiesByName.values().stream()
                .filter(c -> c.getNwsOfficeName() != null && c.getNwsOfficeName().toLowerCase().equals(lower))
                .collect(Collectors.toList());
    }

    /** Counties whose polygon intersects the given polygon in the same dimension. */
    public List<County> getCountiesIntersecting(List<BlockPos> polygon, String dimension) {
        List<County> out = new ArrayList<>();
        // Fewer than three points can't form a polygon, so the result is empty.
        if (polygon == null || polygon.size() < 3) return out;
        for (County c : countiesByName.values()) {
            if (!c.getDimension().equals(dimension)) continue;
            if (PolygonMath.polygonsOverlap(polygon, c.getVertices())) out.add(c);
        }
        return out;
    }

    /** Counties whose polygon contains the storm center or any vertex falls inside the storm radius. */
    public List<County> getCountiesAffectedByStorm(Vec3 stormPos, String dimension, float radius) {
        List<County> out = new ArrayList<>();
        // Squared distances are compared to avoid a square root. For example, radius 10 gives r2 =
        // 100, and a vertex 6 and 8 blocks away gives 36 + 64 = 100, which counts because the test
        // is <=.
        double r2 = (double) radius * radius;
        for (County c : countiesByName.values()) {
            if (!c.getDimension().equals(dimension)) continue;
            // A county containing the storm center is added and its vertices are skipped.
            // Otherwise the break stops at the first vertex in range, so each county is added at
            // most once.
            if (c.containsPoint(stormPos.x, stormPos.z)) { out.add(c); continue; }
            for (BlockPos v : c.getVertices()) {
                double dx = v.getX() - stormPos.x;
                double dz = v.getZ() - stormPos.z;
                if (dx * dx + dz * dz <= r2) { out.add(c); break; }
            }
        }
        return out;
    }

    // --- Persistence ---

    public void saveData() {
        if (currentWorldPath == null) return;
        // Keeps an unreadable file on disk instead of replacing it with whatever partial data is
        // in memory.
        if (loadFailed) {
            LogHelper.warn("Cannot save county data: existing counties file failed to load");
            return;
        }
        try {
            Path dir = currentWorldPath.resolve(DATA_FOLDER);
            Files.createDirectories(dir);
            Path dataFile = dir.resolve(DATA_FILE);

            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            JsonArray arr = new JsonArray();
            for (County c : countiesByName.values()) arr.add(toJson(c));
            root.add("counties", arr);

            // The JSON goes to a temporary file first and then replaces the real file. A write
            // that fails partway therefore leaves the previous counties.json intact.
            Path tmp = dir.resolve(DATA_FILE + ".tmp");
            try (FileWriter w = new FileWriter(tmp.toFile(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
            Files.move(tmp, dataFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Errors are logged, not thrown, so callers such as createCounty still report success.
            LogHelper.error("Failed to save county data: {}", e.getMessage());
        }
    }

    public void loadData() {
        if (currentWorldPath == null) return;
        // Cleared on every load so a failure in one world does not block saving in the next.
        loadFailed = false;
        try {
            Path dataFile = currentWorldPath.resolve(DATA_FOLDER).resolve(DATA_FILE);
            // A missing or empty file means no counties and is not a failure, so saving stays
            // allowed.
            if (!Files.exists(dataFile) || Files.size(dataFile) == 0) return;

            JsonObject root = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
            JsonArray arr = root.getAsJsonArray("counties");
            if (arr == null) return;
            for (JsonElement el : arr) {
                try {
                    // A bad entry is logged and skipped while the rest still load. loadFailed
                    // stays false, so the next save writes the file without that entry.
                    County c = fromJson(el.getAsJsonObject());
                    // Entries whose names differ only in case share a key, and the later one
                    // replaces the earlier.
                    countiesByName.put(c.getName().toLowerCase(), c);
                } catch (Exception e) {
                    LogHelper.error("Failed to load county entry: {}", e.getMessage());
                }
            }
            LogHelper.info("Loaded {} counties", countiesByName.size());
        } catch (Exception e) {
            // Reached when the file can't be read or its root is not a JSON object.
            loadFailed = true;
            LogHelper.error("Failed to load county data: {}", e.getMessage());
        }
    }

    private JsonObject toJson(County c) {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", c.getName());
        obj.addProperty("dimension", c.getDimension());
        obj.addProperty("color", c.getColor());
        obj.addProperty("createdTime", c.getCreatedTime());
        // The office key is omitted when there is no office. fromJson treats both a missing key
        // and a JSON null as no office.
        if (c.getNwsOfficeName() != null) obj.addProperty("office", c.getNwsOfficeName());
        JsonArray verts = new JsonArray();
        for (BlockPos v : c.getVertices()) {
            JsonObject p = new JsonObject();
            p.addProperty("x", v.getX());
            p.addProperty("y", v.getY());
            p.addProperty("z", v.getZ());
            verts.add(p);
        }
        obj.add("vertices", verts);
        return obj;
    }

    private County fromJson(JsonObject obj) {
        String name = obj.get("name").getAsString();
        String dim = obj.get("dimension").getAsString();
        // Color and creation time fall back to 0xFFFFFFFF and the current time. Name, dimension
        // and vertices have no default, so a missing one throws and loadData skips that entry.
        int color = obj.has("color") ? obj.get("color").getAsInt() : 0xFFFFFFFF;
        long created = obj.has("createdTime") ? obj.get("createdTime").getAsLong() : System.currentTimeMillis();
        String office = obj.has("office") && !obj.get("office").isJsonNull()
                ? obj.get("office").getAsString() : null;
        List<BlockPos> verts = new ArrayList<>();
        for (JsonElement el : obj.getAsJsonArray("vertices")) {
            JsonObject p = el.getAsJsonObject();
            verts.add(new BlockPos(p.get("x").getAsInt(), p.get("y").getAsInt(), p.get("z").getAsInt()));
        }
        return new County(name, dim, verts, office, color, created);
    }

    /**
     * Unless the load had failed, this writes a file with an empty counties array, which replaces
     * the world's saved data.
     */
    public void clearAllData() {
        countiesByName.clear();
        saveData();
    }
}
