// Stand-in for PMWeather's atmospheric sounding at a position: here only the severe risk, computed from the
// storms of the handler projected along their velocity to the requested time.
package dev.protomanly.pmweather.weather;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Sounding {
    public final WeatherHandler handler;
    public final Vec3 position;
    public final Level level;
    public final int step, top, time;

    public Sounding(WeatherHandler handler, Vec3 position, Level level, int step, int top, int time) {
        this.handler = handler;
        this.position = position;
        this.level = level;
        this.step = step;
        this.top = top;
        this.time = time;
    }

    /**
     * Risk (0..2) at this position, time ticks from now: the largest over live storms of
     * strength * (1 - d / reach), where the storm centre is moved by velocity * time,
     * strength = 0.3 + 0.3 * stage (stage capped at 4) + windspeed / 300 and reach = 500 + 2 * width + 4 * windspeed.
     */
    public float getRisk(int time) {
        float risk = 0f;
        if (handler == null) return risk;
        for (Storm s : handler.getStorms()) {
            if (s.dead || s.visualOnly) continue;
            double dx = position.x - (s.position.x + s.velocity.x * time), dz = position.z - (s.position.z + s.velocity.z * time);
            double d = Math.sqrt(dx * dx + dz * dz), reach = 500 + 2.0 * s.width + 4.0 * s.windspeed;
            if (d >= reach) continue;
            float strength = 0.3f + 0.3f * Math.max(0, Math.min(s.stage, 4)) + s.windspeed / 300f;
            risk = Math.max(risk, strength * (float) (1 - d / reach));
        }
        return Math.min(risk, 2f);
    }
}
