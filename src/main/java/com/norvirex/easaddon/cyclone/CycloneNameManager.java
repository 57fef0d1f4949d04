/*
 * Keeps per-storm cyclone names for the current world and saves them to one JSON file per world. A
 * storm can hold an automatic name, drawn by letter from the config lists, and a player-set manual
 * name. Lookups prefer the manual name, and the configured naming mode gates every read and every
 * assignment. An owner map and a change log capped at 100 entries track who set manual names.
 * onWorldLoad must run first, because saveData does nothing until loadData has set dataLoaded.
 * Mutating public methods save at once by writing the whole state to a temp file and moving it
 * over the data file.
 */
package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.Config;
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
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Manages naming of cyclones for the Cyclone Block/Tracker system.
 * 
 * Supports three modes:
 * - AUTOMATIC: Names are assigned from the config list in order of first request
 * - MANUAL: Names are set by players
 * - DISABLED: No names are assigned
 * 
 * Names are persisted to a JSON file in the game directory.
 */
public class CycloneNameManager {
    
    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static CycloneNameManager instance;
    
    private static final String DATA_FOLDER = "easaddon";
    private static final String NAMES_FILE = "cyclone_names.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Cap applied in addLogEntry, which drops the oldest entries beyond this count.
     */
    private static final int MAX_LOG_ENTRIES = 100;
    /**
     * Unseeded, so the name picked within a letter differs from run to run.
     */
    private static final Random random = new Random();
    
    /**
     * Automatic names keyed by storm ID. They stay here even after a manual name is set, because
     * lookups check manualNames first.
     */
    private final Map<Long, String> cycloneNames = new ConcurrentHashMap<>();
    private final Map<Long, String> manualNames = new ConcurrentHashMap<>();
    /**
     * Player who last set each manual name. Clearing the manual name removes the entry too.
     */
    private final Map<Long, String> nameOwners = new ConcurrentHashMap<>();
    /**
     * Oldest entry first. loadData restores every stored entry without trimming, and the next
     * addLogEntry call cuts the list back to MAX_LOG_ENTRIES.
     */
    private final List<NameLogEntry> nameLog = new ArrayList<>();
    /**
     * Index passed to Config.getLetterForIndex. Each automatic assignment adds one, and
     * clearAllNames or a missing or unreadable file resets it to 0.
     */
    private int nextLetterIndex = 0;
    
    /**
     * Becomes part of the data file name in getDataFile.
     */
    private String currentWorldId = null;
    /**
     * Stays false from a world switch until loadData finishes, so saveData cannot write empty
     * in-memory state over a file that has not been read yet.
     */
    private boolean dataLoaded = false;
    
    /**
     * One naming event. The actions written here are AUTO, SET, CHANGE and CLEAR, and automatic
     * assignments use "AUTOMATIC" as the player name.
     */
    public static class NameLogEntry {
        public final long stormId;
        public final String playerName;
        public final String oldName;
        public final String newName;
        public final long timestamp;
        public final String action;
        
        /**
         * Stamps the current wall-clock time. The six-argument constructor below is used when
         * restoring from file, so the stored time is kept.
         */
        public NameLogEntry(long stormId, String playerName, String oldName, String newName, String action) {
            this.stormId = stormId;
            this.playerName = playerName;
            this.oldName = oldName;
            this.newName = newName;
            this.timestamp = System.currentTimeMillis();
            this.action = action;
        }
        
        public NameLogEntry(long stormId, String playerName, String oldName, String newName, long timestamp, String action) {
            this.stormId = stormId;
            this.playerName = playerName;
            this.oldName = oldName;
            this.newName = newName;
            this.timestamp = timestamp;
            this.action = action;
        }
        
        /**
         * Uses the system default time zone and shows no year, e.g. "03/14 09:05:30".
         */
        public String getFormattedTime() {
            return DateTimeFormatter.ofPattern("MM/dd HH:mm:ss")
                    .withZone(java.time.ZoneId.systemDefault())
                    .format(java.time.Instant.ofEpochMilli(timestamp));
        }
    }
    
    private CycloneNameManager() {
    }
    
