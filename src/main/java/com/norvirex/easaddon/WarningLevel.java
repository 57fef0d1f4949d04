/*
 * Alert levels the addon tells apart, each with a display name, a short code, a 24-bit RGB color
 * and a numeric priority. Callers rank levels by priority, group them with the is-methods, and
 * split the color into channels or a hex string for drawing. Two static factories build a level:
 * one from its declaration position, one from numeric type, stage, wind speed and track flags.
 */
package com.norvirex.easaddon;

public enum WarningLevel {
    /**
     * Priority is not unique: all four watches share 1 with STATEMENT, HURRICANE_WARNING shares 7
     * with TOR_PDS, and TROPICAL_STORM_WARNING shares 4 with SVR_DESTRUCTIVE. TOR_INDICATED and
     * TOR_OBSERVED also share the short code TOR.
     */
    NONE("None", "", 0xFFFFFF, 0),
    STATEMENT("Special Weather Statement", "SPS", 0xFFE4B5, 1),
    SVR_WARNING("Severe Thunderstorm Warning", "SVR", 0xFFA500, 2),
    SVR_CONSIDERABLE("Severe Thunderstorm Warning - Considerable", "SVR-CON", 0xFFA500, 3),
    SVR_DESTRUCTIVE("Severe Thunderstorm Warning - Destructive", "SVR-DSW", 0xFF8C00, 4),
    TOR_INDICATED("Tornado Warning - Radar Indicated", "TOR", 0xFF0000, 5),
    TOR_OBSERVED("Tornado Warning - Observed", "TOR", 0xFF0000, 6),
    TOR_PDS("Tornado Warning - PDS", "TOR-PDS", 0xFF0000, 7),
    TOR_EMERGENCY("Tornado Emergency", "TOR-E", 0xFF00FF, 8),
    TORNADO_WATCH("Tornado Watch", "TOR-WAT", 0xFFFF00, 1),
    SEVERE_THUNDERSTORM_WATCH("Severe Thunderstorm Watch", "SVR-WAT", 0xFFA500, 1),
    TROPICAL_STORM_WATCH("Tropical Storm Watch", "TS-WAT", 0x5F9EA0, 1),
    TROPICAL_STORM_WARNING("Tropical Storm Warning", "TS-WRN", 0x00CED1, 4),
    HURRICANE_WATCH("Hurricane Watch", "HUR-WAT", 0xFF4500, 1),
    HURRICANE_WARNING("Hurricane Warning", "HUR-WRN", 0xFF0000, 7);

    private final String displayName;
    private final String shortCode;
    private final int color;
    private final int priority;

    WarningLevel(String displayName, String shortCode, int color, int priority) {
        this.displayName = displayName;
        this.shortCode = shortCode;
        this.color = color;
        this.priority = priority;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortCode() {
        return shortCode;
    }

    public int getColor() {
        return color;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Compares priority only, so equal-priority levels such as TORNADO_WATCH and STATEMENT are
     * neither higher nor lower than each other.
     */
    public boolean isHigherThan(WarningLevel other) {
        return this.priority > other.priority;
    }

    public boolean isLowerThan(WarningLevel other) {
        return this.priority < other.priority;
    }

    public boolean isTornadoWarning() {
        return this == TOR_INDICATED || this == TOR_OBSERVED || this == TOR_PDS || this == TOR_EMERGENCY;
    }

    public boolean isSevereThunderstormWarning() {
        return this == SVR_WARNING || this == SVR_CONSIDERABLE || this == SVR_DESTRUCTIVE;
    }

    public boolean isTropicalWatch() {
        return this == TROPICAL_STORM_WATCH || this == HURRICANE_WATCH;
    }

    public boolean isTropicalWarning() {
        return this == TROPICAL_STORM_WARNING || this == HURRICANE_WARNING;
    }

    public boolean isTropical() {
        return isTropicalWatch() || isTropicalWarning();
    }

    public boolean isPDS() {
        return this == SVR_CONSIDERABLE || this == TOR_PDS;
    }

    public boolean isDestructive() {
        return this == SVR_DESTRUCTIVE;
    }

    public boolean isEmergency() {
        return this == TOR_EMERGENCY;
    }

    /**
     * Maps by declaration position, so reordering or inserting constants changes what a stored
     * number decodes to. Out-of-range input gives NONE instead of throwing: -1 or 15 give NONE,
     * and 14 gives HURRICANE_WARNING.
     */
    public static WarningLevel fromOrdinal(int ordinal) {
        WarningLevel[] values = WarningLevel.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return NONE;
    }

    /**
     * Type 0 picks by stage: 3 or above is a tornado, 2 is a thunderstorm graded by wind, and 1
     * counts only from wind 58 up. Type 1 grades by stage or wind, whichever reaches the higher
     * grade. Other types and unmatched input return NONE.
     */
    public static WarningLevel fromLegacyLevel(int type, int stage, int windspeed, boolean spotterConfirmed, boolean isLongTrack, boolean isWide) {
        if (type == 0) {
            if (stage >= 3) {
                // Emergency is checked before PDS. Wind 160 on a long, wide track gives
                // TOR_EMERGENCY, but on a long, narrow track it gives TOR_PDS (160 >= 137). Wind
                // 120 with a long track gives TOR_PDS through the 111 threshold.
                if (windspeed > 190 || (isLongTrack && isWide && windspeed > 150)) {
                    return TOR_EMERGENCY;
                } else if (windspeed >= 137 || (isLongTrack && windspeed >= 111)) {
                    return TOR_PDS;
                }
                return spotterConfirmed ? TOR_OBSERVED : TOR_INDICATED;
            }
            if (stage == 2) {
                if (windspeed >= 80) return SVR_DESTRUCTIVE;
                if (windspeed >= 70) return SVR_CONSIDERABLE;
                return SVR_WARNING;
            }
            if (stage == 1 && windspeed >= 58) {
                return SVR_WARNING;
            }
        } else if (type == 1) {
            if (stage == 3 || windspeed >= 80) return SVR_DESTRUCTIVE;
            if (stage == 2 || windspeed >= 70) return SVR_CONSIDERABLE;
            if (stage == 1 || windspeed >= 58) return SVR_WARNING;
        }
        return NONE;
    }

    public String getHexColor() {
        // %06X zero-pads to six uppercase hex digits, so 0x00CED1 becomes #00CED1 rather than
        // #CED1.
        return String.format("#%06X", color);
    }

    /**
     * Colors carry no alpha byte. The shifts split 0xRRGGBB, so 0xFF8C00 gives red 255, green 140
     * and blue 0.
     */
    public int getRed() {
        return (color >> 16) & 0xFF;
    }

    public int getGreen() {
        return (color >> 8) & 0xFF;
    }

    public int getBlue() {
        return color & 0xFF;
    }
}
