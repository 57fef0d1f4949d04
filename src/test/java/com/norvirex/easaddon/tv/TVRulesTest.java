/*
 * Tests TV rules on the block entity directly instead of through a full scene. It covers the
 * private cleanTextForTTS, called by reflection, and which warnings the weather channel shows
 * depending on the bound EAS and the local-coverage setting. It also covers the NBT round trip
 * with fallbacks for unknown stored values, and the 64-block reach check on the channel packet.
 * TVs are placed far from other tests' coordinates. Each test breaks its blocks, restores any
 * config it changed and cancels its warnings when it finishes.
 */
package com.norvirex.easaddon.tv;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Tom's text cleaning, the weather channel's coverage, the TV's NBT, the channel packet's reach. */
class TVRulesTest {
    private static final String OW = "minecraft:overworld";

    /**
     * cleanTextForTTS is static, so it is invoked with a null receiver.
     */
    private static String clean(String text) throws Exception {
        Method m = TVBlockEntity.class.getDeclaredMethod("cleanTextForTTS", String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, text);
    }

    /** The server's TV at this position (placed by the current player). */
    private static TVBlockEntity tv(int x, int z) {
        Game.run("place easaddon:tv " + x + " 64 " + z);
        // The cast fails if the placement did not produce a TV block entity at that position.
        return (TVBlockEntity) Game.host().server.overworld().getBlockEntity(new BlockPos(x, 64, z));
    }

    @Test
    void cleanTextForTtsKeepsTheBodyWithoutCodesStarsOrExtraSpace() throws Exception {
        assertNull(clean(null));
        assertEquals("", clean(""));
        // The text before the line that starts the body is dropped, along with colour codes, star
        // bullets and everything from the "&&" line on. Runs of spaces collapse and leading spaces
        // are trimmed, the four line breaks shrink to one blank line, and the result is
        // upper-cased.
        assertEquals("THE NATIONAL WEATHER SERVICE IN X HAS ISSUED A\n\nTORNADO WARNING FOR...\nTOWN...",
                clean("BULLETIN\n§cTornado Warning\nThe National Weather Service in X has issued a\n\n\n\n"
                        + "*  Tornado   Warning for...\n   Town...\n&&\nTORNADO...RADAR INDICATED"));
        // Here the body starts at the "..." headline, and the TIME...MOT...LOC line is dropped.
        assertEquals("...SEVERE STORMS NEAR X...", clean("Header\n...Severe storms near X...\nTIME...MOT...LOC 1200Z 90DEG"));
        // No start line: the whole text, cleaned.
        assertEquals("HAIL POSSIBLE SOON", clean("  §eHail  *possible*   soon "));
    }

    /**
     * Builds a severe thunderstorm warning at (x, 64, z) in dim, with the text "TV coverage n",
     * and records its id for cleanup; eas aims it at an EAS block, with BlockPos.ZERO used below
     * for a broadcast. The text is returned so it can be compared with what a TV shows.
     */
    private static String submit(List<UUID> ids, long n, String dim, double x, double z, BlockPos eas) {
        String text = "TV coverage " + n;
        WarningEntry e = new WarningEntry(UUID.randomUUID(), 9_000_000_000L + n, dim, WarningLevel.SVR_WARNING, 0, 1, 50f,
                x, 64, z, 0, 0, 0f, 0, 0f, 0f, 0f, text, text, 0L, 0L, true, null, "", 0L, List.of(), 0L, eas);
        ids.add(e.id());
        ServerWarningRegistry.getInstance().submitManual(e);
        return text;
    }