    public static CycloneNameManager getInstance() {
        if (instance == null) {
            instance = new CycloneNameManager();
        }
        return instance;
    }
    
    /**
     * Gets the name for a cyclone by its storm ID.
     * Uses the manual name if set, otherwise the automatic one.
     * Returns null if no name exists yet.
     */
    public String getCycloneName(long stormId) {
        // DISABLED only hides stored names. Nothing is deleted, so switching the mode back shows
        // them again.
        if (Config.getCycloneNamingMode() == Config.CycloneNamingMode.DISABLED) {
            return null;
        }
        
        if (manualNames.containsKey(stormId)) {
            return manualNames.get(stormId);
        }
        
        return cycloneNames.get(stormId);
    }
    
    /**
     * Gets or assigns a name for a cyclone.
     * In AUTOMATIC mode, assigns the next letter and a random name starting with that letter.
     * In MANUAL mode, returns null if no name is set.
     * In DISABLED mode, returns null.
     */
    public String getOrAssignName(long stormId) {
        if (Config.getCycloneNamingMode() == Config.CycloneNamingMode.DISABLED) {
            return null;
        }
        
        if (manualNames.containsKey(stormId)) {
            return manualNames.get(stormId);
        }
        
        // An existing automatic name is returned as is, so each storm uses up only one letter.
        if (cycloneNames.containsKey(stormId)) {
            return cycloneNames.get(stormId);
        }
        
        // Only AUTOMATIC creates names. MANUAL mode falls through to null when no name is stored.
        if (Config.getCycloneNamingMode() == Config.CycloneNamingMode.AUTOMATIC) {
            String name = assignNextName(stormId);
            // Saved right away so the advanced letter index survives a restart.
            saveData();
            return name;
        }
        
        return null;
    }
    
    /**
     * Assigns the next automatic name in the sequence.
     * Picks a random name starting with the current letter from the config list.
     * If no names exist for that letter, generates a fallback name.
     */
    private String assignNextName(long stormId) {
        // Example: if the letter for the current index has no config names, storm 42 gets the
        // fallback "Cyclone-X-42", where X is that letter.
        char currentLetter = Config.getLetterForIndex(nextLetterIndex);
        List<String> namesForLetter = Config.getNamesForLetter(currentLetter);
        
        String name;
        if (namesForLetter != null && !namesForLetter.isEmpty()) {
            // Nothing compares this pick with earlier ones, so two storms with the same letter may
            // draw the same name.
            int randomIndex = random.nextInt(namesForLetter.size());
            name = namesForLetter.get(randomIndex);
        } else {
            name = "Cyclone-" + currentLetter + "-" + stormId;
        }
        
        cycloneNames.put(stormId, name);
        // Advances even when the fallback name was used.
        nextLetterIndex++;
        
        addLogEntry(stormId, "AUTOMATIC", null, name, "AUTO");
        
        LogHelper.info("Assigned name '{}' (letter {}) to cyclone {}", name, currentLetter, stormId);
        
        return name;
    }
    
    public enum SetNameResult {
        SUCCESS,
        MODE_IS_AUTOMATIC,
        MODE_IS_DISABLED,
        OWNED_BY_OTHER_PLAYER,
        ERROR
    }
    
