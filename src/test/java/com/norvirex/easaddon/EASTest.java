/*
 * Drives the shared game through Game.run to check the whole warning path. An EAS block is placed
 * in a new town and a transmitter is bound to it, a storm near the town becomes a tornado, and the
 * test then reads the chat and sound output together with the server and client warning
 * registries. Each test uses its own x region and town name. Storms are removed in finally so that
 * the singleton registries and the storm manager do not carry warnings into later tests.
 */
package com.norvirex.easaddon;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.warngen.WarningIssuanceMode;
import com.norvirex.easaddon.weather.ClientWarningRegistry;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The EAS block warns the holders of bound transmitters, and the warnings reach the clients. */
class EASTest {

    /** Dev places an EAS block at (x, 64, 0) in a new town around it and binds a new transmitter to it. */
    private static String easWithBoundTransmitter(int x, String town) {
        // The first empty inventory slot is found before the give, so that "hold slot" selects the
        // transmitter on the premise that give fills that slot.
        Game.run("switch Dev");
        List<net.minecraft.world.item.ItemStack> items = Game.host().player.getInventory().items;
        int slot = 0;
        while (!items.get(slot).isEmpty()) slot++;
        // The town gets radius 400 around (x, 64, 0). Sneaking while using the block binds the
        // held transmitter to it.
        return Game.run("tp " + x + " 64 0", "/easaddon town create " + town + " 400 " + x + " 64 0",
                "place easaddon:eas_block " + x + " 64 0", "give easaddon:eas_transmitter", "hold " + slot,
                "sneak on", "use " + x + " 64 0", "sneak off");
    }

    private static long storm(int x, int z) {
        // (?s) lets .* cross line breaks so that only the number in "storm N added" is kept. If
        // that text is missing, parseLong gets the whole output and throws NumberFormatException.
        return Long.parseLong(Game.run("storm add 0 " + x + " " + z).replaceAll("(?s).*storm (\\d+) added.*", "$1"));
    }

    /** The storm (already seen by the storm manager) gets a tornado on the ground. */
    private static String tornado(long id) {
        // Stage 3 at 100 mph with no ground time or spotter report is the TOR_INDICATED case. The
        // two ticks let the server act on it.
        return Game.run("storm set " + id + " stage 3", "storm set " + id + " windspeed 100", "tick 2");
    }

    private static WarningEntry server(long id) {
        // Null means the server has no active warning for that storm.
        return ServerWarningRegistry.getInstance().getAllActive().stream().filter(e -> e.stormId() == id).findFirst().orElse(null);
    }

    private static WarningEntry client(long id) {
        return ClientWarningRegistry.getInstance().getAll().stream().filter(e -> e.stormId() == id).findFirst().orElse(null);
    }

    @Test
    void boundHolderIsWarnedUntilTheStormLeavesAndTheClientFollows() {
        String out = easWithBoundTransmitter(60000, "Sixtyville");
        assertTrue(out.contains("[chat to Dev] §aEAS Transmitter bound to EAS Block at 60000, 64, 0"), out);
        out = Game.run("join Unbound6", "give easaddon:eas_transmitter", "sneak on", "use 60010 64 0", "sneak off", "switch Dev");
        // The use at 60010 hits no EAS block, so binding is refused and Unbound6 stays without a
        // bound transmitter.
        assertTrue(out.contains("[chat to Unbound6] §cThe EAS Transmitter can only be bound to an EAS Block."), out);
        // The near storm is about 141 blocks from the town centre at 60000, inside the 400 radius.
        // The far storm is 1200 and 1500 blocks off on the two axes.
        long near = storm(60100, 100), far = storm(61200, 1500);
        try {
            // The three ticks first let the storm manager see both storms. The far storm is then
            // made a tornado too, so that the town alone decides who is warned.
            Game.run("tick 3", "storm set " + far + " stage 3", "storm set " + far + " windspeed 100");
            out = tornado(near);
            assertTrue(out.contains("[chat to Dev] NWS Sixtyville has issued a Tornado Warning for Sixtyville"), out);
            assertTrue(out.substring(out.indexOf("(hover)")).contains("Sixtyville..."), out);
            assertTrue(out.contains("[sound] easaddon:eas_alert"), out);
            assertFalse(out.contains("[chat to Unbound6]"), out);
            // Splitting on the phrase and subtracting one counts its occurrences, so the far
            // tornado must not add a second warning.
            assertEquals(1, out.split("issued a Tornado Warning").length - 1, out);
            assertEquals(WarningLevel.TOR_INDICATED, client(near).level());
            assertNull(server(far));

            // At x 61000 the storm is 1000 blocks from the town centre, beyond the 400 radius,
            // which gives the moved-out notice.
            out = Game.run("storm set " + near + " position 61000 100 0", "tick 2");
            assertTrue(out.contains("[chat to Dev] The Tornado Warning issued for Sixtyville has moved out of the area"), out);
            // After 600 more ticks the expired warning must be gone on the server and on the
            // client.
            Game.run("tick 600");
            assertNull(server(near));
            assertNull(client(near));
        } finally {
            // Cleanup runs even when an assertion fails, and switching back to Dev leaves the next
            // test with the usual player.
            Game.run("storm remove " + near, "storm remove " + far, "leave Unbound6", "switch Dev");
        }
    }