    @Test
    void weatherChannelShowsOnlyWarningsInTheBoundEasCoverage() {
        Game.run("switch Dev", "tp 98000 64 0");
        TVBlockEntity bound = tv(98003, 0), unbound = tv(98006, 0);
        BlockPos eas = new BlockPos(98000, 64, 5);
        bound.bindToEAS(eas, OW);
        bound.setCurrentChannel(TVChannel.WEATHER);
        unbound.setCurrentChannel(TVChannel.WEATHER);
        Game.run("tick 1"); // the TVs subscribe to the registry
        boolean localOnly = ServerConfig.weatherChannelLocalCoverageOnly;
        // Forced on for the coverage checks and restored in finally.
        ServerConfig.weatherChannelLocalCoverageOnly = true;
        List<UUID> ids = new ArrayList<>();
        try {
            // The EAS block's centre is at x 98000.5 and z 5.5, so at z 5.5 the distance along x
            // is exactly the detection range, and that point must count as inside.
            double edge = 98000.5 + ServerConfig.radarDetectionRange;
            String in = submit(ids, 1, OW, edge, 5.5, BlockPos.ZERO);        // broadcast on the range's edge: in
            List<String> mine = List.of(in,
                    submit(ids, 2, OW, edge + 1, 5.5, BlockPos.ZERO),            // just beyond it: out
                    submit(ids, 3, "minecraft:the_nether", 98000, 5, BlockPos.ZERO), // another dimension: out
                    submit(ids, 4, OW, 98000, 5, new BlockPos(7, 64, 7)));       // aimed at another EAS: out
            // Of entries 1 to 4, only the first is in coverage, so the bound TV keeps its text
            // even though three more were submitted after it.
            assertEquals(in, bound.getWarningText());
            // With local coverage only, the unbound TV shows none of the four.
            assertFalse(mine.contains(unbound.getWarningText()), unbound.getWarningText());
            // An entry aimed at the bound EAS counts even at (0, 0), far beyond the range.
            assertEquals(submit(ids, 5, OW, 0, 0, eas), bound.getWarningText()); // aimed at the bound EAS, far off: in
            ServerConfig.weatherChannelLocalCoverageOnly = false; // server-wide: an unbound TV shows them all
            assertEquals(submit(ids, 6, "minecraft:the_nether", 0, 0, BlockPos.ZERO), unbound.getWarningText());
        } finally {
            ServerConfig.weatherChannelLocalCoverageOnly = localOnly;
            for (UUID id : ids) ServerWarningRegistry.getInstance().cancelManual(id, null, true, "test");
            Game.run("break 98003 64 0", "break 98006 64 0");
        }
    }

    @Test
    void tvNbtRoundTripsAndUnknownValuesFallBack() {
        Game.run("switch Dev", "tp 98000 64 30");
        TVBlockEntity tv = tv(98003, 30);
        tv.bindToEAS(new BlockPos(98000, 64, 35), OW);
        tv.toggleTomMute();
        tv.setCurrentChannel(TVChannel.WEATHER);
        // Saves the TV's state, then loads it into a fresh block entity at the same position and
        // state.
        CompoundTag tag = tv.saveWithoutMetadata(HolderLookup.Provider.EMPTY);
        TVBlockEntity copy = new TVBlockEntity(tv.getBlockPos(), tv.getBlockState());
        copy.loadWithComponents(tag, HolderLookup.Provider.EMPTY);
        assertEquals(List.of(new BlockPos(98000, 64, 35), OW, true, TVChannel.WEATHER, 0xFFFFFF),
                List.of(copy.getBoundEasPos(), copy.getBoundEasDim(), copy.isTomMuted(), copy.getCurrentChannel(), copy.getWarningColor()));
        // An unknown channel id and an unknown level name must load as DEFAULT_EAS and NONE rather
        // than failing the load.
        tag.putInt("channel", 42);
        tag.putString("lastRelayedLevel", "NO_SUCH_LEVEL");
        copy.loadWithComponents(tag, HolderLookup.Provider.EMPTY);
        assertEquals(TVChannel.DEFAULT_EAS, copy.getCurrentChannel());
        assertEquals(WarningLevel.NONE, copy.getLastRelayedLevel());
        assertEquals(TVChannel.DEFAULT_EAS, TVChannel.fromId(-1));
        Game.run("break 98003 64 30");
    }

    @Test
    void channelPacketIsRefusedBeyond64BlocksOfTheTvCentre() {
        Game.run("join TvE op", "tp 98000 64 60");
        TVBlockEntity tv = tv(98012, 60); // centre 98012.5 64.5 60.5
        try {
            // Standing at x 98076.5 is exactly 64 blocks from the centre at 98012.5, so the switch
            // is accepted.
            Game.run("use 98012 64 60", "tp 98076.5 64.5 60.5", "click Weather Channel");
            assertEquals(TVChannel.WEATHER, tv.getCurrentChannel());
            // The channel is first set back to EAS Alerts; then at x 98077, 64.5 blocks away, the
            // switch to the weather channel is refused.
            Game.run("use 98012 64 60", "click EAS Alerts", "use 98012 64 60", "tp 98077 64.5 60.5", "click Weather Channel");
            assertEquals(TVChannel.DEFAULT_EAS, tv.getCurrentChannel());
        } finally {
            Game.run("break 98012 64 60", "switch Dev", "leave TvE");
        }
    }
}