    /**
     * Sets a manual name for a cyclone.
     * Only works in MANUAL mode.
     * Checks ownership - only the player who set the name (or operators) can change it.
     */
    public SetNameResult setManualName(long stormId, String name, String playerName, boolean isOperator) {
        // The mode is checked before ownership, so ownership only matters in MANUAL mode.
        if (Config.getCycloneNamingMode() == Config.CycloneNamingMode.AUTOMATIC) {
            return SetNameResult.MODE_IS_AUTOMATIC;
        }
        if (Config.getCycloneNamingMode() == Config.CycloneNamingMode.DISABLED) {
            return SetNameResult.MODE_IS_DISABLED;
        }
        
        String currentOwner = nameOwners.get(stormId);
        // Unowned storms are open to anyone. The owner and operators may change an owned name, and
        // the comparison is case-sensitive.
        if (currentOwner != null && !currentOwner.equals(playerName) && !isOperator) {
            return SetNameResult.OWNED_BY_OTHER_PLAYER;
        }
        
        // Taken only from the manual map, so replacing an automatic name is logged as SET with a
        // null old name.
        String oldName = manualNames.get(stormId);
        
        // A null or blank name such as "  " clears the manual name and its owner, and the
        // automatic name shows again. Other names are stored trimmed, so " Ana " becomes "Ana".
        if (name == null || name.trim().isEmpty()) {
            manualNames.remove(stormId);
            nameOwners.remove(stormId);
            addLogEntry(stormId, playerName, oldName, null, "CLEAR");
        } else {
            manualNames.put(stormId, name.trim());
            // Ownership moves to the caller, so an operator who edits a name takes it over.
            nameOwners.put(stormId, playerName);
            addLogEntry(stormId, playerName, oldName, name.trim(), oldName == null ? "SET" : "CHANGE");
        }
        saveData();
        
        // Logs the name as passed in, before trimming.
        LogHelper.info("Player '{}' set cyclone {} name to '{}'", playerName, stormId, name);
        
        return SetNameResult.SUCCESS;
    }
    
    /**
     * Sets a manual name for a cyclone as the system, with operator rights.
     */
    public void setManualName(long stormId, String name) {
        // "SYSTEM" with operator rights passes the ownership check but still gets the mode checks.
        // The result is discarded.
        setManualName(stormId, name, "SYSTEM", true);
    }
    
    /**
     * Gets the owner of a cyclone's name.
     */
    public String getNameOwner(long stormId) {
        return nameOwners.get(stormId);
    }
    
    /**
     * Adds an entry to the name log.
     */
    private void addLogEntry(long stormId, String playerName, String oldName, String newName, String action) {
        nameLog.add(new NameLogEntry(stormId, playerName, oldName, newName, action));
        
        // Removes from the front, i.e. the oldest entries.
        while (nameLog.size() > MAX_LOG_ENTRIES) {
            nameLog.remove(0);
        }
    }
    
    /**
     * Gets the name change log.
     */
    public List<NameLogEntry> getNameLog() {
        // Returns a copy so callers cannot change the log. The entries themselves have only final
        // fields.
        return new ArrayList<>(nameLog);
    }
    
    /**
     * Gets the most recent log entries.
     */
    public List<NameLogEntry> getNameLog(int limit) {
        // Example: with 100 entries and limit 10, start is 90 and the last ten are returned. A
        // limit larger than the size returns all entries, and a limit of 0 returns none.
        int start = Math.max(0, nameLog.size() - limit);
        return new ArrayList<>(nameLog.subList(start, nameLog.size()));
    }
    
    /**
     * Removes a cyclone's name.
     */
    public void removeCyclone(long stormId) {
        // Clears all three maps for this storm but keeps its log entries and the letter index.
        cycloneNames.remove(stormId);
        manualNames.remove(stormId);
        nameOwners.remove(stormId);
        saveData();
    }
    
    /**
     * Clears all cyclone names and resets the letter sequence.
     */
    public void clearAllNames() {
        // Leaves the log untouched.
        cycloneNames.clear();
        manualNames.clear();
        nameOwners.clear();
        nextLetterIndex = 0;
        saveData();
    }
    
    
    /**
     * Called when a world is loaded.
     */
    public void onWorldLoad(String worldId) {
        // Reloads only when the world ID differs from the current one, so repeated calls for the
        // same world keep in-memory changes. dataLoaded is cleared first so nothing is saved while
        // loading.
        if (currentWorldId == null || !currentWorldId.equals(worldId)) {
            currentWorldId = worldId;
            dataLoaded = false;
            loadData();
        }
    }
    
    /**
     * Called when a world is unloaded.
     */
    public void onWorldUnload() {
        // Saves to the current world's file. The world ID and in-memory state stay as they are.
        saveData();
    }
    
