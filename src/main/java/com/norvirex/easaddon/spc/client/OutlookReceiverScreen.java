/*
 * Shows one station's convective outlook for a chosen day, the player's risk level at their block
 * position, and a short list of active watches. The panel has a fixed size. Three tab buttons
 * change selectedDay, and render reads it on the next frame. render pulls the outlooks and watches
 * from SPCClientData by station name on every frame, so changes received while the screen is open
 * appear without reopening it.
 */
package com.norvirex.easaddon.spc.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.RiskPolygon;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.spc.network.SPCClientData;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Screen showing NWS station information.
 * Shows convective outlook, watch information, and threat levels.
 * Compact version for smaller GUI.
 */
@OnlyIn(Dist.CLIENT)
public class OutlookReceiverScreen extends Screen {
    private static final int GUI_WIDTH = 280;
    private static final int GUI_HEIGHT = 200;
    
    private final String stationName;
    private int leftPos;
    private int topPos;
    
    /**
     * The tab being shown. It starts on day 1, and only the tab buttons change it.
     */
    private ConvectiveOutlook.OutlookType selectedDay = ConvectiveOutlook.OutlookType.DAY1;
    
    public OutlookReceiverScreen(String stationName) {
        super(Component.literal("SPC Outlook - " + stationName));
        this.stationName = stationName;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // The panel size is fixed, so init only centres it. On screens smaller than the panel,
        // these offsets go negative.
        leftPos = (width - GUI_WIDTH) / 2;
        topPos = (height - GUI_HEIGHT) / 2;
        
        // Day tabs
        int tabY = topPos + 25;
        addRenderableWidget(Button.builder(
            Component.literal("Day 1"),
            b -> selectedDay = ConvectiveOutlook.OutlookType.DAY1
        ).bounds(leftPos + 15, tabY, 50, 16).build());
        
        addRenderableWidget(Button.builder(
            Component.literal("Day 2"),
            b -> selectedDay = ConvectiveOutlook.OutlookType.DAY2
        ).bounds(leftPos + 70, tabY, 50, 16).build());
        
        addRenderableWidget(Button.builder(
            Component.literal("Day 3"),
            b -> selectedDay = ConvectiveOutlook.OutlookType.DAY3
        ).bounds(leftPos + 125, tabY, 50, 16).build());
        
        // Close button
        addRenderableWidget(Button.builder(
            Component.literal("Close"),
            b -> this.onClose()
        ).bounds(leftPos + GUI_WIDTH / 2 - 30, topPos + GUI_HEIGHT - 25, 60, 18).build());
    }
    
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(guiGraphics);
        
        // Main panel
        GuiTheme.panel(guiGraphics, leftPos, topPos, GUI_WIDTH, GUI_HEIGHT);
        
        // Title
        guiGraphics.drawCenteredString(font, "NWS " + stationName,
            leftPos + GUI_WIDTH / 2, topPos + 8, 0xFFFFFFFF);
        
        // Fetched on every frame rather than cached, so the display follows the latest client
        // data.
        Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks = SPCClientData.getAllOutlooks(stationName);
        List<WatchBox> watches = SPCClientData.getWatches(stationName);
        
        int contentY = topPos + 48;
        
        // Current day outlook - compact display
        guiGraphics.drawString(font, "§e" + selectedDay + " Convective Outlook", 
            leftPos + 15, contentY, 0xFFFFFF);
        contentY += 14;
        
        // A day with no entry in the map gives null, and is reported the same way as an expired
        // outlook.
        ConvectiveOutlook outlook = outlooks.get(selectedDay);
        // With no player, risk and watch containment are checked at the origin. With no level,
        // expiry is checked against tick 0.
        BlockPos playerPos = Minecraft.getInstance().player != null ? 
            Minecraft.getInstance().player.blockPosition() : BlockPos.ZERO;
        long gameTime = Minecraft.getInstance().level != null ? 
            Minecraft.getInstance().level.getGameTime() : 0;
        
