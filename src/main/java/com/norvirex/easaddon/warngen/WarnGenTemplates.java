package com.norvirex.easaddon.warngen;

import com.norvirex.easaddon.TrackedStorm;
import com.norvirex.easaddon.WarningLevel;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.world.phys.Vec3;

/**
 * Canned warning templates. Each function takes the desired {@link WarningLevel}
 * plus optional context (the tracked storm, the warning-center coordinates)
 * and returns a {@link Filled} pair of headline + body strings.
 */
public final class WarnGenTemplates {

    /**
     * Static helpers only; never instantiated.
     */
    private WarnGenTemplates() {}

    /**
     * Headline + body pair produced by a template.
     */
    public record Filled(String headline, String body) {}

    /**
     * Fill the headline and body for a warning at the given level,
     * optionally incorporating the tracked storm's movement.
     *
     * @param level      The severity / event type the warning is for.
     * @param storm      Optional storm record used for the movement text.
     *                   May be null, in which case the storm is described
     *                   as stationary.
     * @param centerX    Block-space X of the warning's center.
     * @param centerZ    Block-space Z of the warning's center.
     */
    public static Filled fill(WarningLevel level, TrackedStorm storm, double centerX, double centerZ) {
        // This is the server machine's wall-clock time, for example "3:05 PM", not game time.
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm a"));
        String movement;
        if (storm != null) {
            int speed = storm.getMovementSpeedMPH();
            // The direction is upper-cased to match the all-caps template text.
            String dir = storm.getMovementDirectionString().toUpperCase();
            movement = "MOVING " + dir + " AT " + speed + " MPH";
        } else {
            movement = "STATIONARY";
        }
        // Coordinates are rounded to the nearest block, with halves rounding up: 12.5 becomes 13
        // and -12.5 becomes -12.
        int posX = (int) Math.round(centerX);
        int posZ = (int) Math.round(centerZ);
        String near = "NEAR (" + posX + ", " + posZ + ")";

        // STATEMENT ignores time, location and movement. Any level without its own case falls
        // through to the generic mixed-case alert.
        return switch (level) {
            case STATEMENT -> new Filled(
                    "SPECIAL WEATHER STATEMENT IN EFFECT",
                    "A SPECIAL WEATHER STATEMENT HAS BEEN ISSUED FOR THE INDICATED AREA "
                    + "UNTIL FURTHER NOTICE. RESIDENTS ARE ADVISED TO MONITOR LOCAL WEATHER UPDATES.");
            case SVR_WARNING -> new Filled(
                    "SEVERE THUNDERSTORM WARNING UNTIL " + time,
                    "AT " + time + " A SEVERE THUNDERSTORM WAS LOCATED " + near + " " + movement
                    + ". 60 MPH WIND GUSTS AND PENNY SIZED HAIL ARE EXPECTED. "
                    + "TAKE COVER IN AN INTERIOR ROOM ON THE LOWEST FLOOR.");
            case SVR_CONSIDERABLE -> new Filled(
                    "SEVERE THUNDERSTORM WARNING (CONSIDERABLE) UNTIL " + time,
                    "AT " + time + " A SIGNIFICANT SEVERE THUNDERSTORM WAS LOCATED " + near + " " + movement
                    + ". 70 MPH WIND GUSTS AND QUARTER SIZED HAIL ARE EXPECTED. "
                    + "CONSIDERABLE DAMAGE TO TREES AND POWER INFRASTRUCTURE IS POSSIBLE. "
                    + "SEEK SHELTER NOW.");
            case SVR_DESTRUCTIVE -> new Filled(
                    "SEVERE THUNDERSTORM WARNING (DESTRUCTIVE) UNTIL " + time,
                    "AT " + time + " A DESTRUCTIVE SEVERE THUNDERSTORM WAS LOCATED " + near + " " + movement
                    + ". 80+ MPH WIND GUSTS AND BASEBALL SIZED HAIL ARE EXPECTED. "
                    + "THIS IS A LIFE-THREATENING SITUATION. SEEK SHELTER IN A STURDY INTERIOR ROOM IMMEDIATELY.");
            case TOR_INDICATED -> new Filled(
                    "TORNADO WARNING UNTIL " + time,
                    "AT " + time + " A SEVERE THUNDERSTORM CAPABLE OF PRODUCING A TORNADO WAS LOCATED " + near + " " + movement
                    + ". TAKE COVER NOW. MOVE TO A BASEMENT OR INTERIOR ROOM ON THE LOWEST FLOOR OF A "
                    + "STURDY BUILDING. AVOID WINDOWS.");
            case TOR_OBSERVED -> new Filled(
                    "TORNADO WARNING UNTIL " + time + " - OBSERVED",
                    "AT " + time + " A CONFIRMED LARGE AND EXTREMELY DANGEROUS TORNADO "
                    + "WAS LOCATED " + near + " " + movement + ". THIS IS A PARTICULARLY DANGEROUS SITUATION. "
                    + "TAKE COVER IMMEDIATELY.");
            case TOR_PDS -> new Filled(
                    "TORNADO WARNING (PDS) UNTIL " + time,
                    "PARTICULARLY DANGEROUS SITUATION - AT " + time
                    + " A LARGE AND DESTRUCTIVE TORNADO WAS LOCATED "
                    + near + " " + movement + ". YOU ARE IN A LIFE-THREATENING SITUATION. "
                    + "FLYING DEBRIS WILL BE DEADLY TO THOSE CAUGHT WITHOUT SHELTER. "
                    + "TAKE COVER IMMEDIATELY.");
            case TOR_EMERGENCY -> new Filled(
                    "TORNADO EMERGENCY UNTIL " + time,
                    "TORNADO EMERGENCY - AT " + time + " A CATASTROPHIC TORNADO WAS "
                    + "LOCATED " + near + " " + movement + ". THIS IS A TORNADO EMERGENCY. "
                    + "COMPLETE DEVASTATION IS LIKELY. TAKE COVER NOW IN THE LOWEST INTERIOR "
                    + "ROOM OF A STURDY BUILDING. ABANDON ALL VEHICLES.");
            default -> new Filled(
                    "WEATHER ALERT",
                    "A weather alert has been issued for your area.");
        };
    }

    /**
     * Fills a template centered on the storm's current position, or on the
     * origin when no storm is given.
     */
    public static Filled fillFromStorm(WarningLevel level, TrackedStorm storm) {
        // With no storm the warning is centered on the origin, and fill then describes it as
        // stationary.
        Vec3 p = storm != null ? storm.getPosition() : Vec3.ZERO;
        return fill(level, storm, p.x, p.z);
    }
}