    /**
     * Builds gameDir/easaddon/<prefix>cyclone_names.json, creating the folder if needed. For world
     * ID "minecraft:overworld" the file is "minecraft_overworld_cyclone_names.json", and a null ID
     * gives plain "cyclone_names.json". Returns null on any error, and callers then skip loading
     * or saving.
     */
    private Path getDataFile() {
        try {
            Minecraft mc = Minecraft.getInstance();
            Path gameDir = mc.gameDirectory.toPath();
            Path modDir = gameDir.resolve(DATA_FOLDER);
            Files.createDirectories(modDir);
            
            String worldPrefix = (currentWorldId != null) 
                ? currentWorldId.replace(":", "_").replace("/", "_") + "_" 
                : "";
            return modDir.resolve(worldPrefix + NAMES_FILE);
        } catch (Exception e) {
            LogHelper.error("Failed to get cyclone names data file path: {}", e.getMessage());
            return null;
        }
    }
    
    private void loadData() {
        Path dataFile = getDataFile();
        // No file, or no path, means a fresh empty state that may now be saved.
        if (dataFile == null || !Files.exists(dataFile)) {
            cycloneNames.clear();
            manualNames.clear();
            nameOwners.clear();
            nameLog.clear();
            nextLetterIndex = 0;
            dataLoaded = true;
            return;
        }
        
        try {
            String jsonContent = Files.readString(dataFile);
            JsonObject root = JsonParser.parseString(jsonContent).getAsJsonObject();
            
            cycloneNames.clear();
            manualNames.clear();
            nameOwners.clear();
            nameLog.clear();
            
            // The older key "nextNameIndex" is read when "nextLetterIndex" is absent. If neither
            // key is present, the index keeps its previous value.
            if (root.has("nextLetterIndex")) {
                nextLetterIndex = root.get("nextLetterIndex").getAsInt();
            } else if (root.has("nextNameIndex")) {
                nextLetterIndex = root.get("nextNameIndex").getAsInt();
            }
            
            if (root.has("autoNames")) {
                JsonObject autoNames = root.getAsJsonObject("autoNames");
                for (Map.Entry<String, JsonElement> entry : autoNames.entrySet()) {
                    // Keys are decimal storm IDs as written by saveData. A non-numeric key throws
                    // and sends the whole load to the catch block.
                    long stormId = Long.parseLong(entry.getKey());
                    String name = entry.getValue().getAsString();
                    cycloneNames.put(stormId, name);
                }
            }
            
            if (root.has("manualNames")) {
                JsonObject manualNamesObj = root.getAsJsonObject("manualNames");
                for (Map.Entry<String, JsonElement> entry : manualNamesObj.entrySet()) {
                    long stormId = Long.parseLong(entry.getKey());
                    String name = entry.getValue().getAsString();
                    manualNames.put(stormId, name);
                }
            }
            
            if (root.has("nameOwners")) {
                JsonObject ownersObj = root.getAsJsonObject("nameOwners");
                for (Map.Entry<String, JsonElement> entry : ownersObj.entrySet()) {
                    long stormId = Long.parseLong(entry.getKey());
                    String owner = entry.getValue().getAsString();
                    nameOwners.put(stormId, owner);
                }
            }
            
            if (root.has("nameLog")) {
                JsonArray logArray = root.getAsJsonArray("nameLog");
                for (JsonElement elem : logArray) {
                    JsonObject logObj = elem.getAsJsonObject();
                    long stormId = logObj.get("stormId").getAsLong();
                    String playerName = logObj.get("playerName").getAsString();
                    // oldName and newName are optional because saveData leaves out null values.
                    String oldName = logObj.has("oldName") && !logObj.get("oldName").isJsonNull() 
                        ? logObj.get("oldName").getAsString() : null;
                    String newName = logObj.has("newName") && !logObj.get("newName").isJsonNull() 
                        ? logObj.get("newName").getAsString() : null;
                    long timestamp = logObj.get("timestamp").getAsLong();
                    String action = logObj.get("action").getAsString();
                    
                    nameLog.add(new NameLogEntry(stormId, playerName, oldName, newName, timestamp, action));
                }
            }
            
            dataLoaded = true;
            LogHelper.info("Loaded {} auto names, {} manual names, {} log entries for cyclones", 
                    cycloneNames.size(), manualNames.size(), nameLog.size());
            
        } catch (Exception e) {
            LogHelper.error("Failed to load cyclone names: {}", e.getMessage());
            cycloneNames.clear();
            manualNames.clear();
            nameOwners.clear();
            nameLog.clear();
            nextLetterIndex = 0;
            dataLoaded = true;
        }
    }
    
