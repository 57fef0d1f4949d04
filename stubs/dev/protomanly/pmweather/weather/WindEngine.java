// Stand-in for PMWeather's wind engine: the wind of the storms near a position.
package dev.protomanly.pmweather.weather;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WindEngine {
    /**
     * Wind (same units as Storm.windspeed) at pos: the sum over live storms within 1.5 echo radii of a
     * counter-clockwise (seen from above, north up) rotation, windspeed * d/rmw inside the radius of maximum
     * wind rmw = max(width/2, 16) and windspeed * rmw/d outside, plus the storm's motion (velocity * 20 per
     * second). The three flags are accepted and not used.
     */
    public static Vec3 getWind(Vec3 pos, Level level, boolean a, boolean b, boolean c) {
        WeatherHandler h = WeatherHandler.find(level);
        double wx = 0, wz = 0;
        if (h != null) for (Storm s : h.getStorms()) {
            if (s.dead) continue;
            double dx = pos.x - s.position.x, dz = pos.z - s.position.z, d = Math.sqrt(dx * dx + dz * dz);
            if (d >= 1.5 * s.getRadarRenderRange() || d < 1e-6) continue;
            double rmw = Math.max(s.width / 2, 16), v = s.windspeed * (d < rmw ? d / rmw : rmw / d);
            wx += v * dz / d + s.velocity.x * 20;
            wz += -v * dx / d + s.velocity.z * 20;
        }
        return new Vec3(wx, 0, wz);
    }
}
