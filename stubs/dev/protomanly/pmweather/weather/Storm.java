// Stand-in for PMWeather's Storm: the public state the addon reads, a plain per-tick update, and a radar
// echo computed from distance to the centre, width and stage.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import java.lang.reflect.Field;
import net.minecraft.world.phys.Vec3;

public class Storm {
    public enum StormType {
        SUPERCELL(0), SQUALL(1), CYCLONE(2);
        private final int shaderId;
        StormType(int shaderId) { this.shaderId = shaderId; }
        public int getShaderId() { return shaderId; }
        public static StormType fromShaderId(int id) {
            for (StormType t : values()) if (t.shaderId == id) return t;
            throw new IllegalArgumentException("storm type must be 0 (supercell), 1 (squall) or 2 (cyclone): " + id);
        }
    }

    public long ID;
    public StormType stormType;
    public int stage = 1, maxStage = 1, energy = 100, windspeed, maxWindspeed;
    public float width;
    public Vec3 position, velocity = Vec3.ZERO;
    public int tornadoOnGroundTicks;
    public boolean dead, isDying, visualOnly;
    public float occlusion, cycloneWindspeed;

    public Storm(long id, StormType type, Vec3 position) {
        ID = id;
        stormType = type;
        this.position = position;
        windspeed = maxWindspeed = type == StormType.SQUALL ? 50 : 40;
        width = type == StormType.CYCLONE ? 800 : type == StormType.SQUALL ? 300 : 50;
        if (type == StormType.CYCLONE) cycloneWindspeed = windspeed;
    }

    /**
     * One tick: position += velocity; a supercell at stage 3 or more has a tornado on the ground, so
     * tornadoOnGroundTicks counts up (else back to 0); maxStage/maxWindspeed follow the peaks; a dying
     * storm loses 1 energy per tick and is dead at 0.
     */
    public void tick() {
        position = new Vec3(position.x + velocity.x, position.y + velocity.y, position.z + velocity.z);
        tornadoOnGroundTicks = stormType == StormType.SUPERCELL && stage >= 3 ? tornadoOnGroundTicks + 1 : 0;
        maxStage = Math.max(maxStage, stage);
        maxWindspeed = Math.max(maxWindspeed, windspeed);
        if (isDying && --energy <= 0) { energy = 0; dead = true; }
    }

    /** Horizontal radius of the radar echo: grows with width and stage. */
    public float getRadarRenderRange() {
        return switch (stormType) {
            case CYCLONE -> 600 + width * 2;
            case SQUALL -> 300 + width * 1.5f + 60 * stage;
            default -> 200 + width + 80 * stage;
        };
    }

    public boolean hasRadarRepresentation() { return !dead; }

    /**
     * Normalized reflectivity (1.0 = 60 dBZ) at pos: peak 0.45 + 0.15 per stage (stage capped at 4), falling
     * with the square root of the remaining fraction of the echo radius to 0 at its edge; a cyclone's eye
     * (radius width/10 + 20) returns only a tenth of the peak.
     */
    public float getRadarReflectivityReturn(RadarBlockEntity radar, Vec3 pos) {
        double dx = pos.x - position.x, dz = pos.z - position.z, d = Math.sqrt(dx * dx + dz * dz);
        float range = getRadarRenderRange();
        if (dead || d >= range) return 0f;
        float peak = 0.45f + 0.15f * Math.max(0, Math.min(stage, 4));
        if (stormType == StormType.CYCLONE && d < width / 10 + 20) return peak * 0.1f;
        return peak * (float) Math.sqrt(1 - d / range);
    }

    /** Host helper: set a public field from text ("x,y,z" for Vec3, 0/1/2 or a name for stormType). */
    public void set(String field, String value) throws ReflectiveOperationException {
        Field f = Storm.class.getField(field);
        Class<?> t = f.getType();
        String v = value.trim();
        Object o;
        if (t == int.class) o = Integer.parseInt(v);
        else if (t == long.class) o = Long.parseLong(v);
        else if (t == float.class) o = Float.parseFloat(v);
        else if (t == boolean.class) o = Boolean.parseBoolean(v);
        else if (t == StormType.class) o = v.matches("\\d") ? StormType.fromShaderId(Integer.parseInt(v)) : StormType.valueOf(v.toUpperCase());
        else {
            String[] p = v.split("[,\\s]+");
            if (p.length != 3) throw new IllegalArgumentException(field + " needs x,y,z");
            o = new Vec3(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
        }
        f.set(this, o);
        if (field.equals("windspeed") && stormType == StormType.CYCLONE) cycloneWindspeed = windspeed;
        maxStage = Math.max(maxStage, stage);
        maxWindspeed = Math.max(maxWindspeed, windspeed);
    }

    @Override
    public String toString() {
        return String.format("Storm %d %s stage %d/%d windspeed %d (max %d)%s width %.0f at (%.1f, %.1f, %.1f) velocity (%.2f, %.2f, %.2f) energy %d%s%s%s",
                ID, stormType, stage, maxStage, windspeed, maxWindspeed,
                stormType == StormType.CYCLONE ? String.format(" cycloneWindspeed %.0f", cycloneWindspeed) : "",
                width, position.x, position.y, position.z, velocity.x, velocity.y, velocity.z, energy,
                tornadoOnGroundTicks > 0 ? " tornado on ground " + tornadoOnGroundTicks + " ticks" : "",
                isDying ? " dying" : "", visualOnly ? " visualOnly" : "");
    }
}
