package com.norvirex.easaddon.weather;

/**
 * Maps reflectivity (dBZ) values to ARGB colors.
 *
 * Color table:
 *   < 5 dBZ   -> transparent (no return)
 *   5–20 dBZ  -> green to bright green
 *  20–35 dBZ  -> bright green to yellow
 *  35–45 dBZ  -> yellow to orange
 *  45–55 dBZ  -> orange to red
 *  55–65 dBZ  -> red to magenta
 *  > 65 dBZ   -> magenta to white
 */
public final class DbzColorTable {

    private DbzColorTable() {}

    /** Minimum dBZ threshold (below this maps to transparent). */
    public static final float MIN_DBZ = 5f;

    /**
     * Map a dBZ value to an ARGB color.
     *
     * @param dbz radar reflectivity in dBZ
     * @return ARGB int (0xAARRGGBB); fully transparent if dbz < {@link #MIN_DBZ}
     */
    public static int dbzToArgb(float dbz) {
        // Below 5 dBZ the result is fully transparent black, regardless of the band colors.
        if (dbz < MIN_DBZ) return 0x00000000;

        int color;

        if (dbz < 20) {
            // 5–20 dBZ: green -> bright green
            float t = (dbz - MIN_DBZ) / 15f;
            // Each band's t runs from 0 at its lower edge toward 1 at its upper edge. For example
            // 12.5 dBZ gives t = 7.5 / 15 = 0.5.
            color = lerp(0xFF28A040, 0xFF20D030, t);
        } else if (dbz < 35) {
            // 20–35 dBZ: bright green -> yellow
            float t = (dbz - 20f) / 15f;
            color = lerp(0xFF20D030, 0xFFF8F840, t);
        } else if (dbz < 45) {
            // 35–45 dBZ: yellow -> orange
            float t = (dbz - 35f) / 10f;
            color = lerp(0xFFF8F840, 0xFFFF8000, t);
        } else if (dbz < 55) {
            // 45–55 dBZ: orange -> red
            float t = (dbz - 45f) / 10f;
            color = lerp(0xFFFF8000, 0xFFFF2020, t);
        } else if (dbz < 65) {
            // 55–65 dBZ: red -> magenta
            float t = (dbz - 55f) / 10f;
            color = lerp(0xFFFF2020, 0xFFFF40FF, t);
        } else {
            // 65+ dBZ: magenta -> white
            float t = Math.min(1f, (dbz - 65f) / 10f);
            // t is clamped here, so 75 dBZ and above is pure white.
            color = lerp(0xFFFF40FF, 0xFFFFFFFF, t);
        }

        // Apply alpha: 80% for 15+ dBZ, fading in from transparent over 5–15 dBZ
        if (dbz < 15) {
            // Example: 10 dBZ gives 0.5, and round(0.5 × 204) = 102, so alpha is 0x66. At 15 dBZ
            // and above alpha is fixed at 0xCC.
            float alphaFrac = (dbz - MIN_DBZ) / 10f;
            int alpha = Math.round(Math.min(1f, alphaFrac) * 0xCC); // 0x00 -> 0xCC
            // The interpolated alpha is discarded. Only the band's RGB is kept.
            color = (color & 0x00FFFFFF) | (alpha << 24);
        } else {
            color = (color & 0x00FFFFFF) | 0xCC000000; // 80% alpha
        }

        return color;
    }

    /** Linearly interpolate between two ARGB colors (per-channel, t clamped to 0.0-1.0). */
    private static int lerp(int argb1, int argb2, float t) {
        // Clamping keeps every channel within 0 to 255. The casts truncate, e.g. red from 0x28 to
        // 0x20 at t = 0.5 is 40 - 4 = 36.
        t = Math.max(0f, Math.min(1f, t));
        int a1 = (argb1 >>> 24) & 0xFF;
        int r1 = (argb1 >>> 16) & 0xFF;
        int g1 = (argb1 >>> 8)  & 0xFF;
        int b1 = argb1 & 0xFF;
        int a2 = (argb2 >>> 24) & 0xFF;
        int r2 = (argb2 >>> 16) & 0xFF;
        int g2 = (argb2 >>> 8)  & 0xFF;
        int b2 = argb2 & 0xFF;
        int a = (int)(a1 + (a2 - a1) * t);
        int r = (int)(r1 + (r2 - r1) * t);
        int g = (int)(g1 + (g2 - g1) * t);
        int b = (int)(b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
