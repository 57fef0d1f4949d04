/*
 * Tests the SPC rules directly, without screens: risk value thresholds, point-in-polygon tests,
 * NBT round trips for outlooks, watches and stations, saved-data loading that skips a broken
 * station, outlook expiry by game tick, async outlook jobs finished by tickOutlookJobs, and the
 * network packet codecs. Helpers build square polygons, outlooks at one fixed station, and a
 * sample severe thunderstorm watch. Most copies are compared through their toNBT strings.
 */
package com.norvirex.easaddon.spc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.RiskPolygon;
import com.norvirex.easaddon.spc.data.SPCStationData;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.spc.network.SPCNetworkPackets.*;
import com.norvirex.easaddon.town.TownManager;

import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rules under the SPC jobs (risk levels, polygons, saving, expiry, outlook jobs, packets). */
class SPCRulesTest {
    private static final String OW = "minecraft:overworld";
    private static final ConvectiveOutlook.OutlookType DAY1 = ConvectiveOutlook.OutlookType.DAY1, DAY2 = ConvectiveOutlook.OutlookType.DAY2;
    private static final BlockPos STATION = new BlockPos(80000, 64, 95000);

    /**
     * Corners are listed in order around the square at y 64: (x,z), (x+size,z), (x+size,z+size),
     * (x,z+size).
     */
    private static RiskPolygon square(int level, int x, int z, int size) {
        return new RiskPolygon(level, List.of(new BlockPos(x, 64, z), new BlockPos(x + size, 64, z),
                new BlockPos(x + size, 64, z + size), new BlockPos(x, 64, z + size)), OW);
    }

    private static ConvectiveOutlook outlook(ConvectiveOutlook.OutlookType type, UUID by, long gameTime, RiskPolygon... polygons) {
        // by == null is passed as the flag after the issuer, so an outlook built here without an
        // issuer has that flag set.
        ConvectiveOutlook o = new ConvectiveOutlook(type, STATION, OW, by, by == null, "Rules", gameTime);
        for (RiskPolygon p : polygons) o.addRiskPolygon(p);
        return o;
    }

    private static WatchBox watch() {
        // Watch number 4 with a duration of 90, issued at tick 1000; it expires at 1000 + 90 *
        // 1200 = 109000.
        WatchBox w = new WatchBox(WatchBox.WatchType.SEVERE_THUNDERSTORM_WATCH, 4, STATION, OW, UUID.randomUUID(), 90, "Rules", 1000);
        w.setVertices(square(0, 0, 0, 50).getVertices());
        w.setAffectedTowns(List.of("A", "B"));
        w.setAffectedCounties(List.of("C"));
        // The seven probabilities, which the later NBT test checks as giving a PDS watch.
        w.setAllProbabilities(0, 0, 1, 2, 1, 0, 2);
        return w;
    }

    @Test
    void riskThresholdsAndPointInPolygon() {
        // Each boundary value stays at the lower level, and the value just above it moves up: 0.15
        // gives 0 but 0.16 gives 1, and 1.5 gives 5 but 1.51 gives 6.
        float[] values = {0.15f, 0.16f, 0.3f, 0.31f, 0.6f, 0.61f, 0.8f, 0.81f, 1.2f, 1.21f, 1.5f, 1.51f};
        int[] levels = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6};
        for (int i = 0; i < values.length; i++) assertEquals(levels[i], RiskPolygon.getRiskFromValue(values[i]), "value " + values[i]);

