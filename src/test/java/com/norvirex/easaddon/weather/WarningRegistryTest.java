/*
 * Tests ServerWarningRegistry as fed by submitFromEAS from unplaced EAS block entities loaded with
 * one tracked storm, and ClientWarningRegistry.applySync. Server tests attach a listener that
 * records only STORM's events, then call tickExpiration at chosen game times to find where entries
 * go stale. The county test switches trimming and jurisdiction settings on and restores them in
 * finally. The client test saves the current snapshot and reapplies it afterwards so shared state
 * is left as found.
 */
package com.norvirex.easaddon.weather;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.EASBlockEntity;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.RegistryHandler;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.county.CountyManager;
import com.norvirex.easaddon.town.TownManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** The server warning registry fed by EAS blocks, and the client's sync. */
class WarningRegistryTest {
    /**
     * A storm id chosen so that entry() and the listener ignore warnings other tests leave on the
     * shared server.
     */
    private static final long STORM = 6_000_123L;

    /** An EAS block entity (not placed) that holds one warning for STORM at (x, 100, 0). */
    private static EASBlockEntity eas(WarningLevel level, double x) {
        // The block entity is never placed; loadWithComponents fills its tracked-storm list from
        // the tag built below.
        EASBlockEntity eas = new EASBlockEntity(new BlockPos(65000, 64, 0), RegistryHandler.EAS_BLOCK.get().defaultBlockState());
        CompoundTag s = new CompoundTag();
        s.putLong("id", STORM);
        s.putString("level", level.name());
        s.putDouble("x", x);
        s.putDouble("y", 100);
        s.putDouble("z", 0);
        ListTag storms = new ListTag();
        storms.add(s);
        CompoundTag tag = new CompoundTag();
        tag.put("trackedStorms", storms);
        eas.loadWithComponents(tag, HolderLookup.Provider.EMPTY);
        return eas;
    }

    /**
     * Returns null when no active entry belongs to STORM.
     */
    private static WarningEntry entry(ServerWarningRegistry reg) {
        return reg.getAllActive().stream().filter(e -> e.stormId() == STORM).findFirst().orElse(null);
    }

    @Test
    void easEntriesKeepIdAndIssueTimeFollowTheEightBlockRuleAndGoStale() {
        ServerLevel level = Game.host().server.overworld();
        ServerWarningRegistry reg = ServerWarningRegistry.getInstance();
        List<String> events = new ArrayList<>();
        // Filters on STORM so warnings from elsewhere on the server don't enter the event list.
        ServerWarningRegistry.Listener listener = new ServerWarningRegistry.Listener() {
            @Override public void onWarningAdded(WarningEntry e) { if (e.stormId() == STORM) events.add("add " + e.level().getShortCode()); }
            @Override public void onWarningUpdated(WarningEntry p, WarningEntry c) { if (c.stormId() == STORM) events.add("update " + c.level().getShortCode()); }
            @Override public void onWarningRemoved(WarningEntry e) { if (e.stormId() == STORM) events.add("remove"); }
        };
        reg.addListener(listener);
        try {
            // Read before the first submission so the issue time kept through later updates can be
            // compared exactly.
            long issued = level.getGameTime();
            reg.submitFromEAS(eas(WarningLevel.SVR_WARNING, 65000), level);
            WarningEntry first = entry(reg);
            Game.run("tick 3");
            long now = level.getGameTime();
            // Moving from 65000 to 65008 is exactly 8 blocks and fires no event, though the stored
            // position changes.
            reg.submitFromEAS(eas(WarningLevel.SVR_WARNING, 65008), level);
            assertEquals(List.of("add SVR"), events, "8 blocks is no move");
            assertEquals(65008, entry(reg).posX(), "but the entry follows");
            // 65017 is 9 blocks from 65008 and fires an update; TOR in the same tick upgrades it,
            // and the following SVR is dropped as a lower tier.
            reg.submitFromEAS(eas(WarningLevel.SVR_WARNING, 65017), level);
            reg.submitFromEAS(eas(WarningLevel.TOR_INDICATED, 65017), level);
            reg.submitFromEAS(eas(WarningLevel.SVR_WARNING, 65017), level);
            assertEquals(List.of("add SVR", "update SVR", "update TOR"), events, "a lower tier in the same tick is ignored");
            WarningEntry last = entry(reg);
            // Updates reuse the same entry, so id and issue time stay those of the first
            // submission.
            assertEquals(first.id(), last.id());
            assertEquals(issued, last.issuedGameTime());
            assertEquals(now, last.lastUpdatedGameTime());
            assertEquals(WarningLevel.TOR_INDICATED, last.level());

            // Kept at 600 ticks after the last update and gone at 601, so an entry expires only
            // after more than 600 ticks.
            reg.tickExpiration(now + 600);
            assertNotNull(entry(reg), "kept 600 ticks after the last submission");
            reg.tickExpiration(now + 601);
            assertNull(entry(reg));
            assertEquals("remove", events.get(events.size() - 1));
            reg.submitFromEAS(eas(WarningLevel.TOR_INDICATED, 65017), level);
            assertNotEquals(first.id(), entry(reg).id(), "a new warning after expiry gets a new id");
            // 1202 ticks is well past the 600-tick limit for the resubmitted entry too.
            reg.tickExpiration(now + 1202);
            assertNull(entry(reg));
        } finally {
            reg.removeListener(listener);
        }
    }