        if (outlook != null && !outlook.isExpired(gameTime)) {
            // Player's risk level
            int playerRisk = outlook.getRiskAtPosition(playerPos.getX(), playerPos.getZ());
            String riskColor = RiskPolygon.getRiskColor(playerRisk);
            String riskName = RiskPolygon.getRiskName(playerRisk);
            
            // Large risk display
            guiGraphics.fill(leftPos + 15, contentY, leftPos + GUI_WIDTH - 15, contentY + 30, 0x80000000);
            guiGraphics.drawString(font, "§7Your Risk Level:", leftPos + 20, contentY + 4, 0xAAAAAA);
            guiGraphics.drawString(font, riskColor + "-" + riskName, 
                leftPos + 20, contentY + 16, 0xFFFFFF);
            
            // The content height differs between the outlook and no-outlook branches. The watch
            // section below therefore resets to a fixed offset instead of continuing from
            // contentY.
            contentY += 35;
            
            // Area max risk
            int highestRisk = outlook.getHighestRiskLevel();
            String highColor = RiskPolygon.getRiskColor(highestRisk);
            String highName = RiskPolygon.getRiskName(highestRisk);
            guiGraphics.drawString(font, "§7Area Max: " + highColor + highName,
                leftPos + 15, contentY, 0xAAAAAA);
            
            contentY += 14;
            
            // Source info
            String source = outlook.isAutoGenerated() ? "§8[Auto-generated]" : "§a[Manual]";
            guiGraphics.drawString(font, source, leftPos + 15, contentY, 0x808080);
        } else {
            guiGraphics.drawString(font, "§8No outlook data available", 
                leftPos + 15, contentY, 0x808080);
        }
        
        // Watch summary at bottom
        contentY = topPos + 130;
        // Draws a one-pixel separator line just above the watch section.
        guiGraphics.fill(leftPos + 10, contentY - 2, leftPos + GUI_WIDTH - 10, contentY - 1, 0x40FFFFFF);
        
        // Filtered on every frame, so watches that stop being active drop out of the count and the
        // list.
        List<WatchBox> activeWatches = watches.stream()
            .filter(WatchBox::isActive)
            .toList();
        
        guiGraphics.drawString(font, "§6Active Watches: §f" + activeWatches.size(),
            leftPos + 15, contentY, 0xFFFFFF);
        contentY += 12;
        
        if (!activeWatches.isEmpty()) {
            // Show up to 2 watches
            for (int i = 0; i < Math.min(2, activeWatches.size()); i++) {
                WatchBox watch = activeWatches.get(i);
                String watchColor = watch.getWatchType() == WatchBox.WatchType.TORNADO_WATCH ? "§c" : "§e";
                String typeName = watch.getWatchType() == WatchBox.WatchType.TORNADO_WATCH ? "TOR" : "SVR";
                String pds = watch.isPDS() ? "§d*" : "";
                
                // Containment is tested on X and Z only, in the same way as the risk lookup above.
                boolean inWatch = watch.containsPoint(playerPos.getX(), playerPos.getZ());
                String inWatchMarker = inWatch ? " §c" : "";
                
                long currentGameTime = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0;
                guiGraphics.drawString(font, 
                    watchColor + typeName + " #" + watch.getWatchNumber() + pds + " §7(" + watch.getFormattedRemainingTime(currentGameTime) + ")" + inWatchMarker,
                    leftPos + 20, contentY, 0xFFFFFF);
                contentY += 10;
            }
            
            if (activeWatches.size() > 2) {
                guiGraphics.drawString(font, "§7+" + (activeWatches.size() - 2) + " more...",
                    leftPos + 20, contentY, 0x808080);
            }
        } else {
            guiGraphics.drawString(font, "§8None", leftPos + 20, contentY, 0x808080);
        }
        
        // Risk legend (small, on right side)
        renderLegend(guiGraphics, leftPos + 180, topPos + 48);
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Draws a fixed key of six labels from highest risk to lowest. It does not read any outlook
     * data. The header is followed by a 10-pixel step, and each label after it by a 9-pixel step.
     */
    private void renderLegend(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.drawString(font, "§7Risk:", x, y, 0xAAAAAA);
        y += 10;
        
        guiGraphics.drawString(font, "§5HIGH", x, y, 0xFFFFFF);
        y += 9;
        guiGraphics.drawString(font, "§4MDT", x, y, 0xFFFFFF);
        y += 9;
        guiGraphics.drawString(font, "§6ENH", x, y, 0xFFFFFF);
        y += 9;
        guiGraphics.drawString(font, "§eSLGT", x, y, 0xFFFFFF);
        y += 9;
        guiGraphics.drawString(font, "§2MRGL", x, y, 0xFFFFFF);
        y += 9;
        guiGraphics.drawString(font, "§aTSTM", x, y, 0xFFFFFF);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single-player while the screen is open.
        return false;
    }
}
