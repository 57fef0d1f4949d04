/*
 * Turns storm and warning data into Minecraft chat components and plain announcement strings.
 * buildAlertContext gathers the issuing office, affected towns and affected counties around a
 * storm from TownManager and CountyManager into an immutable AlertContext. The format* methods and
 * buildSpokenForEntry feed that context either into buildWarningBody (tornado and severe
 * thunderstorm) or into the tropical templates. Chat output is a short colored line whose hover
 * text holds the full body, while spoken output is the upper-cased body alone. Small switch
 * helpers keyed on WarningLevel supply most of the wording, and non-basic WarnGenOptions override
 * source, hail, wind and call-to-action text.
 */
package com.norvirex.easaddon.town;

import com.norvirex.easaddon.ServerStormManager;
import com.norvirex.easaddon.TrackedStorm;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.county.County;
import com.norvirex.easaddon.county.CountyManager;
import com.norvirex.easaddon.cyclone.HurricaneWarningZone;
import com.norvirex.easaddon.spc.SPCManager;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.warngen.WarnGenOptions;
import com.norvirex.easaddon.weather.WarningEntry;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Helper class for formatting town-contextual weather warning messages.
 * Warning text is formatted differently based on the warning level.
 */
public class TownAlertHelper {
    
    /**
     * Placeholder line used by the tropical templates when the context has no county names and no
     * named towns, so the jurisdiction block is never empty.
     */
    private static final String UNNAMED_JURISDICTION = "YOUR LOCAL AREA";

    /**
     * Immutable bundle of what the formatters need about one alert: who issued it, display strings
     * for the area, the county and town lists, the expiration and zone strings, and where and when
     * the storm was. Every field is final and set once in the full constructor. affectedCounties
     * and timeZone are normalised there and are never null; the other fields are stored as passed.
     */
    public static class AlertContext {
        /**
         * Printed after "NWS" and "National Weather Service in". buildAlertContext may fill it
         * with a county phrase or "your local area" when no office is found.
         */
        public final String issuingOffice;
        /**
         * Combined area text. In the single-town case it ends with a period, so readers pass it
         * through stripDot before placing it inside a sentence.
         */
        public final String affectedTownsString;
        /**
         * County phrase from formatCounties, or empty when no counties apply. buildWarningBody
         * prefers it over the town string when naming the area.
         */
        public final String affectedCountiesString;
        public final List<String> affectedCounties;
        /**
         * May be null. buildWarningBody then leaves out the "Until" line in both spoken and chat
         * form.
         */
        public final String untilTimeString;
        public final String timeZone;
        /**
         * False only for the minimal context built when no office and no towns were found. The
         * chat body then drops the office name, and the expiration messages ignore primaryTown.
         */
        public final boolean hasTownData;
        /**
         * First entry of the affected town list, which is the nearest town to the storm when the
         * county-based ordering was applied; null when no towns are affected.
         */
        public final Town primaryTown;
        public final List<Town> allAffectedTowns;
        public final BlockPos stormPosition;
        public final String dimension;
        /**
         * Zero means the tick is unknown, and getActiveWatchText then uses the watch lookup that
         * takes no time argument.
         */
        public final long gameTime;
        
        /**
         * Convenience form with no game time. It passes 0L, so active-watch detection later uses
         * the time-less lookup.
         */
        public AlertContext(String issuingOffice, String affectedTownsString, boolean hasTownData, 
                          Town primaryTown, List<Town> allAffectedTowns, BlockPos stormPosition, String dimension) {
            this(issuingOffice, affectedTownsString, hasTownData, primaryTown, allAffectedTowns, stormPosition, dimension, 0L);
        }
        
        /**
         * Supplies no county phrase, no county list, a null expiration and an empty zone, so
         * warning bodies built from it fall back to the town string for county lines and omit the
         * "Until" line.
         */
        public AlertContext(String issuingOffice, String affectedTownsString, boolean hasTownData, 
                          Town primaryTown, List<Town> allAffectedTowns, BlockPos stormPosition, String dimension, long gameTime) {
            this(issuingOffice, affectedTownsString, "", Collections.emptyList(), null, "", hasTownData,
                 primaryTown, allAffectedTowns, stormPosition, dimension, gameTime);
        }
        
        /**
         * Keeps the county phrase but passes an empty county list, so countyBulletLines still
         * falls back to the town string rather than listing counties.
         */
        public AlertContext(String issuingOffice, String affectedTownsString, String affectedCountiesString,
                          boolean hasTownData, Town primaryTown, List<Town> allAffectedTowns, 
                          BlockPos stormPosition, String dimension, long gameTime) {
            this(issuingOffice, affectedTownsString, affectedCountiesString, Collections.emptyList(), null, "",
                 hasTownData, primaryTown, allAffectedTowns, stormPosition, dimension, gameTime);
        }

        /**
         * Full constructor — carries the county name list, the "until"
         * expiration time and the time-zone abbreviation used by the
         * spoken advisories.
         */
        public AlertContext(String issuingOffice, String affectedTownsString, String affectedCountiesString,
                          List<String> affectedCounties, String untilTimeString, String timeZone,
                          boolean hasTownData, Town primaryTown, List<Town> allAffectedTowns,
                          BlockPos stormPosition, String dimension, long gameTime) {
            this.issuingOffice = issuingOffice;
            this.affectedTownsString = affectedTownsString;
            this.affectedCountiesString = affectedCountiesString;
            // A null list becomes an empty one, so later code can call isEmpty and get(0) on it
            // without null checks.
            this.affectedCounties = affectedCounties != null ? affectedCounties : Collections.emptyList();
            this.untilTimeString = untilTimeString;
            // A null zone becomes empty, so building " " + tz later never produces the text
            // "null".
            this.timeZone = timeZone == null ? "" : timeZone;
            this.hasTownData = hasTownData;
            this.primaryTown = primaryTown;
            this.allAffectedTowns = allAffectedTowns;
            this.stormPosition = stormPosition;
            this.dimension = dimension;
            this.gameTime = gameTime;
        }
    }

    // =====================================================================
    // TROPICAL ADVISORY TEMPLATES
    //
    // Each advisory is a headline paragraph followed by jurisdiction lines
    // (county names, or town names when no counties are known).
    // =====================================================================

    /**
     * Builds the jurisdiction lines, one upper-cased name per line.
     */
    private static String tropicalJurisdictionLines(AlertContext context) {
        // Prefer counties, then towns, then fallback
        List<String> names = new ArrayList<>();
        // Counties take precedence entirely, and towns are read only when the county list is
        // empty. With counties [Ash] and towns [Oakdale] the block is just "ASH". A null context
        // skips both branches and ends at the placeholder.
        if (context != null && !context.affectedCounties.isEmpty()) {
            names.addAll(context.affectedCounties);
        } else if (context != null && context.allAffectedTowns != null) {
            for (Town t : context.allAffectedTowns) {
                // Null towns and blank names are skipped, so the block never contains an empty
                // line.
                if (t != null && t.getName() != null && !t.getName().isEmpty()) {
                    names.add(t.getName());
                }
            }
        }
        // Guarantees at least one line even when every source was empty.
        if (names.isEmpty()) {
            names.add(UNNAMED_JURISDICTION);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append('\n');
            // Upper-casing uses Locale.ROOT, so the result does not depend on the server's default
            // locale.
            sb.append(names.get(i).toUpperCase(Locale.ROOT));
        }
        return sb.toString();
    }

    /**
     * Compose a full tropical advisory string: headline paragraph + jurisdiction block.
     */
    private static String tropicalProduct(String headline, AlertContext context) {
        // The blank line separates the headline paragraph from the one-name-per-line jurisdiction
        // block.
        return headline + "\n\n" + tropicalJurisdictionLines(context);
    }

    /**
     * TROPICAL STORM WATCH advisory text.
     */
    public static String buildTropicalStormWatchText(AlertContext context) {
        // The watch headlines say "JURISDICTIONS", while the two warning headlines name
        // "COUNTIES/TOWNS". The jurisdiction block under each is identical.
        return tropicalProduct("A TROPICAL STORM WATCH IS IN EFFECT FOR THE FOLLOWING JURISDICTIONS...", context);
    }

