/*
 * Builds six chat alerts as literal text components carrying § colour and style codes: a watch and
 * a warning each for tropical storms, hurricanes and major hurricanes. Each public method fills a
 * fixed text block with the storm's name, wind speed and motion. The watch methods also turn a
 * millisecond arrival estimate into whole minutes and a banded ETA phrase through formatETA. They
 * also place the storm on the side opposite its heading through getOppositeDirection. The four
 * methods that take a category turn it into a phrase through getCategoryString. The class holds no
 * state, so the methods can be called in any order.
 */
package com.norvirex.easaddon.cyclone;

import net.minecraft.network.chat.Component;

/**
 * Generates friendly hurricane watch messages for players.
 * Hurricane watches are issued when hurricane conditions are possible within the watch area.
 */
public class HurricaneWatchMessages {

    /**
     * Create a hurricane watch message
     */
    public static Component createHurricaneWatchMessage(
            String stormName,
            int category,
            int windspeed,
            String direction,
            int movementSpeedMPH,
            long estimatedArrivalMs) {

        // Integer division truncates, so 299,999 ms gives 4 minutes rather than 5 and lands in the
        // "VERY SOON" band instead of "SOON". A negative estimate stays negative and reads as
        // imminent.
        int minutesToArrival = (int)(estimatedArrivalMs / 60000L);
        // Only 1 to 5 name a hurricane category; any other value, such as 0, prints "a tropical
        // storm" here.
        String categoryStr = getCategoryString(category);
        String etaStr = formatETA(minutesToArrival);

        // Arguments fill the placeholders strictly in order. The location slot takes the converted
        // side (heading "NW" gives "located to the southeast"), while "moving %s" takes the raw
        // direction. getOppositeDirection calls toUpperCase, so direction must not be null.
        String message = """
                §6--HURRICANE WATCH--§r
                The National Weather Service has issued a §cHURRICANE WATCH§r for your local area.

                §eHurricane %s§r, a %s with maximum sustained winds near %d mph,
                is located to the %s of your area, moving %s at %d mph.

                §4WATCH MEANING:§r Hurricane conditions (sustained winds of 74 mph or higher)
                are possible within the watch area.

                §4ESTIMATED ARRIVAL:§r %s

                §4HAZARDS:§r
                * Damaging winds capable of destroying structures
                * Life-threatening storm surge flooding
                * Dangerous debris becoming airborne projectiles

                §cPREPARATIONS:§r Hurricane preparedness activities should be rushed to
                completion. Secure loose objects, seek substantial shelter, and monitor
                for further updates. Be prepared to evacuate if conditions warrant.
                """.formatted(
                stormName,
                categoryStr,
                windspeed,
                getOppositeDirection(direction),
                direction,
                movementSpeedMPH,
                etaStr
        );

        // The whole text, with its line breaks and § codes, goes into one literal component, with
        // no translation key.
        return Component.literal(message);
    }

    /**
     * Create a tropical storm watch message (less severe than hurricane watch)
     */
    public static Component createTropicalStormWatchMessage(
            String stormName,
            int windspeed,
            String direction,
            int movementSpeedMPH,
            long estimatedArrivalMs) {

        // This uses the same truncating minute conversion as the hurricane watch. No category is
        // taken, so the heading is always "Tropical Storm".
        int minutesToArrival = (int)(estimatedArrivalMs / 60000L);
        String etaStr = formatETA(minutesToArrival);

        // There are six placeholders in order: name, wind, side located, heading, speed and ETA.
        String message = """
                §b--TROPICAL STORM WATCH--§r
                The National Weather Service has issued a §bTROPICAL STORM WATCH§r for your local area.

                §eTropical Storm %s§r with maximum sustained winds near %d mph,
                is located to the %s of your area, moving %s at %d mph.

                §4WATCH MEANING:§r Tropical storm conditions (sustained winds of 39 to 73 mph)
                are possible within the watch area.

                §4ESTIMATED ARRIVAL:§r %s

                §4HAZARDS:§r
                * Strong winds capable of downing trees and power lines
                * Heavy rainfall causing flooding
                * Isolated tornadoes possible

                §ePREPARATIONS:§r Tropical storm preparedness activities should be completed.
                Secure loose objects and seek shelter in a sturdy structure.
                Monitor for further updates and possible upgrades to hurricane status.
                """.formatted(
                stormName,
                windspeed,
                getOppositeDirection(direction),
                direction,
                movementSpeedMPH,
                etaStr
        );

        return Component.literal(message);
    }