    @Test
    void aStormTrimmedOutOfEveryCountyLetsItsOldEntryGoStale() {
        ServerLevel level = Game.host().server.overworld();
        ServerWarningRegistry reg = ServerWarningRegistry.getInstance();
        // The county spans x 62000 to 68000 and z -3000 to 3000, which holds the storm at 65000
        // but not at 75000.
        TownManager.getInstance().createTown("Trim6", new BlockPos(65000, 64, 0), "minecraft:overworld", 100);
        TownManager.getInstance().setNWSOffice("Trim6", true);
        CountyManager.getInstance().createCounty("Trim6County", "minecraft:overworld", List.of(new BlockPos(62000, 64, -3000),
                new BlockPos(68000, 64, -3000), new BlockPos(68000, 64, 3000), new BlockPos(62000, 64, 3000)), "Trim6", 0xFFFFFF);
        // Trimming to counties with strict jurisdiction makes a storm outside every county be
        // skipped.
        ServerConfig.warngenTrimToCounties = true;
        ServerConfig.warngenNWSJurisdictionEnforcement = true;
        ServerConfig.warngenAllowWarnOutsideOwnJurisdiction = false;
        try {
            Game.run("tick 1");
            long now = level.getGameTime();
            reg.submitFromEAS(eas(WarningLevel.SVR_WARNING, 65000), level);
            assertNotNull(entry(reg));
            // 300 ticks is within the 600-tick limit, so the entry is still there.
            reg.tickExpiration(now + 300);
            // The skipped submission neither moves nor refreshes the entry, so it expires at 601
            // ticks after the first one.
            reg.submitFromEAS(eas(WarningLevel.SVR_WARNING, 75000), level);
            assertEquals(65000, entry(reg).posX(), "outside every county the storm is skipped");
            reg.tickExpiration(now + 601);
            assertNull(entry(reg), "the skipped round does not keep the old entry alive");
        } finally {
            // Restores the defaults that the other tests assume.
            ServerConfig.warngenTrimToCounties = false;
            ServerConfig.warngenNWSJurisdictionEnforcement = false;
            ServerConfig.warngenAllowWarnOutsideOwnJurisdiction = true;
            CountyManager.getInstance().deleteCounty("Trim6County");
            TownManager.getInstance().deleteTown("Trim6");
        }
    }

    /**
     * The name is passed so that it lands as the headline the listener prints; x and text are the
     * fields the sync test varies.
     */
    private static WarningEntry client(UUID id, String name, WarningLevel level, double x, String text) {
        return WarningEntry.forAuto(id, 0, "minecraft:overworld", level, 0, 2, 50f, x, 100, 0, 0, 0, 0f, 0,
                100f, 100f, 0f, text, name, 0L, 0L);
    }

    @Test
    void clientSyncRemovesFirstThenAddsAndUpdatesInSnapshotOrder() {
        ClientWarningRegistry reg = ClientWarningRegistry.getInstance();
        // Copied so the shared client registry can be restored in finally.
        List<WarningEntry> before = List.copyOf(reg.getAll());
        List<String> events = new ArrayList<>();
        ClientWarningRegistry.Listener listener = new ClientWarningRegistry.Listener() {
            @Override public void onWarningAdded(WarningEntry e) { events.add("add " + e.headline()); }
            @Override public void onWarningUpdated(WarningEntry o, WarningEntry n) { events.add("update " + n.headline()); }
            @Override public void onWarningRemoved(WarningEntry e) { events.add("remove " + e.headline()); }
        };
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID(), d = UUID.randomUUID(), e = UUID.randomUUID();
        // The baseline sync runs before the listener is attached, so its adds are not recorded.
        reg.applySync(List.of(client(a, "A", WarningLevel.SVR_WARNING, 0, ""), client(b, "B", WarningLevel.SVR_WARNING, 0, ""),
                client(c, "C", WarningLevel.SVR_WARNING, 0, ""), client(d, "D", WarningLevel.SVR_WARNING, 0, "")));
        reg.addListener(listener);
        try {
            // A is absent, E is new, B moves 0.02, C moves 0.005 with new text, and D changes
            // level; the events show removals come first, then adds and updates in snapshot order,
            // and that C's small change fires nothing.
            reg.applySync(List.of(client(e, "E", WarningLevel.TOR_INDICATED, 0, ""),
                    client(b, "B", WarningLevel.SVR_WARNING, 0.02, ""),
                    client(c, "C", WarningLevel.SVR_WARNING, 0.005, "new text"),
                    client(d, "D", WarningLevel.SVR_CONSIDERABLE, 0, "")));
            assertEquals(List.of("remove A", "add E", "update B", "update D"), events);
            assertEquals("new text", reg.getAll().stream().filter(w -> w.id().equals(c)).findFirst().orElseThrow().fullText(),
                    "a silent change is still stored");
            // E is the only TOR entry, and it ranks highest.
            assertEquals(e, reg.getHighestPriority().id());
        } finally {
            reg.removeListener(listener);
            reg.applySync(before);
        }
    }
}