    private void saveData() {
        // Skips saving until loadData has run for the current world.
        if (!dataLoaded) return;
        
        Path dataFile = getDataFile();
        if (dataFile == null) return;
        
        try {
            JsonObject root = new JsonObject();
            
            // Written for the file format. loadData does not read it.
            root.addProperty("version", 3);
            root.addProperty("nextLetterIndex", nextLetterIndex);
            
            JsonObject autoNames = new JsonObject();
            for (Map.Entry<Long, String> entry : cycloneNames.entrySet()) {
                autoNames.addProperty(String.valueOf(entry.getKey()), entry.getValue());
            }
            root.add("autoNames", autoNames);
            
            JsonObject manualNamesObj = new JsonObject();
            for (Map.Entry<Long, String> entry : manualNames.entrySet()) {
                manualNamesObj.addProperty(String.valueOf(entry.getKey()), entry.getValue());
            }
            root.add("manualNames", manualNamesObj);
            
            JsonObject ownersObj = new JsonObject();
            for (Map.Entry<Long, String> entry : nameOwners.entrySet()) {
                ownersObj.addProperty(String.valueOf(entry.getKey()), entry.getValue());
            }
            root.add("nameOwners", ownersObj);
            
            JsonArray logArray = new JsonArray();
            for (NameLogEntry entry : nameLog) {
                JsonObject logObj = new JsonObject();
                logObj.addProperty("stormId", entry.stormId);
                logObj.addProperty("playerName", entry.playerName);
                if (entry.oldName != null) {
                    logObj.addProperty("oldName", entry.oldName);
                }
                if (entry.newName != null) {
                    logObj.addProperty("newName", entry.newName);
                }
                logObj.addProperty("timestamp", entry.timestamp);
                logObj.addProperty("action", entry.action);
                logArray.add(logObj);
            }
            root.add("nameLog", logArray);
            
            // The temp file sits next to the data file, and its name has no world prefix. The move
            // replaces the old file only after the full JSON has been written, so a failed write
            // leaves the previous file in place.
            Path tempFile = dataFile.resolveSibling("cyclone_names.json.tmp");
            try (FileWriter writer = new FileWriter(tempFile.toFile(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
                writer.flush();
            }
            
            Files.move(tempFile, dataFile, StandardCopyOption.REPLACE_EXISTING);
            
        } catch (Exception e) {
            LogHelper.error("Failed to save cyclone names: {}", e.getMessage());
        }
    }
    
    /**
     * Gets the display name for a cyclone, combining the category prefix with the name.
     */
    public String getDisplayName(long stormId, int category) {
        String name = getCycloneName(stormId);
        if (name == null) {
            // Also reached in DISABLED mode, because getCycloneName returns null there.
            return com.norvirex.easaddon.cyclone.HurricaneWarningZone.getCategoryName(category);
        }
        
        // Example: category 3 with name "Ana" gives "Hurricane Ana", 0 gives "Tropical Storm Ana",
        // and any negative value gives "Tropical Depression Ana".
        if (category >= 1) {
            return "Hurricane " + name;
        } else if (category == 0) {
            return "Tropical Storm " + name;
        } else {
            return "Tropical Depression " + name;
        }
    }
    
    /**
     * Gets the next letter index for automatic naming.
     */
    public int getNextLetterIndex() {
        return nextLetterIndex;
    }
    
    /**
     * Gets the current letter for automatic naming (e.g., 'A', 'B', 'C').
     */
    public char getCurrentLetter() {
        // Letter the next automatic assignment would use.
        return Config.getLetterForIndex(nextLetterIndex);
    }
    
    /**
     * Sets the next letter index manually.
     */
    public void setNextLetterIndex(int index) {
        // Stored without a range check and saved at once.
        this.nextLetterIndex = index;
        saveData();
    }
}
