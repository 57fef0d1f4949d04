package com.norvirex.easaddon.severe;

import com.norvirex.easaddon.AlertSoundHelper;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.county.County;
import com.norvirex.easaddon.county.CountyManager;
import com.norvirex.easaddon.spc.SPCManager;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.util.LogHelper;
import com.norvirex.easaddon.warngen.WarnGenAuditLog;
import com.norvirex.easaddon.warngen.WarningIssuanceMode;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Singleton server-side manager for Tornado Watches and Severe Thunderstorm Watches.
 *
 * Automatic watches are derived from the SPC Day-1 risk around registered towns.
 * All state is in-memory, so watches are not persisted across server restarts.
 *
 * Tick evaluation is throttled to {@link ServerConfig#severeWatchTickIntervalTicks}.
 */
public final class SevereWatchManager {

    private static final SevereWatchManager INSTANCE = new SevereWatchManager();
    public static SevereWatchManager getInstance() { return INSTANCE; }

    // ── Active watches ────────────────────────────────────────────────────────
    /** All currently active watches (key = watch UUID). */
    private final Map<UUID, SevereWatchStatus> activeWatches = new ConcurrentHashMap<>();
    /** Mapping from watch UUID → warning UUID (for cancellation). */
    private final Map<UUID, UUID> watchToWarningId = new ConcurrentHashMap<>();

    /** World-day tracking: dimensions that have already had their daily watch(es) issued. */
    private final Set<String> issuedTodayByDim = ConcurrentHashMap.newKeySet();
    /** Last observed time-of-day (0..23999) per dimension — used to detect day rollover. */
    private final Map<String, Integer> lastTimeOfDayByDim = new ConcurrentHashMap<>();

    /** Dimension → last eval tick. */
    private final Map<String, Long> lastEvalTickByDim = new ConcurrentHashMap<>();

    /** Rolling watch number counter (resets on restart or clearAll). */
    private int watchNumberCounter = 1;

    private SevereWatchManager() {}

    // ── Tick entrypoint ───────────────────────────────────────────────────────

    /**
     * Throttled to the configured tick interval. Expires old watches and, at most once per
     * Minecraft day, auto-issues a watch for towns whose SPC Day-1 risk meets the threshold.
     */
    public void tickEvaluate(ServerLevel level, long gameTime) {
        if (!ServerConfig.severeWatchEnabled) return;

        String dim = level.dimension().location().toString();
        // The interval is clamped to at least 1 tick, so a zero or negative config still
        // throttles.
        int interval = Math.max(1, ServerConfig.severeWatchTickIntervalTicks);
        long lastEval = lastEvalTickByDim.getOrDefault(dim, Long.MIN_VALUE);
        // Long.MIN_VALUE means this dimension has never been evaluated. A gameTime below the last
        // stamp also forces evaluation instead of waiting. With interval 100 and a last stamp of
        // 1000, tick 1050 is skipped and tick 1100 runs.
        if (lastEval != Long.MIN_VALUE && gameTime >= lastEval && (gameTime - lastEval) < interval) return;
        // The stamp is taken before any work, so a failed evaluation still waits the full
        // interval.
        lastEvalTickByDim.put(dim, gameTime);

        // Expire watches that have run past their expiry tick
        cancelExpiredWatches(level, gameTime);

        // Detect a Minecraft-day rollover: if time-of-day goes backwards, clear the
        // "already issued today" flag for this dimension so a new watch can fire.
        int timeOfDay = (int) Math.floorMod(level.getDayTime(), 24000L);
        // The first observation has no previous value, so it never clears the flag.
        Integer prevTod = lastTimeOfDayByDim.put(dim, timeOfDay);
        if (prevTod != null && timeOfDay < prevTod) {
            issuedTodayByDim.remove(dim);
        }

        // Already issued a watch today for this dimension - nothing new to do.
        if (issuedTodayByDim.contains(dim)) return;

        // Skip auto-issuance when it is not currently allowed
        if (!WarningIssuanceMode.isAutoIssuanceCurrentlyAllowed()) return;

        boolean issued;
        // Any failure is caught so the server tick continues. It counts as not issued, so the next
        // interval retries.
        try {
            issued = issueDayWatches(level, gameTime, dim);
        } catch (Throwable t) {
            LogHelper.debug("SevereWatchManager day-watch issue failed: {}", t.getMessage());
            issued = false;
        }
        if (issued) issuedTodayByDim.add(dim);
    }

    /**
     * Issues the daily tornado watch for a dimension based on current SPC Day-1 risk near the
     * registered towns in that dimension. Only towns whose max nearby risk is &ge; the
     * configured {@link ServerConfig#severeWatchMinRiskLevel} (never below 2) are included.
     *
     * @return true if a watch was issued
     */
    private boolean issueDayWatches(ServerLevel level, long gameTime, String dim) {
        List<Town> allTowns = TownManager.getInstance().getTownsInDimension(dim);
        if (allTowns.isEmpty()) return false;

        SPCManager spc = SPCManager.getInstance();
        List<String> watchTowns = new ArrayList<>();
        List<double[]> townPositions = new ArrayList<>();
        int highestRisk = 0;
        // Configurable minimum risk floor (auto watches), at least 2
        int minRisk = Math.max(2, ServerConfig.severeWatchMinRiskLevel);
        for (Town town : allTowns) {
            double tx = town.getCenterPos().getX();
            double tz = town.getCenterPos().getZ();
            // Sample SPC risk at town center AND a small ring around it so watches still fire
            // when the outlook polygon boundary passes just outside the town center.
            int risk = maxRiskAround(spc, tx, tz, town.getRadius(), dim, gameTime);
            if (risk < minRisk) continue;
            watchTowns.add(town.getName());
            townPositions.add(new double[]{tx, tz});
            highestRisk = Math.max(highestRisk, risk);
        }
        // watchTowns and townPositions are filled together, so the centroid below never divides by
        // zero.
        if (watchTowns.isEmpty()) return false;

        // Centroid of the watched towns
        double cx = 0, cz = 0;
        for (double[] p : townPositions) { cx += p[0]; cz += p[1]; }
        cx /= townPositions.size(); cz /= townPositions.size();

        // Single daily watch covering all qualifying towns in the dimension
        issueWatch(level, gameTime, dim, highestRisk, watchTowns, SevereWatchStatus.WatchType.TORNADO_WATCH,
                cx, cz, "Auto-SPC");

        // The tone plays only if issueWatch returned without throwing.
        if (ServerConfig.severeWatchPlayAlertTone) {
            for (ServerPlayer p : level.players()) {
                AlertSoundHelper.playAlertToPlayer(p, WarningLevel.TORNADO_WATCH.getPriority());
            }
        }
        return true;
    }

    /**
     * Returns the max SPC day-1 risk level visible at or near (x,z).
     * Samples the center plus the four cardinal points at 60% of the town radius.
     */
    private static int maxRiskAround(SPCManager spc, double x, double z, double radius, String dim, long gameTime) {
        int risk = spc.getDay1RiskAtPosition(x, z, dim, gameTime);
        // For radius 100, the samples are taken at ±60 on each axis. Diagonal points are not
        // sampled.
        double r = radius * 0.6;
        risk = Math.max(risk, spc.getDay1RiskAtPosition(x + r, z,     dim, gameTime));
        risk = Math.max(risk, spc.getDay1RiskAtPosition(x - r, z,     dim, gameTime));
        risk = Math.max(risk, spc.getDay1RiskAtPosition(x,     z + r, dim, gameTime));
        risk = Math.max(risk, spc.getDay1RiskAtPosition(x,     z - r, dim, gameTime));
        return risk;
    }

    // ── Public API: manual watch issuance ─────────────────────────────────────

    /**
     * Issues a watch manually. Covers ALL towns in the given dimension.
     *
     * @param issuerName name used as the issuer in the warning and audit log
     */
    public void issueManualWatch(ServerLevel level, long gameTime, String dim,
                                  int riskLevel, SevereWatchStatus.WatchType watchType, String issuerName) {
        if (!ServerConfig.manualTornadoWatchEnabled) return;
        // Requests below 3 return without any message or log.
        if (riskLevel < 3) return; // must be at least SLGT

        List<Town> allTowns = TownManager.getInstance().getTownsInDimension(dim);
        if (allTowns.isEmpty()) return;

        List<String> townNames = allTowns.stream().map(Town::getName).collect(Collectors.toList());
        double cx = allTowns.stream().mapToDouble(t -> t.getCenterPos().getX()).average().orElse(0);
        double cz = allTowns.stream().mapToDouble(t -> t.getCenterPos().getZ()).average().orElse(0);

        issueWatch(level, gameTime, dim, riskLevel, townNames, watchType, cx, cz, issuerName);

        for (ServerPlayer p : level.players()) {
            AlertSoundHelper.playAlertToPlayer(p, WarningLevel.TORNADO_WATCH.getPriority());
        }
    }

    /**
     * Derives a risk level from per-hazard probabilities.
     *
     * Probability indices used:
     *   [0] Tor≥2   [1] strong Tor   [3] Wind≥65kt   [5] Hail≥2in   [6] Combined
     *
     * For TORNADO WATCH:  UNS=0 SLGT=3 ENH=4 MDT=5 HIGH=6
     * For SVR WATCH:      SLGT=3 ENH=4 MDT=5 HIGH=6
     */
    public static int deriveRiskLevel(int[] probs, SevereWatchStatus.WatchType type) {
        if (type == SevereWatchStatus.WatchType.TORNADO_WATCH) {
            // Missing indices count as 0. Strong tornado probability alone never raises the level.
            // For example, {1, 2} gives 4, and {2, 0} gives 5.
            int tor2Plus = probs.length > 0 ? probs[0] : 0;
            int strongTor = probs.length > 1 ? probs[1] : 0;
            if      (tor2Plus >= 2 && strongTor >= 2) return 6; // HIGH
            else if (tor2Plus >= 2)                   return 5; // MDT
            else if (tor2Plus >= 1 && strongTor >= 1) return 4; // ENH
            else if (tor2Plus >= 1)                   return 3; // SLGT
            else return 0;                                       // UNS
        } else {
            // This branch never returns below 3. Wind and hail at index 2 and 4 are not read here.
            int wind65k = probs.length > 3 ? probs[3] : 0;
            int hail2in = probs.length > 5 ? probs[5] : 0;
            int combined = probs.length > 6 ? probs[6] : 0;
            if      (combined >= 2 && (wind65k >= 2 || hail2in >= 2)) return 6;
            else if (combined >= 2 || wind65k >= 2 || hail2in >= 2)  return 5;
            else if (combined >= 1 && (wind65k >= 1 || hail2in >= 1)) return 4;
            else return 3; // minimum SVR watch risk = SLGT
        }
    }

    // ── Watch issuance ────────────────────────────────────────────────────────

    private void issueWatch(ServerLevel level, long gameTime, String dim, int riskLevel,
                             List<String> towns, SevereWatchStatus.WatchType wType,
                             double cx, double cz, String issuerName) {
        boolean isPDS = riskLevel >= 6; // HIGH risk = PDS watch
        // One counter is shared by all dimensions and by both auto and manual watches. It
        // increments even if issuance later throws.
        int watchNum = watchNumberCounter++;

        // Expiry: the next midnight of the day time (24000 ticks/day), as a game tick
        long endOfDay = computeEndOfDay(gameTime, level.getDayTime());
        String expiryStr = formatGameTime(endOfDay - gameTime + level.getDayTime());

        // Build warning text
        String watchTypeName = wType == SevereWatchStatus.WatchType.TORNADO_WATCH ? "TORNADO WATCH" : "SEVERE THUNDERSTORM WATCH";
        String pdsTag = isPDS ? " (PDS)" : "";
        String headline = watchTypeName + " #" + watchNum + pdsTag + " IN EFFECT UNTIL " + expiryStr;
        // Resolve affected counties for the body text
        List<String> counties = affectedCounties(towns, dim);

        String body = buildWatchBody(watchNum, towns, counties, expiryStr, isPDS, wType);

        WarningLevel warningLevel = wType == SevereWatchStatus.WatchType.TORNADO_WATCH
                ? WarningLevel.TORNADO_WATCH : WarningLevel.SEVERE_THUNDERSTORM_WATCH;

        // Register in ServerWarningRegistry
        UUID warningId = UUID.randomUUID();
        // Synthetic storm id: warningId's low bits with the sign bit forced on
        long syntheticStormId = warningId.getLeastSignificantBits() | 0x8000000000000000L;

        WarningEntry entry = new WarningEntry(
                warningId,
                syntheticStormId,
                dim,
                warningLevel,
                0, 0, 0f,
                cx, 64.0, cz,
                0.0, 0.0, 0.0f,
                0, 0.0f,
                0.0f, 0.0f,
                body,
                headline,
                gameTime, gameTime,
                true,
                null,
                issuerName,
                endOfDay,
                Collections.emptyList(),
                0L,
                BlockPos.ZERO
        );

        // The watch is submitted to the registry before chat and tracking. If this throws, the
        // watch is neither announced nor tracked.
        ServerWarningRegistry.getInstance().submitManual(entry);

        // Announce to chat
        String chatColor = wType == SevereWatchStatus.WatchType.TORNADO_WATCH ? "§e" : "§6";
        Component chatMsg = Component.literal(chatColor + headline)
                .withStyle(s -> s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("§7" + body))));
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(chatMsg);
        }

        // Track the watch for GUI display and expiry tracking
        UUID watchId = UUID.randomUUID();
        // Towns are copied and wrapped, so later edits to the caller's list do not reach the
        // stored status.
        SevereWatchStatus status = new SevereWatchStatus(
                watchId, wType, dim, gameTime, endOfDay, Collections.unmodifiableList(new ArrayList<>(towns)), riskLevel, isPDS, watchNum);
        activeWatches.put(watchId, status);
        // watchToWarningId is kept in step with activeWatches. Every removal path removes from
        // both.
        watchToWarningId.put(watchId, warningId);

        WarnGenAuditLog.getInstance().logAuto(level.getServer(),
                "[" + issuerName + "] " + watchTypeName + " #" + watchNum + " issued for " + towns.size() + " towns (risk=" + riskLevel + ", PDS=" + isPDS + ")");
    }

    // ── Cancellation ──────────────────────────────────────────────────────────

    /** Removes expired watches and cancels their registered warnings. */
    private void cancelExpiredWatches(ServerLevel level, long gameTime) {
        String dim = level.dimension().location().toString();
        List<UUID> remove = new ArrayList<>();
        // Ids are collected first and removed afterwards. Only this dimension is checked. The
        // strict > means the watch ends on the first evaluation after expiresTick.
        for (SevereWatchStatus w : activeWatches.values()) {
            if (!w.dimension().equals(dim)) continue;
            if (gameTime > w.expiresTick()) remove.add(w.id());
        }
        for (UUID id : remove) {
            SevereWatchStatus s = activeWatches.remove(id);
            // The id may already have been removed by cancelByNumber.
            if (s == null) continue;
            UUID warningId = watchToWarningId.remove(id);
            if (warningId != null) {
                ServerWarningRegistry.getInstance().cancelManual(warningId, null, true,
                        "Auto-cancelled - watch expired at end of Minecraft day.");
            }
            WarnGenAuditLog.getInstance().logAuto(level.getServer(),
                    "[Auto-SPC] Watch expired and removed.");
        }
    }

    /** Returns the game tick of the next midnight, 18000 ticks into the day by the day time. */
    private static long computeEndOfDay(long gameTime, long dayTime) {
        // Minecraft day starts at day time 0; 18000 ticks into the day is midnight. Sleeping moves
        // the day time away from the game time, so the day start is taken from the day time.
        long dayStart = gameTime - Math.floorMod(dayTime, 24000L);
        long end = dayStart + 18000L;
        return end > gameTime ? end : end + 24000L;
    }

    /** Formats a game tick as a 12-hour clock string (e.g. "6:00 PM"). */
    private static String formatGameTime(long gameTick) {
        // Convert tick to MC clock: 0 = 6AM, 6000 = noon, 12000 = 6PM, 18000 = midnight
        long adjusted = (gameTick + 6000L) % 24000L;
        int hours = (int)(adjusted / 1000L);
        int minutes = (int)((adjusted % 1000L) * 60L / 1000L);
        String ampm = hours >= 12 ? "PM" : "AM";
        hours = hours % 12;
        if (hours == 0) hours = 12;
        return String.format("%d:%02d %s", hours, minutes, ampm);
    }

    /**
     * Returns the deduped county names for a set of watched towns. Determines each town's
     * containing county via {@link CountyManager#getCountyAt}. Towns outside any county are
     * silently skipped. Order follows the dimension's town list, with duplicates removed.
     */
    private static List<String> affectedCounties(List<String> townNames, String dim) {
        // The set keeps first-seen order and drops repeated county names.
        LinkedHashSet<String> counties = new LinkedHashSet<>();
        CountyManager cm = CountyManager.getInstance();
        for (Town t : TownManager.getInstance().getTownsInDimension(dim)) {
            // Towns are matched by name, so every dimension town sharing a watched name is
            // included.
            if (!townNames.contains(t.getName())) continue;
            County c = cm.getCountyAt(
                    t.getCenterPos().getX(), t.getCenterPos().getZ(), dim);
            if (c != null) counties.add(c.getName());
        }
        return new ArrayList<>(counties);
    }

    /**
     * Builds the warning body text in NWS watch style. When county data is available the
     * affected counties are listed; otherwise the towns are listed directly.
     */
    private static String buildWatchBody(int watchNum, List<String> towns, List<String> counties,
                                          String expiryTime, boolean isPDS,
                                          SevereWatchStatus.WatchType wType) {
        boolean tor = wType == SevereWatchStatus.WatchType.TORNADO_WATCH;
        String kind  = tor ? "TORNADO WATCH" : "SEVERE THUNDERSTORM WATCH";
        // "6:00 PM" becomes "6:00PM".
        String time  = expiryTime.replace(" AM", "AM").replace(" PM", "PM");

        boolean useCounties = counties != null && !counties.isEmpty();
        List<String> areas = useCounties ? counties : towns;
        String areaList = formatAreaList(areas, useCounties);

        // Tornado watches mention tornadoes; severe thunderstorm watches do not.
        String hazards = tor
                ? "TORNADOES, LARGE HAIL, AND DAMAGING WINDS"
                : "LARGE HAIL AND DAMAGING WINDS";

        StringBuilder sb = new StringBuilder();
        sb.append("THE NATIONAL WEATHER SERVICE HAS ISSUED ").append(kind).append(" ").append(watchNum).append("\n\n");
        sb.append("EFFECTIVE UNTIL ").append(time).append(".\n\n");

        // The list is empty only when there are neither counties nor towns, so the section is then
        // omitted.
        if (!areaList.isEmpty()) {
            // Tag the label as COUNTIES or LOCATIONS depending on what's being listed.
            sb.append("THIS WATCH INCLUDES THE FOLLOWING ")
              .append(useCounties ? "COUNTIES" : "LOCATIONS")
              .append(": ").append(areaList).append(".\n\n");
        }

        if (isPDS) sb.append("...THIS IS A PARTICULARLY DANGEROUS SITUATION...\n\n");
        sb.append("REMEMBER... A ").append(kind)
          .append(" MEANS CONDITIONS ARE FAVORABLE FOR THE DEVELOPMENT OF SEVERE WEATHER, INCLUDING ")
          .append(hazards).append(", ")
          .append("IN AND CLOSE TO THE WATCH AREA. WHILE SEVERE WEATHER MAY NOT BE IMMINENT, PERSONS ")
          .append("SHOULD REMAIN ALERT FOR RAPIDLY CHANGING WEATHER CONDITIONS AND LISTEN TO LATER STATEMENTS ")
          .append("AND POSSIBLE WARNINGS. STAY TUNED TO NOAA WEATHER RADIO, COMMERCIAL RADIO, AND TELEVISION ")
          .append("OUTLETS OR INTERNET SOURCES FOR THE LATEST SEVERE WEATHER INFORMATION.");
        // The whole body is upper-cased, including town and county names. Locale.ROOT keeps the
        // case mapping the same on any server locale.
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    /** Joins a name list as English: "A", "A and B", "A, B, and C". Adds "County" suffix if asked. */
    private static String formatAreaList(List<String> names, boolean asCounties) {
        if (names == null || names.isEmpty()) return "";
        List<String> items = new ArrayList<>();
        for (String n : names) {
            String name = n;
            if (asCounties) {
                String lower = n.toLowerCase();
                // The suffix test ignores case, so "Polk county" stays as is and "Polk" becomes
                // "Polk County".
                if (!lower.endsWith("county") && !lower.endsWith("counties"))
                    name = n + " County";
            }
            items.add(name);
        }
        // Three or more names get a serial comma, as in "A, B, and C".
        if (items.size() == 1) return items.get(0);
        if (items.size() == 2) return items.get(0) + " and " + items.get(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i == items.size() - 1) sb.append("and ").append(items.get(i));
            else sb.append(items.get(i)).append(", ");
        }
        return sb.toString();
    }

    // ── Manual cancellation -----------------------------------------------------------------------------------

    /**
     * Cancels an active watch by its watch number.
     * Returns true if a watch was found and cancelled.
     */
    public boolean cancelByNumber(int number) {
        UUID target = null;
        // This searches every dimension and takes the first match. Numbers repeat only after
        // clearAll resets the counter.
        for (SevereWatchStatus s : activeWatches.values()) {
            if (s.watchNumber() == number) { target = s.id(); break; }
        }
        if (target == null) return false;
        activeWatches.remove(target);
        UUID warningId = watchToWarningId.remove(target);
        if (warningId != null) {
            ServerWarningRegistry.getInstance().cancelManual(warningId, null, true,
                    "Manually cancelled by player.");
        }
        return true;
    }

    // ── Monitor GUI access ----------------------------------------------------------------------------------

    /**
     * Returns all active, unexpired watches in the dimension as {@link WatchBox} objects
     * suitable for the monitor GUI (no polygon is attached).
     */
    public List<WatchBox> getActiveAsWatchBoxes(String dim, BlockPos stationPos, String stationName,
                                                  long currentGameTime) {
        List<WatchBox> result = new ArrayList<>();
        for (SevereWatchStatus s : activeWatches.values()) {
            if (!s.dimension().equals(dim)) continue;
            // Watches past expiry that cancelExpiredWatches has not yet removed are hidden here.
            if (currentGameTime > s.expiresTick()) continue;

            WatchBox.WatchType wbType = s.type() == SevereWatchStatus.WatchType.TORNADO_WATCH
                    ? WatchBox.WatchType.TORNADO_WATCH : WatchBox.WatchType.SEVERE_THUNDERSTORM_WATCH;

            // Duration = remaining time until expiry
            long remainingTicks = s.expiresTick() - currentGameTime;
            // 1200 ticks is one minute at 20 ticks per second. 18000 remaining ticks give 15
            // minutes, and anything under 1200 still shows 1.
            long durationMinutes = Math.max(1, remainingTicks / 1200L); // 1200 ticks/min

            WatchBox wb = new WatchBox(wbType, s.watchNumber(), stationPos, dim,
                    null, durationMinutes, stationName, currentGameTime);
            wb.setAffectedTowns(s.affectedTowns());

            // Approximate probability fields based on risk level
            setWatchBoxProbabilities(wb, wbType, s.riskLevel());
            wb.setPDS(s.isPDS());
            result.add(wb);
        }
        return result;
    }

    /**
     * For levels 3 to 6, deriveRiskLevel maps these values back to the same level. For example,
     * tornado level 5 sets (2, 1) and level 6 sets (2, 2). For a tornado watch, levels below 3 set
     * all values to zero.
     */
    private static void setWatchBoxProbabilities(WatchBox wb, WatchBox.WatchType type, int riskLevel) {
        if (type == WatchBox.WatchType.TORNADO_WATCH) {
            int tor2 = riskLevel >= 3 ? 1 : 0;
            int sTor = riskLevel >= 4 ? 1 : 0;
            if (riskLevel >= 5) tor2 = 2;
            if (riskLevel >= 6) sTor = 2;
            wb.setAllProbabilities(tor2, sTor, 0, 0, 0, 0, 0);
        } else {
            int wind = riskLevel >= 5 ? 2 : 1;
            int w65 = riskLevel >= 4 ? 1 : 0;
            int hail = riskLevel >= 5 ? 2 : 1;
            int h2 = riskLevel >= 6 ? 2 : (riskLevel >= 5 ? 1 : 0);
            int comb = riskLevel >= 5 ? 2 : 1;
            if (riskLevel >= 6) { wind = 2; w65 = 2; hail = 2; comb = 2; }
            wb.setAllProbabilities(0, 0, wind, w65, hail, h2, comb);
        }
    }

    public void clearAll() {
        activeWatches.clear();
        watchToWarningId.clear();
        issuedTodayByDim.clear();
        lastTimeOfDayByDim.clear();
        lastEvalTickByDim.clear();
        // With the day flags and eval stamps cleared, the next evaluation may issue again right
        // away. Watch numbers restart at 1.
        watchNumberCounter = 1;
    }
}
