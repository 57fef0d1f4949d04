/*
 * Checks four groups of WarnGen rules against a running game host: saving and reloading manual
 * warnings, the byte layout of issue options, who may issue from where, and how NWS office
 * counties refuse or trim a polygon. The tests share singleton registries and managers and several
 * static ServerConfig switches. Each one therefore removes what it created and puts the switches
 * back in a finally block. All tests work at x 70000, each on its own z band, so their towns,
 * blocks, counties and storms stay apart.
 */
package com.norvirex.easaddon.warngen;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.EASBlockEntity;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.county.CountyManager;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** WarnGen's saved data, options, permissions and NWS jurisdiction rules. */
class WarnGenRulesTest {
    /**
     * Shared x coordinate. The tests use z 150000, 156000 and 162000, far enough apart that one
     * test's town radii, EAS blocks and 1000-block counties never touch another's.
     */
    private static final int X = 70000;
    private static final String DIM = "minecraft:overworld";

    private static ServerLevel level() { return Game.host().server.overworld(); }

    private static ServerPlayer player(String name) { return Game.host().server.getPlayerList().getPlayerByName(name); }

    /**
     * Four corners at y 64 of a square with side 2 * half, listed in order round the edge so they
     * form a simple polygon. For example, square(70000, 150000, 200) spans x 69800 to 70200 and z
     * 149800 to 150200.
     */
    private static List<BlockPos> square(int x, int z, int half) {
        return List.of(new BlockPos(x - half, 64, z - half), new BlockPos(x + half, 64, z - half),
                new BlockPos(x + half, 64, z + half), new BlockPos(x - half, 64, z + half));
    }

    /**
     * Builds a warning whose other fields hold fixed non-default values, so the equality check
     * after a save and load covers them all. Only the random id, the expiry, the issuer, the
     * issuer name and the EAS position vary, and null may be passed for the last three.
     */
    private static WarningEntry entry(long expires, UUID issuer, String name, BlockPos eas) {
        return new WarningEntry(UUID.randomUUID(), -7_000_000L - expires, DIM, WarningLevel.TOR_PDS, 0, 3, 75.5f,
                70010.5, 64, 150020.25, 1.5, -2.5, 33f, 40, 120f, 80f, 34f, "full text\nline", "HEADLINE", 1000L, 1100L,
                true, issuer, name, expires, square(X, 150000, 200), 7L, eas);
    }

    @Test
    void savedDataRoundTripAndRehydrateDropsOnlyExpiredEntries() {
        // Expiries are compared against game time. full ends 5000 ticks ahead, lastTick ends
        // exactly now, and expired ended one tick ago. bare has expiry 0 and every optional field
        // null.
        long now = level().getGameTime();
        WarningEntry full = entry(now + 5000, UUID.randomUUID(), "Dev", new BlockPos(X, 64, 150000));
        WarningEntry bare = entry(0, null, null, null);
        WarningEntry lastTick = entry(now, null, "x", null);
        WarningEntry expired = entry(now - 1, null, "x", null);
        WarnGenSavedData data = new WarnGenSavedData();
        for (WarningEntry e : List.of(full, bare, lastTick, expired)) data.addEntry(e);
        // An automatic warning is added beside the four manual ones, so a saved list of 4 shows
        // that the save filters it out rather than storing everything added.
        data.addEntry(WarningEntry.forAuto(UUID.randomUUID(), 1L, DIM, WarningLevel.SVR_WARNING, 0, 1, 50f, 0, 64, 0, 0, 0, 0f, 0,
                100f, 100f, 0f, "t", "h", 0L, 0L));
        CompoundTag tag = data.save(new CompoundTag(), null);
        // 10 is the NBT compound tag type id, so getList reads the entries as compounds.
        assertEquals(4, tag.getList("entries", 10).size(), "automatic warnings are not kept");

        ServerWarningRegistry reg = ServerWarningRegistry.getInstance();
        // The expiry check happens on rehydrate: afterwards the same loaded data saves 3 entries
        // instead of 4.
        WarnGenSavedData loaded = WarnGenSavedData.load(tag, null);
        try {
            loaded.rehydrateInto(level(), reg);
            assertEquals(full, reg.getById(full.id()));
            // A null issuer name and EAS position come back as the empty string and BlockPos.ZERO.
            // bare is still registered, so an expiry of 0 is not dropped the way a past tick is.
            assertEquals(List.of("", BlockPos.ZERO), List.of(reg.getById(bare.id()).issuerName(), reg.getById(bare.id()).easBlockPos()));
            // An entry whose expiry equals the current tick is kept, while the entry one tick
            // older is not, so the cut-off is an expiry below now.
            assertNotNull(reg.getById(lastTick.id()), "still active on its last tick");
            assertNull(reg.getById(expired.id()));
            // Dropping the expired entry marks the data dirty so the shorter list gets written
            // back.
            assertTrue(loaded.isDirty());
            assertEquals(3, loaded.save(new CompoundTag(), null).getList("entries", 10).size(), "the expired entry is dropped");
        } finally {
            // The registry is a singleton shared with other tests, so the three registered entries
            // are cancelled even when an assertion fails.
            for (WarningEntry e : List.of(full, bare, lastTick)) reg.cancelManual(e.id(), null, true, "test");
        }
    }

