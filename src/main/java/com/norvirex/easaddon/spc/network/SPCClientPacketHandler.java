/*
 * Client-side handlers that take decoded SPC station data, store outlooks and watches in
 * SPCClientData, and for the screen-opening cases open the matching screen. Each handler that
 * opens a screen does nothing while no player exists, so its data is dropped before a world is
 * joined. The two update handlers have no such check and only write to the cache.
 */
package com.norvirex.easaddon.spc.network;

import com.norvirex.easaddon.spc.client.SPCScreen;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.WatchBox;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SPCClientPacketHandler {

    public static void handleSPCScreenData(BlockPos stationPos, String stationName,
                                           int jurisdictionRadius, String dimension,
                                           Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks,
                                           List<WatchBox> watches) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Caching comes before opening the screen, so SPCClientData already holds this
            // snapshot; the screen is also handed the same outlook and watch objects directly.
            SPCClientData.cacheStationData(stationName, outlooks, watches);
            mc.setScreen(new SPCScreen(stationPos, stationName, jurisdictionRadius, dimension, outlooks, watches));
        }
    }

    public static void handleOutlookUpdate(String stationName, ConvectiveOutlook outlook) {
        SPCClientData.updateOutlook(stationName, outlook);
    }

    public static void handleWatchUpdate(String stationName, WatchBox watch, boolean cancelled) {
        SPCClientData.updateWatch(stationName, watch, cancelled);
    }

    public static void handleStationList(List<com.norvirex.easaddon.spc.data.SPCStationData> stations) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.setScreen(new com.norvirex.easaddon.spc.client.StationSelectScreen(stations));
        }
    }

    public static void handleOpenDrawingScreen(BlockPos stationPos, String stationName, int jurisdictionRadius,
                                              String dimension, int outlookTypeOrdinal,
                                              List<com.norvirex.easaddon.spc.data.RiskPolygon> existingPolygons,
                                              Map<Long, Float> riskGrid) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            com.norvirex.easaddon.util.LogHelper.info("Received OpenDrawingScreenPacket - station: {}, radius: {}, riskGrid size: {}",
                stationName, jurisdictionRadius, riskGrid.size());
            // The ordinal indexes OutlookType.values(), so it must follow that enum's declaration
            // order: 0 selects the first declared type, and a value outside the range throws
            // ArrayIndexOutOfBoundsException.
            ConvectiveOutlook.OutlookType type = ConvectiveOutlook.OutlookType.values()[outlookTypeOrdinal];
            // A station record is rebuilt from the separate fields because the drawing screen
            // takes one SPCStationData.
            com.norvirex.easaddon.spc.data.SPCStationData stationData =
                new com.norvirex.easaddon.spc.data.SPCStationData(stationName, stationPos, dimension, jurisdictionRadius);
            mc.setScreen(new com.norvirex.easaddon.spc.client.OutlookDrawingScreen(null, stationData, type, existingPolygons, riskGrid));
        }
    }

    public static void handleReceiverData(String stationName,
                                          Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks,
                                          List<WatchBox> watches) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            SPCClientData.cacheStationData(stationName, outlooks, watches);
            // The receiver screen gets only the station name; the outlooks and watches passed here
            // are kept only through the cache call above.
            mc.setScreen(new com.norvirex.easaddon.spc.client.OutlookReceiverScreen(stationName));
        }
    }
}
