/*
 * Lets a client user draw, select, edit and save convective risk polygons for one station and
 * outlook type, on a square top-down map centred on the station. init lays out the map and
 * buttons, then loads the starting polygons, storm markers read by reflection and nearby town
 * markers. render repaints the background risk cells, the boundary, the markers, the finished
 * polygons and the in-progress polygon every frame. Mouse handlers add vertices to
 * currentPolygonVertices, select polygons and drag their vertices, and each committed change to
 * drawnPolygons pushes a snapshot onto undoHistory. render also refreshes hoveredVertexIndex,
 * which mouseClicked reads to start a drag, and Save & Issue sends the whole list to the server in
 * one packet before returning to the parent screen.
 */
package com.norvirex.easaddon.spc.client;

import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.RiskPolygon;
import com.norvirex.easaddon.spc.data.SPCStationData;
import com.norvirex.easaddon.spc.network.SPCNetworkPackets;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.util.LogHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen for drawing convective outlooks on a map interface.
 * Allows users to create and edit risk level polygons.
 */
@OnlyIn(Dist.CLIENT)
public class OutlookDrawingScreen extends Screen {
    
    /**
     * Screen shown again by onClose, whether the user saves or cancels.
     */
    private final Screen parent;
    private final SPCStationData station;
    private final ConvectiveOutlook.OutlookType outlookType;
    /**
     * World origin of the map: worldToScreen places this block at (mapCenterX, mapCenterY), and
     * screenToWorld gives every new vertex this Y.
     */
    private final BlockPos stationPos;
    /**
     * Dimension key passed to every RiskPolygon built here, to the town lookup and to the save
     * packet.
     */
    private final String dimension;
    /**
     * Pixel centre of the square map, recomputed on each init so that drawing follows a window
     * resize.
     */
    private int mapCenterX;
    private int mapCenterY;
    /**
     * Side length of the square map in pixels, at least 200.
     */
    private int mapSize;
    private double mapScale; // Pixels per block
    /**
     * Radius in blocks of the station's area; it sets the map zoom, the marker search ranges, the
     * preset sizes and the background cell size.
     */
    private int jurisdictionRadius;
    
    // Drawing state
    private int selectedRiskLevel = 3;
    /**
     * Vertices of the polygon being drawn, in click order; it becomes a RiskPolygon only through
     * finishCurrentPolygon and is not part of undo history.
     */
    private List<BlockPos> currentPolygonVertices = new ArrayList<>();
    /**
     * Committed polygons, rendered, hit-tested and sent on save; undo and redo replace this
     * reference with a fresh copy of a snapshot.
     */
    private List<RiskPolygon> drawnPolygons = new ArrayList<>();
    /**
     * Snapshots of drawnPolygons, oldest first, capped at 50 by saveUndoState.
     */
    private List<List<RiskPolygon>> undoHistory = new ArrayList<>();
    /**
     * Position of the current snapshot in undoHistory; -1 means no snapshot has been taken yet,
     * and init uses that as its first-run flag.
     */
    private int undoIndex = -1;
    /**
     * Index of the editing polygon's vertex under the mouse, refreshed by renderVertexHandles each
     * frame; -1 when none.
     */
    private int hoveredVertexIndex = -1;
    /**
     * Vertex being dragged, set on a left click over a handle and reset to -1 on every mouse
     * release.
     */
    private int dragVertexIndex = -1;
    /**
     * Polygon selected for editing or deletion; it is drawn brighter with a white outline and
     * shows vertex handles.
     */
    private RiskPolygon editingPolygon = null;
    
    // Display options
    private boolean showStorms = true;
    /**
     * Display toggles flipped by the Storms and Towns buttons; they only skip drawing and do not
     * reload data.
     */
    private boolean showTowns = true;
    /**
     * When on, screenToWorld rounds each new or dragged vertex to a multiple of gridSize blocks.
     */
    private boolean snapToGrid = false;
    /**
     * Grid spacing in blocks used by snapping.
     */
    private int gridSize = 50;
    
    // Town data for rendering
    private List<TownMarker> townMarkers = new ArrayList<>();
    
    // Risk background data
    private Map<Long, Float> riskGrid = new HashMap<>();
    /**
     * Default background cell size in blocks; the risk-grid constructor overwrites it.
     */
    private int riskCellSize = 100;
    
    /**
     * A click or hover closer than this many pixels to the first vertex of a polygon with three or
     * more vertices closes that polygon.
     */
    private static final int SNAP_THRESHOLD_PIXELS = 12; // Pixel threshold for snapping to first vertex
    
    /**
     * Town data copied out of TownManager by loadTownData so render does not query it every frame;
     * coordinates are world X and Z in blocks.
     */
    private static class TownMarker {
        double worldX;
        double worldZ;
        String name;
        int radius;
        boolean isNWS;
    }
    
    /**
     * Opens with no initial polygons; loadExistingPolygons later pulls them from the station's
     * stored outlook, if any.
     */
    public OutlookDrawingScreen(Screen parent, SPCStationData station, ConvectiveOutlook.OutlookType outlookType) {
        super(Component.literal("Draw " + outlookType.name() + " Outlook"));
        this.parent = parent;
        this.station = station;
        this.outlookType = outlookType;
        this.stationPos = station.getStationPos();
        this.dimension = station.getDimension();
        this.jurisdictionRadius = station.getJurisdictionRadius();
    }
    
    /**
     * Starts from the given polygons, which take precedence over the station's stored outlook
     * because loadExistingPolygons returns early on a non-empty list; a null list behaves like the
     * first constructor.
     */
    public OutlookDrawingScreen(Screen parent, SPCStationData station, ConvectiveOutlook.OutlookType outlookType, List<RiskPolygon> existingPolygons) {
        super(Component.literal("Draw " + outlookType.name() + " Outlook"));
        this.parent = parent;
        this.station = station;
        this.outlookType = outlookType;
        this.stationPos = station.getStationPos();
        this.dimension = station.getDimension();
        this.jurisdictionRadius = station.getJurisdictionRadius();
        // Start with the passed polygons
        if (existingPolygons != null) {
            drawnPolygons.addAll(existingPolygons);
        }
    }
    
    /**
     * Like the previous constructor, but also takes a background risk grid keyed by packed
     * BlockPos longs; the map is copied, so Clr BG never clears the caller's map.
     */
    public OutlookDrawingScreen(Screen parent, SPCStationData station, ConvectiveOutlook.OutlookType outlookType, 
            List<RiskPolygon> existingPolygons, Map<Long, Float> riskGrid) {
        super(Component.literal("Draw " + outlookType.name() + " Outlook"));
        this.parent = parent;
        this.station = station;
        this.outlookType = outlookType;
        this.stationPos = station.getStationPos();
        this.dimension = station.getDimension();
        this.jurisdictionRadius = station.getJurisdictionRadius();
        if (existingPolygons != null) {
            drawnPolygons.addAll(existingPolygons);
        }
        // Cell size is a tenth of the radius, clamped to 10..100
        this.riskCellSize = Math.max(10, Math.min(100, jurisdictionRadius / 10));
        // A null or empty grid keeps the field's empty default, and renderRiskBackground then
        // draws nothing.
        if (riskGrid != null && !riskGrid.isEmpty()) {
            this.riskGrid = new HashMap<>(riskGrid);
        }
    }
    