    /**
     * TROPICAL STORM WARNING advisory text, phrased as an upgrade from the watch.
     */
    public static String buildTropicalStormWarningText(AlertContext context) {
        // Uses the same jurisdiction block as the watch, and only the headline sentence differs.
        return tropicalProduct("A TROPICAL STORM WATCH HAS BEEN UPGRADED TO A TROPICAL STORM WARNING FOR THE FOLLOWING COUNTIES/TOWNS...", context);
    }

    /**
     * HURRICANE WATCH advisory text.
     */
    public static String buildHurricaneWatchText(AlertContext context) {
        return tropicalProduct("A HURRICANE WATCH IS IN EFFECT FOR THE FOLLOWING JURISDICTIONS...", context);
    }

    /**
     * HURRICANE WARNING advisory text, phrased as an upgrade from the watch.
     */
    public static String buildHurricaneWarningText(AlertContext context) {
        return tropicalProduct("A HURRICANE WATCH HAS BEEN UPGRADED TO A HURRICANE WARNING FOR THE FOLLOWING COUNTIES/TOWNS...", context);
    }

    /**
     * Tropical message by warning level (no EAS tag block, just the descriptive paragraph).
     */
    public static Component formatTropicalByLevel(WarningLevel lvl, AlertContext context) {
        // The trailing period is stripped so that "... for %s." does not end in two dots. A null
        // context gives an empty area here, but the template builders still cope with null by
        // using the placeholder.
        String area = context != null ? stripDot(context.affectedTownsString) : "";
        // Each tropical level pairs a one-line chat summary with the matching full advisory as
        // hover text, each in its own color.
        return switch (lvl) {
            case HURRICANE_WARNING -> createHoverableWarning(
                String.format("Hurricane Warning in effect for %s.", area),
                buildHurricaneWarningText(context),
                0xFF0000);
            case HURRICANE_WATCH -> createHoverableWarning(
                String.format("Hurricane Watch in effect for %s.", area),
                buildHurricaneWatchText(context),
                0xFF4500);
            case TROPICAL_STORM_WARNING -> createHoverableWarning(
                String.format("Tropical Storm Warning in effect for %s.", area),
                buildTropicalStormWarningText(context),
                0x00CED1);
            case TROPICAL_STORM_WATCH -> createHoverableWarning(
                String.format("Tropical Storm Watch in effect for %s.", area),
                buildTropicalStormWatchText(context),
                0x5F9EA0);
            // Any non-tropical level yields null, so callers must check the result before sending
            // it.
            default -> null;
        };
    }
    
