// Stand-in for PMWeather's weather handler: the storms of one dimension, which the host adds, changes and
// removes, and which move by their velocity on every tick.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.event.GameBusClientEvents;
import dev.protomanly.pmweather.event.GameBusEvents;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WeatherHandler {
    private static long nextId = 1;
    protected final Level level;
    protected final List<Storm> storms = new CopyOnWriteArrayList<>();

    public WeatherHandler(Level level) { this.level = level; }

    /** The handler of a level: a server level's entry in MANAGERS (made if missing), or the client handler. */
    public static WeatherHandler forLevel(Level level) {
        if (level.isClientSide()) {
            GameBusClientEvents.onClientLevel(level);
            return GameBusClientEvents.weatherHandler;
        }
        return GameBusEvents.MANAGERS.computeIfAbsent(level.dimension(), k -> new WeatherHandler(level));
    }

    /** Like forLevel, but never creates a server handler. */
    public static WeatherHandler find(Level level) {
        if (level == null) return null;
        WeatherHandler h = GameBusEvents.MANAGERS.get(level.dimension());
        return h != null ? h : GameBusClientEvents.weatherHandler;
    }

    public Level getLevel() { return level; }

    public List<Storm> getStorms() { return storms; }

    /** New storm of the given shader id (0 supercell, 1 squall, 2 cyclone) at pos, with a fresh nonzero ID. */
    public Storm addStorm(int shaderId, Vec3 pos) {
        Storm s = new Storm(nextId++, Storm.StormType.fromShaderId(shaderId), pos);
        storms.add(s);
        return s;
    }

    public Storm getStorm(long id) {
        for (Storm s : getStorms()) if (s.ID == id) return s;
        return null;
    }

    /** Marks the storm dead and drops it; false if there is no such storm. */
    public boolean removeStorm(long id) {
        Storm s = getStorm(id);
        if (s == null) return false;
        s.dead = true;
        storms.remove(s);
        return true;
    }

    /** One game tick: every storm ticks (see Storm.tick), then dead storms are dropped. */
    public void tick() {
        for (Storm s : storms) s.tick();
        storms.removeIf(s -> s.dead);
    }
}
