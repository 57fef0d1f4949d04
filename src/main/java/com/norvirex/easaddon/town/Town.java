package com.norvirex.easaddon.town;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Represents a town in the world
 * Towns can be NWS offices with jurisdiction over other towns
 */
public class Town {
    /**
     * Stored with its original casing. TownManager keys towns by the lower-cased name, so lookups
     * ignore case but display keeps it.
     */
    private String name;
    private BlockPos centerPos;
    private String dimension;
    private int radius;

    // NWS Office properties
    private boolean isNWSOffice;
    private String parentOfficeName; // null if no parent office

    // Operator management
    private UUID mayorUUID;
    /**
     * Kept free of duplicates by addOperator. Callers only ever get a copy of this list.
     */
    private List<UUID> operatorUUIDs;

    // Metadata
    private long createdTime;

    public Town(String name, BlockPos centerPos, String dimension, int radius) {
        this.name = name;
        this.centerPos = centerPos;
        this.dimension = dimension;
        this.radius = radius;
        this.isNWSOffice = false;
        this.parentOfficeName = null;
        this.mayorUUID = null;
        this.operatorUUIDs = new ArrayList<>();
        this.createdTime = System.currentTimeMillis();
    }

    // Constructor for deserialization
    public Town(String name, BlockPos centerPos, String dimension, int radius,
                boolean isNWSOffice, String parentOfficeName, UUID mayorUUID,
                List<UUID> operatorUUIDs, long createdTime) {
        this.name = name;
        this.centerPos = centerPos;
        this.dimension = dimension;
        this.radius = radius;
        this.isNWSOffice = isNWSOffice;
        this.parentOfficeName = parentOfficeName;
        this.mayorUUID = mayorUUID;
        // The list is copied, so later changes to the caller's list don't reach this town. Null
        // becomes an empty list. Duplicates in the input are kept as given.
        this.operatorUUIDs = operatorUUIDs != null ? new ArrayList<>(operatorUUIDs) : new ArrayList<>();
        this.createdTime = createdTime;
    }

    // Getters and setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public BlockPos getCenterPos() { return centerPos; }
    public void setCenterPos(BlockPos centerPos) { this.centerPos = centerPos; }

    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }

    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }

    // NWS Office methods
    public boolean isNWSOffice() { return isNWSOffice; }
    public void setNWSOffice(boolean nwsOffice) { this.isNWSOffice = nwsOffice; }

    public String getParentOfficeName() { return parentOfficeName; }
    public void setParentOfficeName(String parentOfficeName) { this.parentOfficeName = parentOfficeName; }

    // Operator management
    public UUID getMayorUUID() { return mayorUUID; }
    public void setMayorUUID(UUID mayorUUID) { this.mayorUUID = mayorUUID; }

    /**
     * Returns a copy, so changes to it are not stored. Use addOperator and removeOperator to
     * change operators.
     */
    public List<UUID> getOperatorUUIDs() { return new ArrayList<>(operatorUUIDs); }
    public void addOperator(UUID operatorUUID) {
        if (!operatorUUIDs.contains(operatorUUID)) {
            operatorUUIDs.add(operatorUUID);
        }
    }
    public void removeOperator(UUID operatorUUID) {
        // A UUID argument picks remove(Object), so this removes by equality rather than by index.
        // An absent UUID is a no-op.
        operatorUUIDs.remove(operatorUUID);
    }
    public boolean isOperator(UUID uuid) {
        return operatorUUIDs.contains(uuid);
    }

    public long getCreatedTime() { return createdTime; }

    /**
     * Check if a position is within this town's radius
     */
    public boolean containsPosition(BlockPos pos) {
        // The test is a flat circle on X and Z, and Y is ignored. Squared distances are compared
        // to avoid a square root. The boundary counts as inside: with radius 10, an offset of (6,
        // 8) gives 36 + 64 = 100 <= 100.
        double dx = pos.getX() - centerPos.getX();
        double dz = pos.getZ() - centerPos.getZ();
        return (dx * dx + dz * dz) <= (radius * radius);
    }

    /**
     * Check if a position is within this town's radius (using x, z coordinates)
     */
    public boolean containsPosition(double x, double z) {
        // Same test for fractional positions such as entity coordinates.
        double dx = x - centerPos.getX();
        double dz = z - centerPos.getZ();
        return (dx * dx + dz * dz) <= (radius * radius);
    }

    /**
     * Get the distance from the center of this town to a position
     */
    public double getDistanceToCenter(BlockPos pos) {
        // Horizontal Euclidean distance only. Height differences do not count.
        double dx = pos.getX() - centerPos.getX();
        double dz = pos.getZ() - centerPos.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Get the distance from the center of this town to a position (using x, z coordinates)
     */
    public double getDistanceToCenter(double x, double z) {
        double dx = x - centerPos.getX();
        double dz = z - centerPos.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