    @Test
    void optionsWireFormat() {
        WarnGenOptions o = new WarnGenOptions();
        // These out-of-range values test the field widths on the wire. 200 comes back as -56, so
        // the source ordinal travels as a signed byte. 40000 comes back as 40000 - 65536 = -25536,
        // so wind travels as a signed 16-bit value.
        o.sourceOrdinal = 200;
        o.hailOrdinal = -1;
        o.windMph = 40000;
        // Toggling nighttime twice clears it again, which leaves only the water bit in the mask.
        o.toggleCta(WarnGenOptions.CTA_NIGHTTIME);
        o.toggleCta(WarnGenOptions.CTA_WATER);
        o.toggleCta(WarnGenOptions.CTA_NIGHTTIME);
        ByteBuf buf = Unpooled.buffer();
        o.encode(buf);
        assertEquals(9, buf.readableBytes());
        WarnGenOptions back = WarnGenOptions.decode(buf);
        assertEquals(List.of(-56, -1, 40000 - 65536, WarnGenOptions.CTA_WATER, false),
                List.of(back.sourceOrdinal, back.hailOrdinal, back.windMph, back.ctaMask, back.basic));
        // source() turns the out-of-range -56 into the first Source and hail() turns -1 into
        // GRAPEFRUIT, so these bad ordinals still map to a value rather than failing.
        assertEquals(WarnGenOptions.Source.RADAR_INDICATED, back.source(), "-56 wraps to the first source");
        assertEquals(WarnGenOptions.Hail.GRAPEFRUIT, back.hail());
        assertFalse(back.cta(WarnGenOptions.CTA_NIGHTTIME));
    }

    @Test
    void whoMayIssue() {
        // Three EAS blocks sit 1000 blocks apart along x. The first is inside the town made next,
        // the second is outside it and gets an owner, and the third is outside with no owner.
        Game.run("join Mayor7", "join TownOp7", "join Helper7b", "switch Dev",
                "place easaddon:eas_block " + X + " 64 156000", "place easaddon:eas_block " + (X + 1000) + " 64 156000",
                "place easaddon:eas_block " + (X + 2000) + " 64 156000");
        TownManager towns = TownManager.getInstance();
        // The radius of 200 leaves X + 50 inside the town and X + 500 outside, as the teleports
        // below check.
        towns.createTown("PermTown7", new BlockPos(X, 64, 156000), DIM, 200);
        try {
            ServerPlayer dev = player("Dev"), mayor = player("Mayor7"), townOp = player("TownOp7"), helper = player("Helper7b");
            towns.setMayor("PermTown7", mayor.getUUID());
            towns.addOperator("PermTown7", townOp.getUUID());
            BlockPos inTown = new BlockPos(X, 64, 156000), owned = inTown.offset(1000, 0, 0), unowned = inTown.offset(2000, 0, 0);
            ((EASBlockEntity) level().getBlockEntity(inTown)).addAuthorizedUser(helper.getUUID());
            EASBlockEntity ownedEas = (EASBlockEntity) level().getBlockEntity(owned);
            ownedEas.setOwner(townOp.getUUID());
            ownedEas.addAuthorizedUser(helper.getUUID());
            EASBlockEntity unownedEas = (EASBlockEntity) level().getBlockEntity(unowned);
            // The unowned block also lists Helper7b, who is refused there, so authorization counts
            // only on a block that has an owner.
            unownedEas.setOwner(null);
            unownedEas.addAuthorizedUser(helper.getUUID());

            assertEquals(List.of(true, true, true, false), List.of(WarnGenPermissions.canIssue(dev, level(), unowned),
                    WarnGenPermissions.canIssue(mayor, level(), inTown), WarnGenPermissions.canIssue(townOp, level(), inTown),
                    WarnGenPermissions.canIssue(helper, level(), inTown)), "op; in a town only its mayor and operators");
            // At the owned block the town's mayor has no standing. owned.above() holds no EAS
            // block, so the helper's authorization on the block below does not carry over to it.
            assertEquals(List.of(true, true, false, false, false), List.of(WarnGenPermissions.canIssue(townOp, level(), owned),
                    WarnGenPermissions.canIssue(helper, level(), owned), WarnGenPermissions.canIssue(mayor, level(), owned),
                    WarnGenPermissions.canIssue(helper, level(), unowned), WarnGenPermissions.canIssue(helper, level(), owned.above())),
                    "outside towns the owner and authorized users of an owned EAS block");

            // The two-argument canIssue has no EAS block and goes by where the player stands: 50
            // blocks from the town centre is inside the town, 500 is outside.
            mayor.teleportTo(X + 50, 64, 156000);
            townOp.teleportTo(X + 50, 64, 156000);
            assertTrue(WarnGenPermissions.canIssue(mayor, level()));
            assertFalse(WarnGenPermissions.canIssue(townOp, level()), "only the mayor may issue without an EAS block");
            mayor.teleportTo(X + 500, 64, 156000);
            assertFalse(WarnGenPermissions.canIssue(mayor, level()));

            // MANUAL_DISABLED refuses even Dev, who passes every other check as an op. The setting
            // is static, so BOTH_ENABLED is restored in finally for later tests.
            ServerConfig.warningIssuanceMode = WarningIssuanceMode.MANUAL_DISABLED;
            assertFalse(WarnGenPermissions.canIssue(dev, level(), unowned) || WarnGenPermissions.canIssue(dev, level()), "the switch stops ops too");
        } finally {
            ServerConfig.warningIssuanceMode = WarningIssuanceMode.BOTH_ENABLED;
            towns.deleteTown("PermTown7");
            Game.run("leave Mayor7", "leave TownOp7", "leave Helper7b", "switch Dev");
        }
    }

