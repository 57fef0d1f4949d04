// Stand-in for PMWeather's client weather handler. Client and server share one JVM here, so instead of
// receiving storm sync packets it shows the storms of the server handler of the same dimension.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.event.GameBusEvents;
import java.util.List;
import net.minecraft.world.level.Level;

public class WeatherHandlerClient extends WeatherHandler {
    public WeatherHandlerClient(Level clientLevel) { super(clientLevel); }

    @Override
    public List<Storm> getStorms() {
        WeatherHandler server = GameBusEvents.MANAGERS.get(level.dimension());
        return server != null ? server.getStorms() : storms;
    }
}
