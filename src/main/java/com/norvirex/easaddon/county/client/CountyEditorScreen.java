/*
 * Client-side screen for drawing a new county polygon on a top-down map and sending it to the
 * server. worldToScreen and screenToWorld convert between block X/Z and map pixels. Both use a
 * view centre, a pan offset and a zoom that the input handlers and the renderers share. Mouse and
 * key handlers edit the vertices list, and snapWorld pulls new or dragged vertices onto corners of
 * counties already known to ClientCountyData. Each frame, render draws the panel, the terrain
 * texture, the existing outlines and the draft. save checks the name and vertex count, then sends
 * a create packet. init must run first, because it sets every layout field and creates the name
 * field that save and keyPressed read.
 */
package com.norvirex.easaddon.county.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.county.County;
import com.norvirex.easaddon.county.network.CountyNetworkPackets;
import com.norvirex.easaddon.weather.client.BiomeMapCache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * County polygon editor. Accumulate vertices by clicking a biome-blended terrain map (with
 * existing counties drawn beneath for reference), assign a name + optional office,
 * then send a CreateCountyPacket.
 *
 * Map interaction: LMB places a vertex on the nearest existing county vertex (snap, within ~8px, to
 * share a border) or at the raw map position; LMB-drag moves a vertex; RMB deletes one;
 * MMB-drag pans; mouse scroll zooms. Z undoes the last vertex.
 */
@OnlyIn(Dist.CLIENT)
public class CountyEditorScreen extends Screen {

    // High-contrast designer palette (opaque ARGB).
    private static final int[] PALETTE = {
            0xFFFFFFFF, 0xFFFFD200, 0xFF55E066, 0xFF5AA9F0,
            0xFFFF8844, 0xFFE060FF, 0xFFFF5555, 0xFF55E0E0
    };

    /**
     * Block X/Z the view is centred on before panning; the terrain texture is always looked up at
     * this fixed point, not at the panned centre.
     */
    private final int centerXWorld, centerZWorld;
    /** The map is requested at the player's height: the server ignores requests over 128 blocks away. */
    private final int centerYWorld = Minecraft.getInstance().player != null ? Minecraft.getInstance().player.blockPosition().getY() : 64;
    /**
     * Only counties whose dimension equals this string are drawn or snapped to, and it is sent
     * with the new county.
     */
    private final String dimension;
    /**
     * The constructor builds this as a copy with "none" prepended, so it is never empty and the
     * office button's modulo cannot divide by zero.
     */
    private final List<String> offices;        // [0] = "none"

    // Map projection: square map covering a world range centered on centerX/Z.
    private int leftPos, topPos, mapX, mapY, mapSize, rightX, rightWidth, actualGuiWidth,
            actualGuiHeight;
    /**
     * Half the map's width in blocks at zoom 1, so the square spans 8000 blocks; at zoom 2
     * effRange gives 2000 and the map spans 4000.
     */
    private static final double BASE_RANGE = 4000.0;
    private double mapOffsetX = 0, mapOffsetZ = 0;   // additional pan (middle-drag) in blocks
    private double mapZoom = 1.0;                    // zoom factor (>1 = zoomed in)
    private double effRange() { return BASE_RANGE / mapZoom; }
    private double viewCx() { return centerXWorld + mapOffsetX; }
    private double viewCz() { return centerZWorld + mapOffsetZ; }

    /**
     * Draft polygon in click order; list order defines the edges, and every entry has Y fixed at
     * 64.
     */
    private final List<BlockPos> vertices = new ArrayList<>();
    private int officeIndex = 0;           // 0 = none
    private int colorIndex = 0;            // index into PALETTE

    // Transient interaction state.
    private int draggingVertex = -1;       // index being left-dragged
    /**
     * True only between a middle press inside the map and a middle release; midPanX/Y hold the
     * last pointer position so each drag step pans by the delta alone.
     */
    private boolean midPan = false;
    private double midPanX, midPanY;

    /**
     * Only save assigns this and nothing resets it, so an error stays visible until the screen
     * closes.
     */
    private String status = null;          // inline save error