    @Test
    void jurisdictionValidationAndTrim() {
        TownManager towns = TownManager.getInstance();
        CountyManager counties = CountyManager.getInstance();
        // Layout: J1 sits at X and J2 at X + 2000, and both are NWS offices. County JA7 spans X ±
        // 1000 by z ± 1000 under office 'j1'. JB7 is the same size at X + 2000 under J2. JC7 lies
        // at z + 2000 with no office. JA7 shares the edge x = X + 1000 with JB7 and the edge z +
        // 1000 with JC7.
        int z = 162000;
        towns.createTown("J1", new BlockPos(X, 64, z), DIM, 100);
        towns.createTown("J2", new BlockPos(X + 2000, 64, z), DIM, 100);
        towns.setNWSOffice("J1", true);
        towns.setNWSOffice("J2", true);
        counties.createCounty("JA7", DIM, square(X, z, 1000), "j1", 0xFFFFFF);
        counties.createCounty("JB7", DIM, square(X + 2000, z, 1000), "J2", 0xFFFFFF);
        counties.createCounty("JC7", DIM, square(X, z + 2000, 1000), null, 0xFFFFFF);
        // The storm sits at (X + 300, z + 300) inside JA7, so issue attempts there find it. The
        // regex pulls its id out of the command output so finally can remove it.
        String cap = Game.run("switch Dev", "tp " + X + " 64 " + (z + 3), "place easaddon:eas_block " + X + " 64 " + z, "storm add 0 " + (X + 300) + " " + (z + 300), "tick 3");
        String storm = cap.replaceAll("(?s).*storm (\\d+) added.*", "$1");
        try {
            Town j1 = NWSJurisdictionHelper.getIssuingOffice(new BlockPos(X + 10, 64, z), DIM);
            assertEquals("J1", j1.getName());
            // intoJB covers x X + 600 to X + 1200 and so crosses into JB7. intoJC covers z + 600
            // to z + 1200 and crosses into JC7.
            List<BlockPos> own = square(X, z, 500), intoJB = square(X + 900, z, 300), intoJC = square(X, z + 900, 300);
            // JA7 was created under the lower-case name 'j1', yet a polygon inside it passes for
            // J1.
            assertNull(NWSJurisdictionHelper.validateCountyJurisdiction(own, j1, DIM, true), "office names match in any case");
            assertEquals("Polygon enters JB7 county (J2's jurisdiction). Only J2 may warn there.",
                    NWSJurisdictionHelper.validateCountyJurisdiction(intoJB, j1, DIM, false));
            // With the last flag false, a county without an office such as JC7 does not refuse.
            // The same polygon is refused below once the flag is true.
            assertNull(NWSJurisdictionHelper.validateCountyJurisdiction(intoJC, j1, DIM, false));
            // This square spans X + 800 to X + 1000 and z + 1000 to z + 1200. It meets JB7 only at
            // the corner (X + 1000, z + 1000), and that contact alone refuses it.
            assertNotNull(NWSJurisdictionHelper.validateCountyJurisdiction(square(X + 900, z + 1100, 100), j1, DIM, false),
                    "a corner shared with JB7 counts");
            assertEquals("Polygon enters local-area county 'JC7' outside J1's jurisdiction.",
                    NWSJurisdictionHelper.validateCountyJurisdiction(intoJC, j1, DIM, true));
            // With no issuing office, a polygon lying only in the office-less JC7 passes. intoJC
            // also reaches JA7, which has an office, and is refused.
            assertNull(NWSJurisdictionHelper.validateCountyJurisdiction(square(X, z + 2000, 300), null, DIM, true));
            assertNotNull(NWSJurisdictionHelper.validateCountyJurisdiction(intoJC, null, DIM, true), "without an office, owned counties still refuse");

            // Without an office, applyTrim returns the very list it was given.
            assertSame(intoJB, NWSJurisdictionHelper.applyTrim(intoJB, null, DIM));
            List<BlockPos> cut = NWSJurisdictionHelper.applyTrim(intoJB, j1, DIM);
            // The 10-block slack tolerates cut vertices placed on or just past the shared edge x =
            // X + 1000.
            assertTrue(cut.size() >= 3 && cut.stream().allMatch(p -> p.getX() <= X + 1000 + 10), "JB7 cut away: " + cut);
            // With enforcement on and warning outside the office's own jurisdiction off, trimming
            // keeps only J1's own county. A square crossing both shared edges is clipped to JA7's
            // corner, and one wholly inside JB7 trims to nothing.
            ServerConfig.warngenNWSJurisdictionEnforcement = true;
            ServerConfig.warngenAllowWarnOutsideOwnJurisdiction = false;
            List<BlockPos> clipped = NWSJurisdictionHelper.applyTrim(square(X + 900, z + 900, 300), j1, DIM);
            assertTrue(clipped.size() >= 3 && clipped.stream().allMatch(p -> p.getX() <= X + 1000 && p.getZ() <= z + 1000), "kept to JA7: " + clipped);
            assertTrue(NWSJurisdictionHelper.applyTrim(square(X + 2000, z, 300), j1, DIM).isEmpty());

            // Trim mode: the issued polygon is the trimmed one, and nothing left is a refusal.
            ServerConfig.warngenTrimToCounties = true;
            // Dev's audit history is cleared before issuing, as the other WarnGen tests do before
            // each issue, so an earlier issue's cooldown does not refuse this one.
            WarnGenAuditLog.getInstance().clearIssuer(player("Dev").getUUID());
            WarnGenNetworkPackets.IssueResult none = WarnGenNetworkPackets.doIssue(player("Dev"), level(), new WarnGenNetworkPackets.IssueWarningPacket(
                    new BlockPos(X, 64, z), WarningLevel.STATEMENT.ordinal(), square(X + 2000, z, 300), 30, "", "", 0L, null));
            assertEquals("The warning lies entirely outside the allowed jurisdiction.", none.message());
            // This square spans X + 200 to X + 1400 and holds the storm at (X + 300, z + 300). Its
            // JB7 part is trimmed off before the polygon is stored.
            WarnGenNetworkPackets.IssueResult ok = WarnGenNetworkPackets.doIssue(player("Dev"), level(), new WarnGenNetworkPackets.IssueWarningPacket(
                    new BlockPos(X, 64, z), WarningLevel.SVR_WARNING.ordinal(), square(X + 800, z + 800, 600), 30, "", "", 0L, null));
            assertTrue(ok.success(), ok.message());
            List<BlockPos> stored = ServerWarningRegistry.getInstance().getById(ok.warningId()).manualVertices();
            assertTrue(stored.stream().allMatch(p -> p.getX() <= X + 1000 && p.getZ() <= z + 1000), "stored trimmed: " + stored);
            // The issued warning is cancelled by command so it does not stay in the shared
            // registry.
            Game.run("/warngen cancel " + ok.warningId());
        } finally {
            ServerConfig.warngenTrimToCounties = false;
            ServerConfig.warngenNWSJurisdictionEnforcement = false;
            ServerConfig.warngenAllowWarnOutsideOwnJurisdiction = true;
            for (String c : new String[]{"JA7", "JB7", "JC7"}) counties.deleteCounty(c);
            towns.deleteTown("J1");
            towns.deleteTown("J2");
            Game.run("storm remove " + storm);
        }
    }
}
