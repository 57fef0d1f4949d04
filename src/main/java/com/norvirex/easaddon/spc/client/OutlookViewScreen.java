package com.norvirex.easaddon.spc.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.RiskPolygon;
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
 * Screen for viewing convective outlooks.
 */
@OnlyIn(Dist.CLIENT)
public class OutlookViewScreen extends Screen {

    // Base GUI dimensions
    private static final int BASE_GUI_WIDTH = 320;
    private static final int BASE_GUI_HEIGHT = 240;
    private static final int BASE_MAP_SIZE = 160;

    // Minimum dimensions for usability
    private static final int MIN_GUI_WIDTH = 280;
    private static final int MIN_GUI_HEIGHT = 200;

    // Computed dimensions (updated in init())
    private int actualGuiWidth;
    private int actualGuiHeight;
    private int actualMapSize;
    private int leftPos;
    private int topPos;

    private final Screen parent;
    private final String stationName;
    private final Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks;
    private final BlockPos stationPos;
    private final int jurisdictionRadius;

    /**
     * The tab buttons only change this field; render reads it each frame, so no rebuild is needed.
     */
    private ConvectiveOutlook.OutlookType selectedDay = ConvectiveOutlook.OutlookType.DAY1;

    /**
     * The minimum sizes win over the scale, so the panel can be larger than the space left after
     * the 20 px margins. For a 300x220 screen the scale is min(260/320, 180/240) = 0.75, giving
     * 240x180, which is raised to 280x200 with leftPos 10 and topPos 10.
     */
    private void calculateResponsiveDimensions() {
        // Calculate available space (leave margins)
        int availableWidth = this.width - 40;
        int availableHeight = this.height - 40;

        // Scale factor based on available space
        double widthScale = (double) availableWidth / BASE_GUI_WIDTH;
        double heightScale = (double) availableHeight / BASE_GUI_HEIGHT;
        double scale = Math.min(widthScale, heightScale);

        // Don't scale up beyond 1.0 for very large screens
        scale = Math.min(scale, 1.0);

        // Apply scale with minimum bounds
        this.actualGuiWidth = Math.max(MIN_GUI_WIDTH, (int)(BASE_GUI_WIDTH * scale));
        this.actualGuiHeight = Math.max(MIN_GUI_HEIGHT, (int)(BASE_GUI_HEIGHT * scale));

        // Map size scales proportionally but has its own limits
        double mapScale = (double) this.actualGuiWidth / BASE_GUI_WIDTH;
        this.actualMapSize = Math.max(120, (int)(BASE_MAP_SIZE * mapScale));

        // Ensure map fits within GUI
        int maxMapSize = Math.min(this.actualGuiWidth - 140, this.actualGuiHeight - 100);
        // This cap overrides the 120 floor above. At 280x200 the map would be 140, but
        // min(280-140, 200-100) brings it down to 100.
        this.actualMapSize = Math.min(this.actualMapSize, maxMapSize);

        // Center the GUI
        this.leftPos = (this.width - this.actualGuiWidth) / 2;
        this.topPos = (this.height - this.actualGuiHeight) / 2;
    }

    public OutlookViewScreen(Screen parent, String stationName, Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks) {
        // Without a position the station is taken as the world origin with a radius of 1000.
        this(parent, stationName, outlooks, BlockPos.ZERO, 1000);
    }

    public OutlookViewScreen(Screen parent, String stationName, Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks, BlockPos stationPos, int jurisdictionRadius) {
        super(Component.literal("Convective Outlooks - " + stationName));
        this.parent = parent;
        this.stationName = stationName;
        this.outlooks = outlooks;
        this.stationPos = stationPos;
        this.jurisdictionRadius = jurisdictionRadius;
    }