    private EditBox nameField;
    private Button officeButton;

    /**
     * Compared as a squared distance (64), so no square root is needed.
     */
    private static final double SNAP_PX = 8.0;

    public CountyEditorScreen(int centerX, int centerZ, String dimension, List<String> offices) {
        super(Component.literal("County Editor"));
        this.centerXWorld = centerX;
        this.centerZWorld = centerZ;
        this.dimension = dimension;
        this.offices = new ArrayList<>();
        this.offices.add("none");
        if (offices != null) {
            this.offices.addAll(offices);
        }
    }

    /** Open the editor at the packet's center/dimension, with the server's office list. */
    public static void open(CountyNetworkPackets.OpenCountyEditorPacket p) {
        // Queues the screen change on the client thread rather than switching screens on the
        // calling thread.
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.setScreen(new CountyEditorScreen(p.centerX(), p.centerZ(),
                p.dimension(), p.offices())));
    }

    @Override
    protected void init() {
        super.init();
        // Single overall panel contains BOTH the map (left) and the input panel (right).
        int margin = 10;
        // Panel is capped at 600x380 but shrinks to keep a 10px margin on each side of small
        // windows.
        actualGuiWidth = Math.min(600, this.width - margin * 2);
        actualGuiHeight = Math.min(380, this.height - margin * 2);
        // Right column is a third of the panel width, clamped to 150..200 px.
        rightWidth = Math.min(200, Math.max(150, actualGuiWidth / 3));
        leftPos = (this.width - actualGuiWidth) / 2;
        topPos = (this.height - actualGuiHeight) / 2;

        mapX = leftPos + 10;
        mapY = topPos + 28;
        int gap = 15;
        // Map stays square, limited by the width left after the right column and gap and by the
        // height minus title and hint rows, with a floor of 120. For a 600x380 panel: rightWidth
        // 200, width limit 365, height limit 310, so mapSize is 310.
        mapSize = Math.max(120, Math.min(actualGuiWidth - 20 - gap - rightWidth, actualGuiHeight - 70));
        rightX = mapX + mapSize + gap;

        // Cursor that stacks the right-column widgets; render recomputes the swatch position from
        // these same offsets, so spacing changes must be mirrored there.
        int y = topPos + 28;
        int h = 18, vgap = 6;

        nameField = new EditBox(this.font, rightX, y + 10, rightWidth, 16, Component.literal("Name"));
        nameField.setMaxLength(32);
        nameField.setHint(Component.literal("county name"));
        this.addRenderableWidget(nameField);
        // The 30 covers the Name label drawn at this row plus the field placed 10 px below it.
        y += 30 + vgap;  // label + name field

        officeButton = Button.builder(Component.literal(officeLabel()), b -> {
                    // Wraps back to index 0 ("none"); the button text is refreshed because it is
                    // only set at build time.
                    officeIndex = (officeIndex + 1) % offices.size();
                    b.setMessage(Component.literal(officeLabel()));
                })
                .bounds(rightX, y, rightWidth, h).build();
        this.addRenderableWidget(officeButton);
        y += h + vgap;

        this.addRenderableWidget(Button.builder(Component.literal("Color ▮"), b -> {
                    colorIndex = (colorIndex + 1) % PALETTE.length;
                })
                .bounds(rightX, y, rightWidth, h).build());
        y += h + vgap;

        this.addRenderableWidget(Button.builder(Component.literal("Undo"), b -> {
                    if (!vertices.isEmpty()) vertices.remove(vertices.size() - 1);
                })
                .bounds(rightX, y, rightWidth / 2 - 2, h).build());
        this.addRenderableWidget(Button.builder(Component.literal("Clear"), b -> vertices.clear())
                .bounds(rightX + rightWidth / 2 + 2, y, rightWidth / 2 - 2, h).build());
        y += h + vgap;

        // Save and Cancel are anchored to the panel bottom, not to the stacking cursor.
        this.addRenderableWidget(Button.builder(Component.literal("§aSave County"), b -> save())
                .bounds(rightX, topPos + actualGuiHeight - 48, rightWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(rightX, topPos + actualGuiHeight - 26, rightWidth, 20).build());
    }

    private String officeLabel() {
        return "Office: " + offices.get(officeIndex);
    }

    // ---- projection ----

    private int[] worldToScreen(double wx, double wz) {
        // Offset from the view centre as a fraction of the full span, shifted by 0.5 so the centre
        // lands mid-map. With mapSize 310 at zoom 1, a point 2000 blocks east of centre gives 0.75
        // * 310 = 232.5, rounded to 233 px from mapX.
        double range = effRange() * 2;
        int sx = mapX + (int) Math.round(((wx - viewCx()) / range + 0.5) * mapSize);
        int sz = mapY + (int) Math.round(((wz - viewCz()) / range + 0.5) * mapSize);
        return new int[]{sx, sz};
    }

    private BlockPos screenToWorld(double mx, double my) {
        double range = effRange() * 2;
        // Inverse of worldToScreen; rounding to whole blocks means a round trip can move a point
        // by up to half a block.
        double wx = viewCx() + ((mx - mapX) / (double) mapSize - 0.5) * range;
        double wz = viewCz() + ((my - mapY) / (double) mapSize - 0.5) * range;
        // Designer vertices float at fixed Y; place at ~sea level.
        return new BlockPos((int) Math.round(wx), 64, (int) Math.round(wz));
    }

    private BlockPos snapWorld(double mx, double my) {
        // Snap to nearest vertex of an existing county in this dimension within SNAP_PX, else raw position.
        double best = SNAP_PX * SNAP_PX;
        BlockPos bestV = null;
        for (County c : ClientCountyData.getCounties()) {
            if (!c.getDimension().equals(dimension)) continue;
            for (BlockPos v : c.getVertices()) {
                int[] s = worldToScreen(v.getX(), v.getZ());
                double dx = s[0] - mx, dy = s[1] - my;
                double d = dx * dx + dy * dy;
                if (d < best) { best = d; bestV = v; }
            }
        }
        // Snapped Y is forced to 64 so it matches raw placements from screenToWorld.
        return bestV != null ? new BlockPos(bestV.getX(), 64, bestV.getZ()) : screenToWorld(mx, my);
    }

    /**
     * Returns the earliest draft vertex within 4 px (squared 16, inclusive), so among overlapping
     * dots the lowest index wins.
     */
    private int vertexHit(double mx, double my) {
        for (int i = 0; i < vertices.size(); i++) {
            int[] s = worldToScreen(vertices.get(i).getX(), vertices.get(i).getZ());
            double dx = s[0] - mx, dy = s[1] - my;
            // within 4px of a draft vertex
            if (dx * dx + dy * dy <= 16.0) return i;
        }
        return -1;
    }

    private boolean inMap(double mx, double my) {
        return mx >= mapX && mx < mapX + mapSize && my >= mapY && my < mapY + mapSize;
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only clicks inside the map are handled here; all others fall through to the widgets.
        // Left-click on a draft vertex starts a drag instead of adding one, and right-click is
        // consumed only when it hits a vertex.
        if (inMap(mx, my)) {
            if (button == 2) { midPan = true; midPanX = mx; midPanY = my; return true; }
            if (button == 0) {
                int hit = vertexHit(mx, my);
                if (hit >= 0) { draggingVertex = hit; return true; }
                vertices.add(snapWorld(mx, my));
                return true;
            }
            if (button == 1) {
                int hit = vertexHit(mx, my);
                if (hit >= 0) { vertices.remove(hit); return true; }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any button release ends a vertex drag, not just the left one.
        if (button == 2) midPan = false;
        draggingVertex = -1;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (midPan && button == 2) {
            // Pixels per block; dividing the pixel delta by it gives blocks, and subtracting makes
            // the content follow the pointer. With mapSize 310 at zoom 1, ppb is 0.03875, so a 31
            // px drag right shifts the offset by -800 blocks.
            double ppb = mapSize / (effRange() * 2);
            mapOffsetX -= (mx - midPanX) / ppb;
            mapOffsetZ -= (my - midPanY) / ppb;
            midPanX = mx; midPanY = my;
            return true;
        }
        // The bound check covers the list shrinking mid-drag, for example through the Z key;
        // leaving the map freezes the vertex at its last in-map position.
        if (draggingVertex >= 0 && draggingVertex < vertices.size() && inMap(mx, my)) {
            vertices.set(draggingVertex, snapWorld(mx, my));
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (inMap(mx, my)) {
            // Each notch scales zoom by 1.15, and a non-positive sy zooms out. The clamp to
            // 0.1..20 keeps effRange between 200 and 40000 blocks.
            mapZoom = Math.max(0.1, Math.min(20.0, mapZoom * (sy > 0 ? 1.15 : 1.0 / 1.15)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While the name field has focus, keys go to it, so Z types a letter instead of undoing.
        if (this.getFocused() == nameField) return super.keyPressed(key, scan, mods);
        // 90 is the GLFW key code for Z; this removes the newest vertex, the same as the Undo
        // button.
        if (key == 90 /*Z*/) {
            if (!vertices.isEmpty()) vertices.remove(vertices.size() - 1);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    // ---- save ----

    private void save() {
        String name = nameField.getValue().trim();
        if (name.isEmpty()) { status = "§cEnter a name."; return; }
        if (vertices.size() < 3) { status = "§cNeed at least 3 vertices."; return; }
        // Office index 0 is sent as null, and the vertex list is copied, so later edits cannot
        // reach the packet.
        String office = officeIndex == 0 ? null : offices.get(officeIndex);
        PacketDistributor.sendToServer(
                new CountyNetworkPackets.CreateCountyPacket(name, dimension,
                        new ArrayList<>(vertices), office, PALETTE[colorIndex]));
        // Reached only after both checks pass; on failure the screen stays open showing status.
        onClose();
    }

    // ---- render ----

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Drawn once at the start of render, before the panel, so the base render cannot cover it.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The background is drawn here because the renderBackground override is empty.
        this.renderTransparentBackground(g);
        GuiTheme.panel(g, leftPos, topPos, actualGuiWidth, actualGuiHeight);
        g.drawCenteredString(this.font, "County Editor", leftPos + actualGuiWidth / 2, topPos + 8, 0xFFFFFFFF);

        // Map
        g.fill(mapX, mapY, mapX + mapSize, mapY + mapSize, 0xFF080808);
        g.fill(mapX + 1, mapY + 1, mapX + mapSize - 1, mapY + mapSize - 1, 0xFF1A2A1A);
        // Draw order sets layering: terrain, then existing outlines, then the draft on top.
        renderTerrain(g);
        renderExistingCounties(g);
        renderDraft(g);

        // Right panel labels
        g.drawString(this.font, "§7Name:", rightX, topPos + 28, 0xFFA0A0A0);
        g.drawString(this.font, "§7Vertices: §f" + vertices.size(), mapX, mapY - 10, 0xFFFFFF);

        // Swatch: inside the color button's row
        int swatchY = topPos + 28 + 30 + 6 + 18 + 6;
        // Same offsets as init's cursor: 30+6 for the name block and 18+6 for the office row give
        // the Color button's row, and the swatch sits at its right end.
        g.fill(rightX + rightWidth - 14, swatchY + 3, rightX + rightWidth - 4, swatchY + 13, PALETTE[colorIndex]);

        g.drawString(this.font, "§7LMB add · drag move · RMB del · MMB pan · scroll zoom", mapX, mapY + mapSize + 4, 0xFFA0A0A0);

        if (status != null) {
            g.drawCenteredString(this.font, status, leftPos + actualGuiWidth / 2, topPos + actualGuiHeight - 60, 0xFFFF5555);
        }

        // Called last so the widgets render over the map and labels.
        super.render(g, mx, my, pt);
    }

    /** Draw the biome-blended terrain texture onto the map (clipped to the window). */
    private void renderTerrain(GuiGraphics g) {
        ResourceLocation tex = BiomeMapCache
                .getOrBakeTexture(new BlockPos(centerXWorld, centerYWorld, centerZWorld));
        // With no texture the map shows only the plain fill drawn in render.
        if (tex == null) return;

        BlockPos c = BiomeMapCache
                .getCenter(new BlockPos(centerXWorld, centerYWorld, centerZWorld));
        // The texture covers 8000 blocks around the cache's centre; projecting its corners makes
        // it pan and zoom with the vertices. At zoom 1 with no pan, and with the cache centre
        // equal to the view centre, the corners land exactly on the map edges.
        float range = 8000.0f; // blocks covered by the texture
        float half = range / 2.0f;
        int tex0 = 128;

        // Top-left corner of texture in screen space
        int[] topLeft = worldToScreen(c.getX() - half, c.getZ() - half);
        int screenU = topLeft[0];
        int screenV = topLeft[1];

        // Bottom-right corner
        int[] bottomRight = worldToScreen(c.getX() + half, c.getZ() + half);
        int screenW = bottomRight[0] - screenU;
        int screenH = bottomRight[1] - screenV;

        // Only draw if there's a valid size and it's onscreen
        if (screenW <= 0 || screenH <= 0) return;
        if (screenU >= mapX + mapSize || screenU + screenW <= mapX) return;
        if (screenV >= mapY + mapSize || screenV + screenH <= mapY) return;

        // Scissor to map area so edges never bleed out
        g.enableScissor(mapX + 1, mapY + 1, mapX + mapSize - 1, mapY + mapSize - 1);
        // The 128 values act as both the UV region and the texture size, so the whole texture is
        // stretched over the projected rectangle.
        g.blit(tex, screenU, screenV, screenW, screenH, 0.0f, 0.0f, tex0, tex0, tex0, tex0);
        g.disableScissor();
    }

    private void renderExistingCounties(GuiGraphics g) {
        List<County> counties = ClientCountyData.getCounties();
        if (counties.isEmpty()) return;
        g.enableScissor(mapX + 1, mapY + 1, mapX + mapSize - 1, mapY + mapSize - 1);
        for (County c : counties) {
            if (!c.getDimension().equals(dimension)) continue;
            List<BlockPos> verts = c.getVertices();
            // Outlines need at least two points; the modulo index adds the closing edge from the
            // last vertex back to the first, drawn in half-transparent white.
            if (verts.size() < 2) continue;
            for (int i = 0, n = verts.size(); i < n; i++) {
                int[] a = worldToScreen(verts.get(i).getX(), verts.get(i).getZ());
                int[] b = worldToScreen(verts.get((i + 1) % n).getX(), verts.get((i + 1) % n).getZ());
                drawLine(g, a[0], a[1], b[0], b[1], 0x80FFFFFF);
            }
        }
        g.disableScissor();
    }

    private void renderDraft(GuiGraphics g) {
        // Vertices are projected once into sv and reused for both the dots and the edges.
        if (vertices.isEmpty()) return;
        int color = PALETTE[colorIndex];
        g.enableScissor(mapX + 1, mapY + 1, mapX + mapSize - 1, mapY + mapSize - 1);
        int n = vertices.size();
        int[][] sv = new int[n][2];
        for (int i = 0; i < n; i++) {
            sv[i] = worldToScreen(vertices.get(i).getX(), vertices.get(i).getZ());
        }
        // Vertex dots
        for (int i = 0; i < n; i++) {
            g.fill(sv[i][0] - 2, sv[i][1] - 2, sv[i][0] + 3, sv[i][1] + 3, color);
        }
        // Edges (open polyline; close loop visually when 3+)
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // With two vertices the wrap-around edge would retrace the same segment, so it is
            // skipped; a single vertex draws a zero-length line at its dot.
            if (n == 2 && j == 0) break;
            drawLine(g, sv[i][0], sv[i][1], sv[j][0], sv[j][1], color);
        }
        g.disableScissor();
    }

    private void drawLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // Integer Bresenham stepping: err tracks the drift from the ideal line, and each step
        // plots a 2x2 block, so lines are two pixels thick and include both endpoints.
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            g.fill(x1, y1, x1 + 2, y1 + 2, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the editor is open.
        return false;
    }
}
