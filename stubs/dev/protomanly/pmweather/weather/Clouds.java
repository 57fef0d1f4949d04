// Stand-in for PMWeather's cloud field: cloud cover around the storms.
package dev.protomanly.pmweather.weather;

import org.joml.Vector2f;

public class Clouds {
    /**
     * Cover (0..0.35) at pos, time ticks ahead: the largest over live storms of 0.35 * (1 - d / (2 * echo
     * radius)), with the storm centre moved by velocity * time.
     */
    public static float getCloudDensity(WeatherHandler handler, Vector2f pos, float time) {
        float cover = 0f;
        if (handler == null) return cover;
        for (Storm s : handler.getStorms()) {
            if (s.dead) continue;
            double dx = pos.x - (s.position.x + s.velocity.x * time), dz = pos.y - (s.position.z + s.velocity.z * time);
            double reach = 2.0 * s.getRadarRenderRange(), d = Math.sqrt(dx * dx + dz * dz);
            if (d < reach) cover = Math.max(cover, 0.35f * (float) (1 - d / reach));
        }
        return cover;
    }
}
