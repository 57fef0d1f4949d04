/*
 * Checks two SevereWatchManager rules. The first is the risk tier derived from a seven-value
 * probability array for each watch type. The second is when a manual watch ends relative to the
 * day time. The timing test uses a temporary world path and a test town, and reads active watches
 * both as watch boxes and as warning registry headlines. In finally it restores the day time,
 * cancels the watches it issued, and reloads the towns from the server.
 */
package com.norvirex.easaddon.severe;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.weather.ServerWarningRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** The watch tier from the probabilities and the end of a watch. */
class SevereWatchRulesTest {
    private static final String OW = "minecraft:overworld";
    private static final SevereWatchStatus.WatchType TOR = SevereWatchStatus.WatchType.TORNADO_WATCH,
            SVR = SevereWatchStatus.WatchType.SEVERE_THUNDERSTORM_WATCH;

    @Test
    void riskTierFromTheProbabilities() {
        // Each probability row is paired with the expected tier at the same index in the next
        // array. An empty row gives tier 0 for a tornado watch.
        int[][] tor = {{}, {0, 0, 2, 2, 2, 2, 2}, {1, 0}, {1, 1}, {1, 2}, {0, 2}, {2, 0}, {2, 1}, {2, 2}};
        int[] torTier = {0, 0, 3, 4, 4, 0, 5, 5, 6};
        for (int i = 0; i < tor.length; i++) assertEquals(torTier[i], SevereWatchManager.deriveRiskLevel(tor[i], TOR), "tornado " + i);
        // For severe watches an empty row gives tier 3, and a 2 in the last slot alone gives tier
        // 5.
        int[][] svr = {{}, {2, 2, 2, 0, 2, 0, 0}, {0, 0, 0, 1, 0, 0, 1}, {0, 0, 0, 0, 0, 1, 1}, {0, 0, 0, 0, 0, 0, 1},
                {0, 0, 0, 0, 0, 2, 0}, {0, 0, 0, 0, 0, 0, 2}, {0, 0, 0, 2, 0, 0, 2}, {0, 0, 0, 0, 0, 2, 2}};
        int[] svrTier = {3, 3, 4, 4, 3, 5, 5, 6, 6};
        for (int i = 0; i < svr.length; i++) assertEquals(svrTier[i], SevereWatchManager.deriveRiskLevel(svr[i], SVR), "severe " + i);
    }

    @Test
    void watchesEndAfterMidnightOfTheirDay() throws Exception {
        ServerLevel level = Game.host().server.overworld();
        TownManager towns = TownManager.getInstance();
        towns.setWorldPath(Files.createTempDirectory("severe-rules"));
        SevereWatchManager watches = SevereWatchManager.getInstance();
        // A day is 24000 ticks and day time 0 is 6 AM. So issued falls 1000 ticks into day 5, and
        // end, 18000 ticks into day 5, is that day's midnight.
        long issued = 5 * 24000 + 1000, end = 5 * 24000 + 18000, dayTime = level.getDayTime();
        // Watches already active are captured first so new ones can be told apart by difference.
        // numbers starts empty, so finally cancels nothing if issuing fails.
        Set<Integer> before = active(watches, 0), numbers = Set.of();
        try {
            level.setDayTime(issued);
            towns.createTown("SevereRules", new BlockPos(80000, 64, 97000), OW, 100);
            // A tier below 3 issues no watch.
            watches.issueManualWatch(level, issued, OW, 2, TOR, "RulesTester");
            assertEquals(before, active(watches, 0), "a tier below 3 issues nothing");
            watches.issueManualWatch(level, issued, OW, 4, TOR, "RulesTester");
            numbers = active(watches, 0);
            numbers.removeAll(before);
            assertEquals(1, numbers.size());
            int n = numbers.iterator().next();
            assertTrue(registered(n), "the watch is in the warning registry");
            // A watch is still active at its end tick and hidden one tick later.
            assertTrue(active(watches, end).contains(n));
            assertFalse(active(watches, end + 1).contains(n), "hidden once past its end");
            // Evaluating at the end tick keeps the registry entry, while evaluating 100 ticks
            // later cancels it.
            watches.tickEvaluate(level, end);
            assertTrue(registered(n));
            watches.tickEvaluate(level, end + 100);
            assertFalse(registered(n), "expiry cancels the registry entry");
            assertFalse(active(watches, 0).contains(n));

            // A night slept through: the day time is 7 AM while the game time is past its own midnight.
            long slept = 6 * 24000 + 20000;
            // Day time 25000 is 1000 ticks into a day (7 AM). Its midnight is 17000 ticks later,
            // whatever the game time.
            level.setDayTime(25000);
            watches.issueManualWatch(level, slept, OW, 4, TOR, "RulesTester");
            numbers = active(watches, slept);
            numbers.removeAll(before);
            assertEquals(1, numbers.size(), "not ended before it is issued");
            int m = numbers.iterator().next();
            // The headline spells out the end as 12:00 AM.
            assertTrue(ServerWarningRegistry.getInstance().getAllActive().stream().anyMatch(e -> e.headline().equals("TORNADO WATCH #" + m + " IN EFFECT UNTIL 12:00 AM")));
            assertTrue(active(watches, slept + 17000).contains(m), "it lasts until midnight of the day time");
            assertFalse(active(watches, slept + 17001).contains(m), "and ends there");
        } finally {
            level.setDayTime(dayTime);
            for (int n : numbers) watches.cancelByNumber(n);
            towns.initializeFromServer(level);
        }
        // A duration of 10 issued at 0 ends at 10 * 1200 = 12000, and it is not expired at that
        // tick.
        WatchBox box = new WatchBox(WatchBox.WatchType.TORNADO_WATCH, 1, BlockPos.ZERO, OW, null, 10, "R", 0);
        assertFalse(box.isExpired(12000));
        assertTrue(box.isExpired(12001));
        // A cancelled box counts as expired and inactive even at time 0.
        box.cancel();
        assertTrue(box.isExpired(0) && !box.isActive(0));
    }

    private static Set<Integer> active(SevereWatchManager m, long time) {
        List<WatchBox> boxes = m.getActiveAsWatchBoxes(OW, BlockPos.ZERO, "R", time);
        return boxes.stream().map(WatchBox::getWatchNumber).collect(Collectors.toSet());
    }

    private static boolean registered(int n) {
        // The trailing space keeps #1 from matching #12.
        return ServerWarningRegistry.getInstance().getAllActive().stream().anyMatch(e -> e.headline().startsWith("TORNADO WATCH #" + n + " "));
    }
}