    @Override
    protected void init() {
        super.init();

        // Calculate responsive dimensions based on screen size
        calculateResponsiveDimensions();

        // Day selector buttons
        int tabY = this.topPos + 25;
        // For a 280 px panel this is (280-30)/4 = 62, which keeps the three tabs and their 5 px
        // gaps well inside the panel. The floor of 40 only matters for narrower panels.
        int tabWidth = Math.max(40, (actualGuiWidth - 30) / 4);

        this.addRenderableWidget(Button.builder(
                Component.literal("Day 1"),
                b -> this.selectedDay = ConvectiveOutlook.OutlookType.DAY1
        ).bounds(this.leftPos + 10, tabY, tabWidth, 18).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("Day 2"),
                b -> this.selectedDay = ConvectiveOutlook.OutlookType.DAY2
        ).bounds(this.leftPos + 15 + tabWidth, tabY, tabWidth, 18).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("Day 3"),
                b -> this.selectedDay = ConvectiveOutlook.OutlookType.DAY3
        ).bounds(this.leftPos + 20 + tabWidth * 2, tabY, tabWidth, 18).build());

        // Back button
        this.addRenderableWidget(Button.builder(
                Component.literal("Back"),
                b -> this.minecraft.setScreen(this.parent)
        ).bounds(this.leftPos + actualGuiWidth / 2 - 40, this.topPos + actualGuiHeight - 28, 80, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(guiGraphics);

        // Main panel with scaled dimensions
        GuiTheme.panel(guiGraphics, leftPos, topPos, actualGuiWidth, actualGuiHeight);

        // Title
        guiGraphics.drawCenteredString(this.font, "NWS " + stationName + " Outlooks",
                leftPos + actualGuiWidth / 2, topPos + 8, 0xFFFFFFFF);

        // Map area on left
        int mapX = leftPos + 10;
        int mapY = topPos + 50;
        guiGraphics.fill(mapX, mapY, mapX + actualMapSize, mapY + actualMapSize, 0xFF1A1A1A); // Border
        guiGraphics.fill(mapX + 1, mapY + 1, mapX + actualMapSize - 1, mapY + actualMapSize - 1, 0xFF2A2A2A); // Inner

        // Map spans 1.5x the jurisdiction radius in each direction from the station
        int bufferRadius = (int)(jurisdictionRadius * 1.5);
        double mapScale = (double)actualMapSize / (bufferRadius * 2);  // Pixels per block in map

        // Calculate station position on screen
        int mapCenterScreenX = mapX + actualMapSize / 2;
        int mapCenterScreenY = mapY + actualMapSize / 2;

        // Station marker (gray dot) - at center of map
        guiGraphics.fill(mapCenterScreenX - 1, mapCenterScreenY - 1, mapCenterScreenX + 1, mapCenterScreenY + 1, 0xFF444444);

        // Jurisdiction radius overlay - scale with map
        int circleRadius = (int)(jurisdictionRadius * mapScale);  // Scale radius to map pixels
        drawCircleOutline(guiGraphics, mapCenterScreenX, mapCenterScreenY, circleRadius, 0xFF333333);

        // Get current time for expiration check
        long gameTime = this.minecraft.level != null ? this.minecraft.level.getGameTime() : 0;

        // Get outlook from client storage (keyed by station name)
        ConvectiveOutlook outlook = SPCClientData.getOutlook(stationName, selectedDay);

        // Render outlook polygons if available and not expired
        if (outlook != null && !outlook.isExpired(gameTime)) {
            renderOutlookPolygons(guiGraphics, outlook, mapX, mapY, actualMapSize, mapScale, bufferRadius);
        } else {
            // No outlook message
            guiGraphics.drawCenteredString(this.font, "§8No outlook issued",
                    mapX + actualMapSize / 2, mapY + actualMapSize / 2 - 4, 0x808080);
        }

        // Player position marker (if inside map)
        BlockPos playerPos = Minecraft.getInstance().player != null ? Minecraft.getInstance().player.blockPosition() : BlockPos.ZERO;
        int playerOffsetX = playerPos.getX() - stationPos.getX();
        int playerOffsetZ = playerPos.getZ() - stationPos.getZ();
        int playerMapX = mapCenterScreenX + (int)(playerOffsetX * mapScale);
        int playerMapZ = mapCenterScreenY + (int)(playerOffsetZ * mapScale);

        // Only draw if player is within map bounds
        if (playerMapX >= mapX && playerMapX <= mapX + actualMapSize &&
            playerMapZ >= mapY && playerMapZ <= mapY + actualMapSize) {
            guiGraphics.fill(playerMapX - 2, playerMapZ - 2, playerMapX + 2, playerMapZ + 2, 0xFFFFFFFF);
        }

        // Info panel on right
        int infoX = leftPos + actualMapSize + 25;
        int infoY = topPos + 50;

        guiGraphics.drawString(this.font, "§e" + selectedDay + " Outlook", infoX, infoY, 0xFFFFFF);
        infoY += 15;

        if (outlook != null && !outlook.isExpired(gameTime)) {
            // Show auto-generated indicator
            String source = outlook.isAutoGenerated() ? "§7Auto-generated" : "§aManual";
            guiGraphics.drawString(this.font, source, infoX, infoY, 0xAAAAAA);
            infoY += 12;

            guiGraphics.drawString(this.font, "§7Risk Levels:", infoX, infoY, 0xAAAAAA);
            infoY += 12;

            // Show which risk levels are present
            for (int level = 6; level >= 1; level--) {
                boolean hasLevel = false;
                for (RiskPolygon poly : outlook.getRiskPolygons()) {
                    if (poly.getRiskLevel() == level) {
                        hasLevel = true;
                        break;
                    }
                }
                if (hasLevel) {
                    String color = RiskPolygon.getRiskColor(level);
                    String name = RiskPolygon.getRiskName(level);
                    guiGraphics.drawString(this.font, color + " " + name, infoX + 5, infoY, 0xFFFFFF);
                    infoY += 10;
                }
            }

            // Player position risk level
            infoY += 10;
            guiGraphics.drawString(this.font, "§7Your Risk:", infoX, infoY, 0xAAAAAA);
            infoY += 12;

            // Takes absolute block coordinates, not offsets from the station.
            int playerRisk = outlook.getRiskAtPosition(playerPos.getX(), playerPos.getZ());
            String riskColor = RiskPolygon.getRiskColor(playerRisk);
            String riskName = RiskPolygon.getRiskName(playerRisk);
            guiGraphics.drawString(this.font, riskColor + riskName, infoX + 5, infoY, 0xFFFFFF);
        } else {
            guiGraphics.drawString(this.font, "§8No data available", infoX, infoY, 0x808080);
        }

        // Legend at bottom of map
        renderLegend(guiGraphics, leftPos + 10, mapY + actualMapSize + 6);

        // Called last so the buttons are drawn over the panel and map.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draw a circle outline using line segments.
     */
    private void drawCircleOutline(GuiGraphics guiGraphics, int cx, int cy, int radius, int color) {
        // Thirty-two chords approximate the circle. Truncating toward zero can shift points by one
        // pixel toward the centre.
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            double angle1 = 2 * Math.PI * i / segments;
            double angle2 = 2 * Math.PI * (i + 1) / segments;

            int x1 = cx + (int)(Math.cos(angle1) * radius);
            int y1 = cy + (int)(Math.sin(angle1) * radius);
            int x2 = cx + (int)(Math.cos(angle2) * radius);
            int y2 = cy + (int)(Math.sin(angle2) * radius);

            // Draw line segment
            drawLine(guiGraphics, x1, y1, x2, y2, color);
        }
    }

    /**
     * Render outlook polygons on the map using the given blocks-to-pixels scale.
     */
    private void renderOutlookPolygons(GuiGraphics guiGraphics, ConvectiveOutlook outlook,
                                       int mapX, int mapY, int mapSize, double mapScale, int bufferRadius) {
        // Calculate center of map on screen
        int mapCenterScreenX = mapX + mapSize / 2;
        int mapCenterScreenY = mapY + mapSize / 2;

        // Render polygons in order from lowest to highest risk
        // This ensures higher risk areas are drawn on top
        for (int level = 1; level <= 6; level++) {
            for (RiskPolygon poly : outlook.getRiskPolygons()) {
                if (poly.getRiskLevel() == level) {
                    renderPolygonWithScale(guiGraphics, poly, mapX, mapY, mapSize,
                            mapCenterScreenX, mapCenterScreenY, mapScale);
                }
            }
        }
    }

    /**
     * Render a single risk polygon using block coordinates and map scale.
     */
    private void renderPolygonWithScale(GuiGraphics guiGraphics, RiskPolygon polygon,
                                        int mapX, int mapY, int mapSize, int mapCenterScreenX, int mapCenterScreenY, double mapScale) {
        List<BlockPos> vertices = polygon.getVertices();
        // Polygons with fewer than three vertices are skipped.
        if (vertices.size() < 3) return;

        int color = getRiskColorInt(polygon.getRiskLevel());

        // Convert block positions to screen positions
        // Block position relative to station, scaled by mapScale, offset from map center
        for (int i = 0; i < vertices.size(); i++) {
            BlockPos v1 = vertices.get(i);
            // The modulo wraps the last vertex back to the first so the outline is closed.
            BlockPos v2 = vertices.get((i + 1) % vertices.size());

            // Convert block coords to screen coords
            int offsetX1 = v1.getX() - stationPos.getX();
            int offsetZ1 = v1.getZ() - stationPos.getZ();
            int offsetX2 = v2.getX() - stationPos.getX();
            int offsetZ2 = v2.getZ() - stationPos.getZ();

            // World Z maps to screen Y, so larger Z is drawn lower on the map. The casts truncate
            // toward zero.
            int x1 = mapCenterScreenX + (int)(offsetX1 * mapScale);
            int z1 = mapCenterScreenY + (int)(offsetZ1 * mapScale);
            int x2 = mapCenterScreenX + (int)(offsetX2 * mapScale);
            int z2 = mapCenterScreenY + (int)(offsetZ2 * mapScale);

            // Clamp to map bounds
            x1 = Math.max(mapX, Math.min(mapX + mapSize, x1));
            z1 = Math.max(mapY, Math.min(mapY + mapSize, z1));
            x2 = Math.max(mapX, Math.min(mapX + mapSize, x2));
            z2 = Math.max(mapY, Math.min(mapY + mapSize, z2));

            // Draw line between these two vertices
            drawLine(guiGraphics, x1, z1, x2, z2, color);
        }
    }

    /**
     * Render a single risk polygon on the map (legacy method).
     */
    private void renderPolygon(GuiGraphics guiGraphics, RiskPolygon polygon, int mapX, int mapY, int mapSize) {
        List<BlockPos> vertices = polygon.getVertices();
        if (vertices.size() < 3) return;

        int color = getRiskColorInt(polygon.getRiskLevel());

        // Find bounds of polygon
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (BlockPos v : vertices) {
            minX = Math.min(minX, v.getX());
            maxX = Math.max(maxX, v.getX());
            minZ = Math.min(minZ, v.getZ());
            maxZ = Math.max(maxZ, v.getZ());
        }

        // Scale factor to fit polygon in map
        double rangeX = maxX - minX;
        double rangeZ = maxZ - minZ;
        double range = Math.max(rangeX, rangeZ) * 1.2; // Add padding

        double centerX = (minX + maxX) / 2;
        double centerZ = (minZ + maxZ) / 2;

        // Draw polygon edges
        for (int i = 0; i < vertices.size(); i++) {
            BlockPos v1 = vertices.get(i);
            BlockPos v2 = vertices.get((i + 1) % vertices.size());

            int x1 = mapX + (int)((v1.getX() - centerX + range / 2) / range * mapSize);
            int z1 = mapY + (int)((v1.getZ() - centerZ + range / 2) / range * mapSize);
            int x2 = mapX + (int)((v2.getX() - centerX + range / 2) / range * mapSize);
            int z2 = mapY + (int)((v2.getZ() - centerZ + range / 2) / range * mapSize);

            // Draw line
            drawLine(guiGraphics, x1, z1, x2, z2, color);
        }
    }

    /**
     * Draw a simple line (Bresenham's algorithm simplified).
     */
    private void drawLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {
        // Endpoints are inclusive and there is one 1x1 fill per pixel, so cost grows with the
        // longer of dx and dy. Each step moves toward the end point, so the loop always reaches it
        // and stops.
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            guiGraphics.fill(x1, y1, x1 + 1, y1 + 1, color);

            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    /**
     * These colours must match the swatches in renderLegend. Any level outside 1 to 6 falls back
     * to grey.
     */
    private int getRiskColorInt(int level) {
        return switch (level) {
            case 1 -> 0xFF88FF88; // T - light green
            case 2 -> 0xFF006600; // MR - dark green
            case 3 -> 0xFFFFFF00; // S - yellow
            case 4 -> 0xFFFF8800; // E - orange
            case 5 -> 0xFFFF0000; // M - red
            case 6 -> 0xFFFF00FF; // H - magenta
            default -> 0xFF808080;
        };
    }

    /**
     * The swatches run from highest to lowest risk, at 22 px per entry.
     */
    private void renderLegend(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.drawString(this.font, "§7Legend:", x, y, 0xAAAAAA);
        int legendX = x + 45;

        guiGraphics.fill(legendX, y + 2, legendX + 8, y + 10, 0xFFFF00FF);
        guiGraphics.drawString(this.font, "§7H", legendX + 10, y, 0xAAAAAA);
        legendX += 22;

        guiGraphics.fill(legendX, y + 2, legendX + 8, y + 10, 0xFFFF0000);
        guiGraphics.drawString(this.font, "§7M", legendX + 10, y, 0xAAAAAA);
        legendX += 22;

        guiGraphics.fill(legendX, y + 2, legendX + 8, y + 10, 0xFFFF8800);
        guiGraphics.drawString(this.font, "§7E", legendX + 10, y, 0xAAAAAA);
        legendX += 22;

        guiGraphics.fill(legendX, y + 2, legendX + 8, y + 10, 0xFFFFFF00);
        guiGraphics.drawString(this.font, "§7S", legendX + 10, y, 0xAAAAAA);
        legendX += 22;

        guiGraphics.fill(legendX, y + 2, legendX + 8, y + 10, 0xFF006600);
        guiGraphics.drawString(this.font, "§7MR", legendX + 10, y, 0xAAAAAA);
        // Wider step after the two-letter label.
        legendX += 28;

        guiGraphics.fill(legendX, y + 2, legendX + 8, y + 10, 0xFF88FF88);
        guiGraphics.drawString(this.font, "§7T", legendX + 10, y, 0xAAAAAA);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open, so an outlook can expire and vanish
        // during viewing.
        return false;
    }
}
