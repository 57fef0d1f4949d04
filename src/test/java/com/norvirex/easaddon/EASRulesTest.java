/*
 * Checks two rules without driving the game: the warning level that
 * TrackedStorm.computeWarningLevel derives from a storm's stage, wind, ground time, width and
 * spotter flag, and the owner, authorized users and tracked storms that EASBlockEntity writes to
 * and reads back from NBT. The NBT test edits a saved tag, loads it into a fresh entity, then
 * saves and loads once more, so what it checks has survived a full round trip.
 */
package com.norvirex.easaddon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The warning level a storm's data gives, and what the EAS block keeps in its NBT. */
class EASRulesTest {

    /**
     * Builds storm 1 of type 0 with only the given fields set, so each case varies just what its
     * assertion names.
     */
    private static WarningLevel level(int stage, int windspeed, int groundTicks, float width, boolean confirmed) {
        TrackedStorm s = new TrackedStorm(1);
        s.setStormType(0);
        s.setStage(stage);
        s.setWindspeed(windspeed);
        s.setTornadoOnGroundTicks(groundTicks);
        s.setWidth(width);
        s.setSpotterConfirmed(confirmed);
        return s.computeWarningLevel();
    }

    @Test
    void warningLevelFromStormData() {
        // The boundaries are pinned from both sides: 600 ticks at 110 mph stays TOR_INDICATED,
        // while 601 ticks at 111 mph on the next line becomes TOR_PDS.
        assertEquals(WarningLevel.TOR_INDICATED, level(3, 110, 600, 50, false), "600 ticks on the ground is not long track yet");
        assertEquals(WarningLevel.TOR_PDS, level(3, 111, 601, 50, false), "long track from 111 mph");
        // Width 100 with a spotter confirmation still gives TOR_PDS, so neither raises a
        // long-track storm to an emergency.
        assertEquals(WarningLevel.TOR_PDS, level(3, 151, 601, 100, true), "100 blocks is not wide");
        // One more block of width, 101, is enough for TOR_EMERGENCY at 151 mph and 601 ticks.
        assertEquals(WarningLevel.TOR_EMERGENCY, level(3, 151, 601, 101, false), "long track and wide above 150 mph");
        // With zero ground ticks only the spotter flag counts, so a width of 300 leaves the level
        // at TOR_OBSERVED.
        assertEquals(WarningLevel.TOR_OBSERVED, level(3, 100, 0, 300, true), "a wide tornado alone changes nothing");
        assertEquals(WarningLevel.SVR_WARNING, level(2, 40, 900, 300, true), "stage 2 ignores the tornado data");
        assertTrue(WarningLevel.TOR_OBSERVED.isHigherThan(WarningLevel.TOR_INDICATED));
        // TORNADO_WATCH is neither above nor below STATEMENT, so the two rank equal.
        assertFalse(WarningLevel.TORNADO_WATCH.isHigherThan(WarningLevel.STATEMENT) || WarningLevel.TORNADO_WATCH.isLowerThan(WarningLevel.STATEMENT));
    }

    @Test
    void easNbtKeepsOwnerAuthorizedUsersAndTrackedStorms() {
        // Starts the shared game first, so RegistryHandler.EAS_BLOCK is registered before eas()
        // asks for its default state.
        Game.host();
        UUID owner = UUID.randomUUID(), alice = UUID.randomUUID(), bob = UUID.randomUUID(), carol = UUID.randomUUID();
        EASBlockEntity eas = eas();
        eas.setOwner(owner);
        eas.addAuthorizedUser(bob);
        eas.addAuthorizedUser(alice);
        eas.addAuthorizedUser(carol);
        // Carol is added and then removed, so she must not come back after loading.
        eas.removeAuthorizedUser(carol);

        CompoundTag tag = eas.saveWithoutMetadata(HolderLookup.Provider.EMPTY);
        // Type 8 is the NBT string tag, so the list holds the user UUIDs as strings; a malformed
        // entry is appended to check that loading skips it.
        ListTag users = tag.getList("authorizedUsers", 8);
        users.add(StringTag.valueOf("not-a-uuid"));
        tag.put("authorizedUsers", users);
        // Type 10 is the NBT compound tag. Storms 7 to 10 cover a valid level with a position, a
        // valid level without one, NONE and an unknown level name.
        ListTag storms = tag.getList("trackedStorms", 10);
        storms.add(storm(7, "TOR_OBSERVED", true));
        storms.add(storm(8, "SVR_WARNING", false));
        storms.add(storm(9, "NONE", true));
        storms.add(storm(10, "NO_SUCH_LEVEL", true));
        tag.put("trackedStorms", storms);
        EASBlockEntity loaded = eas();
        loaded.loadWithComponents(tag, HolderLookup.Provider.EMPTY);
        // The second round trip saves what was loaded, so dropped entries must also stay out of
        // the entity's own output.
        EASBlockEntity again = eas();
        again.loadWithComponents(loaded.saveWithoutMetadata(HolderLookup.Provider.EMPTY), HolderLookup.Provider.EMPTY);

        assertEquals(owner, again.getOwnerUUID());
        assertTrue(again.isOwner(owner) && again.isAuthorized(owner), "the owner is authorized");
        // Bob comes before Alice as they were added, so insertion order is kept rather than any
        // UUID order.
        assertEquals(List.of(bob, alice), List.copyOf(again.getAuthorizedUsers()), "order kept, removed and malformed users dropped");
        assertTrue(again.isAuthorized(alice));
        assertFalse(again.isAuthorized(carol) || again.isOwner(alice));
        // Only storms 7 and 8 survive: storm 9 with NONE and storm 10 with an unknown name are
        // both dropped.
        assertEquals(java.util.Map.of(7L, WarningLevel.TOR_OBSERVED, 8L, WarningLevel.SVR_WARNING), again.getTrackedWarnings());
        // Storm 8 was saved without x, y and z, so only storm 7 has a position.
        assertEquals(java.util.Map.of(7L, new Vec3(1, 2, 3)), again.getTrackedPositions());

        EASBlockEntity unowned = eas();
        // An empty tag leaves no owner, and no UUID is authorized.
        unowned.loadWithComponents(new CompoundTag(), HolderLookup.Provider.EMPTY);
        assertNull(unowned.getOwnerUUID());
        assertFalse(unowned.isAuthorized(owner));
    }

    private static EASBlockEntity eas() {
        // Each call builds a fresh entity with its own state and never places a block in the
        // world.
        return new EASBlockEntity(new BlockPos(65000, 64, 0), RegistryHandler.EAS_BLOCK.get().defaultBlockState());
    }

    /**
     * Writes a tracked storm under the keys the entity reads. When withPos is false, x, y and z
     * are left out.
     */
    private static CompoundTag storm(long id, String level, boolean withPos) {
        CompoundTag s = new CompoundTag();
        s.putLong("id", id);
        s.putString("level", level);
        if (withPos) {
            s.putDouble("x", 1);
            s.putDouble("y", 2);
            s.putDouble("z", 3);
        }
        return s;
    }
}