    @Override
    protected void init() {
        // Minecraft runs init again after every window resize. Each pass recomputes the layout
        // and reloads storm and town markers. Polygons and the first undo snapshot load only once.
        super.init();
        
        // Calculate layout with responsive sizing
        int minRightPanelWidth = 150;
        // The right panel takes a quarter of the usable width, kept between 150 and 180 pixels;
        // for a width of 854, (854 - 40) / 4 = 203 is capped to 180.
        int rightPanelWidth = Math.max(minRightPanelWidth, Math.min(180, (width - 40) / 4));
        
        // The map is square, limited by the width left of the panel and by the height minus top
        // and bottom margins; at 854x480 with a 180 panel that is min(634, 400) = 400.
        mapSize = Math.min(width - rightPanelWidth - 40, height - 80);
        mapSize = Math.max(200, mapSize); // Minimum map size
        // The left edge sits 20 pixels in and the top 40 pixels down, so with mapSize 400 the
        // centre is (220, 240).
        mapCenterX = 20 + mapSize / 2;
        mapCenterY = 40 + mapSize / 2;
        
        // The map shows 1.5x the jurisdiction radius in each direction
        // Scale = mapSize / (jurisdictionRadius * 3)
        int bufferRadius = (int)(jurisdictionRadius * 1.5);
        // Example: radius 1000 gives bufferRadius 1500 and mapScale 400 / 3000, about 0.133 pixels
        // per block, so the boundary circle spans 2/3 of the half-width.
        mapScale = (double) mapSize / (bufferRadius * 2);
        
        LogHelper.info("OutlookDrawingScreen.init() - jurisdictionRadius={}, stationPos={}, riskGrid.size={}", 
            jurisdictionRadius, stationPos, riskGrid.size());
        
        // Load existing polygons
        if (undoIndex < 0) {
            // Guarded by the first-run flag so that a resize does not re-add the station's
            // polygons on top of the user's edits.
            loadExistingPolygons();
        }
        
        // Load storm and town data
        loadStormData();
        // Markers are reloaded on every init, so a resize also picks up moved storms; both loaders
        // clear their lists first.
        loadTownData();
        
        // Save initial undo state
        if (undoIndex < 0) {
            // The first snapshot holds the starting polygons, giving undo a floor it cannot go
            // past, because undo requires undoIndex > 0.
            saveUndoState();
        }
        
        // Calculate button layout to fit within right panel
        int rightPanelX = mapCenterX + mapSize / 2 + 15;
        // Buttons start below the title and the selected-level label, and the bottom 25 pixels are
        // left for Save & Issue.
        int availableHeight = height - 90; // Account for top and bottom margins
        int totalButtonSections = 7; // Risk levels(6 buttons), actions, undo/redo, presets, display toggles, snap controls, clear/save
        // Example: at height 480 the available height is 390, so sectionHeight = max(18, 55) = 55
        // and btnHeight = min(18, 51) = 18; buttons are at most 18 pixels tall.
        int sectionHeight = Math.max(18, availableHeight / totalButtonSections);
        int btnHeight = Math.min(18, sectionHeight - 4);
        // Two small buttons plus their 5-pixel gap fill the panel; for a 180 panel, smallBtnWidth
        // = 85 and 85 + 5 + 85 = 175.
        int smallBtnWidth = Math.max(50, (rightPanelWidth - 10) / 2);
        int fullBtnWidth = Math.min(125, rightPanelWidth - 5);
        // Running Y cursor: a 2-pixel gap is added between rows of one group and an 8-pixel gap
        // between groups.
        int btnY = 45;
        
        // Risk level buttons (two columns, three rows)
        addRenderableWidget(Button.builder(Component.literal("TSTM"), btn -> selectedRiskLevel = 1)
            .bounds(rightPanelX, btnY, smallBtnWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("MRGL"), btn -> selectedRiskLevel = 2)
            .bounds(rightPanelX + smallBtnWidth + 5, btnY, smallBtnWidth, btnHeight).build());
        btnY += btnHeight + 2;
        addRenderableWidget(Button.builder(Component.literal("SLGT"), btn -> selectedRiskLevel = 3)
            .bounds(rightPanelX, btnY, smallBtnWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("ENH"), btn -> selectedRiskLevel = 4)
            .bounds(rightPanelX + smallBtnWidth + 5, btnY, smallBtnWidth, btnHeight).build());
        btnY += btnHeight + 2;
        addRenderableWidget(Button.builder(Component.literal("MDT"), btn -> selectedRiskLevel = 5)
            .bounds(rightPanelX, btnY, smallBtnWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("HIGH"), btn -> selectedRiskLevel = 6)
            .bounds(rightPanelX + smallBtnWidth + 5, btnY, smallBtnWidth, btnHeight).build());
        
        // A larger gap separates the risk-level grid from the editing buttons.
        btnY += btnHeight + 8;
        
        // Edit mode buttons
        addRenderableWidget(Button.builder(Component.literal("Finish Poly"), btn -> finishCurrentPolygon())
            .bounds(rightPanelX, btnY, fullBtnWidth, btnHeight).build());
        btnY += btnHeight + 2;
        
        addRenderableWidget(Button.builder(Component.literal("Clear"), btn -> clearCurrentPolygon())
            .bounds(rightPanelX, btnY, smallBtnWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Delete"), btn -> deleteSelectedPolygon())
            .bounds(rightPanelX + smallBtnWidth + 5, btnY, smallBtnWidth, btnHeight).build());
        
        btnY += btnHeight + 8;
        
        // Undo/Redo
        addRenderableWidget(Button.builder(Component.literal("Undo"), btn -> undo())
            .bounds(rightPanelX, btnY, smallBtnWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Redo"), btn -> redo())
            .bounds(rightPanelX + smallBtnWidth + 5, btnY, smallBtnWidth, btnHeight).build());
        
        btnY += btnHeight + 8;
        
        // Preset templates
        addRenderableWidget(Button.builder(Component.literal("Circle"), btn -> createCirclePreset())
            .bounds(rightPanelX, btnY, smallBtnWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Rect"), btn -> createRectanglePreset())
            .bounds(rightPanelX + smallBtnWidth + 5, btnY, smallBtnWidth, btnHeight).build());
        
        btnY += btnHeight + 8;
        
        // Display options
        addRenderableWidget(Button.builder(Component.literal("Storms"), btn -> showStorms = !showStorms)
            .bounds(rightPanelX, btnY, smallBtnWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Towns"), btn -> showTowns = !showTowns)
            .bounds(rightPanelX + smallBtnWidth + 5, btnY, smallBtnWidth, btnHeight).build());
        
        btnY += btnHeight + 2;
        
        // Snap controls
        addRenderableWidget(Button.builder(Component.literal("Snap"), btn -> snapToGrid = !snapToGrid)
            .bounds(rightPanelX, btnY, smallBtnWidth, btnHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Clr BG"), btn -> clearRiskBackground())
            .bounds(rightPanelX + smallBtnWidth + 5, btnY, smallBtnWidth, btnHeight).build());
        
        btnY += btnHeight + 2;
        
        // Clear All button (on its own row due to width)
        addRenderableWidget(Button.builder(Component.literal("Clear All"), btn -> {
                // Also drops any in-progress vertices, the selection and drag state, so no handle
                // index refers to a deleted polygon.
                drawnPolygons.clear();
                currentPolygonVertices.clear();
                editingPolygon = null;
                hoveredVertexIndex = -1;
                dragVertexIndex = -1;
                // Clearing is recorded as one snapshot, so a single Undo restores every polygon.
                saveUndoState();
            })
            .bounds(rightPanelX, btnY, fullBtnWidth, btnHeight).build());
        
        // Save and Cancel at the bottom with guaranteed space
        int bottomY = height - 25;
        // Anchored to the window bottom rather than to btnY, so it stays reachable whatever the
        // height of the stacked groups.
        addRenderableWidget(Button.builder(Component.literal("Save & Issue"), btn -> saveOutlook())
            .bounds(rightPanelX, bottomY, fullBtnWidth, btnHeight).build());
        // Cancel sits one button height plus 4 pixels above Save and discards edits by returning
        // to the parent without sending anything.
        addRenderableWidget(Button.builder(Component.literal("Cancel"), btn -> onClose())
            .bounds(rightPanelX, bottomY - btnHeight - 4, fullBtnWidth, btnHeight).build());
    }
    
    /**
     * Fills drawnPolygons from the station's stored outlook of this type, but only when no
     * polygons came in through a constructor.
     */
    private void loadExistingPolygons() {
        // If polygons were already passed via constructor, don't overwrite them
        if (!drawnPolygons.isEmpty()) {
            return;
        }
        
        // Only load from station if no polygons were provided
        ConvectiveOutlook existing = station.getOutlook(outlookType);
        if (existing != null) {
            drawnPolygons.addAll(existing.getRiskPolygons());
        }
    }
    
    /**
     * Rebuilds stormMarkers from a weather handler found by reflection through a class looked up
     * by name, keyed by the client level's dimension. Any reflective failure is caught and logged
     * at debug level; markers added before the failure stay in the list.
     */
    private void loadStormData() {
        // Clear existing storms before loading new data
        stormMarkers.clear();
        
        try {
            // With no client level there is no dimension key to look up, so the list stays empty.
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            
            // Access GameBusEvents.MANAGERS via reflection
            Class<?> gbeClass = Class.forName("dev.protomanly.pmweather.event.GameBusEvents");
            Field managersField = gbeClass.getField("MANAGERS");
            Map<?, ?> managers = (Map<?, ?>) managersField.get(null);
            
            // The MANAGERS map is read as a static field, hence get(null), and is indexed by the
            // level's dimension key.
            Object handler = managers.get(mc.level.dimension());
            if (handler == null) {
                return;
            }
            
            // Get storms using reflection
            Method getStorms = handler.getClass().getMethod("getStorms");
            List<?> storms = (List<?>) getStorms.invoke(handler);
            
            // Storms are gathered out to twice the radius, which is beyond the 1.5x radius the map
            // shows; renderStorms drops those outside the square.
            double checkRange = jurisdictionRadius * 2.0;
            for (Object storm : storms) {
                Vec3 pos = (Vec3) storm.getClass().getField("position").get(storm);
                
                // Check if within range
                double dx = pos.x - stationPos.getX();
                double dz = pos.z - stationPos.getZ();
                // Squared distances are compared to avoid a square root; for radius 1000 a storm
                // 1800 blocks away passes, because 1800² ≤ 2000².
                if (dx * dx + dz * dz <= checkRange * checkRange) {
                    StormMarker marker = new StormMarker();
                    marker.worldX = pos.x;
                    marker.worldZ = pos.z;
                    
                    // Access storm fields via reflection - map the storm type to its shader id
                    Object stormType = storm.getClass().getField("stormType").get(storm);
                    // The storm type object is reduced to an int, which renderStorms compares with
                    // 0 and 1 to pick a colour.
                    marker.type = getStormTypeShaderId(stormType);
                    marker.stage = storm.getClass().getField("stage").getInt(storm);
                    marker.windspeed = storm.getClass().getField("windspeed").getInt(storm);
                    marker.id = storm.getClass().getField("ID").getLong(storm);
                    
                    stormMarkers.add(marker);
                }
            }
        } catch (Exception e) {
            // Failures are only logged at debug level, so the screen still opens, with no storms
            // shown.
            LogHelper.debug("Could not load storm data: {}", e.getMessage());
        }
    }
    
    /**
     * Helper to get shader ID from storm type object
     */
    private static int getStormTypeShaderId(Object stormTypeObj) {
        // Returns the int from the object's public getShaderId method, or -1 for a null object or
        // any reflection or cast failure; -1 then falls to the default yellow style in
        // renderStorms.
        if (stormTypeObj == null) return -1;
        try {
            // Try to call getShaderId() method
            Method getShaderId = stormTypeObj.getClass().getMethod("getShaderId");
            // The reflective call returns an Object, which is unboxed through the Integer cast; a
            // non-Integer result throws and yields -1.
            return (Integer) getShaderId.invoke(stormTypeObj);
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Rebuilds townMarkers from TownManager with the towns of this dimension whose centre lies
     * within 1.5x the jurisdiction radius of the station.
     */
    private void loadTownData() {
        townMarkers.clear();
        try {
            TownManager tm = TownManager.getInstance();
            // Get towns in this dimension
            for (Town town : tm.getTownsInDimension(dimension)) {
                BlockPos center = town.getCenterPos();
                
                // Check if within range
                double dx = center.getX() - stationPos.getX();
                double dz = center.getZ() - stationPos.getZ();
                // 1.5x the radius equals the half-width the map shows, but the check is a circle,
                // so towns in the square's corners are left out.
                double checkRange = jurisdictionRadius * 1.5;
                if (dx * dx + dz * dz <= checkRange * checkRange) {
                    TownMarker marker = new TownMarker();
                    marker.worldX = center.getX();
                    marker.worldZ = center.getZ();
                    marker.name = town.getName();
                    marker.radius = town.getRadius();
                    // The NWS flag selects the cyan marker colour in renderTowns instead of
                    // yellow.
                    marker.isNWS = town.isNWSOffice();
                    
                    townMarkers.add(marker);
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop; towns added before it stay in the list.
            LogHelper.debug("Could not load town data: {}", e.getMessage());
        }
    }
    
    // Override to do nothing - prevents the default screen background
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Do nothing
    }
    
    /**
     * Draws in back-to-front order, since each later fill paints over earlier ones: map base, risk
     * cells, border and station cross, boundary circle, towns, storms, polygons, in-progress
     * polygon, handles, snap ring, then text and buttons.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Calls the empty override, so nothing is drawn behind the screen and the world stays
        // visible around the map.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        
        // Render map background
        renderMapBackground(guiGraphics);
    
        // Render risk background
        renderRiskBackground(guiGraphics);

        // Render map overlay elements (border, station marker)
        renderMapOverlay(guiGraphics);
        
        // Render jurisdiction boundary
        renderJurisdictionBoundary(guiGraphics);
        
        // Render towns
        if (showTowns) {
            renderTowns(guiGraphics);
        }
    
        // Render storms
        if (showStorms) {
            renderStorms(guiGraphics);
        }
        
        // Render existing polygons (from lowest to highest risk)
        renderPolygons(guiGraphics);
        
        // Render current polygon being drawn
        renderCurrentPolygon(guiGraphics, mouseX, mouseY);
        
        // Render vertex handles for editing
        renderVertexHandles(guiGraphics, mouseX, mouseY);
        
        // Render snap indicator
        renderSnapIndicator(guiGraphics, mouseX, mouseY);
        
        // Render title
        guiGraphics.drawCenteredString(font, title, mapCenterX, 10, 0xFFFFFFFF);
        
        // Render underline below the title
        guiGraphics.fill(mapCenterX - 110, 22, mapCenterX + 110, 24, 0xFFFF9000);
        
        // Render controls info
        int infoX = mapCenterX + mapSize / 2 + 15;
        // The selected-level label sits above the button column, which starts at y = 45.
        int infoY = 30;
        // Concatenates the style string that RiskPolygon returns for the level with the level's
        // name.
        guiGraphics.drawString(font, "Selected: " + 
            RiskPolygon.getRiskColor(selectedRiskLevel) + RiskPolygon.getRiskName(selectedRiskLevel), 
            infoX, infoY, 0xFFFFFF, false);
        
        // Render legend
        int mapLeft = mapCenterX - mapSize / 2;
        // The legend's six lines occupy legendY + 12 through legendY + 72, just above the bottom
        // of the window.
        int legendY = height - 100;
        guiGraphics.drawString(font, "Legend:", mapLeft, legendY, 0xFFFFFF, false);
        guiGraphics.drawString(font, "§a█ TSTM", mapLeft, legendY + 12, 0xFFFFFF, false);
        guiGraphics.drawString(font, "§2█ MRGL", mapLeft, legendY + 24, 0xFFFFFF, false);
        guiGraphics.drawString(font, "§e█ SLGT", mapLeft, legendY + 36, 0xFFFFFF, false);
        guiGraphics.drawString(font, "§6█ ENH", mapLeft, legendY + 48, 0xFFFFFF, false);
        guiGraphics.drawString(font, "§c█ MDT", mapLeft, legendY + 60, 0xFFFFFF, false);
        guiGraphics.drawString(font, "§d█ HIGH", mapLeft, legendY + 72, 0xFFFFFF, false);
        
        // Show vertex count and polygon count
        guiGraphics.drawString(font, "Vertices: " + currentPolygonVertices.size(), mapLeft, legendY - 25, 0xAAAAAA, false);
        // Counts of in-progress vertices and committed polygons sit just above the legend.
        guiGraphics.drawString(font, "Polygons: " + drawnPolygons.size(), mapLeft, legendY - 13, 0xAAAAAA, false);
        
        // DEBUG: Show risk grid status
        int nonZeroCount = 0;
        // Scans every grid value each frame to report how many are positive and the largest one.
        float maxRisk = 0;
        for (Float v : riskGrid.values()) {
            if (v > 0) nonZeroCount++;
            if (v > maxRisk) maxRisk = v;
        }
        // Printed at y = 55, inside the map area, over the background cells.
        guiGraphics.drawString(font, "RiskGrid: " + riskGrid.size() + " pts, " + nonZeroCount + " nonzero, max=" + String.format("%.2f", maxRisk), mapLeft, 55, 0xFF00FF, false);
        // Show radius, cell size and map scale
        int actualCellSize = Math.max(5, jurisdictionRadius / 10);
        // The cell value shown is computed here as a tenth of the radius, at least 5, alongside
        // the current pixels-per-block scale.
        guiGraphics.drawString(font, "JRadius=" + jurisdictionRadius + " cell=" + actualCellSize + " scale=" + String.format("%.2f", mapScale), mapLeft, 67, 0xFF00FF, false);
        
        // Show snap to grid status
        if (snapToGrid) {
            // Shown only while snapping is on; there is no "off" text.
            guiGraphics.drawString(font, "§aSnap: ON", mapLeft, 40, 0x00FF00, false);
        }
        
        // Called last, so the buttons are drawn over everything else.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Fills the square map area dark before any other map layer; renderMapOverlay adds the border
     * later so that risk cells cannot cover it.
     */
    private void renderMapBackground(GuiGraphics guiGraphics) {
        // Draw dark background for map area
        int x1 = mapCenterX - mapSize / 2;
        int y1 = mapCenterY - mapSize / 2;
        int x2 = mapCenterX + mapSize / 2;
        int y2 = mapCenterY + mapSize / 2;
        
        // mapSize / 2 is integer division, so an odd mapSize leaves a square one pixel narrower
        // than mapSize.
        guiGraphics.fill(x1, y1, x2, y2, 0xFF1A1A1A);
    }
    
    /**
     * Renders overlay elements on top of the map background: border and station marker.
     */
    private void renderMapOverlay(GuiGraphics guiGraphics) {
        // Same bounds as renderMapBackground; this layer is drawn after the risk cells so the
        // border and station cross stay visible.
        int x1 = mapCenterX - mapSize / 2;
        int y1 = mapCenterY - mapSize / 2;
        int x2 = mapCenterX + mapSize / 2;
        int y2 = mapCenterY + mapSize / 2;
        
        // Draw border
        guiGraphics.fill(x1, y1, x1 + 1, y2, 0xFF404040); // Left
        // Each edge is a one-pixel-wide strip inside the square's bounds.
        guiGraphics.fill(x2 - 1, y1, x2, y2, 0xFF404040); // Right
        guiGraphics.fill(x1, y1, x2, y1 + 1, 0xFF404040); // Top
        guiGraphics.fill(x1, y2 - 1, x2, y2, 0xFF404040); // Bottom
        
        // Draw station marker at center
        guiGraphics.fill(mapCenterX - 3, mapCenterY - 1, mapCenterX + 3, mapCenterY + 1, 0xFFFFFFFF);
        // Two crossing bars, 6x2 and 2x6 pixels, mark the station at the exact map centre.
        guiGraphics.fill(mapCenterX - 1, mapCenterY - 3, mapCenterX + 1, mapCenterY + 3, 0xFFFFFFFF);
    }
    
    /**
     * Approximates the jurisdiction circle with 48 straight segments, whose radius in pixels is
     * jurisdictionRadius * mapScale around the map centre.
     */
    private void renderJurisdictionBoundary(GuiGraphics guiGraphics) {
        // Draw a circle representing the jurisdiction boundary
        int segments = 48;
        
        // Each segment joins the points at angles i and i+1 of 48 equal steps; the last one ends
        // at 2π, closing the circle.
        for (int i = 0; i < segments; i++) {
            double angle1 = 2 * Math.PI * i / segments;
            double angle2 = 2 * Math.PI * (i + 1) / segments;
            
            // Cosine maps to screen X and sine to screen Y, the same axis order worldToScreen uses
            // for world X and Z; the (int) casts truncate toward zero.
            int x1 = mapCenterX + (int) (Math.cos(angle1) * jurisdictionRadius * mapScale);
            int y1 = mapCenterY + (int) (Math.sin(angle1) * jurisdictionRadius * mapScale);
            int x2 = mapCenterX + (int) (Math.cos(angle2) * jurisdictionRadius * mapScale);
            int y2 = mapCenterY + (int) (Math.sin(angle2) * jurisdictionRadius * mapScale);
            
            // Each segment is drawn pixel by pixel through drawLine.
            drawLine(guiGraphics, x1, y1, x2, y2, 0xFF4080FF); // Blue line
        }
    }
    
    /**
     * Draws each town inside the map square as a 5x5 square, plus a 24-segment circle for its
     * radius when that radius would exceed 5 pixels.
     */
    private void renderTowns(GuiGraphics guiGraphics) {
        for (TownMarker town : townMarkers) {
            // Convert world coordinates to screen coordinates
            int[] screenPos = worldToScreen(town.worldX, town.worldZ);
            // Positions come from worldToScreen and can fall outside the square, so the bounds
            // test follows; the test is inclusive on all four edges.
            int x = screenPos[0];
            int y = screenPos[1];
            
            // Check if within map bounds
            if (x >= mapCenterX - mapSize / 2 && x <= mapCenterX + mapSize / 2 &&
                y >= mapCenterY - mapSize / 2 && y <= mapCenterY + mapSize / 2) {
                
                // Draw town marker
                int color = town.isNWS ? 0xFF00FFFF : 0xFFFFFF00; // Cyan for NWS, yellow for towns
                // Spans x - 2 to x + 3 because fill's end bound is exclusive, giving a 5-pixel
                // square centred on the town.
                guiGraphics.fill(x - 2, y - 2, x + 3, y + 3, color);
                
                // Draw radius circle
                int radiusPixels = (int) (town.radius * mapScale);
                // Small radii are skipped; at scale 0.133, a town radius of at least 45 blocks
                // gives 6 pixels and gets a circle.
                if (radiusPixels > 5) {
                    // Draw small circle around town
                    int segments = 24;
                    // The circle is centred on the marker but not clipped, so a town near the edge
                    // can draw past the map border.
                    for (int i = 0; i < segments; i++) {
                        double angle1 = 2 * Math.PI * i / segments;
                        double angle2 = 2 * Math.PI * (i + 1) / segments;
                        
                        // Uses the same angle stepping as renderJurisdictionBoundary, scaled by
                        // the town's pixel radius.
                        int tx1 = x + (int) (Math.cos(angle1) * radiusPixels);
                        int ty1 = y + (int) (Math.sin(angle1) * radiusPixels);
                        int tx2 = x + (int) (Math.cos(angle2) * radiusPixels);
                        int ty2 = y + (int) (Math.sin(angle2) * radiusPixels);
                        
                        drawLine(guiGraphics, tx1, ty1, tx2, ty2, 0x80FFFF00);
                    }
                }
            }
        }
    }
    
    /**
     * Draws each storm inside the map square as a filled square whose colour and half-size depend
     * on its type id and stage.
     */
    private void renderStorms(GuiGraphics guiGraphics) {
        for (StormMarker storm : stormMarkers) {
            // Convert world coordinates to screen coordinates
            int[] screenPos = worldToScreen(storm.worldX, storm.worldZ);
            int x = screenPos[0];
            int y = screenPos[1];
            
            // Check if within map bounds
            if (x >= mapCenterX - mapSize / 2 && x <= mapCenterX + mapSize / 2 &&
                y >= mapCenterY - mapSize / 2 && y <= mapCenterY + mapSize / 2) {
                
                // Draw storm icon based on type/stage
                int color;
                int size;
                
                // Checks run from the highest stage down: type 0 at stage 3 or more is red, at
                // stage 2 orange, type 1 green, and anything else, including the -1 fallback,
                // yellow.
                if (storm.type == 0 && storm.stage >= 3) {
                    color = 0xFFFF0000; // Red
                    size = 5;
                } else if (storm.type == 0 && storm.stage >= 2) {
                    color = 0xFFFF8800; // Orange
                    size = 4;
                } else if (storm.type == 1) {
                    color = 0xFF00FF00; // Green
                    size = 4;
                } else {
                    color = 0xFFFFFF00; // Yellow
                    size = 3;
                }
                
                // size is a half-width: a size-5 storm covers a 10x10 square, x - 5 to x + 5.
                guiGraphics.fill(x - size, y - size, x + size, y + size, color);
            }
        }
    }
    
    /**
     * Layers polygons by risk level so that higher levels paint over lower ones where they
     * overlap; within one level, list order decides.
     */
    private void renderPolygons(GuiGraphics guiGraphics) {
        // Render from lowest to highest risk
        for (int level = 1; level <= 6; level++) {
            // The list is scanned once per level, six passes in all; a polygon whose level is
            // outside 1..6 is never drawn here.
            for (RiskPolygon polygon : drawnPolygons) {
                if (polygon.getRiskLevel() == level) {
                    // Identity comparison with editingPolygon selects the highlighted style.
                    renderFilledPolygon(guiGraphics, polygon, polygon == editingPolygon);
                }
            }
        }
    }
    
    /**
     * Fills a committed polygon with its level's translucent colour and outlines every edge,
     * including the closing edge from the last vertex to the first.
     */
    private void renderFilledPolygon(GuiGraphics guiGraphics, RiskPolygon polygon, boolean selected) {
        List<BlockPos> vertices = polygon.getVertices();
        // Polygons with fewer than three vertices have no area and are skipped entirely.
        if (vertices.size() < 3) return;
        
        int color = getRiskFillColor(polygon.getRiskLevel());
        // Keeps the RGB of the fill and replaces its alpha with 0xA0, so a selected level-3
        // polygon goes from 0x40FFFF00 to 0xA0FFFF00.
        if (selected) {
            // Make selected polygon brighter
            color = (color & 0x00FFFFFF) | 0xA0000000;
        }
        
        // Convert vertices to screen coordinates
        int[] xPoints = new int[vertices.size()];
        // Screen coordinates are computed once and shared by the fill and the outline.
        int[] yPoints = new int[vertices.size()];
        
        // Each vertex's world X and Z go through worldToScreen; Y is ignored.
        for (int i = 0; i < vertices.size(); i++) {
            BlockPos v = vertices.get(i);
            int[] screen = worldToScreen(v.getX(), v.getZ());
            xPoints[i] = screen[0];
            yPoints[i] = screen[1];
        }
        
        // Simple polygon fill using scanline algorithm
        fillPolygon(guiGraphics, xPoints, yPoints, color);
        
        // Draw outline
        int outlineColor = selected ? 0xFFFFFFFF : getRiskOutlineColor(polygon.getRiskLevel());
        // The outline is white for the selected polygon and the level's opaque colour otherwise.
        for (int i = 0; i < vertices.size(); i++) {
            // The modulo wraps the last index back to 0, which draws the closing edge.
            int next = (i + 1) % vertices.size();
            drawLine(guiGraphics, xPoints[i], yPoints[i], xPoints[next], yPoints[next], outlineColor);
        }
    }
    
    /**
     * Draws the in-progress polygon in the selected level's fill colour, its open edges in white,
     * a rubber-band line to the mouse and a marker on each vertex.
     */
    private void renderCurrentPolygon(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Nothing is drawn until the first vertex has been placed.
        if (currentPolygonVertices.isEmpty()) return;
        
        // Uses selectedRiskLevel at the moment of drawing, so changing the level mid-draw
        // recolours the preview, and the polygon is committed with that level.
        int color = getRiskFillColor(selectedRiskLevel);
        
        // Convert vertices to screen coordinates
        int[] xPoints = new int[currentPolygonVertices.size()];
        int[] yPoints = new int[currentPolygonVertices.size()];
        
        for (int i = 0; i < currentPolygonVertices.size(); i++) {
            BlockPos v = currentPolygonVertices.get(i);
            int[] screen = worldToScreen(v.getX(), v.getZ());
            xPoints[i] = screen[0];
            yPoints[i] = screen[1];
        }
        
        // Fill polygon if we have enough vertices
        if (currentPolygonVertices.size() >= 3) {
            // The fill starts at three vertices and is closed implicitly by fillPolygon's
            // wrap-around, while the white outline below stays open.
            fillPolygon(guiGraphics, xPoints, yPoints, color);
        }
        
        // Draw lines connecting vertices
        for (int i = 0; i < currentPolygonVertices.size() - 1; i++) {
            // Joins consecutive vertices only; no line is drawn from the last vertex back to the
            // first.
            drawLine(guiGraphics, xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1], 0xFFFFFFFF);
        }
        
        // Draw line from last vertex to mouse position
        if (currentPolygonVertices.size() > 0 && isMouseInMap(mouseX, mouseY)) {
            // The rubber-band line appears only while the mouse is over the map, and at half
            // alpha.
            int lastIdx = currentPolygonVertices.size() - 1;
            // Ends at the raw mouse position, not at the snapped world point a click would add.
            drawLine(guiGraphics, xPoints[lastIdx], yPoints[lastIdx], mouseX, mouseY, 0x80FFFFFF);
        }
        
        // Draw vertex markers
        for (int i = 0; i < currentPolygonVertices.size(); i++) {
            // Spans -3 to +4 because fill's end bound is exclusive, giving a 7x7 marker centred on
            // the vertex.
            guiGraphics.fill(xPoints[i] - 3, yPoints[i] - 3, xPoints[i] + 4, yPoints[i] + 4, 0xFFFFFFFF);
        }
    }
    
    /**
     * Draws the selected polygon's vertex handles and, as a side effect, records which handle the
     * mouse is over for mouseClicked.
     */
    private void renderVertexHandles(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (editingPolygon == null) return;
        
        List<BlockPos> vertices = editingPolygon.getVertices();
        // Reset every frame, so a click reads the hover state from the last frame rendered.
        hoveredVertexIndex = -1;
        
        // When handles overlap, the highest index within range wins, because later matches
        // overwrite earlier ones.
        for (int i = 0; i < vertices.size(); i++) {
            BlockPos v = vertices.get(i);
            int[] screen = worldToScreen(v.getX(), v.getZ());
            
            int dx = mouseX - screen[0];
            int dy = mouseY - screen[1];
            // A squared distance below 36 means the mouse is within 6 pixels of the vertex.
            boolean hovered = dx * dx + dy * dy < 36;
            
            if (hovered) {
                // A hovered handle grows from 9x9 to 11x11 pixels and turns yellow.
                hoveredVertexIndex = i;
                guiGraphics.fill(screen[0] - 5, screen[1] - 5, screen[0] + 6, screen[1] + 6, 0xFFFFFF00);
            } else {
                guiGraphics.fill(screen[0] - 4, screen[1] - 4, screen[0] + 5, screen[1] + 5, 0xFFFFFFFF);
            }
        }
    }
    
    // Scanline polygon fill built from one-pixel-high rectangle fills
    private void fillPolygon(GuiGraphics guiGraphics, int[] xPoints, int[] yPoints, int color) {
        // Fills the polygon by even-odd scanlines: for each row it collects the X crossings of all
        // edges, sorts them and fills between pairs.
        if (xPoints.length < 3) return;
        
        // Find bounding box
        int minY = Integer.MAX_VALUE;
        // The vertical extent bounds the scan; rows outside minY..maxY cannot cross any edge.
        int maxY = Integer.MIN_VALUE;
        for (int y : yPoints) {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        
        // Scan each horizontal line
        for (int y = minY; y <= maxY; y++) {
            // Find intersections with polygon edges
            List<Integer> intersections = new ArrayList<>();
            // Intersections are recomputed for every row from all n edges, so the cost grows with
            // height times vertex count.
            int n = xPoints.length;
            // Each edge runs from vertex i to vertex j = i + 1, with the last wrapping to vertex
            // 0.
            for (int i = 0; i < n; i++) {
                // The half-open test below counts the lower end of an edge but not the upper, so a
                // vertex shared by two edges is counted once, and horizontal edges, where y1
                // equals y2, never match and never divide by zero.
                int j = (i + 1) % n;
                int y1 = yPoints[i];
                int y2 = yPoints[j];
                
                // Check if edge crosses this scanline
                if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                    int x1 = xPoints[i];
                    int x2 = xPoints[j];
                    // Calculate x coordinate at this y
                    int xIntersect = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                    // Integer interpolation truncates toward zero; for the edge (0,0)→(10,10) on
                    // row 5, x = 0 + 5 * 10 / 10 = 5.
                    intersections.add(xIntersect);
                }
            }
            
            // Sort intersections
            Collections.sort(intersections);
            
            // Fill between pairs of intersections
            for (int i = 0; i + 1 < intersections.size(); i += 2) {
                // After sorting, crossings pair up as inside spans; for a square from x 10 to 30
                // every row yields [10, 30] and fills x 10 to 29.
                int startX = intersections.get(i);
                int endX = intersections.get(i + 1);
                // Each span is a one-pixel-high fill, with endX exclusive.
                guiGraphics.fill(startX, y, endX, y + 1, color);
            }
        }
    }
    
    /**
     * Integer Bresenham line, plotting every pixel from (x1, y1) to (x2, y2) inclusive with one
     * one-pixel fill each.
     */
    private void drawLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {
        // Simple pixel-by-pixel line drawing
        int dx = Math.abs(x2 - x1);
        // sx and sy step toward the end point; err tracks the error between the ideal line and the
        // plotted pixels.
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // Example (0,0)→(3,1): dx = 3, dy = 1, err = 2, and the loop plots (0,0), (1,0), (2,1),
        // (3,1).
        int err = dx - dy;
        
        // Ends exactly at the end point, because every step moves x, y or both toward it.
        while (true) {
            // The start point is plotted before the end test, so a zero-length line still draws
            // one pixel.
            guiGraphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            // When doubled error exceeds -dy, the line has moved far enough horizontally to step
            // x.
            if (e2 > -dy) {
                err -= dy;
                x1 += sx;
            }
            // When doubled error is below dx, it steps y; on diagonal steps both branches run.
            if (e2 < dx) {
                err += dx;
                y1 += sy;
            }
        }
    }
    
    /**
     * Fill colours per risk level 1..6 with alpha 0x40, about a quarter opacity, so overlaps and
     * the background stay visible; other levels get grey.
     */
    private int getRiskFillColor(int level) {
        // Semi-transparent fill colors
        return switch (level) {
            // Each level's RGB matches its outline colour in getRiskOutlineColor, differing only
            // in alpha.
            case 1 -> 0x4055FF55;
            case 2 -> 0x4000AA00;
            case 3 -> 0x40FFFF00; // Bright yellow semi-transparent
            case 4 -> 0x40FF8800; // Bright orange semi-transparent
            case 5 -> 0x40FF0000; // Bright red semi-transparent
            case 6 -> 0x40FF00FF; // Magenta semi-transparent
            default -> 0x40808080;
        };
    }
    
    /**
     * Opaque outline colours for levels 1..6, grey otherwise; the RGB matches getRiskFillColor.
     */
    private int getRiskOutlineColor(int level) {
        return switch (level) {
            case 1 -> 0xFF55FF55;
            case 2 -> 0xFF00AA00;
            case 3 -> 0xFFFFFF00;
            case 4 -> 0xFFFF8800;
            case 5 -> 0xFFFF0000;
            case 6 -> 0xFFFF00FF;
            default -> 0xFF808080;
        };
    }
    
    /**
     * Draws one square cell per positive grid entry that maps to a non-zero risk level, centred on
     * the entry's position and clipped to the map square.
     */
    private void renderRiskBackground(GuiGraphics guiGraphics) {
        // An empty grid, the default or one emptied by Clr BG, skips all work.
        if (riskGrid.isEmpty()) return;
        
        // Debug: count non-zero values
        int nonZeroCount = 0;
        // This loop computes totals but does not affect which cells are drawn.
        float maxVal = 0;
        for (Float v : riskGrid.values()) {
            if (v > 0) nonZeroCount++;
            if (v > maxVal) maxVal = v;
        }
        
        // Grid cell size in blocks, converted to a half-size in screen pixels
        int actualCellSize = Math.max(10, jurisdictionRadius / 5);
        // Example: radius 1000 gives a 200-block cell; at scale 0.133 that is 26.7 pixels, a
        // half-size of 13.
        int halfCell = (int)(actualCellSize * mapScale / 2);
        // Cells are at least 6 pixels across, so a sparse grid stays visible when zoomed out.
        if (halfCell < 3) halfCell = 3;
        
        // Direct rendering - iterate through grid and draw colored cells
        int renderedCount = 0;
        // Draw order follows HashMap iteration, so overlapping cells overlap in no fixed order.
        for (Map.Entry<Long, Float> entry : riskGrid.entrySet()) {
            // Keys are BlockPos values packed into longs, and BlockPos.of unpacks them; only X and
            // Z are used.
            BlockPos pos = BlockPos.of(entry.getKey());
            float riskValue = entry.getValue();
            
            // Skip zero values
            if (riskValue <= 0) continue;
            
            // Values are mapped to levels by RiskPolygon.getRiskFromValue; a result of 0 means
            // below any drawn level and is skipped.
            int riskLevel = RiskPolygon.getRiskFromValue(riskValue);
            if (riskLevel == 0) continue;
            
            // Convert to screen coordinates
            int[] screen = worldToScreen(pos.getX(), pos.getZ());
            
            // Calculate cell bounds on screen
            int x1 = screen[0] - halfCell;
            // Each cell spans centre ± halfCell in both axes.
            int y1 = screen[1] - halfCell;
            int x2 = screen[0] + halfCell;
            int y2 = screen[1] + halfCell;
            
            // Skip if completely outside map area
            int mapLeft = mapCenterX - mapSize / 2;
            int mapTop = mapCenterY - mapSize / 2;
            int mapRight = mapCenterX + mapSize / 2;
            int mapBottom = mapCenterY + mapSize / 2;
            
            // A cell is skipped only when it lies entirely outside the map; partly visible cells
            // are clipped next.
            if (x2 < mapLeft || x1 > mapRight || y2 < mapTop || y1 > mapBottom) continue;
            
            // Clamp to map bounds
            x1 = Math.max(x1, mapLeft);
            // Clipping keeps cells at the edge from spilling over the border and the right panel.
            y1 = Math.max(y1, mapTop);
            x2 = Math.min(x2, mapRight);
            y2 = Math.min(y2, mapBottom);
            
            // Get color for risk level and draw
            int color = getRiskBackgroundColor(riskLevel);
            // These fills are drawn before polygons and overlay, so polygons appear above them.
            guiGraphics.fill(x1, y1, x2, y2, color);
            renderedCount++;
        }
    }
    
    /**
     * Background cell colours with opacity rising from 0xCC at levels 1-2 to fully opaque at level
     * 6; the default is fully transparent.
     */
    private int getRiskBackgroundColor(int level) {
        return switch (level) {
            case 1 -> 0xCC55FF55;
            case 2 -> 0xCC00AA00;
            case 3 -> 0xDDFFFF00;
            case 4 -> 0xDDFF8800;
            case 5 -> 0xEEFF0000;
            case 6 -> 0xFFFF00FF;
            // Any level outside 1..6 paints nothing, because its alpha is zero.
            default -> 0x00000000;
        };
    }
    
    /**
     * Draws a green ring around the first vertex when a click would close the polygon, using the
     * same 12-pixel test as mouseClicked.
     */
    private void renderSnapIndicator(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Show snap indicator when near first vertex
        if (currentPolygonVertices.size() < 3) return;
        // Needs three or more vertices and the mouse inside the map, matching the conditions under
        // which mouseClicked closes the polygon.
        if (!isMouseInMap(mouseX, mouseY)) return;
        
        // The first vertex is the closing target.
        BlockPos firstVertex = currentPolygonVertices.get(0);
        int[] firstScreen = worldToScreen(firstVertex.getX(), firstVertex.getZ());
        
        int dx = mouseX - firstScreen[0];
        int dy = mouseY - firstScreen[1];
        // Euclidean pixel distance; for a mouse 7 pixels right and 9 down, √130 ≈ 11.4 < 12, so
        // the ring shows.
        double dist = Math.sqrt(dx * dx + dy * dy);
        
        // Strict less-than: a distance of exactly 12 pixels does not snap.
        if (dist < SNAP_THRESHOLD_PIXELS) {
            // Draw snap indicator
            int color = 0xFF00FF00; // Green snap indicator
            
            // Draw a ring around the first vertex
            guiGraphics.fill(firstScreen[0] - 6, firstScreen[1] - 6, firstScreen[0] + 7, firstScreen[1] + 7, color);
            // A black 9x9 square inside the 13x13 green one leaves a 2-pixel green ring.
            guiGraphics.fill(firstScreen[0] - 4, firstScreen[1] - 4, firstScreen[0] + 5, firstScreen[1] + 5, 0xFF000000);
            // A 7x7 green square on top marks the vertex itself, leaving a one-pixel black ring
            // between.
            guiGraphics.fill(firstScreen[0] - 3, firstScreen[1] - 3, firstScreen[0] + 4, firstScreen[1] + 4, 0xFF00FF00);
        }
    }
    
    /**
     * Converts a world X/Z to map pixels: offsets from the station are scaled by mapScale and
     * added to the map centre, with world Z running down the screen.
     */
    private int[] worldToScreen(double worldX, double worldZ) {
        // Station is at the center of the map
        double dx = worldX - stationPos.getX();
        // Doubles keep fractional storm positions until scaling.
        double dz = worldZ - stationPos.getZ();
        
        // Example: station X 100, world X 400, scale 0.133 → 300 blocks → 40 pixels → screenX =
        // mapCenterX + 40; the cast truncates toward zero.
        int screenX = mapCenterX + (int) (dx * mapScale);
        int screenY = mapCenterY + (int) (dz * mapScale);
        
        return new int[]{screenX, screenY};
    }
    
    /**
     * Inverse of worldToScreen for mouse positions, returning a block at the station's Y,
     * optionally snapped to the grid.
     */
    private BlockPos screenToWorld(int screenX, int screenY) {
        // Dividing by mapScale turns pixels back into blocks; at 0.133, one pixel is 7.5 blocks,
        // so clicks can only land on that coarse lattice.
        double dx = (screenX - mapCenterX) / mapScale;
        double dz = (screenY - mapCenterY) / mapScale;
        
        // Casts truncate toward zero, so a round trip through worldToScreen can move a point by up
        // to one block per axis before snapping.
        int worldX = stationPos.getX() + (int) dx;
        int worldZ = stationPos.getZ() + (int) dz;
        
        // Snap to grid if enabled
        if (snapToGrid) {
            // Integer division truncates toward zero, so with gridSize 50, X 75 snaps to 50 and X
            // -75 to -50, always toward zero.
            worldX = (worldX / gridSize) * gridSize;
            worldZ = (worldZ / gridSize) * gridSize;
        }
        
        // Y is fixed to the station's height; polygons are treated as flat outlines in X/Z.
        return new BlockPos(worldX, stationPos.getY(), worldZ);
    }
    
    /**
     * Inclusive bounds test against the square map, the same bounds used for marker culling.
     */
    private boolean isMouseInMap(int mouseX, int mouseY) {
        int x1 = mapCenterX - mapSize / 2;
        int y1 = mapCenterY - mapSize / 2;
        int x2 = mapCenterX + mapSize / 2;
        int y2 = mapCenterY + mapSize / 2;
        
        // Points on the border pixel count as inside.
        return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
    }
    
    /**
     * Left click: in order, start a handle drag, select a polygon, close the in-progress polygon,
     * or add a vertex. Right click removes the last vertex, or deselects when there are none.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Call super first for buttons
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        
        // Screen logic works in integer pixels, so the fractional mouse position is truncated.
        int mx = (int) mouseX;
        int my = (int) mouseY;
        
        // Clicks outside the map are not consumed, so they return false.
        if (!isMouseInMap(mx, my)) return false;
        
        if (button == 0) { // Left click
            // Check if we clicked on a vertex handle
            if (editingPolygon != null && hoveredVertexIndex >= 0) {
                // hoveredVertexIndex comes from the last render, so the drag starts on the handle
                // that was highlighted.
                dragVertexIndex = hoveredVertexIndex;
                return true;
            }
            
            // Check if we clicked on an existing polygon
            RiskPolygon clicked = findPolygonAt(mx, my);
            // Selection happens only between polygons; once a vertex is placed, clicks inside
            // existing polygons add vertices instead.
            if (clicked != null && currentPolygonVertices.isEmpty()) {
                editingPolygon = clicked;
                return true;
            }
            
            // Check if clicking on first vertex to complete polygon
            if (currentPolygonVertices.size() >= 3) {
                // Uses the same distance rule as renderSnapIndicator, so a green ring means the
                // next left click closes the polygon.
                BlockPos firstVertex = currentPolygonVertices.get(0);
                int[] firstScreen = worldToScreen(firstVertex.getX(), firstVertex.getZ());
                int dx = mx - firstScreen[0];
                int dy = my - firstScreen[1];
                double dist = Math.sqrt(dx * dx + dy * dy);
                
                // Closing does not add the clicked point; the polygon keeps only its existing
                // vertices.
                if (dist < SNAP_THRESHOLD_PIXELS) {
                    finishCurrentPolygon();
                    return true;
                }
            }
            
            // Add new vertex
            BlockPos worldPos = screenToWorld(mx, my);
            // The vertex passes through screenToWorld, so grid snapping applies if enabled.
            currentPolygonVertices.add(worldPos);
            return true;
            
        } else if (button == 1) { // Right click
            // Remove last vertex or cancel editing
            if (!currentPolygonVertices.isEmpty()) {
                // Undoes the latest vertex only; the undo history is not involved, because
                // vertices are not snapshotted.
                currentPolygonVertices.remove(currentPolygonVertices.size() - 1);
                return true;
            } else if (editingPolygon != null) {
                // Deselecting also hides the handles, so the next left click cannot start a drag.
                editingPolygon = null;
                return true;
            }
        }
        
        // Other mouse buttons are not consumed.
        return false;
    }
    
    // Override mouseReleased for vertex dragging
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // One snapshot is saved for a whole drag rather than one per drag event; pressing a handle
        // and releasing without moving still saves a snapshot.
        if (dragVertexIndex >= 0 && editingPolygon != null) {
            // Save undo state after editing vertex
            saveUndoState();
        }
        // Reset unconditionally, so a release anywhere ends the drag.
        dragVertexIndex = -1;
        // Passing the event on lets the buttons handle their own release.
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    // Override mouseDragged for vertex editing
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Moves the dragged vertex to the mouse's world position on each left-drag event and swaps
        // a new RiskPolygon into drawnPolygons.
        if (dragVertexIndex >= 0 && editingPolygon != null && button == 0) {
            int mx = (int) mouseX;
            int my = (int) mouseY;
            
            // Outside the map the vertex stays put, but the event is still consumed so the drag
            // continues.
            if (isMouseInMap(mx, my)) {
                BlockPos newPos = screenToWorld(mx, my);
                // The new vertex list is a copy, and a new RiskPolygon replaces the old one in the
                // list; snapshots already in undoHistory keep referring to the previous polygon
                // object.
                List<BlockPos> vertices = new ArrayList<>(editingPolygon.getVertices());
                // The index set on mouse-down stays valid because the drag never changes the
                // vertex count.
                vertices.set(dragVertexIndex, newPos);
                
                // Replace the polygon in the list with the updated one
                int idx = drawnPolygons.indexOf(editingPolygon);
                // If the selected polygon is no longer in the list, the move is dropped.
                if (idx >= 0) {
                    // The rebuilt polygon keeps its risk level and this screen's dimension.
                    RiskPolygon updated = new RiskPolygon(editingPolygon.getRiskLevel(), vertices, dimension);
                    drawnPolygons.set(idx, updated);
                    // Updating the selection keeps the next drag event, the highlight and Delete
                    // pointed at the replacement.
                    editingPolygon = updated;
                }
            }
            // Consuming the event keeps the drag from reaching other widgets.
            return true;
        }
        // Drags without an active vertex go to the default handling.
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }
    
    /**
     * Returns the polygon containing the clicked point, checked newest first, or null when no
     * polygon contains it.
     */
    private RiskPolygon findPolygonAt(int screenX, int screenY) {
        // The point goes through screenToWorld, so with snapping on, the test uses the snapped
        // position rather than the exact click.
        BlockPos worldPos = screenToWorld(screenX, screenY);
        
        // Check the most recently added polygons first
        for (int i = drawnPolygons.size() - 1; i >= 0; i--) {
            // Newest first means that where polygons overlap, a click selects the latest one
            // added, which is not necessarily the one drawn on top.
            RiskPolygon poly = drawnPolygons.get(i);
            // Uses world X and Z only.
            if (poly.containsPoint(worldPos.getX(), worldPos.getZ())) {
                return poly;
            }
        }
        
        return null;
    }
    
    /**
     * Commits the in-progress vertices as a polygon of the selected level and saves a snapshot;
     * with fewer than three vertices they are discarded without a snapshot.
     */
    private void finishCurrentPolygon() {
        // Two vertices cannot enclose an area, so they are not committed.
        if (currentPolygonVertices.size() >= 3) {
            // Passes currentPolygonVertices itself, and the list is cleared right after this call.
            RiskPolygon polygon = new RiskPolygon(selectedRiskLevel, currentPolygonVertices, dimension);
            drawnPolygons.add(polygon);
            saveUndoState();
        }
        // Clearing always runs, so Finish Poly with one or two vertices just discards them.
        currentPolygonVertices.clear();
    }
    
    /**
     * Discards the in-progress vertices; no snapshot is taken, so undo cannot bring them back.
     */
    private void clearCurrentPolygon() {
        currentPolygonVertices.clear();
    }
    
    /**
     * Removes the selected polygon and records the removal as one undo step; it does nothing when
     * nothing is selected.
     */
    private void deleteSelectedPolygon() {
        if (editingPolygon != null) {
            // Removal uses List.remove(Object), so the first element equal to the selection is
            // removed.
            drawnPolygons.remove(editingPolygon);
            editingPolygon = null;
            saveUndoState();
        }
    }
    
    /**
     * Empties the background grid of this screen only; there is no snapshot, so undo does not
     * restore it.
     */
    private void clearRiskBackground() {
        // The grid is the screen's own map (copied in the constructor), so the caller's grid keeps
        // its entries.
        riskGrid.clear();
        LogHelper.info("Cleared risk background data");
    }
    
    /**
     * Replaces the in-progress vertices with a 12-sided circle around the station with a third of
     * the jurisdiction radius; it still needs Finish Poly or Save to be committed.
     */
    private void createCirclePreset() {
        // Create a circular polygon around the station
        int centerX = stationPos.getX();
        int centerZ = stationPos.getZ();
        // Example: radius 900 gives 300 blocks, so the first vertex is (stationX + 300, stationZ).
        int radius = jurisdictionRadius / 3;
        // 12 segments put a vertex every 30 degrees.
        int segments = 12;
        
        currentPolygonVertices.clear();
        // Points go clockwise on screen, since sine drives Z, which points down the map.
        for (int i = 0; i < segments; i++) {
            double angle = 2 * Math.PI * i / segments;
            int x = centerX + (int) (Math.cos(angle) * radius);
            int z = centerZ + (int) (Math.sin(angle) * radius);
            currentPolygonVertices.add(new BlockPos(x, stationPos.getY(), z));
        }
    }
    
    /**
     * Replaces the in-progress vertices with a rectangle centred on the station, 2/3 of the radius
     * wide and 1/2 tall; like the circle, it is not committed yet.
     */
    private void createRectanglePreset() {
        // Create a rectangular polygon
        int centerX = stationPos.getX();
        int centerZ = stationPos.getZ();
        // Example: radius 1200 gives half-width 400 and half-height 300, an 800 by 600 block
        // rectangle.
        int halfW = jurisdictionRadius / 3;
        int halfH = jurisdictionRadius / 4;
        
        // Any vertices already placed are discarded.
        currentPolygonVertices.clear();
        // Corners in order: top-left, top-right, bottom-right, bottom-left as seen on the map.
        currentPolygonVertices.add(new BlockPos(centerX - halfW, stationPos.getY(), centerZ - halfH));
        currentPolygonVertices.add(new BlockPos(centerX + halfW, stationPos.getY(), centerZ - halfH));
        currentPolygonVertices.add(new BlockPos(centerX + halfW, stationPos.getY(), centerZ + halfH));
        currentPolygonVertices.add(new BlockPos(centerX - halfW, stationPos.getY(), centerZ + halfH));
    }
    
    /**
     * Pushes a copy of drawnPolygons onto the history after cutting off any redo branch; the
     * history keeps at most 50 snapshots.
     */
    private void saveUndoState() {
        // Remove any redo states
        if (undoIndex < undoHistory.size() - 1) {
            // After an undo, a new change drops every later snapshot, so redo cannot reach a
            // branch that was abandoned.
            undoHistory = new ArrayList<>(undoHistory.subList(0, undoIndex + 1));
        }
        
        // Save current state
        undoHistory.add(new ArrayList<>(drawnPolygons));
        // The index always points at the snapshot just added.
        undoIndex = undoHistory.size() - 1;
        
        // Limit history size
        if (undoHistory.size() > 50) {
            // Dropping the oldest entry shifts every index down by one; for example, at 51
            // snapshots with undoIndex 50, it becomes 50 snapshots and index 49.
            undoHistory.remove(0);
            undoIndex--;
        }
    }
    
    /**
     * Steps back one snapshot; index 0 is the floor, so the starting state saved by init cannot be
     * undone.
     */
    private void undo() {
        if (undoIndex > 0) {
            undoIndex--;
            // A fresh copy keeps later edits from altering the stored snapshot; polygons
            // themselves are replaced during drags rather than changed in place.
            drawnPolygons = new ArrayList<>(undoHistory.get(undoIndex));
            editingPolygon = null;
        }
    }
    
    /**
     * Steps forward one snapshot if a later one exists, that is, after an undo with no new change
     * since.
     */
    private void redo() {
        // The index may only advance while a later snapshot remains.
        if (undoIndex < undoHistory.size() - 1) {
            undoIndex++;
            drawnPolygons = new ArrayList<>(undoHistory.get(undoIndex));
            editingPolygon = null;
        }
    }
    
    /**
     * Commits any in-progress polygon, sends all committed polygons to the server for this
     * station, dimension and outlook type, then returns to the parent screen.
     */
    private void saveOutlook() {
        // Finish any polygon being drawn
        if (!currentPolygonVertices.isEmpty()) {
            finishCurrentPolygon();
        }
        
        // Send to server
        Minecraft mc = Minecraft.getInstance();
        // Without a client player the packet is not sent, but the screen still closes.
        if (mc.player != null) {
            // The outlook type travels as its enum ordinal, so both sides must list the types in
            // the same order.
            PacketDistributor.sendToServer(
                new SPCNetworkPackets.SaveOutlookPacket(stationPos, dimension, outlookType.ordinal(), drawnPolygons)
            );
        }
        
        // Closes whether or not the packet was sent.
        onClose();
    }
    
    /**
     * Returns to the screen that opened this one instead of closing every screen.
     */
    @Override
    public void onClose() {
        // Using the parent means Cancel, Save and the Escape key all lead back to the same screen.
        minecraft.setScreen(parent);
    }
    
    /**
     * Keeps the game running while the screen is open, so storms keep moving in a single-player
     * world.
     */
    @Override
    public boolean isPauseScreen() {
        // Storm markers are still only refreshed when init runs, for example on a resize.
        return false;
    }
    
    // Inner classes for markers
    
    private static class StormMarker {
        /**
         * World X/Z of the storm, taken from its position vector; worldToScreen converts them to
         * pixels.
         */
        double worldX;
        double worldZ;
        /**
         * Shader id from getStormTypeShaderId, or -1, which renderStorms compares with 0 and 1.
         */
        int type;
        /**
         * Stage number read directly from the storm; for type 0 it picks among the red, orange and
         * yellow styles.
         */
        int stage;
        int windspeed;
        long id;
    }
    
    // Storm marker list
    private List<StormMarker> stormMarkers = new ArrayList<>();
}