        RiskPolygon sq = square(3, 0, 0, 10);
        // For the 10-wide square, the left edge x = 0 counts as inside, while the right edge x =
        // 10 and the far edge z = 10 count as outside.
        assertTrue(sq.containsPoint(5, 5) && sq.containsPoint(0, 5));
        assertFalse(sq.containsPoint(10, 5) || sq.containsPoint(15, 5) || sq.containsPoint(5, 10) || sq.containsPoint(-1, 5));
        // An L shape: its two arms contain (2,7) and (8,2), but the cut-out corner at (7,7) does
        // not.
        RiskPolygon ell = new RiskPolygon(2, List.of(new BlockPos(0, 0, 0), new BlockPos(10, 0, 0), new BlockPos(10, 0, 4),
                new BlockPos(4, 0, 4), new BlockPos(4, 0, 10), new BlockPos(0, 0, 10)), OW);
        assertTrue(ell.containsPoint(2, 7) && ell.containsPoint(8, 2));
        assertFalse(ell.containsPoint(7, 7));
        // Two vertices enclose no area, so no point is inside.
        assertFalse(new RiskPolygon(6, List.of(new BlockPos(0, 0, 0), new BlockPos(9, 0, 9)), OW).containsPoint(1, 1));

        // Where the two squares overlap, the higher level wins: (50,50) lies in both and reads 5.
        ConvectiveOutlook o = outlook(DAY1, null, 0, square(3, 0, 0, 100), square(5, 40, 40, 20));
        assertEquals(5, o.getRiskAtPosition(50, 50));
        assertEquals(3, o.getRiskAtPosition(10, 10));
        assertEquals(0, o.getRiskAtPosition(150, 50));
        assertEquals(5, o.getHighestRiskLevel());
        assertEquals(0, outlook(DAY1, null, 0).getHighestRiskLevel());
    }

    @Test
    void outlookStationAndWatchSurviveNbtRoundTrips() {
        UUID by = UUID.randomUUID();
        ConvectiveOutlook manual = outlook(DAY2, by, 500, square(4, 0, 0, 30));
        // Rebuilds the outlook from its own NBT; matching NBT strings mean no field was lost.
        ConvectiveOutlook back = new ConvectiveOutlook(manual.toNBT());
        assertEquals(manual.toNBT().toString(), back.toNBT().toString());
        assertEquals(by, back.getIssuedBy());
        assertEquals(4, back.getRiskAtPosition(10, 10));
        // A null issuer also stays null after the round trip.
        assertNull(new ConvectiveOutlook(outlook(DAY1, null, 0).toNBT()).getIssuedBy());

        WatchBox w = watch();
        assertTrue(w.isPDS(), "combined and 65-knot wind at High make a PDS severe thunderstorm watch");
        w.cancel();
        WatchBox wb = new WatchBox(w.toNBT());
        assertEquals(w.toNBT().toString(), wb.toNBT().toString());
        assertTrue(wb.isPDS() && wb.isCancelled() && wb.containsPoint(25, 25));
        assertEquals(List.of("A", "B"), wb.getAffectedTowns());
        assertEquals(List.of("C"), wb.getAffectedCounties());
        // 1000 + 90 * 1200 = 109000.
        assertEquals(1000 + 90 * 1200, wb.getExpirationTime());

        SPCStationData s = new SPCStationData("Rules", STATION, OW, 400);
        s.setOutlook(manual);
        s.issueWatch(watch());
        // After an update at 30000, two DAY1 updates remain and the next automatic one is allowed
        // at 38000.
        s.markOutlookUpdated(DAY1, 30000);
        SPCStationData sb = new SPCStationData(s.toNBT());
        assertEquals(s.toNBT().toString(), sb.toNBT().toString());
        // One issued watch moves the next watch number to 2.
        assertEquals(2, sb.getNextWatchNumber());
        assertEquals(2, sb.getUpdatesRemaining(DAY1, 30000));
        assertFalse(sb.canAutoGenerate(DAY1, 37999), "DAY1 updates are 8000 ticks apart");
        assertTrue(sb.canAutoGenerate(DAY1, 38000));
        assertEquals(4, sb.getOutlook(DAY2).getHighestRiskLevel());
    }

    @Test
    void savedDataWritesEveryStationAndSkipsABrokenOneOnLoad() {
        SPCSavedData data = new SPCSavedData();
        SPCStationData a = new SPCStationData("A", STATION, OW, 300), b = new SPCStationData("B", STATION.east(), OW, 200);
        a.setOutlook(outlook(DAY1, null, 0, square(2, 0, 0, 10)));
        b.issueWatch(watch());
        data.putStation("k1", a);
        data.putStation("k2", b);
        assertTrue(data.isDirty());
        // The saved list has one compound per station. A third entry under key k3 is then added
        // whose DAY1 outlook has the type DAY9.
        CompoundTag tag = data.save(new CompoundTag(), null);
        // 10 is the NBT tag type id for compound tags.
        ListTag list = tag.getList("stations", 10);
        CompoundTag broken = new CompoundTag(), badData = new CompoundTag(), badOutlooks = new CompoundTag(), badOutlook = new CompoundTag();
        badOutlook.putString("outlookType", "DAY9");
        badOutlooks.put("DAY1", badOutlook);
        badData.put("outlooks", badOutlooks);
        broken.putString("key", "k3");
        broken.put("data", badData);
        list.add(broken);
        tag.put("stations", list);

        // Loading drops k3 and keeps k1 and k2 identical to what was saved.
        SPCSavedData loaded = new SPCSavedData(tag, null);
        assertEquals(Set.of("k1", "k2"), loaded.getAllStations().keySet());
        assertEquals(a.toNBT().toString(), loaded.getStation("k1").toNBT().toString());
        assertEquals(b.toNBT().toString(), loaded.getStation("k2").toNBT().toString());
        // A tag without a station list loads as empty.
        assertTrue(new SPCSavedData(new CompoundTag(), null).getAllStations().isEmpty());
    }

    @Test
    void outlooksExpireByGameTick() {
        // A DAY1 outlook made at tick 1000 expires after 25000, a lifetime of 24000 ticks.
        ConvectiveOutlook d1 = outlook(DAY1, null, 1000, square(4, 80000, 95000, 100));
        assertFalse(d1.isExpired(25000));
        assertTrue(d1.isExpired(25001));
        // A DAY3 outlook made at tick 1000 is still valid at 73000.
        assertFalse(outlook(ConvectiveOutlook.OutlookType.DAY3, null, 1000).isExpired(73000));
        // Built without a game time, the outlook never expires.
        assertFalse(new ConvectiveOutlook(DAY1, STATION, OW, null, true, "Rules").isExpired(Long.MAX_VALUE - 1));
        CompoundTag legacy = d1.toNBT();
        legacy.remove("expireGameTime");
        assertFalse(new ConvectiveOutlook(legacy).isExpired(Long.MAX_VALUE - 1), "tags saved without the key never expire");

        SPCManager spc = SPCManager.getInstance();
        // registerStation returns true for a new station, and finally unregisters it.
        spc.initialize(Game.host().server.overworld());
        assertTrue(spc.registerStation("RulesExp", STATION, OW, 100));
        try {
            spc.getStation(STATION, OW).setOutlook(d1);
            // The DAY1 lookup honours expiry, so the same spot reads 4 at 25000 and 0 one tick
            // later.
            assertEquals(4, spc.getDay1RiskAtPosition(80050, 95050, OW, 25000));
            assertEquals(0, spc.getDay1RiskAtPosition(80050, 95050, OW, 25001));
            assertEquals(4, spc.getRiskAtPosition(new BlockPos(80050, 64, 95050), OW, DAY1), "the plain lookup ignores expiry");
        } finally {
            spc.unregisterStation(STATION, OW);
        }
    }

    @Test
    void outlookJobsFinishThroughTickOutlookJobsOncePerStationAndType() throws Exception {
        ServerLevel level = Game.host().server.overworld();
        TownManager.getInstance().setWorldPath(Files.createTempDirectory("spc-rules"));
        // A storm 100 blocks east of the station, so the generated outlook should show risk there.
        Storm storm = WeatherHandler.forLevel(level).addStorm(0, new Vec3(80100, 100, 95000));
        try {
            SPCManager spc = SPCManager.getInstance();
            SPCStationData station = new SPCStationData("RulesJob", STATION, OW, 300);
            UUID issuer = UUID.randomUUID();
            List<ConvectiveOutlook> first = new ArrayList<>(), second = new ArrayList<>();
            // Two DAY1 requests for the same station; only the first is queued.
            spc.generateOutlookAsync(station, DAY1, issuer, level, first::add);
            spc.generateOutlookAsync(station, DAY1, issuer, level, second::add);
            assertNull(station.getOutlook(DAY1), "nothing is finished before the jobs tick");
            // Ticks the jobs at most 50 times, stopping once the callback has fired.
            for (int i = 0; i < 50 && first.isEmpty(); i++) spc.tickOutlookJobs();
            assertEquals(1, first.size());
            assertTrue(second.isEmpty(), "a second request for a running station and type is not queued");
            ConvectiveOutlook o = first.get(0);
            assertSame(o, station.getOutlook(DAY1));
            assertEquals(issuer, o.getIssuedBy());
            assertFalse(o.isAutoGenerated());
            assertTrue(o.getRiskAtPosition(80100, 95000) >= RiskPolygon.RISK_SLGT, "the storm's spot is at least SLGT");
            // A finished job counts as an update, leaving 2 for DAY1.
            assertEquals(2, station.getUpdatesRemaining(DAY1, level.getGameTime()));

            spc.generateOutlookAsync(station, DAY2, null, level, first::add);
            // The trailing true recalculates: the running DAY2 job is dropped along with its
            // first::add callback, and only second receives the outlook.
            spc.generateOutlookAsync(station, DAY2, null, level, second::add, true);
            for (int i = 0; i < 50 && second.isEmpty(); i++) spc.tickOutlookJobs();
            assertEquals(1, first.size(), "recalculating drops the running job and its callback");
            assertEquals(DAY2, second.get(0).getOutlookType());
        } finally {
            WeatherHandler.forLevel(level).removeStorm(storm.ID);
            TownManager.getInstance().initializeFromServer(level);
        }
    }

    /**
     * Encodes, then decodes from the same buffer, and asserts that every written byte was read
     * back.
     */
    private static <T> T roundTrip(StreamCodec<ByteBuf, T> codec, T value) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void spcPacketsDecodeToWhatWasSent() {
        BlockPos pos = new BlockPos(80001, 70, -95002);
        ConvectiveOutlook o = outlook(DAY2, UUID.randomUUID(), 10, square(3, 0, 0, 40));
        RiskPolygon poly = square(6, 5, 5, 5);
        // Maps each SPC data type to its toNBT string. Anything that is not an outlook, watch or
        // polygon is cast to SPCStationData.
        Function<Object, String> nbt = x -> x instanceof ConvectiveOutlook c ? c.toNBT().toString()
                : x instanceof WatchBox w ? w.toNBT().toString() : x instanceof RiskPolygon r ? r.toNBT().toString()
                : ((SPCStationData) x).toNBT().toString();

        WatchBox w = watch();
        SPCScreenDataPacket screen = roundTrip(SPCScreenDataPacket.STREAM_CODEC, new SPCScreenDataPacket(pos, "Rules", 450, OW, Map.of(DAY2, o), List.of(w)));
        assertEquals(List.of(pos, "Rules", 450, OW), List.of(screen.stationPos(), screen.stationName(), screen.jurisdictionRadius(), screen.dimension()));
        assertEquals(nbt.apply(o), nbt.apply(screen.outlooks().get(DAY2)));
        assertEquals(nbt.apply(w), nbt.apply(screen.watches().get(0)));
        assertEquals(nbt.apply(o), nbt.apply(roundTrip(OutlookUpdatePacket.STREAM_CODEC, new OutlookUpdatePacket("Rules", o)).outlook()));
        WatchUpdatePacket wu = roundTrip(WatchUpdatePacket.STREAM_CODEC, new WatchUpdatePacket("Rules", watch(), true));
        assertTrue(wu.cancelled() && wu.watch().getWatchNumber() == 4 && wu.stationName().equals("Rules"));
        SPCStationData st = new SPCStationData("Rules", pos, OW, 300);
        assertEquals(nbt.apply(st), nbt.apply(roundTrip(StationListPacket.STREAM_CODEC, new StationListPacket(List.of(st))).stations().get(0)));
        assertEquals(new GenerateOutlookPacket(pos, "DAY3"), roundTrip(GenerateOutlookPacket.STREAM_CODEC, new GenerateOutlookPacket(pos, "DAY3")));
        IssueWatchPacket iw = roundTrip(IssueWatchPacket.STREAM_CODEC, new IssueWatchPacket(pos, "TORNADO_WATCH", new int[]{2, 1, 0, 0, 0, 0, 1}));
        assertArrayEquals(new int[]{2, 1, 0, 0, 0, 0, 1}, iw.probabilities());
        assertEquals("TORNADO_WATCH", iw.watchType());
        // A hand-built buffer with a position, a type string and an int of 1000 followed by no
        // more bytes. Decoding it must throw DecoderException.
        ByteBuf bad = Unpooled.buffer();
        bad.writeLong(pos.asLong());
        net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.encode(bad, "TORNADO_WATCH");
        bad.writeInt(1000);
        assertThrows(DecoderException.class, () -> IssueWatchPacket.STREAM_CODEC.decode(bad));
        assertEquals(new CancelWatchPacket(pos, 7), roundTrip(CancelWatchPacket.STREAM_CODEC, new CancelWatchPacket(pos, 7)));
        // The ü checks that non-ASCII text survives the UTF-8 string codec.
        assertEquals(new SubscribeStationPacket("Rüles"), roundTrip(SubscribeStationPacket.STREAM_CODEC, new SubscribeStationPacket("Rüles")));
        SaveOutlookPacket save = roundTrip(SaveOutlookPacket.STREAM_CODEC, new SaveOutlookPacket(pos, OW, 1, List.of(poly)));
        assertEquals(List.of(pos, OW, 1), List.of(save.stationPos(), save.dimension(), save.outlookTypeOrdinal()));
        assertEquals(nbt.apply(poly), nbt.apply(save.polygons().get(0)));
        assertEquals(new RequestDrawingScreenPacket(pos, OW, 2), roundTrip(RequestDrawingScreenPacket.STREAM_CODEC, new RequestDrawingScreenPacket(pos, OW, 2)));
        // The risk grid is keyed by packed long positions and holds float values.
        OpenDrawingScreenPacket draw = roundTrip(OpenDrawingScreenPacket.STREAM_CODEC,
                new OpenDrawingScreenPacket(pos, "Rules", 450, OW, 0, List.of(poly), Map.of(pos.asLong(), 0.7f, 5L, 1.6f)));
        assertEquals(Map.of(pos.asLong(), 0.7f, 5L, 1.6f), draw.riskGrid());
        assertEquals(nbt.apply(poly), nbt.apply(draw.existingPolygons().get(0)));
        assertEquals(List.of("Rules", 450, 0), List.of(draw.stationName(), draw.jurisdictionRadius(), draw.outlookTypeOrdinal()));
        // An empty watch list round-trips as empty.
        ReceiverDataPacket recv = roundTrip(ReceiverDataPacket.STREAM_CODEC, new ReceiverDataPacket("Rules", Map.of(DAY2, o), List.of()));
        assertEquals(nbt.apply(o), nbt.apply(recv.outlooks().get(DAY2)));
        assertTrue(recv.watches().isEmpty() && recv.stationName().equals("Rules"));
    }
}