    @Test
    void spotterConfirmationUpgradesTheWarningToObserved() {
        easWithBoundTransmitter(62000, "Hexton");
        long id = storm(62100, 0);
        try {
            Game.run("tick 3");
            tornado(id);
            assertEquals(WarningLevel.TOR_INDICATED, server(id).level());
            // A spotter confirmation on an already warned storm reissues the warning with the
            // OBSERVED tornado tag.
            String out = Game.run("/spotter confirm tornado " + id, "tick 1");
            assertTrue(out.contains("[chat to Dev] NWS Hexton has issued a Tornado Warning") && out.contains("TORNADO...OBSERVED"), out);
            assertEquals(WarningLevel.TOR_OBSERVED, server(id).level());
            assertEquals(WarningLevel.TOR_OBSERVED, client(id).level());
        } finally {
            Game.run("storm remove " + id);
        }
    }

    @Test
    void playerJoiningLaterReceivesTheActiveWarnings() {
        easWithBoundTransmitter(64000, "Hexford");
        long id = storm(64100, 0);
        try {
            Game.run("tick 3");
            tornado(id);
            assertNotNull(server(id));
            ClientWarningRegistry.getInstance().clear(); // the newcomer's client starts with nothing
            Game.run("join Late6");
            // Joining must send every active warning, so the cleared client ends up holding an
            // entry equal to the server's.
            assertEquals(server(id), client(id));
        } finally {
            Game.run("leave Late6", "switch Dev", "storm remove " + id);
        }
    }

    @Test
    void autoIssuanceWaitsWhileATownMayorIsOnline() {
        easWithBoundTransmitter(66000, "Hexburgh");
        // In this mode automatic warnings are issued only when no town operator is online.
        ServerConfig.setWarningIssuanceMode(WarningIssuanceMode.AUTO_FALLBACK_WHEN_NO_TOWN_OPS_ONLINE);
        long id = storm(66100, 0);
        try {
            // Mayor6 is online as mayor of Hexburgh, so the tornado below must not be warned
            // automatically.
            Game.run("join Mayor6", "switch Dev", "/easaddon town setmayor Hexburgh Mayor6", "tick 3");
            String out = tornado(id);
            assertFalse(out.contains("NWS Hexburgh"), out);
            assertNull(server(id));
            // Once the mayor leaves, the next ticks fall back to automatic issuance.
            out = Game.run("leave Mayor6", "tick 2");
            assertTrue(out.contains("[chat to Dev] NWS Hexburgh has issued a Tornado Warning"), out);
            assertNotNull(server(id));
        } finally {
            // The mode is put back to BOTH_ENABLED and the town is deleted, so later tests do not
            // inherit either.
            ServerConfig.setWarningIssuanceMode(WarningIssuanceMode.BOTH_ENABLED);
            Game.run("storm remove " + id, "/easaddon town delete Hexburgh");
        }
    }
}
