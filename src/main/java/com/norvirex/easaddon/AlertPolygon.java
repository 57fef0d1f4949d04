package com.norvirex.easaddon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A warning polygon shown on a radar overlay.
 *
 * All coordinates are in the radar's normalized frame: 0..1 across the radar's display range,
 * with 0.5, 0.5 at the radar centre (x east, z south). The shape is either the drawn vertices
 * or, when there are none, an oriented box around the centre.
 */
public class AlertPolygon {
    public final long stormId;
    public final double centerX;
    public final double centerZ;
    /** Half extents of the oriented box, normalized. */
    public final float halfWidth;
    public final float halfHeight;
    public final float rotationDeg;
    public final int windspeed;
    public final int stormType;
    public final int stormStage;
    public final WarningLevel level;
    /** Drawn vertices as {x, z} pairs; empty when the oriented box is the shape. */
    public final List<double[]> vertices;

    public AlertPolygon(long stormId, double centerX, double centerZ, float halfWidth, float halfHeight,
                        float rotationDeg, int windspeed, int stormType, int stormStage,
                        WarningLevel level, List<double[]> vertices) {
        this.stormId = stormId;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.rotationDeg = rotationDeg;
        this.windspeed = windspeed;
        this.stormType = stormType;
        this.stormStage = stormStage;
        // A missing level is shown as NONE rather than failing when drawn.
        this.level = level != null ? level : WarningLevel.NONE;
        this.vertices = vertices == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(vertices));
    }

    /**
     * The outline to draw, as normalized {x, z} points: the drawn vertices, or the four corners
     * of the oriented box turned by rotationDeg (the same corner order the registry uses).
     */
    public List<double[]> getOutline() {
        if (!vertices.isEmpty()) return vertices;
        double r = Math.toRadians(rotationDeg);
        double cos = Math.cos(r), sin = Math.sin(r);
        double[][] local = { {-halfWidth, -halfHeight}, {halfWidth, -halfHeight},
                             {halfWidth, halfHeight}, {-halfWidth, halfHeight} };
        List<double[]> out = new ArrayList<>(4);
        for (double[] p : local) {
            out.add(new double[]{ centerX + p[0] * cos - p[1] * sin, centerZ + p[0] * sin + p[1] * cos });
        }
        return out;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("stormId", stormId);
        tag.putDouble("centerX", centerX);
        tag.putDouble("centerZ", centerZ);
        tag.putFloat("halfWidth", halfWidth);
        tag.putFloat("halfHeight", halfHeight);
        tag.putFloat("rotationDeg", rotationDeg);
        tag.putInt("windspeed", windspeed);
        tag.putInt("stormType", stormType);
        tag.putInt("stormStage", stormStage);
        // Stored by name, so reordering WarningLevel does not change what a tag means.
        tag.putString("level", level.name());
        ListTag verts = new ListTag();
        for (double[] v : vertices) {
            CompoundTag p = new CompoundTag();
            p.putDouble("x", v[0]);
            p.putDouble("z", v[1]);
            verts.add(p);
        }
        tag.put("vertices", verts);
        return tag;
    }

    public static AlertPolygon load(CompoundTag tag) {
        WarningLevel lvl;
        try {
            lvl = WarningLevel.valueOf(tag.getString("level"));
        } catch (IllegalArgumentException e) {
            // An unknown or missing name reads as NONE.
            lvl = WarningLevel.NONE;
        }
        ListTag list = tag.getList("vertices", Tag.TAG_COMPOUND);
        List<double[]> verts = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.getCompound(i);
            verts.add(new double[]{ p.getDouble("x"), p.getDouble("z") });
        }
        return new AlertPolygon(tag.getLong("stormId"), tag.getDouble("centerX"), tag.getDouble("centerZ"),
                tag.getFloat("halfWidth"), tag.getFloat("halfHeight"), tag.getFloat("rotationDeg"),
                tag.getInt("windspeed"), tag.getInt("stormType"), tag.getInt("stormStage"), lvl, verts);
    }
}
