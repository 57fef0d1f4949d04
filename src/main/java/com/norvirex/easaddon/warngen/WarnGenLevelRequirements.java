/*
 * Decides whether a tracked storm's current type, stage, windspeed, hail and spotter or track
 * flags meet the criteria for a given warning level, and supplies a short text summary of each
 * level's criteria. Tornado levels need storm type 0 and severe thunderstorm levels need type 0 or
 * 1. Any level not handled explicitly returns false.
 */
package com.norvirex.easaddon.warngen;

import com.norvirex.easaddon.TrackedStorm;
import com.norvirex.easaddon.WarningLevel;

/**
 * Per-warning-level storm criteria.
 *
 * Windspeed is TrackedStorm.windspeed in mph; TOR_EMERGENCY uses 150+ mph or WideTornado + LongTrack.
 */
public final class WarnGenLevelRequirements {

    private WarnGenLevelRequirements() {}

    /** Returns true if the storm currently meets criteria for the given warning level. */
    public static boolean stormSupportsLevel(TrackedStorm s, WarningLevel level) {
        // A null level or NONE never qualifies. STATEMENT is checked before the storm null check,
        // so it passes even without a storm.
        if (level == null || level == WarningLevel.NONE) return false;
        // Statement is always allowed — it's the no-criteria warning by design.
        if (level == WarningLevel.STATEMENT) return true;
        if (s == null) return false;

        int type    = s.getStormType();
        int stage   = s.getStage();
        int wind    = s.getWindspeed();

        if (level.isTornadoWarning()) {
            if (type != 0) return false;                            // tornado warnings need supercell
            if (level == WarningLevel.TOR_INDICATED)   return stage >= 2;
            if (level == WarningLevel.TOR_OBSERVED)    return stage >= 3 || s.isSpotterConfirmed();
            // For example, a stage 3 supercell at 120 mph meets TOR_PDS. It meets TOR_EMERGENCY
            // only if it is both long-track and wide.
            if (level == WarningLevel.TOR_PDS)         return stage >= 3 && (wind >= 111 || s.isLongTrack());
            if (level == WarningLevel.TOR_EMERGENCY)   return stage >= 3 && (wind >= 150 || (s.isLongTrack() && s.isWideTornado()));
        }
        if (level.isSevereThunderstormWarning()) {
            if (type != 0 && type != 1) return false;               // supercell or squall only
            // Any one condition is enough here, so a stage 1 storm with 0 mph wind and no hail
            // still meets SVR_WARNING.
            if (level == WarningLevel.SVR_WARNING)     return wind >= 50 || stage >= 1 || s.getHailSizeReported() > 0;
            if (level == WarningLevel.SVR_CONSIDERABLE) return wind >= 70 || stage >= 2;
            if (level == WarningLevel.SVR_DESTRUCTIVE)  return wind >= 80 || stage >= 3;
        }
        return false;
    }

    /** Human-readable summary for tooltips. */
    public static String describeRequirement(WarningLevel level) {
        // These strings are written by hand and not derived from stormSupportsLevel, so a change
        // to the criteria needs a matching change here. A null level makes the enum switch throw
        // NullPointerException.
        return switch (level) {
            case STATEMENT            -> "no storm criteria";
            case SVR_WARNING          -> "supercell/squall with wind ≥50 mph or hail";
            case SVR_CONSIDERABLE     -> "supercell/squall with wind ≥70 mph or stage 2";
            case SVR_DESTRUCTIVE      -> "supercell/squall with wind ≥80 mph or stage 3";
            case TOR_INDICATED        -> "supercell at stage ≥2";
            case TOR_OBSERVED         -> "supercell at stage 3 OR spotter-confirmed";
            case TOR_PDS              -> "stage 3 supercell with strong winds or long track";
            case TOR_EMERGENCY        -> "stage 3 supercell with extreme winds or wide+long track";
            default                   -> "-";
        };
    }
}