    /**
     * Formats a list of counties into a readable string for warning/alert messages.
     */
    private static String formatCounties(List<County> counties) {
        // Null or empty input gives "", which buildAlertContext treats as "no counties known".
        if (counties == null || counties.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (County c : counties) names.add(c.getName());
        // Example: ["Ash"] gives "Ash County", and ["Ash", "Elm"] gives "Ash and Elm Counties".
        String suffix = names.size() == 1 ? " County" : " Counties";
        if (names.size() == 1) return names.get(0) + suffix;
        if (names.size() == 2) return names.get(0) + " and " + names.get(1) + suffix;
        StringBuilder sb = new StringBuilder();
        // At most five names are written. Three names A, B, C give "A, B, and C Counties". Seven
        // names give "A, B, C, D, E, and 2 more Counties", because the final ", and " is reserved
        // for the overflow count.
        int show = Math.min(names.size(), 5);
        for (int i = 0; i < show; i++) {
            // The Oxford ", and " goes before the last shown name only when every name fits within
            // the five shown.
            if (i > 0) sb.append(i == show - 1 && names.size() <= 5 ? ", and " : ", ");
            sb.append(names.get(i));
        }
        if (names.size() > 5) sb.append(", and ").append(names.size() - 5).append(" more");
        return sb.append(suffix).toString();
    }
    
    /**
     * Builds an AlertContext using NWS jurisdiction logic.
     * If no NWS office and no affected towns are found, returns a minimal context
     * built from the affected counties (or a generic local-area name).
     */
    public static AlertContext buildAlertContext(BlockPos easPos, Vec3 stormPos, String dimension, float stormRadius) {
        // Delegates with game time 0, no expiration and no zone, so the context carries no "Until"
        // line and uses the time-less watch lookup.
        return buildAlertContext(easPos, stormPos, dimension, stormRadius, 0L, null, "");
    }
    
    /**
     * Builds an AlertContext with game time for active watch detection.
     */
    public static AlertContext buildAlertContext(BlockPos easPos, Vec3 stormPos, String dimension, float stormRadius, long gameTime) {
        // Same as the short form but keeps the game tick for watch detection. It still passes a
        // null expiration and an empty zone.
        return buildAlertContext(easPos, stormPos, dimension, stormRadius, gameTime, null, "");
    }

    /**
     * Builds an AlertContext with game time plus the "until" expiration string
     * and the local time-zone abbreviation, used by the spoken NWS-style
     * announcements.
     */
    public static AlertContext buildAlertContext(BlockPos easPos, Vec3 stormPos, String dimension,
                                                     float stormRadius, long gameTime,
                                                     String untilTimeString, String timeZone) {
        // Every town and office lookup below goes through this one shared manager instance.
        TownManager manager = TownManager.getInstance();
        
        // Find the town at the EAS position
        Town easTown = manager.getTownAt(easPos, dimension);
        
        // Find the NWS office that has jurisdiction over the EAS position
        Town nwsOffice = manager.getNWSOfficeAt(easPos, dimension);
        
        // If no NWS office found directly, try to find the one that serves this town
        if (nwsOffice == null && easTown != null) {
            // The office lookup by the town's own link is tried only when the position lookup
            // found nothing and the EAS block lies inside a town.
            nwsOffice = manager.getNWSOfficeForTown(easTown);
        }
        
        // Get affected towns based on jurisdiction logic
        List<Town> affectedTowns;
        // With an office, only towns inside that office's jurisdiction are counted. Without one,
        // every town the storm radius reaches in the dimension is used.
        if (nwsOffice != null) {
            // Use NWS office jurisdiction boundaries
            affectedTowns = manager.getAffectedTownsInJurisdiction(
                nwsOffice.getName(), stormPos, dimension, stormRadius);
        } else {
            // Fallback: use all towns regardless of jurisdiction (if no NWS data configured)
            affectedTowns = manager.getTownsAffectedByStorm(stormPos, dimension, stormRadius);
        }
        
        // The int cast truncates toward zero, so a coordinate of -3.7 becomes -3 rather than -4.
        // The result is the position used for watch lookups and for the TIME...MOT...LOC line.
        BlockPos stormBlockPos = new BlockPos((int)stormPos.x, (int)stormPos.y, (int)stormPos.z);
        
        // Get affected counties for jurisdiction display
        List<County> counties = CountyManager.getInstance()
            .getCountiesAffectedByStorm(stormPos, dimension, stormRadius);
        // The county phrase and the name list come from the same county list, so both appear in
        // the same order.
        String countiesStr = formatCounties(counties);
        List<String> countyNames = new ArrayList<>();
        for (County c : counties) countyNames.add(c.getName());
        
        // Whenever some town center lies inside an affected county, this list replaces the
        // jurisdiction result. If no town center falls inside any county, the earlier list stays.
        // Only X and Z are tested, so height plays no part.
        if (!counties.isEmpty()) {
            // Replace the affected towns with every town whose center lies in an
            // affected county, ordered nearest-to-the-storm first.
            List<Town> inCounties = new ArrayList<>();
            for (Town t : manager.getTownsInDimension(dimension)) {
                BlockPos c = t.getCenterPos();
                for (County county : counties) {
                    // The break stops a town from being added twice when its center lies in
                    // overlapping counties.
                    if (county.containsPoint(c.getX(), c.getZ())) { inCounties.add(t); break; }
                }
            }
            if (!inCounties.isEmpty()) {
                // Sorting by horizontal distance to the storm makes index 0 the nearest town. That
                // town becomes primaryTown and the city named in the storm paragraph, and the
                // nearest names lead every list.
                inCounties.sort(Comparator.comparingDouble(
                        t -> t.getDistanceToCenter(stormPos.x, stormPos.z)));
                affectedTowns = inCounties;
            }
        }
        
        // If no jurisdiction data and no NWS office, return minimal context
        if (affectedTowns.isEmpty() && nwsOffice == null) {
            // Minimal context: with no office and no towns, the county phrase, or the generic
            // name, serves as both issuer and area. The area copy carries a trailing period that
            // readers strip. hasTownData is false here, and it is true on every other path.
            String area = countiesStr.isEmpty() ? "your local area." : countiesStr;
            return new AlertContext(
                countiesStr.isEmpty() ? "your local area" : countiesStr, area, countiesStr, countyNames, untilTimeString, timeZone,
                false, null, affectedTowns, stormBlockPos, dimension, gameTime);
        }
        
        // Build affected area string based on jurisdiction
        String issuingOffice;
        // The issuer name comes from the office if there is one, then from the town containing the
        // EAS block, then from a generic phrase.
        if (nwsOffice != null) {
            issuingOffice = nwsOffice.getName();
        } else if (easTown != null) {
            issuingOffice = easTown.getName();
        } else {
            issuingOffice = "your local area"; // Generic fallback
        }
        
        String affectedString;
        // An empty town list can reach this point only when an office exists, because the
        // minimal-context return above catches the no-office case.
        if (affectedTowns.isEmpty()) {
            affectedString = issuingOffice + " and surrounding areas";
        } else if (affectedTowns.size() == 1) {
            // A lone town keeps a trailing period, which stripDot removes wherever the string is
            // placed inside a sentence.
            affectedString = affectedTowns.get(0).getName() + ".";
        } else if (affectedTowns.size() == 2) {
            affectedString = affectedTowns.get(0).getName() + " and " + affectedTowns.get(1).getName();
        } else if (affectedTowns.size() <= 5) {
            // Use Oxford comma for 3 to 5 items
            StringBuilder sb = new StringBuilder();
            // For three towns A, B, C this yields "A, B, and C"; for five it yields "A, B, C, D,
            // and E".
            for (int i = 0; i < affectedTowns.size(); i++) {
                if (i > 0) {
                    if (i == affectedTowns.size() - 1) {
                        sb.append(", and ");
                    } else {
                        sb.append(", ");
                    }
                }
                sb.append(affectedTowns.get(i).getName());
            }
            affectedString = sb.toString();
        } else {
            // For many towns, list first 4 and indicate more
            StringBuilder sb = new StringBuilder();
            // More than five towns: the first four are named, then a count. Seven towns give "A,
            // B, C, D, and 3 other areas".
            for (int i = 0; i < 4; i++) {
                if (i > 0) sb.append(", ");
                sb.append(affectedTowns.get(i).getName());
            }
            sb.append(", and ").append(affectedTowns.size() - 4).append(" other areas");
            affectedString = sb.toString();
        }
        
        // Use first town as primary if available
        Town primaryTown = affectedTowns.isEmpty() ? null : affectedTowns.get(0);
        
        // Combine counties and towns for the affected area string
        String areaText;
        // Example: the county phrase "Ash and Elm Counties" with the town text "Oakdale." gives
        // "Ash and Elm Counties, including Oakdale.".
        if (!countiesStr.isEmpty() && !affectedTowns.isEmpty()) {
            areaText = countiesStr + ", including " + affectedString;
        } else if (!countiesStr.isEmpty()) {
            areaText = countiesStr;
        } else {
            areaText = affectedString;
        }
        
        // hasTownData is true on this path even when the town list is empty, so the chat body will
        // name the office.
        return new AlertContext(
            issuingOffice,
            areaText,
            countiesStr,
            countyNames,
            untilTimeString,
            timeZone,
            true,
            primaryTown,
            affectedTowns,
            stormBlockPos,
            dimension,
            gameTime
        );
    }

    /**
     * Rebuilds the full NWS/EAS-styled spoken advisory for an already-active
     * {@link WarningEntry}. Uses the live storm motion of the anchored storm
     * when available. Returns {@code null} for non-warning levels or if
     * anything fails.
     */
    public static String buildSpokenForEntry(WarningEntry entry, ServerLevel level) {
        // Null input returns null at once, as does any failure below.
        if (entry == null || level == null) return null;
        // Catching Throwable turns any failure, including errors in the manager lookups, into a
        // null result instead of an exception for the caller.
        try {
            WarningLevel lvl = entry.level();
            Vec3 stormPos = new Vec3(entry.posX(), entry.posY(), entry.posZ());
            String dim = entry.dimension();
            // Use the storm width stored on the warning, with a minimum radius.
            float radius = Math.max(50f, entry.width());
            long gameTime = level.getGameTime();

            // Expiration from the entry (1200 ticks per minute).
            String until = null;
            if (entry.expiresGameTime() > 0) {
                // 1200 ticks per minute: 6000 remaining ticks give 5 minutes. Integer division
                // drops any partial minute, and an already-expired entry is clamped to 0. The
                // result is added to the wall clock, not to game time.
                long remMin = Math.max(0, (entry.expiresGameTime() - gameTime) / 1200L);
                until = LocalTime.now().plusMinutes(remMin)
                        .format(DateTimeFormatter.ofPattern("h:mm a"));
            }
            // The zone abbreviation and both clock strings come from the server's system clock and
            // default zone.
            String tz = zoneAbbrev();
            String time = LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm a"));
            AlertContext ctx = buildAlertContext(entry.easBlockPos(), stormPos, dim, radius,
                    gameTime, until, tz);

            // Pull live motion off the anchored storm when available.
            TrackedStorm storm = entry.anchoredStormId() != 0L
                    ? ServerStormManager.getInstance().getStorm(entry.anchoredStormId())
                    : null;
            // The "<dir> @ <n> MPH" shape is what movementPhrase and motLine parse. The fallback
            // reads as "nearly stationary" and gives 0DEG 0KT.
            String windInfo = storm != null
                    ? storm.getMovementDirectionString() + " @ " + storm.getMovementSpeedMPH() + " MPH"
                    : "stationary @ 0 MPH";
            // With no storm the windspeed is 0, so the severe hazard text falls back to the
            // level's minimum gust.
            int windspeed = storm != null ? storm.getWarningWindspeed() : 0;

            // Tornado levels are checked before severe ones. The squall flag is always false on
            // this path.
            if (lvl.isTornadoWarning()) {
                return buildSpokenTornado(lvl, time, windInfo, ctx, storm);
            }
            if (lvl.isSevereThunderstormWarning()) {
                return buildSpokenSevere(lvl, time, windInfo, ctx, storm, false, windspeed);
            }
            // Tropical warnings use the same bodies as formatTropicalByLevel.
            return switch (lvl) {
                case HURRICANE_WARNING -> buildHurricaneWarningText(ctx);
                case HURRICANE_WATCH -> buildHurricaneWatchText(ctx);
                case TROPICAL_STORM_WARNING -> buildTropicalStormWarningText(ctx);
                case TROPICAL_STORM_WATCH -> buildTropicalStormWatchText(ctx);
                default -> null;
            };
        } catch (Throwable t) {
            return null;
        }
    }

    /** Local time-zone abbreviation (e.g. "CDT", "EST"). */
    private static String zoneAbbrev() {
        // "zzz" gives the short zone name of the system default zone. Any formatting failure
        // yields an empty string, which later drops the zone from every time stamp.
        try {
            return ZonedDateTime.now()
                .format(DateTimeFormatter.ofPattern("zzz"));
        } catch (Exception e) {
            return "";
        }
    }

    // ========== TORNADO WARNING FORMATTING ==========
    
    /**
     * Gets any active watches at the storm position and formats them for the warning text.
     * Returns empty string if no watches are active.
     */
    private static String getActiveWatchText(AlertContext context) {
        // Without a storm position there is nothing to look up, so no watch text is added.
        if (context.stormPosition == null) {
            return "";
        }
        
        try {
            List<WatchBox> watches;
            // A positive game tick selects the time-aware lookup, and a zero tick falls back to
            // the position-only overload.
            if (context.gameTime > 0) {
                watches = SPCManager.getInstance().getActiveWatchesAtPosition(
                    context.stormPosition, context.dimension, context.gameTime);
            } else {
                watches = SPCManager.getInstance().getActiveWatchesAtPosition(
                    context.stormPosition, context.dimension);
            }
            
            if (watches.isEmpty()) {
                return "";
            }
            
            // The leading blank lines let the caller append this directly after the call-to-action
            // text.
            StringBuilder watchText = new StringBuilder("\n\n");
            for (WatchBox watch : watches) {
                // Any watch type other than TORNADO_WATCH is labeled a Severe Thunderstorm Watch.
                String watchType = watch.getWatchType() == WatchBox.WatchType.TORNADO_WATCH 
                    ? "Tornado Watch" : "Severe Thunderstorm Watch";
                String expirationTime = watch.getExpirationTimeFormatted();
                watchText.append(String.format("A %s remains in effect until %s for %s.", 
                    watchType, expirationTime, stripDot(context.affectedTownsString)));
            }
            return watchText.toString();
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Gets the storm description for tornado warnings based on level and storm properties.
     */
    private static String getTornadoStormDescription(WarningLevel level, TrackedStorm storm) {
        // Spotter confirmation changes the wording only for TOR_EMERGENCY and TOR_PDS.
        // TOR_OBSERVED is always "confirmed", and every other level gets the capable-of-producing
        // phrase.
        if (level == WarningLevel.TOR_EMERGENCY) {
            if (storm != null && storm.isSpotterConfirmed()) {
                return "a confirmed large and extremely dangerous tornado";
            }
            return "a large and destructive tornado";
        } else if (level == WarningLevel.TOR_PDS) {
            if (storm != null && storm.isSpotterConfirmed()) {
                return "a confirmed large and dangerous tornado";
            }
            return "a tornado";
        } else if (level == WarningLevel.TOR_OBSERVED) {
            return "a confirmed tornado";
        } else {
            return "a severe thunderstorm capable of producing a tornado";
        }
    }
    
    /**
     * Gets the source text for tornado warnings.
     */
    private static String getTornadoSourceText(WarningLevel level, TrackedStorm storm) {
        // Spotter confirmation is checked first, so even a TOR_INDICATED warning reads "Weather
        // spotters confirmed tornado" when the storm carries that flag.
        if (storm != null && storm.isSpotterConfirmed()) {
            return "Weather spotters confirmed tornado";
        } else if (level == WarningLevel.TOR_OBSERVED || level == WarningLevel.TOR_PDS || level == WarningLevel.TOR_EMERGENCY) {
            return "Radar confirmed tornado";
        } else {
            return "Radar indicated rotation";
        }
    }
    
    /**
     * Gets the hazard text for tornado warnings.
     */
    private static String getTornadoHazardText(WarningLevel level) {
        // TOR_PDS and TOR_EMERGENCY share the "Deadly" wording, and every other level gets
        // "Damaging".
        if (level == WarningLevel.TOR_EMERGENCY || level == WarningLevel.TOR_PDS) {
            return "Deadly tornado";
        } else {
            return "Damaging tornado";
        }
    }
    
    /**
     * Gets the impact text for tornado warnings based on storm intensity.
     */
    private static String getTornadoImpactText(WarningLevel level) {
        // TOR_PDS and TOR_EMERGENCY share the life-threatening paragraph. Every other level,
        // including non-tornado ones, gets the milder text.
        if (level == WarningLevel.TOR_EMERGENCY || level == WarningLevel.TOR_PDS) {
            return "You are in a life-threatening situation. Flying debris may be deadly to those caught without shelter. Mobile homes will be destroyed. Considerable damage to homes, businesses, and vehicles is likely and complete destruction is possible.";
        }
        return "Flying debris will be dangerous to those caught without shelter. Mobile homes will be damaged or destroyed. Damage to roofs, windows, and vehicles will occur. Tree damage is likely.";
    }
    
    /**
     * Gets the warning type tag based on warning level.
     */
    private static String getWarningTypeTag(WarningLevel level) {
        // This tag goes into the one-line chat summary. Levels without a case, such as tropical
        // ones, read "Weather Alert".
        return switch (level) {
            case TOR_EMERGENCY -> "Tornado Emergency";
            case TOR_PDS -> "PDS Tornado Warning";
            case TOR_OBSERVED, TOR_INDICATED -> "Tornado Warning";
            case SVR_DESTRUCTIVE -> "Destructive Severe Thunderstorm Warning";
            case SVR_CONSIDERABLE -> "PDS Severe Thunderstorm Warning";
            case SVR_WARNING -> "Severe Thunderstorm Warning";
            default -> "Weather Alert";
        };
    }
    
    /**
     * Gets the color code based on warning level.
     */
    private static int getWarningColor(WarningLevel level) {
        // RGB value applied to the chat summary. Levels outside the tornado and severe groups get
        // the default.
        return switch (level) {
            case TOR_EMERGENCY -> 0xFF00FF;
            case TOR_PDS, TOR_OBSERVED, TOR_INDICATED -> 0xFF0000;
            case SVR_DESTRUCTIVE -> 0xFF4500;
            case SVR_CONSIDERABLE, SVR_WARNING -> 0xFFA500;
            default -> 0xFFFFFF;
        };
    }
    
    /**
     * Tornado warning without custom-tool options.
     */
    public static Component formatTornadoWarningByLevel(WarningLevel level, String time, String windInfo, AlertContext context, TrackedStorm storm) {
        // Passing null options makes buildWarningBody use the level- and storm-based defaults
        // throughout.
        return formatTornadoWarningByLevel(level, time, windInfo, context, storm, null);
    }

    /**
     * Tornado warning with custom-tool options applied (source / hail / CTAs).
     */
    public static Component formatTornadoWarningByLevel(WarningLevel level, String time, String windInfo, AlertContext context, TrackedStorm storm, WarnGenOptions opts) {
        // Example: "NWS Oakdale has issued a Tornado Warning for Ash County." The area's trailing
        // period is stripped before the closing period is added.
        String shortText = String.format("NWS %s has issued a %s for %s.", context.issuingOffice, getWarningTypeTag(level), stripDot(context.affectedTownsString));
        // Chat mode for a tornado. The squall flag and windspeed are passed as false and 0 because
        // only the severe path reads them.
        String body = buildWarningBody(true, level, context, storm, time, windInfo, false, 0, false, opts);
        return createHoverableWarning(shortText, body, getWarningColor(level));
    }

    /**
     * Builds the (spoken) full EAS tornado announcement text.
     */
    public static String buildSpokenTornado(WarningLevel level, String time, String windInfo,
                                            AlertContext context, TrackedStorm storm) {
        // Spoken tornado text never takes custom options, so it always uses the default report,
        // lead and call to action.
        return buildWarningBody(true, level, context, storm, time, windInfo, false, 0, true, null);
    }

    /**
     * Builds the (spoken) full EAS severe-thunderstorm announcement text.
     */
    public static String buildSpokenSevere(WarningLevel level, String time, String windInfo,
                                           AlertContext context, TrackedStorm storm,
                                           boolean isSquall, int windspeed) {
        // The spoken severe text also uses defaults. Since the spoken branch stops before the
        // hazard lines, windspeed does not appear in this output.
        return buildWarningBody(false, level, context, storm, time, windInfo, isSquall, windspeed, true, null);
    }

    /**
     * Builds the warning body. In spoken mode ({@code tts=true}) it is an
     * upper-cased announcement with county lines, expiration, storm paragraph,
     * locations and call to action. In chat mode it adds the BULLETIN header,
     * *-bulleted county list, HAZARD/SOURCE/IMPACT, precautionary actions,
     * active watches, the tag block and the TIME...MOT...LOC line.
     */
    private static String buildWarningBody(boolean tornado, WarningLevel level, AlertContext ctx,
                                           TrackedStorm storm, String time, String windInfo,
                                           boolean isSquall, int windspeed, boolean tts, WarnGenOptions opts) {
        String office = ctx.issuingOffice;
        // Repeats the constructor's null guard on the zone.
        String tz = ctx.timeZone == null ? "" : ctx.timeZone;
        // The zone is prefixed with a space only when present, so "3:45 PM" stays clean when no
        // zone is known.
        String tzS = tz.isEmpty() ? "" : " " + tz;
        String typeName = tornado ? "Tornado Warning" : "Severe Thunderstorm Warning";
        // The storm paragraph's "near" city is the primary town, or else the first county name, or
        // else the stripped area string.
        String city = ctx.primaryTown != null ? ctx.primaryTown.getName()
                    : (!ctx.affectedCounties.isEmpty() ? ctx.affectedCounties.get(0) : stripDot(ctx.affectedTownsString));
        // Used by the emergency headline and the emphasis sentence. The county phrase wins over
        // the town text when both exist.
        String areaName = !ctx.affectedCountiesString.isEmpty() ? ctx.affectedCountiesString
                       : stripDot(ctx.affectedTownsString);
        // Example: "northeast @ 25 MPH" becomes "moving northeast at 25 mph".
        String move = movementPhrase(windInfo);
        String until = ctx.untilTimeString;
        List<String> counties = countyBulletLines(ctx);

        // Custom (non-basic) options override the defaults.
        boolean custom = opts != null && !opts.basic;
        WarnGenOptions.Source src = custom ? opts.source() : null;
        // On the default path hail is NONE, which leaves the hail sentence empty and lets the tag
        // blocks use the level's own hail size.
        WarnGenOptions.Hail hail = custom ? opts.hail() : WarnGenOptions.Hail.NONE;
        // Custom wind can only raise a severe storm's gust: windspeed 55 with an entered 70 gives
        // 70. Tornado warnings keep the passed windspeed.
        int effWind = custom && !tornado ? Math.max(windspeed, opts.windMph) : windspeed;

        // With custom options the chosen source decides the report and the lead. Otherwise they
        // follow the level and the storm's spotter flags.
        String report = custom ? sourceReport(src, tornado)
                : (tornado ? torReport(level, storm) : svrReport(storm, isSquall));
        String lead = custom ? sourceLead(src, tornado)
                : (tornado ? torLead(level, storm) : (isSquall ? "These severe storms" : "This severe thunderstorm"));

        // Example: "At 3:45 PM CDT, National Weather Service Doppler radar indicated a severe
        // thunderstorm. This severe thunderstorm was located near Oakdale, moving northeast at 25
        // mph."
        String stormParagraph = "At " + time + tzS + ", " + report
                + ". " + lead + " was located near " + city + ", " + move + ".";
        String hailLine = (hail != WarnGenOptions.Hail.NONE)
                ? "In addition, " + hail.threat + " is expected with this storm." : "";
        String emphasis = emphasisLine(level, areaName);
        // Enabled extra paragraphs are appended after the level's base safety text, and only for
        // custom options.
        String cta = (tornado ? torCTA(level) : svrCTA(level)) + ctaExtras(opts);

        StringBuilder b = new StringBuilder();
        // The spoken branch returns early, so hazard, source and impact lines, active watches, the
        // tag block and the motion line appear only in chat form.
        if (tts) {
            // Spoken form: "The National Weather Service in <X> has issued a
            // <Tornado|Severe Thunderstorm> Warning for..." followed by one line per county.
            b.append("The National Weather Service in ").append(office)
             .append(" has issued a ").append(typeName).append(" for...\n\n");
            for (String c : counties) b.append(c).append("...\n");
            b.append("\n");
            if (until != null) b.append("Until ").append(until).append(tzS).append(".\n\n");
            b.append(stormParagraph).append("\n\n");
            if (!hailLine.isEmpty()) b.append(hailLine).append("\n\n");
            if (!emphasis.isEmpty()) b.append(emphasis).append("\n\n");
            String towns = townLocations(ctx, "...");
            if (!towns.isEmpty()) b.append("Locations impacted include... ").append(towns).append(".\n\n");
            b.append(cta);
            // Everything, including county and town names, is upper-cased for the spoken form.
            return up(b.toString());
        }

        // Custom hazard wording adds the chosen hail threat, and for severe storms the effective
        // wind. The default wording is driven by level and windspeed.
        String hazard = tornado
                ? (custom ? torHazard(level, hail) : getTornadoHazardText(level))
                : (custom ? svrHazard(effWind, hail) : getSevereHazardText(level, windspeed));
        String source = custom ? sourceLabel(src, tornado)
                : (tornado ? getTornadoSourceText(level, storm) : getSevereSourceText(storm));
        String impact = tornado ? getTornadoImpactText(level) : getSevereImpactText(level);

        // ----- CHAT mode: bulletin header + full body -----
        b.append("BULLETIN - EAS ACTIVATION REQUESTED\n")
         .append(typeName).append("\n")
         .append("National Weather Service ").append(office).append("\n")
         .append(time).append(tzS).append("\n\n");
        // Only a TOR_EMERGENCY gets the upper-cased emergency headline above the opening sentence.
        if (level == WarningLevel.TOR_EMERGENCY) b.append("...TORNADO EMERGENCY FOR ").append(areaName.toUpperCase()).append("...\n\n");
        // The minimal context, which has no town data, leaves out the office name because its
        // issuer field holds only a county or generic phrase.
        b.append(ctx.hasTownData
                ? "The National Weather Service in " + office + " has issued a\n\n"
                : "The National Weather Service has issued a\n\n");
        b.append("* ").append(typeName).append(" for...\n");
        for (String c : counties) b.append("  ").append(c).append("...\n");
        b.append("\n");
        if (until != null) b.append("* Until ").append(until).append(tzS).append(".\n\n");
        b.append("* ").append(stormParagraph).append("\n\n");
        if (!hailLine.isEmpty()) b.append(hailLine).append("\n\n");
        if (!emphasis.isEmpty()) b.append(emphasis).append("\n\n");
        b.append("  HAZARD...").append(hazard).append(".\n");
        b.append("  SOURCE...").append(source).append(".\n");
        b.append("  IMPACT...").append(impact).append("\n\n");
        String towns = townLocations(ctx, ", ");
        if (!towns.isEmpty()) b.append("* Locations impacted include...\n  ").append(towns).append(".\n\n");
        // The call to action is followed directly by any active-watch sentences, which carry their
        // own leading blank lines.
        b.append("PRECAUTIONARY/PREPAREDNESS ACTIONS...\n\n").append(cta);
        String watch = getActiveWatchText(ctx);
        if (!watch.isEmpty()) b.append(watch);
        // "&&" separates the narrative from the machine-style tag block, followed by the motion
        // line.
        b.append("\n\n&&\n\n");
        b.append(tornado ? torTagBlock(level, hail)
                : svrTagBlock(level, effWind, hail));
        b.append("\n").append(motLine(ctx, windInfo, time, tz));
        return b.toString();
    }

    // ---- General builder helpers ----

    private static String up(String s) { return s == null ? "" : s.toUpperCase(); }

    /**
     * Only one trailing period is removed: "Oakdale." becomes "Oakdale" and "..." becomes "..".
     * Null gives "".
     */
    private static String stripDot(String s) {
        if (s == null) return "";
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Names are suffixed with " County" unless they already contain "county" in any case: "Ash"
     * becomes "Ash County" and "Elm County" stays. Without a county list a single line is produced
     * from the area string, or "the warned area" when that is empty.
     */
    private static List<String> countyBulletLines(AlertContext ctx) {
        List<String> out = new ArrayList<>();
        if (ctx.affectedCounties != null && !ctx.affectedCounties.isEmpty()) {
            for (String n : ctx.affectedCounties) {
                out.add(n.toLowerCase().contains("county") ? n : n + " County");
            }
            return out;
        }
        out.add(ctx.affectedTownsString != null && !ctx.affectedTownsString.isEmpty()
                ? stripDot(ctx.affectedTownsString) : "the warned area");
        return out;
    }

    /** Names of up to 12 affected towns joined by {@code sep}. */
    private static String townLocations(AlertContext ctx, String sep) {
        // At most 12 towns are named, in the context's order, so the nearest come first after
        // county sorting. The separator is "..." for spoken and ", " for chat.
        if (ctx.allAffectedTowns == null || ctx.allAffectedTowns.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int n = Math.min(ctx.allAffectedTowns.size(), 12);
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(sep);
            sb.append(ctx.allAffectedTowns.get(i).getName());
        }
        return sb.toString();
    }

    /** Turns "direction @ N MPH" into "moving direction at N mph", or "nearly stationary". */
    private static String movementPhrase(String windInfo) {
        // Example: "northeast @ 25 MPH" splits into "northeast" and 25. Input without "@", a speed
        // of 0, or the direction "stationary" all give "nearly stationary".
        if (windInfo == null) return "nearly stationary";
        int speed = 0;
        int at = windInfo.indexOf('@');
        String dir;
        if (at >= 0) {
            dir = windInfo.substring(0, at).trim();
            speed = firstInt(windInfo.substring(at + 1));
        } else {
            dir = windInfo.trim();
        }
        if (!dir.isEmpty() && !dir.equalsIgnoreCase("stationary") && speed > 0)
            return "moving " + dir + " at " + speed + " mph";
        return "nearly stationary";
    }

    /** Report phrase for the tornado storm paragraph. */
    private static String torReport(WarningLevel level, TrackedStorm storm) {
        // A spotter-confirmed storm overrides the level. Otherwise the three observed tornado
        // levels read "confirmed" and the rest read "indicated".
        if (storm != null && storm.isSpotterConfirmed())
            return "trained weather spotters reported a tornado";
        if (level == WarningLevel.TOR_OBSERVED || level == WarningLevel.TOR_PDS || level == WarningLevel.TOR_EMERGENCY)
            return "National Weather Service Doppler radar confirmed a tornado";
        return "National Weather Service Doppler radar indicated a severe thunderstorm capable of producing a tornado";
    }

    private static String svrReport(TrackedStorm storm, boolean isSquall) {
        // Either a hail report or a wind report from spotters is enough for the spotter wording,
        // and it takes priority over the squall phrasing.
        if (storm != null && (storm.isSpotterReportedHail() || storm.isSpotterReportedWind()))
            return "trained weather spotters reported a severe thunderstorm";
        if (isSquall)
            return "National Weather Service Doppler radar indicated a line of severe thunderstorms";
        return "National Weather Service Doppler radar indicated a severe thunderstorm";
    }

    /**
     * "The tornado" is used when a tornado is confirmed by spotters or by an observed-type level.
     * Otherwise the lead speaks of the storm.
     */
    private static String torLead(WarningLevel level, TrackedStorm storm) {
        if ((storm != null && storm.isSpotterConfirmed()) || level == WarningLevel.TOR_OBSERVED
                || level == WarningLevel.TOR_PDS || level == WarningLevel.TOR_EMERGENCY)
            return "The tornado";
        return "This dangerous storm";
    }

    private static String torCTA(WarningLevel level) {
        // Only TOR_EMERGENCY gets the "To repeat" opening, and every other tornado level gets the
        // standard take-cover text.
        if (level == WarningLevel.TOR_EMERGENCY)
            return "To repeat, a large, extremely dangerous and potentially deadly tornado is on the ground. To protect your life, take cover now! Move to an interior room on the lowest floor of a sturdy building. Avoid windows. If in a mobile home, a vehicle or outdoors, move to the closest substantial shelter and protect yourself from flying debris.";
        return "Take cover now! Move to a basement or an interior room on the lowest floor of a sturdy building. Avoid windows. If you are in a mobile home, a vehicle or outdoors, move to the closest substantial shelter and protect yourself from flying debris.";
    }

    private static String svrCTA(WarningLevel level) {
        // Returns the same sentence for every severe level.
        return "For your protection move to an interior room on the lowest floor of a building.";
    }

    /** Report phrase for the storm paragraph when a custom source is chosen. */
    private static String sourceReport(WarnGenOptions.Source src, boolean tornado) {
        // A switch expression over an enum without a default must list every constant, so a new
        // Source constant must be added here and in sourceLabel. For severe storms, the radar and
        // funnel sources fall to the default radar sentence.
        if (tornado) {
            return switch (src) {
                case RADAR_INDICATED -> "National Weather Service Doppler radar indicated a severe thunderstorm capable of producing a tornado";
                case RADAR_CONFIRMED -> "National Weather Service Doppler radar confirmed a tornado";
                case SPOTTER -> "trained weather spotters reported a tornado";
                case LAW_ENFORCEMENT -> "local law enforcement reported a tornado";
                case EMERGENCY_MGMT -> "emergency management reported a tornado";
                case PUBLIC -> "the public reported a tornado";
                case FUNNEL_CLOUD -> "trained weather spotters reported a funnel cloud";
            };
        }
        return switch (src) {
            case SPOTTER -> "trained weather spotters reported a severe thunderstorm";
            case LAW_ENFORCEMENT -> "local law enforcement reported a severe thunderstorm";
            case EMERGENCY_MGMT -> "emergency management reported a severe thunderstorm";
            case PUBLIC -> "the public reported a severe thunderstorm";
            default -> "National Weather Service Doppler radar indicated a severe thunderstorm";
        };
    }

    /**
     * For tornadoes, radar-indicated and funnel-cloud sources describe the storm, and every other
     * source speaks of "The tornado". Severe storms always use the same lead.
     */
    private static String sourceLead(WarnGenOptions.Source src, boolean tornado) {
        if (!tornado) return "This severe thunderstorm";
        return (src == WarnGenOptions.Source.RADAR_INDICATED || src == WarnGenOptions.Source.FUNNEL_CLOUD)
                ? "This dangerous storm" : "The tornado";
    }

    /**
     * Only RADAR_INDICATED depends on the tornado flag, and every other source reads the same in
     * both warning types.
     */
    private static String sourceLabel(WarnGenOptions.Source src, boolean tornado) {
        return switch (src) {
            case RADAR_INDICATED -> tornado ? "Radar indicated rotation" : "Radar indicated";
            case RADAR_CONFIRMED -> "Radar confirmed tornado";
            case SPOTTER -> "Weather spotters";
            case LAW_ENFORCEMENT -> "Law enforcement";
            case EMERGENCY_MGMT -> "Emergency management";
            case PUBLIC -> "Public report";
            case FUNNEL_CLOUD -> "Weather spotters reported a funnel cloud";
        };
    }

    /**
     * Example: a TOR_PDS level with a chosen hail gives "Deadly tornado and <hail threat>". With
     * NONE it stays "Deadly tornado".
     */
    private static String torHazard(WarningLevel level, WarnGenOptions.Hail hail) {
        String base = (level == WarningLevel.TOR_EMERGENCY || level == WarningLevel.TOR_PDS)
                ? "Deadly tornado" : "Damaging tornado";
        return hail != WarnGenOptions.Hail.NONE ? base + " and " + hail.threat : base;
    }

    /**
     * Unlike getSevereHazardText, no level minimum is applied here: an effective wind of 50 with
     * no hail gives "50 mph wind gusts and quarter size hail".
     */
    private static String svrHazard(int effWind, WarnGenOptions.Hail hail) {
        String hailPart = hail != WarnGenOptions.Hail.NONE ? hail.threat : "quarter size hail";
        return effWind + " mph wind gusts and " + hailPart;
    }

    /** Appends any enabled CTA flags (bit values) to the base (level-default) safety text. */
    private static String ctaExtras(WarnGenOptions opts) {
        // Each paragraph is added when opts.cta reports its value enabled. They are appended in
        // the fixed order shown (16, 4, 8, 2, 64, 128, 32), not in ascending value order.
        if (opts == null || opts.basic) return "";
        StringBuilder s = new StringBuilder();
        if (opts.cta(16))
            s.append("\n\nA large and extremely dangerous tornado is on the ground. Take immediate tornado precautions. This is a life-threatening situation.");
        if (opts.cta(4))
            s.append("\n\nHeavy rainfall may obscure this tornado. Do not wait to see or hear the tornado. Take cover now!");
        if (opts.cta(8))
            s.append("\n\nTornadoes are extremely difficult to see and confirm at night. Do not wait to see or hear the tornado. Take cover now!");
        if (opts.cta(2))
            s.append("\n\nMotorists should not take shelter under highway overpasses. If you cannot safely drive away from the tornado, as a last resort, either park your vehicle and stay put, or abandon your vehicle and lie down in a low lying area and protect yourself from flying debris.");
        if (opts.cta(64))
            s.append("\n\nThis line of thunderstorms is capable of producing tornadoes and widespread significant wind damage. Do not wait to see or hear the tornado. For your protection move to an interior room on the lowest floor of your home or business.");
        if (opts.cta(128))
            s.append("\n\nIf on or near a body of water, get out of the water and move to safe shelter immediately. Severe thunderstorms can produce large capsizing waves. Do not be caught on the water in a thunderstorm.");
        if (opts.cta(32))
            s.append("\n\nIf a tornado or other severe weather is spotted, contact the National Weather Service or your nearest law enforcement agency, who will relay your report.");
        return s.toString();
    }

    /** Emphasis sentence for the more dangerous levels; empty otherwise. */
    private static String emphasisLine(WarningLevel level, String areaName) {
        // The area name goes only into the TOR_EMERGENCY sentence. Levels without a case return
        // "", which the body builder checks before appending.
        return switch (level) {
            case TOR_EMERGENCY -> "This is a TORNADO EMERGENCY for " + areaName
                    + ". This is a PARTICULARLY DANGEROUS SITUATION. Take cover now!";
            case TOR_PDS -> "This is a PARTICULARLY DANGEROUS SITUATION. Take cover now!";
            case SVR_DESTRUCTIVE -> "This is a DESTRUCTIVE storm.";
            case SVR_CONSIDERABLE -> "This is a PARTICULARLY DANGEROUS SITUATION.";
            default -> "";
        };
    }

    /** TORNADO WARNING tag block per VTEC conventions. */
    private static String torTagBlock(WarningLevel level, WarnGenOptions.Hail hail) {
        StringBuilder t = new StringBuilder();
        // Only TOR_INDICATED is tagged RADAR INDICATED, and every other level passed here is
        // tagged OBSERVED.
        String torTag = (level == WarningLevel.TOR_INDICATED) ? "RADAR INDICATED" : "OBSERVED";
        t.append("TORNADO...").append(torTag).append("\n");
        if (level == WarningLevel.TOR_PDS)
            t.append("TORNADO DAMAGE THREAT...CONSIDERABLE\n");
        else if (level == WarningLevel.TOR_EMERGENCY)
            t.append("TORNADO DAMAGE THREAT...CATASTROPHIC\n");
        // Without a chosen hail the tornado tag block reports the fixed "<.75IN" size.
        t.append("HAIL...").append(hail != WarnGenOptions.Hail.NONE ? hail.tag : "<.75IN");
        return t.toString();
    }

    /** SEVERE THUNDERSTORM WARNING tag block. Wind uses the higher of the level
     *  default and the entered value; a custom hail size replaces the level default. */
    private static String svrTagBlock(WarningLevel level, int effWind, WarnGenOptions.Hail hail) {
        // Gust floors per level: 80 for destructive, 70 for considerable, 60 otherwise.
        int minWind = switch (level) {
            case SVR_DESTRUCTIVE -> 80;
            case SVR_CONSIDERABLE -> 70;
            default -> 60;
        };
        String levelHail = switch (level) {
            case SVR_DESTRUCTIVE -> "2.75IN";
            case SVR_CONSIDERABLE -> "1.75IN";
            default -> "1.00IN";
        };
        String hailTag = hail != WarnGenOptions.Hail.NONE ? hail.tag : levelHail;
        // Example: an effective wind of 65 at SVR_CONSIDERABLE is reported as 70 MPH, and 85 at
        // any level stays 85.
        int wind = Math.max(effWind, minWind);
        StringBuilder t = new StringBuilder();
        t.append("MAX WIND GUST...").append(wind).append(" MPH\n");
        // Inserts a space before the unit: "1.75IN" becomes "1.75 IN". Every "IN" in the tag is
        // replaced, not just the last.
        t.append("MAX HAIL SIZE...").append(hailTag.replace("IN", " IN"));
        if (level == WarningLevel.SVR_DESTRUCTIVE)
            t.append("\nSEVERE THUNDERSTORM DAMAGE THREAT...DESTRUCTIVE");
        else if (level == WarningLevel.SVR_CONSIDERABLE)
            t.append("\nSEVERE THUNDERSTORM DAMAGE THREAT...CONSIDERABLE");
        return t.toString();
    }

    /** VTEC TIME...MOT...LOC line: {@code TIME...MOT...LOC HHMMZ DEG KT X Z}. */
    private static String motLine(AlertContext ctx, String windInfo, String time, String tz) {
        // Both values stay 0 when windInfo is null, giving "0DEG 0KT".
        int deg = 0, kt = 0;
        if (windInfo != null) {
            int at = windInfo.indexOf('@');
            String dir = at >= 0 ? windInfo.substring(0, at).trim() : windInfo.trim();
            int mph = at >= 0 ? firstInt(windInfo.substring(at + 1)) : 0;
            deg = compassToDeg(dir);
            // Knots are mph divided by 1.151 and rounded: 25 mph gives 25 / 1.151 ≈ 21.7, so 22
            // KT.
            kt = (int) Math.round(mph / 1.151); // mph -> knots
        }
        // No real lat/lon on the block grid — use the block coordinates instead.
        int x = ctx.stormPosition != null ? ctx.stormPosition.getX() : 0;
        int z = ctx.stormPosition != null ? ctx.stormPosition.getZ() : 0;
        StringBuilder hhmm = new StringBuilder();
        // The time is reduced to its digits, so "3:45 PM" becomes "345" before the "Z" is
        // appended.
        if (time != null) for (char c : time.toCharArray()) if (Character.isDigit(c)) hhmm.append(c);
        return "TIME...MOT...LOC " + hhmm + "Z " + deg + "DEG " + kt + "KT " + x + " " + z;
    }

    /**
     * Returns the first run of digits: " 25 MPH" gives 25. No digits give 0, and a run too long
     * for int makes parseInt fail, which also gives 0.
     */
    private static int firstInt(String s) {
        StringBuilder d = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) d.append(c);
            else if (d.length() > 0) break;
        }
        try { return d.length() == 0 ? 0 : Integer.parseInt(d.toString()); } catch (Exception e) { return 0; }
    }

    /**
     * Recognises the eight compass points in full or abbreviated form, ignoring case and
     * surrounding spaces. Anything else, such as "stationary" or "north-northeast", gives 0.
     */
    private static int compassToDeg(String dir) {
        if (dir == null) return 0;
        return switch (dir.toLowerCase().trim()) {
            case "north", "n" -> 360;
            case "northeast", "ne" -> 45;
            case "east", "e" -> 90;
            case "southeast", "se" -> 135;
            case "south", "s" -> 180;
            case "southwest", "sw" -> 225;
            case "west", "w" -> 270;
            case "northwest", "nw" -> 315;
            default -> 0;
        };
    }
    
    /**
     * Wind is raised to the level's floor: windspeed 50 at SVR_WARNING gives "60 mph wind gusts
     * and quarter size hail".
     */
    private static String getSevereHazardText(WarningLevel level, int windspeed) {
        String hailSize = switch (level) {
            case SVR_DESTRUCTIVE -> "baseball";
            case SVR_CONSIDERABLE -> "golf ball";
            default -> "quarter";
        };
        int minWind = switch (level) {
            case SVR_DESTRUCTIVE -> 80;
            case SVR_CONSIDERABLE -> 70;
            default -> 60;
        };
        int displayWindspeed = Math.max(windspeed, minWind);
        return String.format("%d mph wind gusts and %s size hail", displayWindspeed, hailSize);
    }
    
    /**
     * Gets the source text for severe thunderstorm warnings.
     */
    private static String getSevereSourceText(TrackedStorm storm) {
        // The combined hail-and-wind case must be tested first, or one of the single-report
        // branches would take it.
        if (storm != null && storm.isSpotterReportedHail() && storm.isSpotterReportedWind()) {
            return "Trained weather spotters reported large hail and damaging winds";
        } else if (storm != null && storm.isSpotterReportedHail()) {
            return "Trained weather spotters reported large hail";
        } else if (storm != null && storm.isSpotterReportedWind()) {
            return "Trained weather spotters reported damaging winds";
        } else {
            return "Radar indicated";
        }
    }
    
    /**
     * Gets the impact text for severe thunderstorm warnings.
     */
    private static String getSevereImpactText(WarningLevel level) {
        // Each severe level has its own impact paragraph, and levels without a case, including
        // tornado levels, get the basic text.
        return switch (level) {
            case SVR_DESTRUCTIVE -> "Flying debris will be dangerous to those caught without shelter. Mobile homes will be heavily damaged. Expect considerable damage to roofs, windows, and vehicles. Extensive tree damage and power outages are likely.";
            case SVR_CONSIDERABLE -> "People and animals outdoors will be injured. Expect hail damage to roofs, siding, windows, and vehicles. Expect considerable tree damage. Wind damage is also likely to mobile homes, roofs, and outbuildings.";
            default -> "Hail damage to vehicles is expected. Expect wind damage to roofs, siding, and trees.";
        };
    }
    
    /**
     * Severe thunderstorm warning without custom-tool options.
     */
    public static Component formatSevereWarningByLevel(WarningLevel level, String time, String windInfo, AlertContext context, TrackedStorm storm, boolean isSquall, int windspeed) {
        // Null options keep buildWarningBody on the level- and storm-based default wording.
        return formatSevereWarningByLevel(level, time, windInfo, context, storm, isSquall, windspeed, null);
    }

    /**
     * Severe thunderstorm warning with custom-tool options (source / wind / hail / CTAs).
     */
    public static Component formatSevereWarningByLevel(WarningLevel level, String time, String windInfo, AlertContext context, TrackedStorm storm, boolean isSquall, int windspeed, WarnGenOptions opts) {
        // Same summary format as the tornado formatter, and the level decides the tag text and the
        // color.
        String shortText = String.format("NWS %s has issued a %s for %s.", context.issuingOffice, getWarningTypeTag(level), stripDot(context.affectedTownsString));
        String body = buildWarningBody(false, level, context, storm, time, windInfo, isSquall, windspeed, false, opts);
        return createHoverableWarning(shortText, body, getWarningColor(level));
    }
    
    /**
     * Creates a colored warning message with hover text showing the full warning.
     */
    private static Component createHoverableWarning(String shortText, String fullText, int color) {
        // The full body is shown only on hover. The visible line is the short colored summary.
        MutableComponent hoverContent = Component.literal(fullText);
        HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverContent);
        
        Style style = Style.EMPTY
            .withColor(color)
            .withHoverEvent(hoverEvent);
        
        return Component.literal(shortText).withStyle(style);
    }
    
    // Numeric alert-level/stage variants mapped onto warning levels
    public static Component formatTornadoWarning(int alertLevel, String time, String windInfo, AlertContext context) {
        // Unlisted alert levels fall back to TOR_INDICATED. No storm is passed, so spotter-based
        // wording never appears from this entry point.
        WarningLevel level = switch (alertLevel) {
            case 1 -> WarningLevel.TOR_INDICATED;
            case 2 -> WarningLevel.TOR_PDS;
            case 3 -> WarningLevel.TOR_EMERGENCY;
            default -> WarningLevel.TOR_INDICATED;
        };
        return formatTornadoWarningByLevel(level, time, windInfo, context, null);
    }
    
    public static Component formatSupercellWarning(int stage, String time, String windInfo, AlertContext context, int windspeed) {
        // Only stages 1 and 2 are distinguished here, and any other value, including 3, gives
        // SVR_WARNING. The squall flag is false.
        WarningLevel level = switch (stage) {
            case 1 -> WarningLevel.SVR_WARNING;
            case 2 -> WarningLevel.SVR_CONSIDERABLE;
            default -> WarningLevel.SVR_WARNING;
        };
        return formatSevereWarningByLevel(level, time, windInfo, context, null, false, windspeed);
    }
    
    public static Component formatSquallWarning(int stage, String time, String windInfo, AlertContext context, int windspeed) {
        // A stage below 1 returns null, so callers must check before sending.
        if (stage < 1) return null;
        WarningLevel level = switch (stage) {
            case 1 -> WarningLevel.SVR_WARNING;
            case 2 -> WarningLevel.SVR_CONSIDERABLE;
            case 3 -> WarningLevel.SVR_DESTRUCTIVE;
            default -> WarningLevel.SVR_WARNING;
        };
        return formatSevereWarningByLevel(level, time, windInfo, context, null, true, windspeed);
    }
    
    // ========== HURRICANE/TROPICAL ALERT FORMATTING ==========
    
    /**
     * Formats a Hurricane Warning alert for display in chat.
     * Includes town-specific context.
     * Red/orange color based on intensity.
     */
    public static Component formatHurricaneWarning(int windspeed, String time, String windInfo, long stormId, AlertContext context) {
        // 74 mph separates hurricane from tropical storm wording, and within hurricane force 111
        // mph or more selects the stronger color. Example: 90 gives a Hurricane Warning in the
        // lower hurricane color.
        boolean hurricaneForce = windspeed >= 74;
        String body = hurricaneForce ? buildHurricaneWarningText(context)
                                     : buildTropicalStormWarningText(context);
        String areaText = stripDot(context.affectedTownsString);
        String shortText = hurricaneForce
            ? String.format("Hurricane Warning in effect for %s.", areaText)
            : String.format("Tropical Storm Warning in effect for %s.", areaText);
        int color = hurricaneForce
            ? (windspeed >= 111 ? 0xFF0000 : 0xFF4500)
            : 0x00CED1;
        return createHoverableWarning(shortText, body, color);
    }
    
    /**
     * Formats a Hurricane/Tropical Storm Watch alert for display in chat.
     * Includes town-specific context.
     * Red/orange color based on category.
     */
    public static Component formatHurricaneWatch(int windspeed, String time, String windInfo, long stormId, AlertContext context, long estimatedArrivalMs) {
        // Route to the correct advisory type. A watch below hurricane force is
        // a Tropical Storm Watch, not a Hurricane Watch.
        if (windspeed < 74) {
            // A watch below 74 mph is routed to the tropical storm watch formatter, which gives it
            // that wording and color.
            return formatTropicalStormWatch(windspeed, time, windInfo, stormId, context, estimatedArrivalMs);
        }
        String shortText = String.format("Hurricane Watch in effect for %s.", stripDot(context.affectedTownsString));
        // The stronger color is used when the category computed by HurricaneWarningZone is 3 or
        // more.
        int color = (HurricaneWarningZone.calculateCategory(windspeed) >= 3) ? 0xFF0000 : 0xFF4500;
        return createHoverableWarning(shortText, buildHurricaneWatchText(context), color);
    }
    
    /**
     * Formats a Tropical Storm Watch alert for display in chat.
     * Includes town-specific context.
     * Blue color.
     */
    public static Component formatTropicalStormWatch(int windspeed, String time, String windInfo, long stormId, AlertContext context, long estimatedArrivalMs) {
        // The color is fixed, and the windspeed does not change the text.
        String shortText = String.format("Tropical Storm Watch in effect for %s.", stripDot(context.affectedTownsString));
        return createHoverableWarning(shortText, buildTropicalStormWatchText(context), 0x5F9EA0);
    }
    
    /**
     * Formats a Warning Expiration alert for display in chat.
     * Example: "The Tornado Warning issued for Highridge has expired."
     */
    public static Component formatWarningExpiration(WarningLevel expiredLevel, AlertContext ctx) {
        // The primary town is named only when the context has town data. Otherwise the stripped
        // area string is used.
        String townName = ctx.hasTownData && ctx.primaryTown != null 
            ? ctx.primaryTown.getName() 
            : stripDot(ctx.affectedTownsString);
        
        String warningType;
        int color;
        
        // Only tornado and severe thunderstorm levels produce an expiration message, and every
        // other level returns null.
        if (expiredLevel.isTornadoWarning()) {
            warningType = "Tornado Warning";
            color = 0xFF0000;
        } else if (expiredLevel.isSevereThunderstormWarning()) {
            warningType = "Severe Thunderstorm Warning";
            color = 0xFFA500;
        } else {
            return null;
        }
        
        Component text = Component.literal(
            "The " + warningType + " issued for " + townName + " has expired.")
            .withStyle(Style.EMPTY.withColor(color));
        return text;
    }
    
    /**
     * Formats a Warning Moved Out of Area alert for display in chat.
     * Example: "The Tornado Warning issued for Highridge has moved out of the area and has expired."
     */
    public static Component formatWarningMovedOutOfArea(WarningLevel expiredLevel, AlertContext ctx) {
        // Chooses the same name as the expiration message, so both notices refer to the warning in
        // the same way.
        String townName = ctx.hasTownData && ctx.primaryTown != null 
            ? ctx.primaryTown.getName() 
            : stripDot(ctx.affectedTownsString);
        
        String warningType;
        int color;
        
        // Only tornado and severe thunderstorm levels produce this message, and every other level
        // returns null.
        if (expiredLevel.isTornadoWarning()) {
            warningType = "Tornado Warning";
            color = 0xFF0000;
        } else if (expiredLevel.isSevereThunderstormWarning()) {
            warningType = "Severe Thunderstorm Warning";
            color = 0xFFA500;
        } else {
            return null;
        }
        
        Component text = Component.literal(
            "The " + warningType + " issued for " + townName + " has moved out of the area and has expired.")
            .withStyle(Style.EMPTY.withColor(color));
        return text;
    }
}
