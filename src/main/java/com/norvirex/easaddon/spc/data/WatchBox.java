/*
 * Holds one weather watch area issued from a station: its type, number, issue and expiry game
 * ticks, horizontal polygon of block vertices, affected town and county names, cancellation flag
 * and seven probability levels. A watch is either built fresh from a duration in minutes, or
 * rebuilt from the CompoundTag that toNBT writes, so the keys in the tag constructor and toNBT
 * must stay in step. containsPoint tests a horizontal position against the polygon, and the time
 * helpers compare or format stored ticks against a game time the caller passes in. Every
 * probability setter except the two ten-plus event ones rechecks the PDS flag.
 */
package com.norvirex.easaddon.spc.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public class WatchBox {
    
    /**
     * Set once by a constructor; no setter changes the type, which decides which PDS rule
     * updatePDSStatus applies.
     */
    private WatchType watchType;
    private int watchNumber;
    private long issueTime;
    private long expirationTime;
    private BlockPos issuingStationPos;
    private String issuingStationDimension;
    private UUID issuedBy;
    /**
     * Polygon corners in order, with consecutive entries and the last-to-first pair forming edges;
     * only x and z matter for containment.
     */
    private List<BlockPos> vertices;
    private List<String> affectedTowns;
    private List<String> affectedCounties;
    /**
     * Raised automatically by updatePDSStatus, or set either way through setPDS.
     */
    private boolean isPDS;
    private String stationName;
    private boolean cancelled;
    
    /**
     * Each probability field holds a ProbabilityLevel value (0 low, 1 moderate, 2 high) rather
     * than a percentage.
     */
    private int probTornadoes2Plus;      
    private int probStrongTornadoes;     
    private int probWindEvents10Plus;    
    private int probWind65Knots;         
    private int probHailEvents10Plus;    
    private int probHail2Inches;         
    private int probCombinedSevere6Plus; 
    
    public enum WatchType {
        TORNADO_WATCH,
        SEVERE_THUNDERSTORM_WATCH
    }
    
    /**
     * The numeric value is what the prob fields store and what toNBT writes; name and range are
     * display text.
     */
    public enum ProbabilityLevel {
        LOW(0, "Low", "<30%"),
        MOD(1, "Mod", "30-60%"),
        HIGH(2, "High", ">60%");
        
        private final int value;
        private final String name;
        private final String range;
        
        ProbabilityLevel(int value, String name, String range) {
            this.value = value;
            this.name = name;
            this.range = range;
        }
        
        public int getValue() { return value; }
        public String getName() { return name; }
        public String getRange() { return range; }
        
        /**
         * Any value without a matching level, such as 5 or -1, reads as LOW instead of failing.
         */
        public static ProbabilityLevel fromValue(int value) {
            for (ProbabilityLevel p : values()) {
                if (p.value == value) return p;
            }
            return LOW;
        }
        
        /**
         * Returns Minecraft legacy chat colour codes: green for low, yellow for moderate, red for
         * high.
         */
        public String getColor() {
            return switch (this) {
                case LOW -> "§a";
                case MOD -> "§e";
                case HIGH -> "§c";
            };
        }
    }
    
    public WatchBox(WatchType watchType, int watchNumber, BlockPos stationPos, String stationDimension, 
                   UUID issuedBy, long durationMinutes, String stationName, long currentGameTime) {
        this.watchType = watchType;
        this.watchNumber = watchNumber;
        this.issueTime = currentGameTime;
        // Duration is converted at 20 ticks per second, so 30 minutes gives an expiry 36000 ticks
        // after issue; all probabilities start at LOW and PDS starts off.
        this.expirationTime = currentGameTime + (durationMinutes * 20L * 60L);
        this.issuingStationPos = stationPos;
        this.issuingStationDimension = stationDimension;
        this.issuedBy = issuedBy;
        this.vertices = new ArrayList<>();
        this.affectedTowns = new ArrayList<>();
        this.affectedCounties = new ArrayList<>();
        this.isPDS = false;
        this.stationName = stationName;
        this.cancelled = false;
        
        this.probTornadoes2Plus = 0;
        this.probStrongTornadoes = 0;
        this.probWindEvents10Plus = 0;
        this.probWind65Knots = 0;
        this.probHailEvents10Plus = 0;
        this.probHail2Inches = 0;
        this.probCombinedSevere6Plus = 0;
    }
    
    /**
     * Rebuilds a watch from the keys toNBT writes.
     */
    public WatchBox(CompoundTag tag) {
        // Enum.valueOf throws if the stored name is not a WatchType constant, so a renamed
        // constant breaks loading of saved watches.
        this.watchType = WatchType.valueOf(tag.getString("watchType"));
        this.watchNumber = tag.getInt("watchNumber");
        this.issueTime = tag.getLong("issueTime");
        this.expirationTime = tag.getLong("expirationTime");
        // The station position is stored packed into one long by BlockPos.asLong and unpacked
        // here.
        this.issuingStationPos = BlockPos.of(tag.getLong("stationPos"));
        this.issuingStationDimension = tag.getString("stationDimension");
        // The issuer is optional: toNBT omits the key when it is null, and its absence reads back
        // as null.
        this.issuedBy = tag.hasUUID("issuedBy") ? tag.getUUID("issuedBy") : null;
        this.isPDS = tag.getBoolean("isPDS");
        this.stationName = tag.getString("stationName");
        this.cancelled = tag.getBoolean("cancelled");
        
        this.probTornadoes2Plus = tag.getInt("probTornadoes2Plus");
        this.probStrongTornadoes = tag.getInt("probStrongTornadoes");
        this.probWindEvents10Plus = tag.getInt("probWindEvents10Plus");
        this.probWind65Knots = tag.getInt("probWind65Knots");
        this.probHailEvents10Plus = tag.getInt("probHailEvents10Plus");
        this.probHail2Inches = tag.getInt("probHail2Inches");
        this.probCombinedSevere6Plus = tag.getInt("probCombinedSevere6Plus");
        
        this.vertices = new ArrayList<>();
        // List type 10 is the NBT compound tag, matching the x, y, z compounds toNBT writes for
        // each vertex.
        var vertexList = tag.getList("vertices", 10);
        for (int i = 0; i < vertexList.size(); i++) {
            CompoundTag vertexTag = vertexList.getCompound(i);
            this.vertices.add(new BlockPos(
                vertexTag.getInt("x"),
                vertexTag.getInt("y"),
                vertexTag.getInt("z")
            ));
        }
        
        this.affectedTowns = new ArrayList<>();
        // List type 8 is the NBT string tag; the towns are read in stored order without removing
        // duplicates.
        var townList = tag.getList("affectedTowns", 8);
        for (int i = 0; i < townList.size(); i++) {
            affectedTowns.add(townList.getString(i));
        }
        
        this.affectedCounties = new ArrayList<>();
        var countyList = tag.getList("affectedCounties", 8);
        for (int i = 0; i < countyList.size(); i++) {
            affectedCounties.add(countyList.getString(i));
        }
    }
    
    /**
     * Writes every field under the key the tag constructor reads, keeping vertices, towns and
     * counties in list order.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("watchType", watchType.name());
        tag.putInt("watchNumber", watchNumber);
        tag.putLong("issueTime", issueTime);
        tag.putLong("expirationTime", expirationTime);
        tag.putLong("stationPos", issuingStationPos.asLong());
        tag.putString("stationDimension", issuingStationDimension);
        if (issuedBy != null) {
            tag.putUUID("issuedBy", issuedBy);
        }
        tag.putBoolean("isPDS", isPDS);
        tag.putString("stationName", stationName);
        tag.putBoolean("cancelled", cancelled);
        
        tag.putInt("probTornadoes2Plus", probTornadoes2Plus);
        tag.putInt("probStrongTornadoes", probStrongTornadoes);
        tag.putInt("probWindEvents10Plus", probWindEvents10Plus);
        tag.putInt("probWind65Knots", probWind65Knots);
        tag.putInt("probHailEvents10Plus", probHailEvents10Plus);
        tag.putInt("probHail2Inches", probHail2Inches);
        tag.putInt("probCombinedSevere6Plus", probCombinedSevere6Plus);
        
        var vertexList = new ListTag();
        for (BlockPos pos : vertices) {
            CompoundTag vertexTag = new CompoundTag();
            vertexTag.putInt("x", pos.getX());
            vertexTag.putInt("y", pos.getY());
            vertexTag.putInt("z", pos.getZ());
            vertexList.add(vertexTag);
        }
        tag.put("vertices", vertexList);
        
        var townList = new ListTag();
        for (String town : affectedTowns) {
            townList.add(StringTag.valueOf(town));
        }
        tag.put("affectedTowns", townList);
        
        var countyList = new ListTag();
        for (String county : affectedCounties) {
            countyList.add(StringTag.valueOf(county));
        }
        tag.put("affectedCounties", countyList);
        
        return tag;
    }
    
    // Ray casting along +x on the horizontal plane: an odd number of edge crossings means inside.
    public boolean containsPoint(double x, double z) {
        if (vertices.size() < 3) return false;
        
        int intersections = 0;
        int n = vertices.size();
        
        for (int i = 0; i < n; i++) {
            BlockPos p1 = vertices.get(i);
            BlockPos p2 = vertices.get((i + 1) % n);
            
            double x1 = p1.getX();
            double z1 = p1.getZ();
            double x2 = p2.getX();
            double z2 = p2.getZ();
            
            // The half-open test counts a vertex shared by two edges only once, and a horizontal
            // edge, where z1 equals z2, never passes, so the division below cannot be by zero.
            if (((z1 <= z && z < z2) || (z2 <= z && z < z1))) {
                // Interpolates the edge's x at this z; for the square (0,0),(10,0),(10,10),(0,10)
                // and point (5,5), only the edge at x=10 lies to the right, giving one crossing.
                double xIntersect = x1 + (z - z1) / (z2 - z1) * (x2 - x1);
                if (x < xIntersect) {
                    intersections++;
                }
            }
        }
        
        // One crossing in that example is odd, so the point is inside; a point at x=15 crosses
        // nothing and is outside.
        return (intersections % 2) == 1;
    }
    
    public void addVertex(BlockPos pos) {
        vertices.add(pos);
    }
    
    public void setVertices(List<BlockPos> vertices) {
        // Copies the list so later changes to the caller's list do not change this watch.
        this.vertices = new ArrayList<>(vertices);
    }
    
    public void addAffectedTown(String townName) {
        // Keeps town names unique when added one at a time; setAffectedTowns copies its list as
        // given, duplicates included.
        if (!affectedTowns.contains(townName)) {
            affectedTowns.add(townName);
        }
    }
    
    public void setAffectedTowns(List<String> towns) {
        this.affectedTowns = new ArrayList<>(towns);
    }
    
    public void setAffectedCounties(List<String> counties) {
        this.affectedCounties = new ArrayList<>(counties);
    }
    
    /**
     * Returns a copy so callers cannot change the stored counties.
     */
    public List<String> getAffectedCounties() {
        return new ArrayList<>(affectedCounties);
    }
    
    /**
     * The comparison is strict, so at exactly expirationTime the watch is not yet expired.
     */
    public boolean isExpired(long currentGameTime) {
        return currentGameTime > expirationTime || cancelled;
    }
    
    /**
     * Without a game time, only cancellation can be checked.
     */
    public boolean isExpired() {
        return cancelled;
    }
    
    /**
     * Active means neither past expiry at the given time nor cancelled.
     */
    public boolean isActive(long currentGameTime) {
        return !isExpired(currentGameTime) && !cancelled;
    }
    
    public boolean isActive() {
        return !cancelled;
    }
    
    public void cancel() {
        this.cancelled = true;
    }
    
    public long getRemainingTimeTicks(long currentGameTime) {
        // Clamped at zero so an expired watch never reports negative time.
        return Math.max(0, expirationTime - currentGameTime);
    }
    
    public long getRemainingTimeMs() {
        return 0;
    }
    
    public String getFormattedRemainingTime(long currentGameTime) {
        long remainingTicks = getRemainingTimeTicks(currentGameTime);
        if (remainingTicks <= 0) {
            return "Expired";
        }
        
        // Whole seconds at 20 ticks each; 75000 ticks gives 3750 s, which is 1 hour and 2 minutes,
        // shown as "1h 02m".
        long totalSeconds = remainingTicks / 20;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        
        // Minutes are padded only after an hour part; with under one minute left but ticks
        // remaining, the result is "0m".
        if (hours > 0) {
            return String.format("%dh %02dm", hours, minutes);
        } else {
            return String.format("%dm", minutes);
        }
    }
    
    public String getFormattedRemainingTime() {
        return "Unknown";
    }
    
    // Game time 0 is 6:00 AM; one in-game hour is 1000 ticks of a 24000-tick day.
    public String getExpirationTimeFormatted() {
        // The modulo keeps only the time of day, so the day number is lost; an expiry of 18000
        // gives 0, shown as 12:00 AM.
        long adjustedTime = (expirationTime + 6000) % 24000;
        int hours = (int) (adjustedTime / 1000);
        // Converts the ticks within the hour to minutes; 6500 becomes 12500, hour 12 and 500
        // ticks, shown as 12:30 PM.
        int minutes = (int) ((adjustedTime % 1000) * 60 / 1000);
        String ampm = hours >= 12 ? "PM" : "AM";
        hours %= 12;
        // A 12-hour clock has no hour 0, so midnight and noon both show as 12.
        if (hours == 0) hours = 12;
        return String.format("%d:%02d %s", hours, minutes, ampm);
    }
    
    /**
     * Uses the same day-clock conversion as getExpirationTimeFormatted, applied to the issue tick.
     */
    public String getIssueTimeFormatted() {
        long adjustedTime = (issueTime + 6000) % 24000;
        int hours = (int) (adjustedTime / 1000);
        int minutes = (int) ((adjustedTime % 1000) * 60 / 1000);
        String ampm = hours >= 12 ? "PM" : "AM";
        hours %= 12;
        if (hours == 0) hours = 12;
        return String.format("%d:%02d %s", hours, minutes, ampm);
    }
    
    public String getWatchHeader() {
        // A PDS watch yields, for example, "TORNADO WATCH #42 (PDS)".
        String typeStr = watchType == WatchType.TORNADO_WATCH ? "TORNADO" : "SEVERE THUNDERSTORM";
        String pdsStr = isPDS ? " (PDS)" : "";
        return String.format("%s WATCH #%d%s", typeStr, watchNumber, pdsStr);
    }
    
    /**
     * Sets all seven levels first and then checks PDS once, so the check sees the complete new
     * set.
     */
    public void setAllProbabilities(int tornadoes2Plus, int strongTornadoes, int wind10Plus, int wind65Knots, 
                                   int hail10Plus, int hail2Inches, int combined6Plus) {
        this.probTornadoes2Plus = tornadoes2Plus;
        this.probStrongTornadoes = strongTornadoes;
        this.probWindEvents10Plus = wind10Plus;
        this.probWind65Knots = wind65Knots;
        this.probHailEvents10Plus = hail10Plus;
        this.probHail2Inches = hail2Inches;
        this.probCombinedSevere6Plus = combined6Plus;
        
        updatePDSStatus();
    }
    
    // Only ever raises the PDS flag; clearing it is left to setPDS.
    private void updatePDSStatus() {
        // Value 2 is HIGH: a tornado watch becomes PDS when either tornado level is high.
        if (watchType == WatchType.TORNADO_WATCH) {
            if (probStrongTornadoes >= 2 || probTornadoes2Plus >= 2) {
                isPDS = true;
            }
        } else {
            // A severe thunderstorm watch needs a high combined level plus a high level for either
            // 65-knot wind or two-inch hail.
            if (probCombinedSevere6Plus >= 2 && (probWind65Knots >= 2 || probHail2Inches >= 2)) {
                isPDS = true;
            }
        }
    }
    
    /**
     * Maps the stored level back to a representative percentage, so a level set from any
     * percentage between 30 and 59 reads back as 50.
     */
    public int getProbabilityTornado() {
        return switch (ProbabilityLevel.fromValue(probTornadoes2Plus)) {
            case LOW -> 20;
            case MOD -> 50;
            case HIGH -> 80;
        };
    }
    
    /**
     * Converts a percentage to a level at the 60 and 30 cut-offs: 45 becomes MOD and 60 becomes
     * HIGH.
     */
    public void setProbabilityTornado(int probability) {
        if (probability >= 60) {
            probTornadoes2Plus = ProbabilityLevel.HIGH.getValue();
        } else if (probability >= 30) {
            probTornadoes2Plus = ProbabilityLevel.MOD.getValue();
        } else {
            probTornadoes2Plus = ProbabilityLevel.LOW.getValue();
        }
        updatePDSStatus();
    }
    
    public WatchType getWatchType() { return watchType; }
    public int getWatchNumber() { return watchNumber; }
    public long getIssueTime() { return issueTime; }
    public long getExpirationTime() { return expirationTime; }
    public BlockPos getIssuingStationPos() { return issuingStationPos; }
    public String getIssuingStationDimension() { return issuingStationDimension; }
    public UUID getIssuedBy() { return issuedBy; }
    /**
     * The list getters return copies, so editing a returned list does not change the watch.
     */
    public List<BlockPos> getVertices() { return new ArrayList<>(vertices); }
    public List<String> getAffectedTowns() { return new ArrayList<>(affectedTowns); }
    public boolean isPDS() { return isPDS; }
    /**
     * Unlike updatePDSStatus, this can also clear the flag, and a later probability setter may
     * raise it again.
     */
    public void setPDS(boolean pds) { this.isPDS = pds; }
    public String getStationName() { return stationName; }
    public boolean isCancelled() { return cancelled; }
    
    public int getProbTornadoes2Plus() { return probTornadoes2Plus; }
    public void setProbTornadoes2Plus(int val) { 
        this.probTornadoes2Plus = val;
        updatePDSStatus();
    }
    
    public int getProbStrongTornadoes() { return probStrongTornadoes; }
    public void setProbStrongTornadoes(int val) { 
        this.probStrongTornadoes = val;
        updatePDSStatus();
    }
    
    public int getProbWindEvents10Plus() { return probWindEvents10Plus; }
    /**
     * The PDS rules never read the ten-plus wind or hail levels, so this setter and the hail one
     * skip the recheck.
     */
    public void setProbWindEvents10Plus(int val) { 
        this.probWindEvents10Plus = val;
    }
    
    public int getProbWind65Knots() { return probWind65Knots; }
    public void setProbWind65Knots(int val) { 
        this.probWind65Knots = val;
        updatePDSStatus();
    }
    
    public int getProbHailEvents10Plus() { return probHailEvents10Plus; }
    public void setProbHailEvents10Plus(int val) { 
        this.probHailEvents10Plus = val;
    }
    
    public int getProbHail2Inches() { return probHail2Inches; }
    public void setProbHail2Inches(int val) { 
        this.probHail2Inches = val;
        updatePDSStatus();
    }
    
    public int getProbCombinedSevere6Plus() { return probCombinedSevere6Plus; }
    public void setProbCombinedSevere6Plus(int val) { 
        this.probCombinedSevere6Plus = val;
        updatePDSStatus();
    }
    
    /**
     * Each level getter goes through fromValue, so an out-of-range stored value reads as LOW.
     */
    public ProbabilityLevel getProbTornadoes2PlusLevel() { return ProbabilityLevel.fromValue(probTornadoes2Plus); }
    public ProbabilityLevel getProbStrongTornadoesLevel() { return ProbabilityLevel.fromValue(probStrongTornadoes); }
    public ProbabilityLevel getProbWindEvents10PlusLevel() { return ProbabilityLevel.fromValue(probWindEvents10Plus); }
    public ProbabilityLevel getProbWind65KnotsLevel() { return ProbabilityLevel.fromValue(probWind65Knots); }
    public ProbabilityLevel getProbHailEvents10PlusLevel() { return ProbabilityLevel.fromValue(probHailEvents10Plus); }
    public ProbabilityLevel getProbHail2InchesLevel() { return ProbabilityLevel.fromValue(probHail2Inches); }
    public ProbabilityLevel getProbCombinedSevere6PlusLevel() { return ProbabilityLevel.fromValue(probCombinedSevere6Plus); }
}
