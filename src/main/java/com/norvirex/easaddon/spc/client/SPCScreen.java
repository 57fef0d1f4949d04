/*
 * Client-only control panel for one forecast station. `init` sizes and centres the panel, then
 * lays out buttons that either send a request packet to the server (auto-generate an outlook,
 * request a drawing screen) or switch to a sub-screen that receives this screen as its parent.
 * Each frame, `render` draws the panel, the station header, the status of each outlook type and a
 * count of active watches. Status is read from `SPCClientData` by station name and current game
 * time, and the count comes from the watch list given at construction. `render` uses the position
 * fields set in `init`, so it relies on `init` having run first.
 */
package com.norvirex.easaddon.spc.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook.OutlookType;
import com.norvirex.easaddon.spc.data.RiskPolygon;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.spc.network.SPCClientData;
import com.norvirex.easaddon.spc.network.SPCNetworkPackets;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Main SPC management screen with responsive layout.
 */
@OnlyIn(Dist.CLIENT)
public class SPCScreen extends Screen {
    
    // Base dimensions (design target)
    private static final int BASE_actualGuiWidth = 300;
    private static final int BASE_actualGuiHeight = 250;
    
    // Minimum dimensions
    private static final int MIN_actualGuiWidth = 260;
    private static final int MIN_actualGuiHeight = 200;
    
    private final BlockPos stationPos;
    private final String stationName;
    private final int jurisdictionRadius;
    private final String dimension;
    private final Map<OutlookType, ConvectiveOutlook> outlooks;
    private final List<WatchBox> watches;
    
    // Calculated responsive values
    private int actualGuiWidth;
    private int actualGuiHeight;
    private int leftPos;
    private int topPos;
    
    /**
     * Fits the design size into the window less 20 px of padding per side, never scaling above 1.0
     * and never going below the minimum size. Example: a 320x240 window leaves 280x200, giving
     * scales 0.933 and 0.8, so 0.8 is used; width becomes 240 and is raised to 260, height becomes
     * 200. The panel is then centred at (30, 20). If the window is narrower than 260, `leftPos`
     * goes negative and the panel overflows the window.
     */
    private void calculateResponsiveDimensions() {
        // Get available screen space with some padding
        int availableWidth = this.width - 40;
        int availableHeight = this.height - 40;
        
        // Calculate scale factor
        double widthScale = (double) availableWidth / BASE_actualGuiWidth;
        double heightScale = (double) availableHeight / BASE_actualGuiHeight;
        double scale = Math.min(widthScale, heightScale);
        
        // Don't scale up beyond 100%
        scale = Math.min(scale, 1.0);
        
        // Calculate responsive dimensions
        this.actualGuiWidth = Math.max(MIN_actualGuiWidth, (int)(BASE_actualGuiWidth * scale));
        this.actualGuiHeight = Math.max(MIN_actualGuiHeight, (int)(BASE_actualGuiHeight * scale));
        
        // Center the GUI
        this.leftPos = (this.width - this.actualGuiWidth) / 2;
        this.topPos = (this.height - this.actualGuiHeight) / 2;
    }
    
    /**
     * Uses "minecraft:overworld" as the dimension sent with drawing-screen requests.
     */
    public SPCScreen(BlockPos stationPos, String stationName, int jurisdictionRadius,
                     Map<OutlookType, ConvectiveOutlook> outlooks, List<WatchBox> watches) {
        this(stationPos, stationName, jurisdictionRadius, "minecraft:overworld", outlooks, watches);
    }

