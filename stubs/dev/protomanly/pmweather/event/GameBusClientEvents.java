// Stand-in for PMWeather's client game-bus events: holds the client's weather handler for the current client level.
package dev.protomanly.pmweather.event;

import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.WeatherHandlerClient;
import net.minecraft.world.level.Level;

public class GameBusClientEvents {
    /** The client's handler (a WeatherHandlerClient), or null with no client level. */
    public static WeatherHandler weatherHandler;

    /** Follow the client level: a new handler when it changes, none when it is null. */
    public static void onClientLevel(Level level) {
        if (level == null) weatherHandler = null;
        else if (weatherHandler == null || weatherHandler.getLevel() != level) weatherHandler = new WeatherHandlerClient(level);
    }
}