    /**
     * Create a major hurricane watch message (extreme alert for major hurricanes)
     */
    public static Component createMajorHurricaneWatchMessage(
            String stormName,
            int category,
            int windspeed,
            String direction,
            int movementSpeedMPH,
            long estimatedArrivalMs) {

        // The category is not checked against the "Major" heading. Category 2 here prints "Major
        // Hurricane X, an extremely dangerous Category 2 hurricane", and 0 prints "tropical
        // storm".
        int minutesToArrival = (int)(estimatedArrivalMs / 60000L);
        String categoryStr = getCategoryString(category);
        String etaStr = formatETA(minutesToArrival);

        // The argument order matches the hurricane watch: name, category phrase, wind, converted
        // side, raw heading, speed and ETA.
        String message = """
                §4--MAJOR HURRICANE WATCH--§r
                §c§lTHIS IS A PARTICULARLY DANGEROUS SITUATION§r

                The National Weather Service has issued a §4HURRICANE WATCH§r for your local area.

                §c§lMajor Hurricane %s§r, an extremely dangerous %s
                with maximum sustained winds near %d mph, is located to the %s of your area,
                moving %s at %d mph.

                §4WATCH MEANING:§r Hurricane conditions (sustained winds of 74 mph or higher)
                are possible within the watch area. This storm poses an §cEXTREME THREAT§r
                to life and property.

                §4ESTIMATED ARRIVAL:§r %s

                §4HAZARDS:§r
                * §cCATASTROPHIC§r wind damage expected
                * Life-threatening storm surge with major flooding
                * Complete destruction of structures possible
                * Power outages lasting weeks to months
                * Area may be uninhabitable for extended period

                §c§lTAKE IMMEDIATE ACTION:§r All preparations should be rushed to completion
                IMMEDIATELY. If evacuation is recommended, leave NOW. Those remaining must
                seek shelter in the most interior room of a sturdy structure away from windows.
                §4Your life may depend on taking action right now.§r
                """.formatted(
                stormName,
                categoryStr,
                windspeed,
                getOppositeDirection(direction),
                direction,
                movementSpeedMPH,
                etaStr
        );

        return Component.literal(message);
    }

    /**
     * Create a hurricane warning message (hurricane conditions imminent)
     */
    public static Component createHurricaneWarningMessage(
            String stormName,
            int category,
            int windspeed,
            String direction,
            int movementSpeedMPH) {

        // Warnings describe a storm already affecting the area. They take no arrival time and no
        // location line, so the direction appears only once, unconverted, as the heading.
        String categoryStr = getCategoryString(category);

        // There are five placeholders in order: name, category phrase, wind, heading and speed.
        String message = """
                §c--HURRICANE WARNING--§r
                The National Weather Service has issued a §4HURRICANE WARNING§r for your local area.

                §c§lHurricane %s is NOW AFFECTING your area.§r

                This %s has maximum sustained winds near %d mph,
                moving %s at %d mph.

                §4WARNING MEANING:§r Hurricane conditions are OCCURRING or IMMINENT.
                §cTAKE SHELTER IMMEDIATELY.§r

                §4HAZARDS:§r
                * Damaging winds capable of destroying structures
                * Life-threatening storm surge flooding
                * Dangerous debris becoming airborne projectiles
                * Extreme danger to anyone outdoors

                §c§lTAKE COVER NOW:§r Move immediately to an interior room on the lowest floor
                of a sturdy building. Stay away from windows, skylights, and glass doors.
                Do not go outside until the storm has fully passed.
                """.formatted(
                stormName,
                categoryStr,
                windspeed,
                direction,
                movementSpeedMPH
        );

        return Component.literal(message);
    }

    /**
     * Create a tropical storm warning message
     */
    public static Component createTropicalStormWarningMessage(
            String stormName,
            int windspeed,
            String direction,
            int movementSpeedMPH) {

        // This method needs no helper. Its four placeholders are name, wind, heading and speed, in
        // that order.
        String message = """
                §e--TROPICAL STORM WARNING--§r
                The National Weather Service has issued a §eTROPICAL STORM WARNING§r for your local area.

                §e§lTropical Storm %s is NOW AFFECTING your area.§r

                Maximum sustained winds near %d mph,
                moving %s at %d mph.

                §4WARNING MEANING:§r Tropical storm conditions are OCCURRING or IMMINENT.
                §eTake shelter in a sturdy structure.§r

                §4HAZARDS:§r
                * Strong winds capable of downing trees and power lines
                * Heavy rainfall causing flooding
                * Isolated tornadoes possible
                * Flying debris dangerous to anyone outdoors

                §eTAKE ACTION:§r Remain indoors in a sturdy structure.
                Stay away from windows and be prepared for power outages.
                Monitor for possible upgrade to hurricane status.
                """.formatted(
                stormName,
                windspeed,
                direction,
                movementSpeedMPH
        );

        return Component.literal(message);
    }