    public SPCScreen(BlockPos stationPos, String stationName, int jurisdictionRadius, String dimension,
                     Map<OutlookType, ConvectiveOutlook> outlooks, List<WatchBox> watches) {
        super(Component.literal("Storm Prediction Center - " + stationName));
        this.stationPos = stationPos;
        this.stationName = stationName;
        this.jurisdictionRadius = jurisdictionRadius;
        this.dimension = dimension;
        this.outlooks = outlooks;
        this.watches = watches;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Calculate responsive dimensions
        calculateResponsiveDimensions();
        
        // Calculate column positions
        int btnHeight = 20;
        // Two columns fill the panel minus 15 px of margin on each side and a 10 px gap between
        // them. At width 260 each column is 110 px; the second column starts 135 px in.
        int colWidth = (actualGuiWidth - 40) / 2;
        int col1X = leftPos + 15;
        int col2X = leftPos + 25 + colWidth;
        int startY = topPos + 45;
        // Two buttons per day: Auto and Manual Draw
        int halfColWidth = (colWidth / 2) - 2;
        
        // Day 1: Auto Generate and Manual Draw
        addRenderableWidget(Button.builder(Component.literal("Auto D1"), b -> generateOutlook(OutlookType.DAY1))
            .bounds(col1X, startY, halfColWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Draw D1"), b -> openDrawingScreen(OutlookType.DAY1))
            .bounds(col1X + halfColWidth + 4, startY, halfColWidth, btnHeight).build());
        
        // Day 2: Auto Generate and Manual Draw
        addRenderableWidget(Button.builder(Component.literal("Auto D2"), b -> generateOutlook(OutlookType.DAY2))
            .bounds(col2X, startY, halfColWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Draw D2"), b -> openDrawingScreen(OutlookType.DAY2))
            .bounds(col2X + halfColWidth + 4, startY, halfColWidth, btnHeight).build());
        
        // Day 3: Auto Generate and Manual Draw
        addRenderableWidget(Button.builder(Component.literal("Auto D3"), b -> generateOutlook(OutlookType.DAY3))
            .bounds(col1X, startY + 25, halfColWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Draw D3"), b -> openDrawingScreen(OutlookType.DAY3))
            .bounds(col1X + halfColWidth + 4, startY + 25, halfColWidth, btnHeight).build());

        // Gives the viewer the outlook map passed to this screen, not the one held in
        // `SPCClientData`.
        addRenderableWidget(Button.builder(Component.literal("View Outlooks"), b -> {
                minecraft.setScreen(new OutlookViewScreen(this, stationName, outlooks, stationPos, jurisdictionRadius));
            })
            .bounds(col2X, startY + 25, colWidth, btnHeight)
            .build());
        
        // Watch buttons in 2 columns
        addRenderableWidget(Button.builder(Component.literal("TOR Watch"), b -> {
            minecraft.setScreen(new WatchDrawingScreen(this, stationPos, stationName, WatchBox.WatchType.TORNADO_WATCH));
        }).bounds(col1X, startY + 60, colWidth, btnHeight).build());
        
        addRenderableWidget(Button.builder(Component.literal("SVR Watch"), b -> {
            minecraft.setScreen(new WatchDrawingScreen(this, stationPos, stationName, WatchBox.WatchType.SEVERE_THUNDERSTORM_WATCH));
        }).bounds(col2X, startY + 60, colWidth, btnHeight).build());
        
        // View Watches
        addRenderableWidget(Button.builder(Component.literal("Active Watches"), b -> {
            minecraft.setScreen(new ActiveWatchesScreen(this, stationPos, stationName, watches));
        }).bounds(col1X, startY + 85, colWidth, btnHeight).build());
        
        // Close button
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
            .bounds(leftPos + actualGuiWidth / 2 - 40, topPos + actualGuiHeight - 30, 80, btnHeight).build());
    }
    
    /**
     * Sends the outlook type by enum name and closes right away, so the result is not shown on
     * this screen.
     */
    private void generateOutlook(OutlookType type) {
        PacketDistributor.sendToServer(new SPCNetworkPackets.GenerateOutlookPacket(stationPos, type.name()));
        onClose();
    }
    
    /**
     * Unlike `generateOutlook`, this sends the type's ordinal, so reordering `OutlookType` changes
     * which type the server receives. This screen stays open after the request is sent.
     */
    private void openDrawingScreen(OutlookType type) {
        PacketDistributor.sendToServer(new SPCNetworkPackets.RequestDrawingScreenPacket(stationPos, dimension, type.ordinal()));
    }
    
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop and panel are drawn first, then the text, and `super.render` comes last so
        // the buttons draw on top.
        renderTransparentBackground(guiGraphics);
        
        // Main panel using shared theme
        GuiTheme.panel(guiGraphics, leftPos, topPos, actualGuiWidth, actualGuiHeight);
        
        // Header
        guiGraphics.drawCenteredString(font, "Storm Prediction Center", 
            leftPos + actualGuiWidth / 2, topPos + 8, 0xFFFFFFFF);
        guiGraphics.drawCenteredString(font, "§7NWS " + stationName, 
            leftPos + actualGuiWidth / 2, topPos + 20, 0xFFA0A0A0);
        
        guiGraphics.drawString(font, "§7Jurisdiction: " + jurisdictionRadius + " blocks", leftPos + 15, topPos + 35, 0xAAAAAA);
        
        // Outlook status
        int infoY = topPos + 150;
        guiGraphics.drawString(font, "§6Current Outlooks:", leftPos + 15, infoY, 0xFFFFFF);
        infoY += 12;
        
        // With no level loaded, time 0 is used for the expiry check.
        long currentTime = minecraft.level != null ? minecraft.level.getGameTime() : 0;
        for (OutlookType type : OutlookType.values()) {
            ConvectiveOutlook outlook = SPCClientData.getOutlook(this.stationName, type);
            String status;
            // A missing outlook and an expired one both show as "None". Otherwise the highest risk
            // level's colour code and name are joined into one string.
            if (outlook == null || outlook.isExpired(currentTime)) {
                status = "§8None";
            } else {
                int highestRisk = outlook.getHighestRiskLevel();
                String riskColor = RiskPolygon.getRiskColor(highestRisk);
                String riskName = RiskPolygon.getRiskName(highestRisk);
                status = riskColor + riskName;
            }
            guiGraphics.drawString(font, "§7" + type + ": " + status, leftPos + 20, infoY, 0xAAAAAA);
            infoY += 10;
        }
        
        // Active watches count
        int activeWatchCount = (int) watches.stream().filter(WatchBox::isActive).count();
        guiGraphics.drawString(font, "§7Active Watches: §e" + activeWatchCount, leftPos + 160, topPos + 150, 0xAAAAAA);
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
