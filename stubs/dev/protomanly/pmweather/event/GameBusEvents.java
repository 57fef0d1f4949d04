// Stand-in for PMWeather's game-bus events: one WeatherHandler per server dimension in MANAGERS, created on
// level load and ticked on every server level tick.
package dev.protomanly.pmweather.event;

import dev.protomanly.pmweather.weather.WeatherHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class GameBusEvents {
    /** Server weather handlers by dimension key. */
    public static final Map<ResourceKey<Level>, WeatherHandler> MANAGERS = new ConcurrentHashMap<>();

    /** Called by PMWeather's constructor. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class, e -> onLoad(e.getLevel(), true));
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, e -> onLoad(e.getLevel(), false));
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Pre.class, e -> onTick(e.getLevel()));
    }

    private static void onLoad(Object lv, boolean load) {
        if (!(lv instanceof Level level)) return;
        if (level.isClientSide()) GameBusClientEvents.onClientLevel(load ? level : null);
        else if (load) WeatherHandler.forLevel(level);
        else MANAGERS.remove(level.dimension());
    }

    /** Client level: make sure the client handler follows it. Server level: tick its handler. */
    public static void onTick(Object lv) {
        if (!(lv instanceof Level level)) return;
        if (level.isClientSide()) { GameBusClientEvents.onClientLevel(level); return; }
        WeatherHandler h = MANAGERS.get(level.dimension());
        if (h != null) h.tick();
    }
}