    /**
     * Create a major hurricane warning message (extreme alert for major hurricanes)
     */
    public static Component createMajorHurricaneWarningMessage(
            String stormName,
            int category,
            int windspeed,
            String direction,
            int movementSpeedMPH) {

        // As with the major watch, any category value is accepted. A value of 1 yields "This
        // extremely dangerous Category 1 hurricane".
        String categoryStr = getCategoryString(category);

        String message = """
                §4--MAJOR HURRICANE WARNING--§r
                §c§lEXTREME WIND WARNING - TAKE SHELTER IMMEDIATELY§r

                The National Weather Service has issued a §4HURRICANE WARNING§r for your local area.

                §4§lMajor Hurricane %s is NOW AFFECTING your area.§r

                This extremely dangerous %s has maximum sustained winds near %d mph,
                moving %s at %d mph.

                §4WARNING MEANING:§r CATASTROPHIC hurricane conditions are OCCURRING.
                §c§lTHIS IS A LIFE-THREATENING SITUATION.§r

                §4HAZARDS:§r
                * §cCATASTROPHIC§r wind damage occurring
                * Complete destruction of structures likely
                * Deadly flying debris
                * Life-threatening storm surge flooding
                * UNSURVIVABLE conditions outdoors

                §4§lTAKE COVER NOW:§r This is your LAST CHANCE to protect yourself.
                Move IMMEDIATELY to the most interior room on the lowest floor.
                Get under a sturdy table or mattress. Protect your head.
                Do NOT go outside for ANY reason until ALL-CLEAR is given.
                §c§lYOUR LIFE DEPENDS ON TAKING ACTION RIGHT NOW.§r
                """.formatted(
                stormName,
                categoryStr,
                windspeed,
                direction,
                movementSpeedMPH
        );

        return Component.literal(message);
    }

    /**
     * Get readable category string
     */
    private static String getCategoryString(int category) {
        // Only 3, 4 and 5 carry "major". Zero, negatives and anything above 5 fall to the default
        // "tropical storm".
        return switch(category) {
            case 1 -> "Category 1 hurricane";
            case 2 -> "Category 2 hurricane";
            case 3 -> "Category 3 major hurricane";
            case 4 -> "Category 4 major hurricane";
            case 5 -> "Category 5 major hurricane";
            default -> "tropical storm";
        };
    }

    /**
     * Format minutes into readable ETA string
     */
    private static String formatETA(int minutes) {
        // Bands: fewer than 1 minute (0 and negatives included) is imminent, 1 to 4 is very soon, 5
        // to 9 is soon, and 10 or more is "Within N minutes".
        if (minutes < 1) {
            return "IMMINENT - Less than 1 minute";
        } else if (minutes < 5) {
            // For example, 3 minutes gives "VERY SOON - Approximately 3 minutes".
            return String.format("VERY SOON - Approximately %d minutes", minutes);
        } else if (minutes < 10) {
            return String.format("SOON - Approximately %d minutes", minutes);
        } else {
            // There is no upper band or unit change, so 90 minutes prints "Within 90 minutes".
            return String.format("Within %d minutes", minutes);
        }
    }

    /**
     * Convert a movement direction to the side from which the storm is approaching.
     * For example, a storm moving "NW" is located to the "southeast".
     */
    private static String getOppositeDirection(String direction) {
        // Upper-casing makes the lookup case-insensitive, so "nw" and "NW" both give "southeast".
        // Any string other than the sixteen compass abbreviations, such as "North", returns
        // "nearby", which is inserted into the location sentence as-is.
        return switch(direction.toUpperCase()) {
            case "N" -> "south";
            case "NNE" -> "south-southwest";
            case "NE" -> "southwest";
            case "ENE" -> "west-southwest";
            case "E" -> "west";
            case "ESE" -> "west-northwest";
            case "SE" -> "northwest";
            case "SSE" -> "north-northwest";
            case "S" -> "north";
            case "SSW" -> "north-northeast";
            case "SW" -> "northeast";
            case "WSW" -> "east-northeast";
            case "W" -> "east";
            case "WNW" -> "east-southeast";
            case "NW" -> "southeast";
            case "NNW" -> "south-southeast";
            default -> "nearby";
        };
    }
}
