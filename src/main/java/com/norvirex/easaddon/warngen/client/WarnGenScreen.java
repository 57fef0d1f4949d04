package com.norvirex.easaddon.warngen.client;

import com.norvirex.easaddon.AttentionToneClient;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.county.County;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.util.PolygonMath;
import com.norvirex.easaddon.warngen.WarnGenOptions;
import com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets;
import com.norvirex.easaddon.weather.WarningEntry;
import com.norvirex.easaddon.weather.client.RadarReflectivityOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Live drawable map for WarnGen issuance. One big click-to-add map (click
 * empty space to append a vertex, drag an existing vertex to move it,
 * right-click a vertex to remove). A right-hand console
 * shows warning-type cycle, duration, a "Test alert tone" button (plays
 * {@link AttentionToneClient#play()} locally so the issuer hears exactly
 * what viewers hear), and the Issue button.
 */
@OnlyIn(Dist.CLIENT)
public class WarnGenScreen extends Screen {

    // Target GUI dimensions. The layout system computes actual sizes based on
    // available screen space; these are preferred maximums and defaults.
    private static final int BASE_GUI_WIDTH = 600;
    private static final int BASE_GUI_HEIGHT = 380;
    // Minimum dimensions to make any UI usable; screens smaller than this will
    // clamp to these minimums.
    private static final int MIN_GUI_WIDTH = 360;
    private static final int MIN_GUI_HEIGHT = 220;

    // Minimum / preferred right-column width constants, wide enough for
    // labels and buttons to fit comfortably.
    private static final int RIGHT_COL_MIN_WIDTH = 170; // px
    // preferred width so the Type button fits long level names
    private static final int RIGHT_COL_PREF_WIDTH = 200; // px

    private final Screen parent;
    private final BlockPos easBlockPos;
    private final int maxVertices;
    private final int maxDurationMin;
    private final double mapRangeBlocks;
    private final boolean stormAnchoringRequired;

    // Dynamically calculated layout dimensions
    private int actualGuiWidth;
    private int actualGuiHeight;
    private int actualMapSize;
    private int leftPos;
    private int topPos;
    private int mapX;
    private int mapY;
    private int rightX;
    private int rightWidth;

    // Map pan/zoom. mapZoom divides the visible range: effective range =
    // mapRangeBlocks / mapZoom. Zoom > 1 = zoomed in (smaller effective range).
    // mapOffset moves the centre from the issuance origin to wherever the
    // issuer wants to look. Both reset with R.
    private double mapOffsetX = 0.0;
    private double mapOffsetZ = 0.0;
    private double mapZoom = 1.0;
    private static final double MIN_ZOOM = 0.1;
    private static final double MAX_ZOOM = 20.0;

    // True while the issuer is middle-click dragging the map to pan it.
    private boolean isMiddlePanning = false;
    private double midPanLastX, midPanLastY;

    // State of the map being drawn.
    private final List<BlockPos> vertices = new ArrayList<>();
    private int durationMinutes;
    private WarningLevel selectedLevel = WarningLevel.SVR_WARNING; // sensible default
    private long anchoredStormId = 0L;
    private String errorMessage = null;

    // Vertex dragging - which vertex (if any) is being dragged with the left mouse button.
    private int draggingVertex = -1;

    /** Right-clicked active warning rendered in selected highlight; YES/NO prompt
        appears. null when no popup is open. */
    private WarningEntry pendingCancel = null;

    // Widgets.
    private Button levelButton;
    private net.minecraft.client.gui.components.EditBox durationField;
    private Button submitButton;

    /** UUID of a warning being edited in place, or null = issuing new. */
    private UUID editingWarningId = null;

    /** When true the next map left-click picks an existing warning (enters editing mode). */
    private boolean pickEditMode = false;
    private Button editButton;

    // Per-warning EAS options, edited via the WarnGenCustomizeScreen reached
    // from the "Customize EAS" button below.
    private final WarnGenOptions easOptions = new WarnGenOptions();

    // Map display toggles (each button cycles ON/OFF)
    private boolean showTerrain = true;
    private boolean showTowns = true;
    private boolean showCounties = true;
    private RadarReflectivityOverlay.RadarMode radarMode = RadarReflectivityOverlay.RadarMode.REFLECTIVITY;

    public WarnGenScreen(Screen parent, BlockPos easBlockPos, int maxVertices,
                         int maxDurationMin, double mapRangeBlocks,
                         boolean stormAnchoringRequired) {
        super(Component.literal("WarnGen Issue Warning"));
        this.parent = parent;
        this.easBlockPos = easBlockPos;
        // A polygon needs at least three vertices. A smaller cap would make submission impossible.
        this.maxVertices = Math.max(3, maxVertices);
        // Capped at no less than one minute so the duration field always has a valid value.
        this.maxDurationMin = Math.max(1, maxDurationMin);
        // A non-positive range would make effectiveRange zero or negative and break every
        // coordinate transform, so it falls back to 4096 blocks.
        this.mapRangeBlocks = mapRangeBlocks > 0 ? mapRangeBlocks : 4096;
        this.stormAnchoringRequired = stormAnchoringRequired;
        // Defaults to 30 minutes, or to the cap when the cap is lower.
        this.durationMinutes = Math.min(this.maxDurationMin, 30);
    }

    private void calculateResponsiveDimensions() {
        // Let the screen fill available space up to the base dimensions. If the
        // available space is smaller than base, clamp to the minimums.
        int margin = 10;
        // Example for a 427 by 240 screen: availW is 407 and availH is 220, so the GUI is 407 by
        // 220. rightWidth is 170, because 407 / 3 is below the minimum. maxMapWidth is 202 and
        // maxMapHeight is 150, giving a 150 px square map.
        int availW = Math.max(MIN_GUI_WIDTH, this.width - margin * 2);
        int availH = Math.max(MIN_GUI_HEIGHT, this.height - margin * 2);

        actualGuiWidth = Math.min(BASE_GUI_WIDTH, availW);
        actualGuiHeight = Math.min(BASE_GUI_HEIGHT, availH);

        // Right column responsive: clamp to [RIGHT_COL_MIN_WIDTH, RIGHT_COL_PREF_WIDTH]
        // based on available width. Wider right column gives enough horizontal
        // room so long button labels fit on a single line.
        rightWidth = Math.min(RIGHT_COL_PREF_WIDTH, Math.max(RIGHT_COL_MIN_WIDTH, actualGuiWidth / 3));

        // Map area fills remaining horizontal space and scales to actualGuiHeight
        int paddingLeft = 10;
        int paddingRight = 10;
        int gap = 15;

        int maxMapWidth = actualGuiWidth - paddingLeft - paddingRight - gap - rightWidth;
        // available vertical for map approx actualGuiHeight - top offsets and bottom controls
        int maxMapHeight = actualGuiHeight - 30 - 30 - 10; // leave small margins

        // The 120 px floor can make the map larger than the space computed above.
        actualMapSize = Math.max(120, Math.min(maxMapWidth, maxMapHeight));

        // Compute actual screen position (centering inside width/height)
        leftPos = (this.width - actualGuiWidth) / 2;
        topPos = (this.height - actualGuiHeight) / 2;
        // Ensure topPos not negative
        if (topPos < 0) topPos = 0;
        if (leftPos < 0) leftPos = 0;

        // Map position (top-left)
        mapX = leftPos + paddingLeft;
        // slightly lower to avoid title overlap
        mapY = topPos + 28;

        rightX = mapX + actualMapSize + gap;
    }

    @Override
    protected void init() {
        super.init();
        calculateResponsiveDimensions();

        // Bottom-left map action buttons — placed under the map for immediate access.
        int mapBtnY = mapY + actualMapSize + 6;
        // Three equal buttons with 5 px gaps span the map width. A 150 px map gives 46 px each.
        int mapBtnW = Math.max(40, (actualMapSize - 10) / 3);

        addRenderableWidget(Button.builder(Component.literal("Undo"), b -> undoVertex())
                .bounds(mapX, mapBtnY, mapBtnW, 16)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Clear"), b -> clearVertices())
                .bounds(mapX + mapBtnW + 5, mapBtnY, mapBtnW, 16)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> minecraft.setScreen(parent))
                .bounds(mapX + mapBtnW * 2 + 10, mapBtnY, mapBtnW, 16)
                .build());

        // Right-hand control column.
        int rowY = topPos + 28;
        int rowGap = 6;
        int rowH = 18;

        // 1) Level cycle button.
        levelButton = Button.builder(Component.literal(levelLabel()), b -> cycleLevel())
                .bounds(rightX, rowY, rightWidth, rowH)
                .build();
        addRenderableWidget(levelButton);
        rowY += rowH + rowGap;

        // 2) Duration edit box. Numeric entry for precision.
        durationField = new net.minecraft.client.gui.components.EditBox(font, rightX, rowY, 60, 16,
                Component.literal("Duration"));
        durationField.setValue(String.valueOf(durationMinutes));
        durationField.setMaxLength(4);
        durationField.setResponder(this::onDurationChanged);
        addRenderableWidget(durationField);
        rowY += rowH + rowGap;

        // 3) Tone preview button.
        addRenderableWidget(Button.builder(Component.literal("Test alert tone"),
                b -> previewTone())
                .bounds(rightX, rowY, rightWidth, rowH)
                .build());
        rowY += rowH + rowGap;

        // 3b) Manage active warnings - opens a list to cancel any active warning with a reason.
        addRenderableWidget(Button.builder(Component.literal("My active warnings…"),
                b -> { if (minecraft.player != null) { minecraft.setScreen(new WarnGenCancelScreen(this, minecraft.player.getUUID())); } })
                .bounds(rightX, rowY, rightWidth, rowH)
                .build());
        rowY += rowH + rowGap;

        // 3c) Map display toggles — two columns: Land/Towns, then Counties/Radar.
        int halfW = (rightWidth - 4) / 2;
        addRenderableWidget(Button.builder(Component.literal(terrainLabel()), b -> {
            showTerrain = !showTerrain;
            b.setMessage(Component.literal(terrainLabel()));
        }).bounds(rightX, rowY, halfW, rowH).build());
        addRenderableWidget(Button.builder(Component.literal(townsLabel()), b -> {
            showTowns = !showTowns;
            b.setMessage(Component.literal(townsLabel()));
        }).bounds(rightX + halfW + 4, rowY, halfW, rowH).build());
        rowY += rowH + rowGap;
        // Counties toggle + radar mode cycle.
        addRenderableWidget(Button.builder(Component.literal(countiesLabel()), b -> {
            showCounties = !showCounties;
            b.setMessage(Component.literal(countiesLabel()));
        }).bounds(rightX, rowY, halfW, rowH).build());
        addRenderableWidget(Button.builder(Component.literal(radarLabel()), b -> {
            radarMode = radarMode.next();
            b.setMessage(Component.literal(radarLabel()));
        }).bounds(rightX + halfW + 4, rowY, halfW, rowH).build());
        rowY += rowH + rowGap;
        // 3d) Open the customize screen.
        addRenderableWidget(Button.builder(Component.literal("Customize EAS…"),
                b -> minecraft.setScreen(new WarnGenCustomizeScreen(this, easOptions)))
                .bounds(rightX, rowY, rightWidth, rowH)
                .build());
        rowY += rowH + rowGap;

        // 3e) Edit-an-existing-warning toggle.
        editButton = Button.builder(Component.literal(editLabel()), b -> toggleEdit())
                .bounds(rightX, rowY, rightWidth, rowH)
                .build();
        addRenderableWidget(editButton);
        rowY += rowH + rowGap;

        // Towns reload on every init. That includes resizes and returning from a child screen, so
        // the cache follows the current dimension.
        loadTowns();

        // Submit button anchored to bottom of right column for clear placement.
        submitButton = Button.builder(Component.literal(submitLabel()), b -> submit())
                .bounds(rightX, topPos + actualGuiHeight - 26, rightWidth, 22)
                .build();
        addRenderableWidget(submitButton);
    }

    private String submitLabel() { return editingWarningId != null ? "Update Warning" : "Issue Warning"; }
    private String editLabel() {
        if (editingWarningId != null) return "§eEditing - start new";
        return pickEditMode ? "§eClick a warning…" : "Modify a warning";
    }

    private void refreshEditButtons() {
        if (editButton != null) editButton.setMessage(Component.literal(editLabel()));
        if (submitButton != null) submitButton.setMessage(Component.literal(submitLabel()));
        if (levelButton != null) levelButton.setMessage(Component.literal(levelLabel()));
    }

    private void toggleEdit() {
        if (editingWarningId != null) {
            // Drop edit mode -> back to issuing a new warning with a clean slate.
            editingWarningId = null;
            pickEditMode = false;
            vertices.clear();
            errorMessage = null;
        } else {
            pickEditMode = !pickEditMode;
            // The prompt is stored in errorMessage, so it also blocks submit until picking
            // finishes or is toggled off.
            errorMessage = pickEditMode ? "Click an existing warning polygon to modify it." : null;
        }
        refreshEditButtons();
    }

    /** Click-to-pick an existing warning polygon and load it for editing. */
    private boolean tryPickWarning(double mouseX, double mouseY) {
        BlockPos world = screenToWorld(mouseX, mouseY);
        String dim = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
        for (com.norvirex.easaddon.weather.WarningEntry e : com.norvirex.easaddon.weather.ClientWarningRegistry.getInstance().getAll()) {
            if (!e.dimension().equals(dim)) continue;
            List<BlockPos> wVerts = e.manualVertices();
            // Only warnings with at least three manual vertices can be picked. Box-shaped warnings
            // drawn by orientedBoxScreen cannot be edited this way. Where polygons overlap, the
            // first match in registry order wins.
            if (wVerts == null || wVerts.size() < 3) continue;
            if (com.norvirex.easaddon.util.PolygonMath.containsPoint(wVerts, world.getX(), world.getZ())) {
                editingWarningId = e.id();
                vertices.clear();
                vertices.addAll(wVerts);
                selectedLevel = e.level();
                // With no level loaded, now is 0, so the whole expiry time counts as remaining.
                long now = minecraft.level != null ? minecraft.level.getGameTime() : 0;
                long remainTicks = e.expiresGameTime() - now;
                // 1200 ticks is one minute at 20 ticks per second, and the division truncates, so
                // 7,300 ticks left loads as 6 minutes. An already expired warning (negative
                // remainder) loads as 1 minute. Anything longer than maxDurationMin is cut to that
                // cap.
                int remainMin = (int) Math.max(1, Math.min(maxDurationMin, remainTicks / 1200L));
                durationMinutes = remainMin;
                if (durationField != null) {
                    durationField.setValue(String.valueOf(remainMin));
                }
                pickEditMode = false;
                errorMessage = null;
                refreshEditButtons();
                return true;
            }
        }
        return false;
    }

    private String terrainLabel() { return showTerrain ? "§aLand: ON" : "§7Land: OFF"; }
    private String townsLabel() { return showTowns ? "§aTowns: ON" : "§7Towns: OFF"; }
    private String radarLabel() {
        // Single button that cycles REFLECTIVITY → VELOCITY → IR. Short labels
        // so they fit beside the Land/Towns toggle at the standard column width.
        return switch (radarMode) {
            case VELOCITY -> "§bRadar: Vel";
            case IR -> "§dRadar: IR";
            default -> "§aRadar: Refl";
        };
    }
    private String countiesLabel() { return showCounties ? "§aCounties: ON" : "§7Counties: OFF"; }

    /** Cache of towns loaded when init is called. */
    private final List<Town> townCache = new ArrayList<>();

    private void loadTowns() {
        // Cleared first so that a failed lookup leaves an empty list rather than stale towns.
        townCache.clear();
        try {
            String dim = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
            townCache.addAll(TownManager.getInstance().getTownsInDimension(dim));
        } catch (Throwable ignored) {}
    }

    private String cancelPopupSubtitle() {
        return pendingCancel.level().getShortCode() + ": " + pendingCancel.level().getDisplayName();
    }

    private int cancelPopupWidth() {
        int widest = font.width("Cancel warning?");
        widest = Math.max(widest, font.width(cancelPopupSubtitle()));
        String issuer = pendingCancel.issuerName();
        if (issuer != null && !issuer.isEmpty()) {
            widest = Math.max(widest, font.width("Issued by: " + issuer));
        }
        // The popup is the widest line plus 12 px on each side. It is at least 160 px and never
        // wider than the screen minus 10 px per side.
        return Math.min(this.width - 20, Math.max(160, widest + 24));
    }

    // ==================== Mouse interaction ====================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Confirm-popup interaction (right-click an active warning polygon opens it).
        if (pendingCancel != null) {
            if (button == 0) {
                // The popup size and position use the same formula as render. Both places must
                // change together or clicks will miss the drawn buttons.
                int pw = cancelPopupWidth(), ph = 68;
                int px = this.width / 2 - pw / 2, py = this.height / 2 - ph / 2;
                int btnY = py + ph - 22;
                // This hit box must match the Yes button drawn in render: the left half, from px +
                // 8 to the centre minus 4, between btnY and 5 px above the bottom. Any left click
                // closes the popup, and only a click inside Yes sends the cancel, so No needs no
                // hit test of its own.
                if (mouseX >= px + 8 && mouseX < px + pw / 2 - 4 && mouseY >= btnY && mouseY < py + ph - 5) {
                    PacketDistributor.sendToServer(new WarnGenNetworkPackets.CancelWarningPacket(
                            pendingCancel.id(), "Cancelled via WarnGen map"));
                }
                pendingCancel = null;
            }
            // While the popup is open every click is swallowed, including right and middle clicks.
            // Only a left click closes it.
            return true;
        }
        if (mouseX >= mapX && mouseX < mapX + actualMapSize && mouseY >= mapY && mouseY < mapY + actualMapSize) {
            // Middle-click: start panning the map.
            if (button == 2) {
                isMiddlePanning = true;
                midPanLastX = mouseX;
                midPanLastY = mouseY;
                return true;
            }
            if (button == 0) {
                // Pick mode: click a warning polygon to enter it for editing.
                if (pickEditMode) {
                    if (!tryPickWarning(mouseX, mouseY)) {
                        errorMessage = "No warning there - click inside a warning polygon.";
                        pickEditMode = false;
                        refreshEditButtons();
                    }
                    return true;
                }
                // Left-click on an existing vertex to begin dragging it.
                int hit = vertexHitTest(mouseX, mouseY);
                if (hit >= 0) {
                    draggingVertex = hit;
                    return true;
                }
                // Empty click -> add vertex at this location (capped).
                if (vertices.size() >= maxVertices) {
                    errorMessage = "Maximum " + maxVertices + " vertices.";
                    return true;
                }
                vertices.add(screenToWorld(mouseX, mouseY));
                errorMessage = null;
                return true;
            }
            // Right-click on a vertex -> delete it. Right-click on an existing
            // warning polygon with no vertex hit -> open the cancel popup.
            // Only the polygon under the cursor is targeted.
            if (button == 1) {
                int hit = vertexHitTest(mouseX, mouseY);
                if (hit >= 0) {
                    vertices.remove(hit);
                    errorMessage = null;
                    return true;
                }
                // Check if the right-click landed inside an existing warning polygon.
                BlockPos worldPos = screenToWorld(mouseX, mouseY);
                try {
                    String dim = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
                    for (com.norvirex.easaddon.weather.WarningEntry e : com.norvirex.easaddon.weather.ClientWarningRegistry.getInstance().getAll()) {
                        if (!e.dimension().equals(dim)) continue;
                        List<BlockPos> wVerts = e.manualVertices();
                        // The same rule applies as for picking: only manual polygons of three or
                        // more vertices can be cancelled from the map.
                        if (wVerts == null || wVerts.size() < 3) continue;
                        if (com.norvirex.easaddon.util.PolygonMath.containsPoint(wVerts, worldPos.getX(), worldPos.getZ())) {
                            pendingCancel = e;   // open the confirm-yes/no popup
                            return true;
                        }
                    }
                } catch (Throwable ignored) {}
                // Right-clicks inside the map are consumed even when nothing was hit.
                return true;   // consume so GUI doesn't get the click
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A middle release ends panning even if the press began outside the map. It is consumed
        // without reaching super.
        if (button == 2) { isMiddlePanning = false; return true; }
        // Any non-middle release ends a vertex drag, so a drag never outlives its button.
        draggingVertex = -1;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double dx, double dy) {
        // Middle-drag pan.
        if (isMiddlePanning && button == 2) {
            // This is pixels per block across the full map width. A 150 px map showing ±4096
            // blocks gives about 0.018 px per block, so a 10 px drag moves the view about 546
            // blocks. The subtraction makes the map content follow the cursor instead of moving
            // against it.
            double pixelsPerBlock = actualMapSize / (effectiveRange() * 2.0);
            mapOffsetX -= (mouseX - midPanLastX) / pixelsPerBlock;
            mapOffsetZ -= (mouseY - midPanLastY) / pixelsPerBlock;
            midPanLastX = mouseX;
            midPanLastY = mouseY;
            return true;
        }
        // Left-drag a vertex to move it.
        if (draggingVertex >= 0 && draggingVertex < vertices.size()
                && mouseX >= mapX && mouseX < mapX + actualMapSize
                && mouseY >= mapY && mouseY < mapY + actualMapSize) {
            vertices.set(draggingVertex, screenToWorld(mouseX, mouseY));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= mapX && mouseX < mapX + actualMapSize && mouseY >= mapY && mouseY < mapY + actualMapSize) {
            double factor = scrollY > 0 ? 1.15 : (1.0 / 1.15);
            double oldEffective = effectiveRange();
            mapZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mapZoom * factor));
            double newEffective = effectiveRange();
            // Shift the map centre toward the cursor so the point under the
            // cursor stays in roughly the same screen position while zooming.
            double mouseRelX = (mouseX - mapX) / actualMapSize - 0.5;
            double mouseRelZ = (mouseY - mapY) / actualMapSize - 0.5;
            // Keeps the world point under the cursor fixed. A point maps as centre + rel * 2 *
            // range, so the centre has to move by rel * 2 * (old - new). Example: zooming in from
            // ±4096 to about ±3562 with the cursor on the right edge (rel 0.5) moves the centre
            // 534 blocks toward the cursor. At the zoom clamp the old and new ranges are equal, so
            // nothing shifts.
            mapOffsetX += mouseRelX * 2 * (oldEffective - newEffective);
            mapOffsetZ += mouseRelZ * 2 * (oldEffective - newEffective);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ==================== Keyboard ====================

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Don't hijack key presses while the duration EditBox has focus - let it
        // consume digits + backspace + arrows normally.
        if (getFocused() == durationField) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // 90, 67 and 82 are the GLFW key codes for Z, C and R. Modifiers are not checked.
        if (keyCode == 90 /* Z */) { undoVertex(); return true; }
        if (keyCode == 67 /* C */) { clearVertices(); return true; }
        if (keyCode == 82 /* R */) { resetView(); return true; } // reset pan/zoom
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private int vertexHitTest(double mx, double my) {
        for (int i = 0; i < vertices.size(); i++) {
            BlockPos v = vertices.get(i);
            int[] s = worldToScreen(v);
            double dx = s[0] - mx, dy = s[1] - my;
            // 16 is the squared radius, so a click within 4 px of a vertex hits it. Where vertices
            // overlap, the lowest index wins.
            if (dx * dx + dy * dy <= 16) return i;
        }
        return -1;
    }

    /** Effective view range in blocks (smaller = more zoomed in). */
    private double effectiveRange() {
        // This is the half-width of the view in blocks. The constructor keeps mapRangeBlocks
        // positive and mapZoom stays within [0.1, 20], so the result is always positive. Example:
        // 4096 at zoom 2 shows ±2048 blocks.
        return mapRangeBlocks / mapZoom;
    }

    /** World coordinate at the centre of the map view. */
    private double viewCenterX() { return easBlockPos.getX() + mapOffsetX; }
    private double viewCenterZ() { return easBlockPos.getZ() + mapOffsetZ; }

    private void resetView() { mapOffsetX = 0; mapOffsetZ = 0; mapZoom = 1.0; }

    // ==================== Coordinate transforms (centre of view = map centre) ====================

    private BlockPos screenToWorld(double mx, double my) {
        // relX and relZ run from -0.5 at the left/top edge to just under 0.5 at the right/bottom,
        // so the map centre maps to the view centre. On a 150 px map at ±4096 blocks, each pixel
        // spans about 55 blocks.
        double relX = (mx - mapX) / (double) actualMapSize - 0.5;
        double relZ = (my - mapY) / (double) actualMapSize - 0.5;
        double range = effectiveRange() * 2;
        int worldX = (int) Math.round(viewCenterX() + relX * range);
        int worldZ = (int) Math.round(viewCenterZ() + relZ * range);
        // Y always comes from the EAS block. The map is a top-down X/Z view, so clicked vertices
        // carry no height of their own.
        return new BlockPos(worldX, easBlockPos.getY(), worldZ);
    }

    private int[] worldToScreen(BlockPos p) {
        double range = effectiveRange() * 2;
        double relX = (p.getX() - viewCenterX()) / range + 0.5;
        double relZ = (p.getZ() - viewCenterZ()) / range + 0.5;
        // The cast truncates toward zero, whereas worldToScreenX/Z use Math.round. The two can
        // therefore place the same point one pixel apart.
        return new int[]{mapX + (int) (relX * actualMapSize), mapY + (int) (relZ * actualMapSize)};
    }

    // ==================== Controls ====================

    private void cycleLevel() {
        WarningLevel[] all = WarningLevel.values();
        int next = (selectedLevel.ordinal() + 1) % all.length;
        // NONE is skipped while cycling, and submit rejects it as well.
        if (all[next] == WarningLevel.NONE) next = (next + 1) % all.length;
        selectedLevel = all[next];
        levelButton.setMessage(Component.literal(levelLabel()));
    }

    private String levelLabel() {
        return "Type: " + selectedLevel.getShortCode() + " (" + selectedLevel.getDisplayName() + ")";
    }

    private void onDurationChanged(String value) {
        try {
            int v = Integer.parseInt(value);
            if (v >= 1 && v <= maxDurationMin) {
                durationMinutes = v;
                errorMessage = null;
            } else {
                errorMessage = "Duration: 1-" + maxDurationMin + " min";
            }
        } catch (NumberFormatException e) {
            errorMessage = "Duration must be a number";
        }
    }

    private void undoVertex() {
        if (!vertices.isEmpty()) vertices.remove(vertices.size() - 1);
        errorMessage = null;
    }

    private void clearVertices() {
        vertices.clear();
        errorMessage = null;
    }

    private void previewTone() {
        try { AttentionToneClient.play(); } catch (Throwable ignored) {}
    }

    private void submit() {
        // The vertex count is checked first so that isSimple never sees fewer than three vertices.
        if (vertices.size() < 3) { errorMessage = "Polygon needs ≥3 vertices."; return; }
        // Loading an existing warning copies all of its vertices without applying the cap, so the
        // count can exceed maxVertices when submit is reached.
        if (vertices.size() > maxVertices) { errorMessage = "Max " + maxVertices + " vertices."; return; }
        if (!PolygonMath.isSimple(vertices)) { errorMessage = "Polygon edges may not cross."; return; }
        // Any pending message blocks submission, not only validation errors. The pick-mode prompt
        // also counts, until some action resets errorMessage.
        if (("Maximum " + maxVertices + " vertices.").equals(errorMessage)) errorMessage = null;
        if (errorMessage == null && !String.valueOf(durationMinutes).equals(durationField.getValue())) onDurationChanged(durationField.getValue());
        if (errorMessage != null) return;
        if (selectedLevel == WarningLevel.NONE) { errorMessage = "Pick a warning level."; return; }

        // These three levels go through WarnGenConfirmScreen before anything is sent. All other
        // levels send immediately.
        boolean needsConfirm = selectedLevel == WarningLevel.TOR_PDS
                || selectedLevel == WarningLevel.TOR_EMERGENCY
                || selectedLevel == WarningLevel.SVR_DESTRUCTIVE;
        // The lambda reads the fields when it runs, which for confirmed levels is after
        // WarnGenConfirmScreen calls it. The vertex list is copied into a new list so the packet
        // does not share the list this screen keeps editing.
        Runnable doSend = () -> {
            if (editingWarningId != null) {
                // Modify in place.
                PacketDistributor.sendToServer(new WarnGenNetworkPackets.UpdateWarningPacket(
                        editingWarningId, selectedLevel.ordinal(),
                        new ArrayList<>(vertices), durationMinutes, easOptions));
            } else {
                PacketDistributor.sendToServer(new WarnGenNetworkPackets.IssueWarningPacket(
                        easBlockPos, selectedLevel.ordinal(),
                        new ArrayList<>(vertices), durationMinutes, "", "",
                        anchoredStormId, easOptions));
            }
            // Returns to the parent after sending, including after a confirm, rather than back to
            // this screen.
            minecraft.setScreen(parent);
        };
        if (needsConfirm) {
            minecraft.setScreen(new WarnGenConfirmScreen(this, selectedLevel,
                    selectedLevel.getDisplayName(), doSend));
        } else {
            doSend.run();
        }
    }

    // ==================== Rendering ====================

    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw background (transparent) first; super.render will render widgets.
        this.renderTransparentBackground(g);

        // Themed backdrop panel behind the map + side column.
        com.norvirex.easaddon.client.gui.GuiTheme.panel(g, leftPos, topPos, actualGuiWidth, actualGuiHeight);
        g.drawCenteredString(font, "§lWarnGen Console§r §7pick type, then draw polygon",
                leftPos + actualGuiWidth / 2, topPos + 8, 0xFFFFFFFF);

        // Map backdrop (actual rendering area = interior of border)
        g.fill(mapX, mapY, mapX + actualMapSize, mapY + actualMapSize, 0xFF080808);
        g.fill(mapX + 1, mapY + 1, mapX + actualMapSize - 1, mapY + actualMapSize - 1, 0xFF1A2A1A);

        // Optional baked terrain + biome backdrop. Toggle via the
        // "Land: ON/OFF" button.
        if (showTerrain) renderTerrain(g);

        // Weather radar overlay in the currently selected mode.
        renderRadarOverlay(g);

        // County boundaries - rendered just above the land layer so polygons
        // sit on the terrain without covering town dots.
        if (showCounties) renderCounties(g);
        if (showTowns) renderTowns(g);
        // Radar mode legend - bottom-left.
        renderRadarLegend(g);

        // EAS pad marker.
        int[] easScreen = worldToScreen(easBlockPos);
        int easSx = easScreen[0], easSy = easScreen[1];
        if (easSx >= mapX && easSx < mapX + actualMapSize && easSy >= mapY && easSy < mapY + actualMapSize) {
            g.fill(easSx - 2, easSy - 2, easSx + 3, easSy + 3, 0xFF6464FF);
        }

        // Active warnings - translucent squares in the level colour at each warning's position.
        try {
            String dim = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
            for (com.norvirex.easaddon.weather.WarningEntry e : com.norvirex.easaddon.weather.ClientWarningRegistry.getInstance().getAll()) {
                if (!e.dimension().equals(dim)) continue;
                int[] sx = worldToScreen(BlockPos.containing(e.posX(), 0, e.posZ()));
                if (sx[0] >= mapX && sx[0] < mapX + actualMapSize && sx[1] >= mapY && sx[1] < mapY + actualMapSize) {
                    // Uses 0x60 alpha (about 38% opacity) over the level's RGB, discarding any
                    // alpha bits the level colour carries.
                    int color = (0x60000000) | (e.level().getColor() & 0x00FFFFFF);
                    g.fill(sx[0] - 4, sx[1] - 4, sx[0] + 4, sx[1] + 4, color);
                }
            }
        } catch (Throwable ignored) {}
        // Active warning polygons drawn, clipped via GL scissor so lines
        // never bleed into the right panel buttons.
        try {
            String dimPoly = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
            g.enableScissor(mapX, mapY, mapX + actualMapSize, mapY + actualMapSize);
            for (com.norvirex.easaddon.weather.WarningEntry e : com.norvirex.easaddon.weather.ClientWarningRegistry.getInstance().getAll()) {
                if (!e.dimension().equals(dimPoly)) continue;
                boolean isSelected = pendingCancel != null && pendingCancel.id().equals(e.id());
                // The warning targeted by the cancel popup is drawn white so it stands out from
                // level colours.
                int pColor = isSelected ? 0xFFFFFFFF : (0xFF000000 | (e.level().getColor() & 0xFFFFFF));
                List<BlockPos> wVerts = e.manualVertices();
                // Manual polygons with two or more vertices are drawn closed. Entries without them
                // fall back to the oriented box only when both half sizes are positive; otherwise
                // only the centre square marks them.
                if (wVerts != null && wVerts.size() >= 2) {
                    int n = wVerts.size();
                    int[][] sv = new int[n][2];
                    for (int i = 0; i < n; i++) sv[i] = worldToScreen(wVerts.get(i));
                    for (int i = 0; i < n; i++) {
                        int j = (i + 1) % n;
                        drawLine(g, sv[i][0], sv[i][1], sv[j][0], sv[j][1], pColor);
                    }
                } else if (e.polyHalfWidth() > 0 && e.polyHalfLength() > 0) {
                    int[][] sv = orientedBoxScreen(e);
                    for (int i = 0; i < 4; i++) {
                        int j = (i + 1) % 4;
                        drawLine(g, sv[i][0], sv[i][1], sv[j][0], sv[j][1], pColor);
                    }
                }
            }
            g.disableScissor();
        } catch (Throwable ignored) {}

        // Player self marker.
        if (minecraft.player != null) {
            int[] ps = worldToScreen(minecraft.player.blockPosition());
            if (ps[0] >= mapX && ps[0] < mapX + actualMapSize && ps[1] >= mapY && ps[1] < mapY + actualMapSize) {
                g.fill(ps[0] - 1, ps[1] - 1, ps[0] + 2, ps[1] + 2, 0xFFFFFFFF);
            }
        }

        // In-progress polygon: vertices + connecting wires in the selected level's colour.
        if (!vertices.isEmpty()) {
            int color = 0xFF000000 | (selectedLevel.getColor() & 0xFFFFFF);
            int[][] s = new int[vertices.size()][2];
            for (int i = 0; i < vertices.size(); i++) s[i] = worldToScreen(vertices.get(i));
            for (int[] pt : s) {
                g.fill(pt[0] - 2, pt[1] - 2, pt[0] + 3, pt[1] + 3, color);
            }
            int n = vertices.size();
            if (n >= 2) {
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    // With exactly two vertices the closing edge would retrace the first one, so
                    // only a single segment is drawn.
                    if (n == 2 && j == 0) break;   // open polyline
                    drawLine(g, s[i][0], s[i][1], s[j][0], s[j][1], color);
                }
            }
        }

        // Duration label, drawn to the right of the duration EditBox.
        g.drawString(font, "§7Duration (min)", rightX + 65, durationField.getY() + 4, 0xAAAAAA);

        // Map metadata - small text above map.
        g.drawString(font, "§7Vertices: §f" + vertices.size() + "/" + maxVertices,
                mapX, mapY - 10, 0xFFFFFF);
        // Right-aligned view distance indicator matching how it was rendered
        // on the map (centred on mapOffsetX/Z at ±effectiveRange blocks).
        int visibleRange = (int) Math.round(effectiveRange());
        // Shows the half-width of the view, rounded to whole blocks.
        String zoomStr = "§7±" + visibleRange + " blk";
        int zoomStrW = font.width(zoomStr);
        g.drawString(font, zoomStr, mapX + actualMapSize - zoomStrW - 2, mapY + actualMapSize - 10, 0xAAAAAA);
        // Dynamic hint line: keep only as many parts as fit in the map width.
        String[] hintParts = {"LMB=add/drag", "RMB=remove", "MMB=pan", "Scroll=zoom",
                              "Z=undo", "C=clear", "R=reset"};
        StringBuilder hints = new StringBuilder();
        for (String part : hintParts) {
            // Parts are added greedily in order until one does not fit. Later parts are then
            // dropped even if they would fit.
            String candidate = hints.isEmpty() ? part : hints + "  " + part;
            if (font.width(candidate) <= actualMapSize) {
                hints.setLength(0);
                hints.append(candidate);
            } else {
                break;
            }
        }
        g.drawString(font, "§7" + hints, mapX, mapY + actualMapSize + 24, 0xAAAAAA);
        // Single dedicated line for the right-click-to-cancel hint (too long for
        // the keyboard line above).
        String cancelHint = "Right-click an existing warning polygon to cancel it";
        if (font.width(cancelHint) > actualMapSize) {
            // Leaves room for the ellipsis. Math.max keeps the width non-negative on a very narrow
            // map.
            cancelHint = font.plainSubstrByWidth(cancelHint, Math.max(0, actualMapSize - font.width("…"))) + "…";
        }
        g.drawString(font, "§e" + cancelHint, mapX, mapY + actualMapSize + 35, 0x888800);

        if (errorMessage != null) {
            g.drawCenteredString(font, "§c" + errorMessage, leftPos + actualGuiWidth / 2,
                    topPos + actualGuiHeight - 40, 0xFF5555);
        } else if (editingWarningId != null) {
            g.drawCenteredString(font,
                    "§eModifying warning - drag vertices to reshape, change Type to upgrade/downgrade",
                    leftPos + actualGuiWidth / 2,
                    topPos + actualGuiHeight - 40, 0xFFE060);
        } else if (stormAnchoringRequired) {
            g.drawCenteredString(font, "",
                    leftPos + actualGuiWidth / 2,
                    topPos + actualGuiHeight - 40, 0xFFFFFF);
        }

        // Map layers are drawn before super.render so widgets sit on top of them. The cancel popup
        // is drawn afterwards so it covers the widgets.
        super.render(g, mouseX, mouseY, partialTick);

        // Right-click cancel popup (yes/no).
        if (pendingCancel != null) {
            int pw = cancelPopupWidth(), ph = 68;
            int px = this.width / 2 - pw / 2, py = this.height / 2 - ph / 2;
            g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0xFF888888);
            g.fill(px, py, px + pw, py + ph, 0xF0101010);
            g.fill(px + 1, py + 1, px + pw - 1, py + ph - 1, 0xF0282828);
            g.drawCenteredString(font, "§eCancel warning?", px + pw / 2, py + 6, 0xFFFFFF);
            g.drawCenteredString(font, "§f" + cancelPopupSubtitle(), px + pw / 2, py + 18, 0xFFFFFF);
            String issuer = pendingCancel.issuerName();
            if (issuer != null && !issuer.isEmpty()) {
                g.drawCenteredString(font, "§7Issued by: " + issuer, px + pw / 2, py + 30, 0xAAAAAA);
            }
            int btnY = py + ph - 22;
            int yesR = px + pw / 2 - 4;
            g.fill(px + 8, btnY, yesR, py + ph - 5, 0xC0004000);
            g.fill(px + 9, btnY + 1, yesR - 1, py + ph - 6, 0xC0006000);
            g.drawCenteredString(font, "§aYes, cancel", (px + 8 + yesR) / 2, btnY + 4, 0xFFFFFF);
            int noL = px + pw / 2 + 4;
            g.fill(noL, btnY, px + pw - 8, py + ph - 5, 0xC0400000);
            g.fill(noL + 1, btnY + 1, px + pw - 9, py + ph - 6, 0xC0600000);
            g.drawCenteredString(font, "§cNo, keep", (noL + px + pw - 8) / 2, btnY + 4, 0xFFFFFF);
        }
    }

    /** Small colour-coded legend showing what the radar panel colours mean. */
    private void renderRadarLegend(net.minecraft.client.gui.GuiGraphics g) {
        int x = mapX + 3, y = mapY + actualMapSize - 12;
        if (radarMode == RadarReflectivityOverlay.RadarMode.VELOCITY) {
            // Velocity: inbound green, outbound red.
            g.fill(x, y, x + 6, y + 6, 0xFF20C020);
            g.drawString(font, "IN", x + 8, y - 1, 0xFFFFFF, true);
            int rx = x + 24;
            g.fill(rx, y, rx + 6, y + 6, 0xFFD02020);
            g.drawString(font, "OUT", rx + 8, y - 1, 0xFFFFFF, true);
        } else {
            String name = (radarMode == RadarReflectivityOverlay.RadarMode.IR) ? "§dIR" : "§aReflectivity";
            g.drawString(font, name, x, y, 0xFFFFFF, true);
        }
    }

    /** Paints the radar overlay for the current view into the map area. */
    private void renderRadarOverlay(net.minecraft.client.gui.GuiGraphics g) {
        try {
            double eff = effectiveRange();
            float viewX0 = (float) (viewCenterX() - eff);
            float viewZ0 = (float) (viewCenterZ() - eff);
            float viewX1 = (float) (viewCenterX() + eff);
            float viewZ1 = (float) (viewCenterZ() + eff);
            RadarReflectivityOverlay.render(easBlockPos, viewX0, viewZ0, viewX1, viewZ1,
                    mapX + 1, mapY + 1, mapX + actualMapSize - 1, mapY + actualMapSize - 1,
                    g.pose(), g.bufferSource(), radarMode);
            // Flushes the buffer the overlay was written into before the later layers are drawn
            // over it.
            g.flush();
        } catch (Throwable ignored) {
            // Silent - radar overlay is cosmetic.
        }
    }

    /** Draw the baked terrain+biome texture, an 8000-block square around its
     *  centre, clipped to the map area. */
    private void renderTerrain(net.minecraft.client.gui.GuiGraphics g) {
        net.minecraft.resources.ResourceLocation tex = com.norvirex.easaddon.weather.client.BiomeMapCache.getOrBakeTexture(easBlockPos);
        if (tex == null) return;
        BlockPos center = com.norvirex.easaddon.weather.client.BiomeMapCache.getCenter(easBlockPos);
        // The baked texture covers a square 8000 blocks on a side around BiomeMapCache's centre.
        // The 128 values are the texture's size in texels, and blit stretches it to w by h pixels.
        // On a 150 px map at ±4096 blocks the square spans about 146 px.
        float range = 8000f;
        float half = range / 2f;
        int tex0 = 128;
        double viewRange = effectiveRange() * 2;
        int sx0 = worldToScreenX(center.getX() - half);
        int sx1 = worldToScreenX(center.getX() + half);
        // No vertical flip in the mapping (see worldToScreenZ).
        int sy0 = worldToScreenZ(center.getZ() - half);
        int sy1 = worldToScreenZ(center.getZ() + half);
        int w = sx1 - sx0, h = sy1 - sy0;
        // Skips a collapsed or inverted square before blitting.
        if (w <= 0 || h <= 0) return;
        // Skip if the whole texture is off-view.
        if (sx1 <= mapX || sx0 >= mapX + actualMapSize || sy1 <= mapY || sy0 >= mapY + actualMapSize) return;
        g.enableScissor(mapX + 1, mapY + 1, mapX + actualMapSize - 1, mapY + actualMapSize - 1);
        g.blit(tex, sx0, sy0, w, h, 0.0F, 0.0F, tex0, tex0, tex0, tex0);
        g.disableScissor();
    }

    /** Screen X for a world X coordinate (orientation-consistent with
     *  worldToScreen's X term). */
    private int worldToScreenX(double worldX) {
        double range = effectiveRange() * 2;
        return mapX + (int) Math.round(((worldX - viewCenterX()) / range + 0.5) * actualMapSize);
    }

    /** Screen Y for a world Z coordinate. Identity (no flip) to match
     *  worldToScreen exactly, so the terrain backdrop lines up with
     *  warnings, towns and the click-to-world inverse. */
    private int worldToScreenZ(double worldZ) {
        double range = effectiveRange() * 2;
        return mapY + (int) Math.round(((worldZ - viewCenterZ()) / range + 0.5) * actualMapSize);
    }

    private void renderCounties(net.minecraft.client.gui.GuiGraphics g) {
        List<County> counties = com.norvirex.easaddon.county.client.ClientCountyData.getCounties();
        if (counties.isEmpty()) return;
        String dim = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
        g.enableScissor(mapX + 1, mapY + 1, mapX + actualMapSize - 1, mapY + actualMapSize - 1);
        for (County c : counties) {
            if (!c.getDimension().equals(dim)) continue;
            List<BlockPos> verts = c.getVertices();
            if (verts.size() < 2) continue;
            int color = c.getColor();
            int n = verts.size();
            int[][] sv = new int[n][2];
            for (int i = 0; i < n; i++) sv[i] = worldToScreen(verts.get(i));
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                drawLine(g, sv[i][0], sv[i][1], sv[j][0], sv[j][1], color);
            }
            int[] ctr = worldToScreen(c.getCenter());
            if (ctr[0] >= mapX && ctr[0] < mapX + actualMapSize && ctr[1] >= mapY && ctr[1] < mapY + actualMapSize) {
                g.drawString(font, c.getName(), ctr[0] - font.width(c.getName()) / 2, ctr[1] - 4, 0xFFFFFFFF);
            }
        }
        g.disableScissor();
    }

    /** Draw towns as coloured dots (cyan for NWS offices, yellow otherwise)
     *  plus a faint radius ring and the name. */
    private void renderTowns(net.minecraft.client.gui.GuiGraphics g) {
        if (townCache.isEmpty()) return;
        double pixelsPerBlock = actualMapSize / (effectiveRange() * 2);
        g.enableScissor(mapX + 1, mapY + 1, mapX + actualMapSize - 1, mapY + actualMapSize - 1);
        for (Town town : townCache) {
            int[] s = worldToScreen(town.getCenterPos());
            int x = s[0], y = s[1];
            if (x < mapX || x >= mapX + actualMapSize || y < mapY || y >= mapY + actualMapSize) continue;
            // Faint radius ring so the town's reach reads at a glance.
            int rp = (int) (town.getRadius() * pixelsPerBlock);
            if (rp > 4) {
                int seg = 24;
                for (int i = 0; i < seg; i++) {
                    double a1 = 2 * Math.PI * i / seg, a2 = 2 * Math.PI * (i + 1) / seg;
                    drawLine(g, x + (int)(Math.cos(a1) * rp), y + (int)(Math.sin(a1) * rp),
                            x + (int)(Math.cos(a2) * rp), y + (int)(Math.sin(a2) * rp), 0x80FFFF00);
                }
            }
            int color = town.isNWSOffice() ? 0xFF00FFFF : 0xFFFFFF00;
            g.fill(x - 2, y - 2, x + 3, y + 3, color);
            g.drawString(font, town.getName(), x + 5, y - 4, color);
        }
        g.disableScissor();
    }

    /** Returns an oriented-box polygon's 4 corners in screen space, rotated
     *  by the entry's polyRotationDeg. Storm type 0 gets a tapered box
     *  rotated by +180°; other types get a plain box rotated by +90°. */
    private int[][] orientedBoxScreen(com.norvirex.easaddon.weather.WarningEntry e) {
        double cx = e.posX(), cz = e.posZ();
        double rotDeg;
        double[][] local;
        if (e.stormType() == 0) {
            rotDeg = e.polyRotationDeg() + 180;
            // Storm type 0 draws a tapered box 1.5 times the half-length long. The front
            // half-width is 0.48 times polyHalfWidth and the rear half-width is 1.02 times.
            // Example: half-width 100 and half-length 50 give a front 96 blocks wide, a rear 204
            // wide and a length of 150.
            double hh = e.polyHalfLength() * 1.5;
            double frontHw = e.polyHalfWidth() * 0.75 * 0.64;  // polygon front taper
            double backHw = e.polyHalfWidth() * 0.75 * 1.36;   // polygon rear taper
            // Back of panel is WIDEST; front is NARROWEST.
            local = new double[][] {
                {-frontHw, -hh},   // front left
                { frontHw, -hh},   // front right
                { backHw,   hh},   // back right
                {-backHw,   hh},   // back left
            };
        } else {
            rotDeg = e.polyRotationDeg() + 90;
            // Other types scale both halves by 1.5 and add 90 degrees instead of 180.
            double hw = e.polyHalfWidth() * 1.5;
            double hh = e.polyHalfLength() * 1.5;
            local = new double[][] {{-hw,-hh},{hw,-hh},{hw,hh},{-hw,hh}};
        }
        double r = Math.toRadians(rotDeg);
        double cos = Math.cos(r), sin = Math.sin(r);
        int[][] sv = new int[4][2];
        for (int i = 0; i < 4; i++) {
            double lx = local[i][0], lz = local[i][1];
            // A standard 2D rotation of the local corner by rotDeg in the X/Z plane, then a shift
            // to the warning centre.
            double wx = cx + lx*cos - lz*sin;
            double wz = cz + lx*sin + lz*cos;
            sv[i] = worldToScreen(BlockPos.containing(wx, 0, wz));
        }
        return sv;
    }

    /** Bresenham line drawn with 2x2 GuiGraphics fills for visibility. */
    private void drawLine(net.minecraft.client.gui.GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // The loop runs max(dx, dy) + 1 times and stops only on the exact endpoint. It walks every
        // point, including those outside the scissor, and each point is a 2x2 fill.
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            g.fill(x1, y1, x1 + 2, y1 + 2, color);
            // The endpoint is checked after the fill, so it is drawn, and a zero-length line still
            // draws one dot.
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    /**
     * Returning false keeps a single-player world running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
