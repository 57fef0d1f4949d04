/*
 * Draws a weather-channel screen on a TV block: a scrolling biome map, a radar overlay, warning
 * outlines, a marker for the TV, a header and a scrolling text ticker. Each TV has its own camera
 * and ticker state, looked up by block position; render advances that state once per frame (focus,
 * easing, ticker scroll) and then draws the layers in order. Warnings come from
 * ClientWarningRegistry; flagNewWarning queues a new one for the camera to fly to, and
 * clearAllState drops all per-TV state and the map and radar caches. All shapes are coloured quads
 * on one generated 1x1 white texture, clipped to the map rectangle in screen space.
 */
package com.norvirex.easaddon.weather.client;

import com.norvirex.easaddon.tts.TomTTSClient;
import com.norvirex.easaddon.tv.TVBlockEntity;
import com.norvirex.easaddon.weather.ClientWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public final class WeatherChannelRenderer {

    /**
     * Volatile so the unlocked read in getSolidWhite sees a fully registered id published by
     * another thread.
     */
    private static volatile ResourceLocation solidWhiteTexture = null;

    /**
     * Creates the 1x1 opaque white texture on first use and registers it with the texture manager;
     * later calls return the cached id. The second null check inside the lock stops two threads
     * from both registering it. The shape drawers tint this texture through vertex colour.
     */
    private static ResourceLocation getSolidWhite() {
        ResourceLocation cached = solidWhiteTexture;
        if (cached != null) return cached;
        synchronized (WeatherChannelRenderer.class) {
            if (solidWhiteTexture != null) return solidWhiteTexture;
            NativeImage img = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
            img.setPixelRGBA(0, 0, 0xFFFFFFFF);
            DynamicTexture tex = new DynamicTexture(img);
            // Turns off blur and mipmaps; any exception is ignored so the texture is still
            // registered.
            try { tex.setFilter(false, false); } catch (Exception ignored) {}
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("easaddon", "solid_white");
            Minecraft.getInstance().getTextureManager().register(id, tex);
            solidWhiteTexture = id;
            return id;
        }
    }

    /**
     * Ticker height as a fraction of the full screen height: with halfH 50 the ticker is 0.15 * 50
     * * 2 = 15 units tall.
     */
    private static final float TICKER_HEIGHT_FRAC    = 0.15f;
    /**
     * Zoom values are the world width of the map view in blocks; this is the width shown when
     * nothing is focused.
     */
    private static final float DEFAULT_ZOOM_BLOCKS    = 3000f;
    private static final float MIN_FOCUS_ZOOM_BLOCKS  = 600f;
    private static final float FOCUS_POLYGON_MARGIN   = 1.4f;

    /**
     * Each frame the camera moves 6% of its remaining distance to the target, so the easing speed
     * follows the frame rate. Example: from 0 toward 1000 it reaches 60, then 116.4.
     */
    private static final float VIEWPORT_LERP = 0.06f;

    /**
     * Measured in screen units of the TV face, scaled by real elapsed time.
     */
    private static final float TICKER_PX_PER_SECOND = 60f;

    /**
     * Camera and ticker state for one TV. Current values ease toward their targets; home is the
     * TV's own block position.
     */
    private static final class State {
        float centerX, centerZ, zoom = DEFAULT_ZOOM_BLOCKS;
        float targetCenterX, targetCenterZ, targetZoom = DEFAULT_ZOOM_BLOCKS;
        float homeX, homeZ;

        /** Map height-to-width ratio. Refreshed every frame in {@link #render}. */
        float aspect = 1f;

        /**
         * pendingFocus is set from outside by flagNewWarning and promoted to focusTarget at the
         * start of the next updateFocus, which also starts the hold timer.
         */
        UUID focusTarget    = null;
        UUID pendingFocus   = null;
        long focusStartMs   = 0;

        /**
         * Ticker offset measured from the map's left edge; negative once the text has scrolled
         * past it.
         */
        float tickerX = 0;
        String tickerText = "";
        UUID tickerWarning = null;
        /**
         * Zero means this TV has not rendered yet, which render treats like a long gap.
         */
        long lastFrameMs = 0;

        boolean initialized = false;
    }

    /**
     * Keyed by BlockPos.asLong of each TV. Entries are removed only by clearAllState.
     */
    private static final Map<Long, State> STATES = new HashMap<>();

    private WeatherChannelRenderer() {}

    /**
     * Reaches only TVs that already have a State, and a second call before the next frame
     * overwrites the first id. A TV that then goes more than half a second without rendering loses
     * the flag in render's reset.
     */
    public static void flagNewWarning(UUID warningId) {
        for (State s : STATES.values()) s.pendingFocus = warningId;
    }

    /**
     * Order matters: state is updated first, then the map, radar and overlay layers each in their
     * own pushed pose with their own depth offset, then header and ticker text at the untranslated
     * pose.
     */
    public static void render(TVBlockEntity tvBE,
                              float halfW, float halfH,
                              PoseStack poseStack,
                              MultiBufferSource buffers,
                              Font font,
                              float partialTick) {

        // Home is re-read every frame, so the state follows the block position it is keyed by.
        State state = STATES.computeIfAbsent(tvBE.getBlockPos().asLong(), k -> new State());
        state.homeX = tvBE.getBlockPos().getX();
        state.homeZ = tvBE.getBlockPos().getZ();

        if (!state.initialized) {
            state.centerX = state.homeX; state.centerZ = state.homeZ;
            state.targetCenterX = state.homeX; state.targetCenterZ = state.homeZ;
            state.initialized = true;
        }

        long nowMs = System.currentTimeMillis();
        // The first frame gets a dt of 0, so the ticker does not jump on it.
        float dtSec = (state.lastFrameMs == 0) ? 0f : (nowMs - state.lastFrameMs) / 1000f;
        // A gap over half a second, for example when the TV was out of view, snaps the camera home
        // at default zoom and drops any focus instead of easing from a stale view.
        if (dtSec > 0.5f || state.lastFrameMs == 0) {
            state.centerX = state.targetCenterX = state.homeX;
            state.centerZ = state.targetCenterZ = state.homeZ;
            state.targetZoom = DEFAULT_ZOOM_BLOCKS;
            state.zoom = DEFAULT_ZOOM_BLOCKS;
            state.focusTarget = null;
            state.pendingFocus = null;
        }
        state.lastFrameMs = nowMs;

        // updateFocus reads state.aspect, which still holds the previous frame's value here (1 on
        // the very first frame).
        updateFocus(state);
        updateTicker(state, dtSec, font, halfW, halfH);

        float headerTop = -halfH;
        float headerBottom = -halfH + 12f;
        float mapTop = headerBottom;
        // Example with halfH 50: header spans -50 to -38, map -38 to 35, ticker 35 to 50.
        float mapBottom = halfH - (TICKER_HEIGHT_FRAC * halfH * 2f);
        float tickerTop = mapBottom;
        float tickerBottom = halfH;

        float mapW = 2f * halfW;
        float mapH = mapBottom - mapTop;

        // Refresh aspect every frame so updateFocus has the correct value.
        state.aspect = mapH / mapW;

        // ---- Biome map (z = 0.2) ----
        poseStack.pushPose();
        // Each layer gets a different depth offset so the map, radar and overlays do not z-fight.
        poseStack.translate(0, 0, 0.2f);
        drawBiomeMap(poseStack, buffers, font, tvBE.getBlockPos(), state,
                -halfW, mapTop, halfW, mapBottom);
        poseStack.popPose();

        // ---- Radar reflectivity overlay (z = 0.18) ----
        poseStack.pushPose();
        poseStack.translate(0, 0, 0.18f);
        float mapViewWorldWidth  = state.zoom;
        // The view rectangle uses the same formula as drawBiomeMap and drawPolygons, so radar
        // cells line up with the map under them.
        float mapViewWorldHeight = state.zoom * ((mapBottom - mapTop) / (2f * halfW));
        float mapViewX0 = state.centerX - mapViewWorldWidth / 2f;
        float mapViewX1 = state.centerX + mapViewWorldWidth / 2f;
        float mapViewZ0 = state.centerZ - mapViewWorldHeight / 2f;
        float mapViewZ1 = state.centerZ + mapViewWorldHeight / 2f;
        RadarReflectivityOverlay.render(tvBE.getBlockPos(),
                mapViewX0, mapViewZ0, mapViewX1, mapViewZ1,
                -halfW, mapTop, halfW, mapBottom,
                poseStack, buffers);
        poseStack.popPose();

        // ---- Overlays (header/ticker bars, polygons, TV marker) ----
        poseStack.pushPose();
        poseStack.translate(0, 0, 0.15f);

        // Header bar, ticker background, then a one-unit red line along the ticker's top edge.
        fillRect(poseStack, buffers, font, -halfW, headerTop, halfW, headerBottom, 0xFF000050);
        fillRect(poseStack, buffers, font, -halfW, tickerTop, halfW, tickerBottom, 0xFF200000);
        fillRect(poseStack, buffers, font, -halfW, tickerTop, halfW, tickerTop + 1, 0xFFB00000);

        drawPolygons(poseStack, buffers, font, state, -halfW, mapTop, halfW, mapBottom);
        drawTvMarker(poseStack, buffers, font, tvBE.getBlockPos(), state,
                -halfW, mapTop, halfW, mapBottom);

        poseStack.popPose();

        // ---- Header text & ticker text ----
        Matrix4f pose = poseStack.last().pose();

        font.drawInBatch("WEATHER CHANNEL", -halfW + 4, headerTop + 2,
                0xFFFFFFFF, false, pose, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);

        WarningEntry focus = getFocusEntry(state);
        String statusLine;
        int statusColor;
        if (focus != null) {
            // The cast truncates toward zero, so 123.9 shows as 123 and -5.7 as -5.
            statusLine = focus.level().getShortCode() + " " + (int) focus.posX() + "," + (int) focus.posZ();
            statusColor = 0xFFFF5555;
        } else {
            int active = ClientWarningRegistry.getInstance().getAll().size();
            if (active == 0) {
                statusLine = "Clear";
                statusColor = 0xFF55FF55;
            } else {
                statusLine = active + " active";
                statusColor = 0xFFFFFF55;
            }
        }
        // Right-aligned with a 4-unit margin by subtracting the text's measured width.
        font.drawInBatch(statusLine, halfW - 4 - font.width(statusLine), headerTop + 2,
                statusColor, false, pose, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);

        if (!state.tickerText.isEmpty()) {
            // Centres the font's line height vertically in the ticker bar.
            float tickerCenterY = (tickerTop + tickerBottom) / 2f - (float) font.lineHeight / 2f;
            drawClippedTickerText(font, state.tickerText,
                    -halfW + state.tickerX, tickerCenterY, -halfW, halfW, pose, buffers);
        }
    }

    /**
     * Draws one character at a time and only those lying wholly between clipLeft and clipRight, so
     * characters half off the left edge are skipped whole. The loop stops once the cursor passes
     * the right edge, so long text costs little.
     */
    private static void drawClippedTickerText(Font font, String text, float startX, float y,
                                              float clipLeft, float clipRight,
                                              Matrix4f pose, MultiBufferSource buffers) {
        float cursor = startX;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            float chW = font.width(ch);
            if (cursor >= clipLeft && (cursor + chW) <= clipRight) {
                font.drawInBatch(ch, cursor, y, 0xFFFFFFFF, false, pose, buffers,
                        Font.DisplayMode.NORMAL, 0, 0xF000F0);
            }
            cursor += chW;
            if (cursor > clipRight) break;
        }
    }

    // -------------------------------------------------------------------------
    // Camera / ticker state machines
    // -------------------------------------------------------------------------

    private static void updateFocus(State state) {
        // Promotes a queued warning and restarts the hold timer, replacing any current focus.
        if (state.pendingFocus != null) {
            state.focusTarget = state.pendingFocus;
            state.focusStartMs = System.currentTimeMillis();
            state.pendingFocus = null;
        }
        if (state.focusTarget != null) {
            WarningEntry target = findById(state.focusTarget);
            // Focus ends as soon as the warning leaves the registry.
            if (target == null) {
                state.focusTarget = null;
            } else {
                long heldMs = System.currentTimeMillis() - state.focusStartMs;
                boolean ttsActive = TomTTSClient.isPlayingPublic();
                // While text-to-speech is playing the hold is 3 seconds; otherwise it scales with
                // the warning's text length.
                long minHoldMs = ttsActive ? 3000L : computeFocusHoldMs(target);
                if (heldMs > minHoldMs) {
                    state.focusTarget = null;
                }
            }
        }

        // Targets are recomputed every frame, so the camera follows a focused warning and returns
        // home once focus ends.
        WarningEntry focusEntry = getFocusEntry(state);
        if (focusEntry != null) {
            state.targetCenterX = (float) focusEntry.posX();
            state.targetCenterZ = (float) focusEntry.posZ();
            state.targetZoom = computeFocusZoom(focusEntry, state.aspect);
        } else {
            state.targetCenterX = state.homeX;
            state.targetCenterZ = state.homeZ;
            state.targetZoom = DEFAULT_ZOOM_BLOCKS;
        }
        // Eases the current view toward the target; see VIEWPORT_LERP.
        state.centerX += (state.targetCenterX - state.centerX) * VIEWPORT_LERP;
        state.centerZ += (state.targetCenterZ - state.centerZ) * VIEWPORT_LERP;
        state.zoom    += (state.targetZoom    - state.zoom   ) * VIEWPORT_LERP;
    }

    private static WarningEntry getFocusEntry(State state) {
        return (state.focusTarget == null) ? null : findById(state.focusTarget);
    }

    /**
     * Linear scan of the registry by id; null when the warning is gone.
     */
    private static WarningEntry findById(UUID id) {
        for (WarningEntry e : ClientWarningRegistry.getInstance().getAll()) {
            if (e.id().equals(id)) return e;
        }
        return null;
    }

    /**
     * Computes a viewport zoom value (in BLOCKS) so the warning's polygon fits comfortably
     * within the on-screen MAP VIEW, taking the map aspect ratio into account.
     */
    private static float computeFocusZoom(WarningEntry entry, float mapAspect) {
        // Zoom is the world width of the view in blocks. The full diagonal of the box as drawn
        // (1.5x the raw extents) bounds it at any rotation; half extents are floored at 1.
        float hw = Math.max(1f, entry.polyHalfWidth());
        float hl = Math.max(1f, entry.polyHalfLength());
        float diag = 2f * 1.5f * (float) Math.sqrt(hw * hw + hl * hl);
        // 1.4x margin so the polygon doesn't touch the screen edges.
        float requiredX = diag * FOCUS_POLYGON_MARGIN;                       // zoom for X-fit
        // Dividing by the height-to-width ratio converts the needed height into a width; the 0.01
        // floor avoids division by zero. Example: hw 300, hl 400 gives diag 1500, X-fit 2100, and
        // at aspect 0.5 a Z-fit of 4200, so zoom is 4200.
        float requiredFromZ = (diag * FOCUS_POLYGON_MARGIN) / Math.max(0.01f, mapAspect); // for Z-fit
        float zoom = Math.max(requiredX, requiredFromZ);
        // Floors the zoom so tiny polygons are not magnified: half extents of 1 give about 5.9
        // blocks, raised to 600.
        return Math.max(MIN_FOCUS_ZOOM_BLOCKS, zoom);
    }

    /**
     * Hold time for a focused warning, based on headline plus full text and clamped to 8 to 45
     * seconds. Example: 200 chars give 16,600 ms, 50 chars give 8,000 and 1,000 chars give 45,000.
     */
    private static long computeFocusHoldMs(WarningEntry entry) {
        int textLen = entry.headline().length() + entry.fullText().length();
        long msPerChar = 83; // ~12 chars/sec
        return Math.max(8000L, Math.min(45000L, textLen * msPerChar));
    }

    /**
     * Shows the focused warning if there is one, otherwise the registry's highest-priority
     * warning, and clears the ticker when neither exists.
     */
    private static void updateTicker(State state, float dtSec, Font font, float halfW, float halfH) {
        WarningEntry pick = getFocusEntry(state);
        if (pick == null) pick = ClientWarningRegistry.getInstance().getHighestPriority();
        if (pick == null) {
            state.tickerText = "";
            state.tickerWarning = null;
            return;
        }
        // Text is rebuilt and the scroll restarted only when the chosen warning changes, so a
        // steady warning keeps scrolling smoothly.
        if (!Objects.equals(state.tickerWarning, pick.id())) {
            state.tickerWarning = pick.id();
            state.tickerText = pick.headline() + "   \u2022   " + abbreviate(pick.fullText(), 300);
            // halfW * 2 from the left edge puts the text's start at the map's right edge.
            state.tickerX = halfW * 2;
        }
        // Moves left by real elapsed time, for example 60 * 0.016 = 0.96 units at a 16 ms frame.
        state.tickerX -= TICKER_PX_PER_SECOND * dtSec;
        float textWidth = font.width(state.tickerText);
        // Wraps only once the text's right end is half a map width left of the left edge, and
        // then restarts at tickerX = halfW * 2, just past the right edge of the map.
        if (state.tickerX + textWidth < -halfW) {
            state.tickerX = halfW * 2;
        }
    }

    /**
     * Collapses whitespace runs to single spaces and trims, then cuts to max - 3 characters plus
     * "..." so the result is exactly max long. Example: 500 chars become 297 plus "...". Null
     * gives an empty string; max must be at least 3.
     */
    private static String abbreviate(String text, int max) {
        if (text == null) return "";
        text = text.replaceAll("\\s+", " ").trim();
        if (text.length() <= max) return text;
        return text.substring(0, max - 3) + "...";
    }

    // -------------------------------------------------------------------------
    // Biome map
    // -------------------------------------------------------------------------

    private static void drawBiomeMap(PoseStack poseStack, MultiBufferSource buffers, Font font,
                                     BlockPos tvPos, State state,
                                     float x0, float y0, float x1, float y1) {
        // Until the cache has a texture, the map area is filled with a dark background instead.
        ResourceLocation textureId = BiomeMapCache.getOrBakeTexture(tvPos);
        if (textureId == null) {
            fillRect(poseStack, buffers, font, x0, y0, x1, y1, 0xFF0A1025);
            return;
        }
        BlockPos mapCenter = BiomeMapCache.getCenter(tvPos);
        // The baked texture covers an 8000 by 8000 block square centred on the cache's map centre.
        final int half  = 4000;
        final float range = 8000f;

        float screenW = x1 - x0;
        float screenH = y1 - y0;
        float viewWorldWidth  = state.zoom;
        float viewWorldHeight = state.zoom * (screenH / screenW);

        float viewX0 = state.centerX - viewWorldWidth / 2f;
        float viewX1 = state.centerX + viewWorldWidth / 2f;
        float viewZ0 = state.centerZ - viewWorldHeight / 2f;
        float viewZ1 = state.centerZ + viewWorldHeight / 2f;

        float textureWorldX0 = (float) mapCenter.getX() - half;
        float textureWorldZ0 = (float) mapCenter.getZ() - half;

        // World to texture coordinates. Example: map centre x 0 gives a texture left of -4000;
        // view centre 0 at zoom 3000 gives viewX0 -1500, so u0 = 2500 / 8000 = 0.3125 and u1 =
        // 4500 / 8000 = 0.5625.
        float u0 = (viewX0 - textureWorldX0) / range;
        float u1 = (viewX1 - textureWorldX0) / range;
        float v0 = (viewZ0 - textureWorldZ0) / range;
        float v1 = (viewZ1 - textureWorldZ0) / range;

        // Clamped so sampling never leaves the texture when the view reaches past the baked area.
        u0 = Math.max(0f, Math.min(1f, u0));
        u1 = Math.max(0f, Math.min(1f, u1));
        v0 = Math.max(0f, Math.min(1f, v0));
        v1 = Math.max(0f, Math.min(1f, v1));

        // The quad covers only the screen span of the clamped UVs so the map stays aligned.
        float qx0 = x0 + (textureWorldX0 + u0 * range - viewX0) / viewWorldWidth * screenW;
        float qx1 = x0 + (textureWorldX0 + u1 * range - viewX0) / viewWorldWidth * screenW;
        float qy0 = y0 + (textureWorldZ0 + v0 * range - viewZ0) / viewWorldHeight * screenH;
        float qy1 = y0 + (textureWorldZ0 + v1 * range - viewZ0) / viewWorldHeight * screenH;

        VertexConsumer vc = buffers.getBuffer(RenderType.text(textureId));
        Matrix4f pose = poseStack.last().pose();
        int light = 0xF000F0;

        // Vertices run bottom-left, bottom-right, top-right, top-left, matching the UV corners so
        // the map is not mirrored.
        vc.addVertex(pose, qx0, qy1, 0f).setColor(255, 255, 255, 255).setUv(u0, v1).setLight(light);
        vc.addVertex(pose, qx1, qy1, 0f).setColor(255, 255, 255, 255).setUv(u1, v1).setLight(light);
        vc.addVertex(pose, qx1, qy0, 0f).setColor(255, 255, 255, 255).setUv(u1, v0).setLight(light);
        vc.addVertex(pose, qx0, qy0, 0f).setColor(255, 255, 255, 255).setUv(u0, v0).setLight(light);
    }

    // -------------------------------------------------------------------------
    // Warning polygons
    // -------------------------------------------------------------------------

    private static void drawPolygons(PoseStack poseStack, MultiBufferSource buffers, Font font,
                                     State state, float x0, float y0, float x1, float y1) {
        // Projects every warning into the current map view. Manual vertex lists are projected as
        // given; boxes are built in local space, rotated about the warning centre and projected.
        // Each outline is drawn with clipped lines, then a centre dot is drawn if the centre is on
        // the map.
        float screenW = x1 - x0;
        float screenH = y1 - y0;
        float viewWorldWidth  = state.zoom;
        float viewWorldHeight = state.zoom * (screenH / screenW);

        float viewX0 = state.centerX - viewWorldWidth / 2f;
        float viewX1 = state.centerX + viewWorldWidth / 2f;
        float viewZ0 = state.centerZ - viewWorldHeight / 2f;
        float viewZ1 = state.centerZ + viewWorldHeight / 2f;

        final float minScreenSize = 12f;
        // Keeps a box at least 12 screen units across. Example: zoom 3000 over a 100-unit-wide map
        // is 30 blocks per unit, so minWorldSize is 360 and the half extents are floored at 180
        // blocks.
        float blocksPerScreenUnit = (viewX1 - viewX0) / screenW;
        float minWorldSize = minScreenSize * blocksPerScreenUnit;

        List<WarningEntry> all = new ArrayList<>(ClientWarningRegistry.getInstance().getAll());
        // Sorted by ascending priority so higher-priority outlines are drawn later.
        all.sort(Comparator.comparingInt(e -> e.level().getPriority()));

        for (WarningEntry e : all) {
            boolean hasBox = e.polyHalfWidth() != 0 || e.polyHalfLength() != 0;
            boolean hasManual = e.manualVertices() != null && !e.manualVertices().isEmpty();
            // A warning with neither a box size nor manual vertices has no shape to draw and is
            // skipped.
            if (!hasBox && !hasManual) continue;

            float cx = (float) e.posX();
            float cz = (float) e.posZ();

            float[][] scr;
            if (hasManual) {
                java.util.List<net.minecraft.core.BlockPos> mv = e.manualVertices();
                int n = mv.size();
                scr = new float[n][2];
                for (int i = 0; i < n; i++) {
                    net.minecraft.core.BlockPos v = mv.get(i);
                    scr[i][0] = x0 + (v.getX() - viewX0) / (viewX1 - viewX0) * screenW;
                    scr[i][1] = y0 + (v.getZ() - viewZ0) / (viewZ1 - viewZ0) * screenH;
                }
            } else {
                float hwRaw = Math.max(minWorldSize / 2f, e.polyHalfWidth());
                float hlRaw = Math.max(minWorldSize / 2f, e.polyHalfLength());

                float hw, hl;
                float rotRad;
                float[][] local = new float[4][2];

                // Storm type 0 gets a trapezoid: front half width is hw * 0.75 * 0.64 and back is
                // hw * 0.75 * 1.36, so hw 100 gives 48 at the front and 102 at the back. Other
                // types get a plain 1.5x rectangle.
                if (e.stormType() == 0) {
                    hl = hlRaw * 1.5f;
                    float trapezoidalFactor = 0.36f;
                    float frontMul = 1.0f - trapezoidalFactor;
                    float backMul = 1.0f + trapezoidalFactor;
                    float frontHw = hwRaw * 0.75f * frontMul;
                    float backHw = hwRaw * 0.75f * backMul;

                    // Vertices in local space: (x, z)
                    local[0] = new float[]{-frontHw, -hl}; // Front Left
                    local[1] = new float[]{frontHw, -hl};  // Front Right
                    local[2] = new float[]{backHw, hl};    // Back Right
                    local[3] = new float[]{-backHw, hl};   // Back Left
                    rotRad = (float) Math.toRadians(e.polyRotationDeg() + 180.0f);
                } else {
                    hw = hwRaw * 1.5f;
                    hl = hlRaw * 1.5f;
                    local[0] = new float[]{-hw, -hl};
                    local[1] = new float[]{hw, -hl};
                    local[2] = new float[]{hw, hl};
                    local[3] = new float[]{-hw, hl};
                    rotRad = (float) Math.toRadians(e.polyRotationDeg() + 90.0f);
                }
                float[][] world = new float[4][2];
                float cos = (float) Math.cos(rotRad);
                float sin = (float) Math.sin(rotRad);
                // Standard 2D rotation about the centre. At 90 degrees, local (0, -hl) maps to (cx
                // + hl, cz).
                for (int i = 0; i < 4; i++) {
                    world[i][0] = cx + (local[i][0] * cos - local[i][1] * sin);
                    world[i][1] = cz + (local[i][0] * sin + local[i][1] * cos);
                }
                scr = new float[4][2];
                for (int i = 0; i < 4; i++) {
                    scr[i][0] = x0 + (world[i][0] - viewX0) / (viewX1 - viewX0) * screenW;
                    scr[i][1] = y0 + (world[i][1] - viewZ0) / (viewZ1 - viewZ0) * screenH;
                }
            }

            // The level colour keeps its RGB but is forced fully opaque.
            int outlineColor = (e.level().getColor() & 0xFFFFFF) | 0xFF000000;
            int n = scr.length;
            for (int i = 0; i < n; i++) {
                // j wraps to 0 on the last vertex so the outline closes.
                int j = (i + 1) % n;
                drawLineClipped(poseStack, buffers, font, scr[i][0], scr[i][1],
                        scr[j][0], scr[j][1], outlineColor, 1.2f, x0, y0, x1, y1);
            }

            float dotX = x0 + (cx - viewX0) / (viewX1 - viewX0) * screenW;
            float dotY = y0 + (cz - viewZ0) / (viewZ1 - viewZ0) * screenH;
            // White 3x3 square under a 2x2 square in the outline colour, drawn only when the
            // centre is on the map.
            if (dotX >= x0 && dotX <= x1 && dotY >= y0 && dotY <= y1) {
                drawClippedRect(poseStack, buffers, font,
                        dotX - 1.5f, dotY - 1.5f, dotX + 1.5f, dotY + 1.5f,
                        0xFFFFFFFF, x0, y0, x1, y1);
                drawClippedRect(poseStack, buffers, font,
                        dotX - 1f, dotY - 1f, dotX + 1f, dotY + 1f,
                        outlineColor, x0, y0, x1, y1);
            }
        }
    }

    // -------------------------------------------------------------------------
    // TV marker
    // -------------------------------------------------------------------------

    private static void drawTvMarker(PoseStack poseStack, MultiBufferSource buffers, Font font,
                                     BlockPos tvPos, State state, float x0, float y0, float x1, float y1) {
        float screenW = x1 - x0;
        float screenH = y1 - y0;
        float viewWorldWidth  = state.zoom;
        float viewWorldHeight = state.zoom * (screenH / screenW);

        float viewX0 = state.centerX - viewWorldWidth / 2f;
        float viewX1 = state.centerX + viewWorldWidth / 2f;
        float viewZ0 = state.centerZ - viewWorldHeight / 2f;
        float viewZ1 = state.centerZ + viewWorldHeight / 2f;

        // Same world-to-screen mapping as drawPolygons; the yellow cross is skipped when the TV
        // lies outside the current view.
        float sx = x0 + (tvPos.getX() - viewX0) / (viewX1 - viewX0) * screenW;
        float sy = y0 + (tvPos.getZ() - viewZ0) / (viewZ1 - viewZ0) * screenH;
        if (sx < x0 || sx > x1 || sy < y0 || sy > y1) return;

        int color = 0xFFFFFF00;
        fillRect(poseStack, buffers, font, sx - 2.5f, sy - 0.6f, sx + 2.5f, sy + 0.6f, color);
        fillRect(poseStack, buffers, font, sx - 0.6f, sy - 2.5f, sx + 0.6f, sy + 2.5f, color);
    }

    // -------------------------------------------------------------------------
    // Drawing primitives
    // -------------------------------------------------------------------------

    private static void drawClippedRect(PoseStack poseStack, MultiBufferSource buffers, Font font,
                                        float x0, float y0, float x1, float y1, int argb,
                                        float clipX0, float clipY0, float clipX1, float clipY1) {
        // Intersects the rectangle with the clip box; nothing is drawn if the overlap is empty.
        float cx0 = Math.max(x0, clipX0);
        float cy0 = Math.max(y0, clipY0);
        float cx1 = Math.min(x1, clipX1);
        float cy1 = Math.min(y1, clipY1);
        if (cx1 <= cx0 || cy1 <= cy0) return;
        fillRect(poseStack, buffers, font, cx0, cy0, cx1, cy1, argb);
    }

    private static void fillRect(PoseStack poseStack, MultiBufferSource buffers, Font font,
                                 float x0, float y0, float x1, float y1, int argb) {
        // Zero-size or inverted rectangles emit nothing.
        if (x1 <= x0 || y1 <= y0) return;
        // Colour comes from the vertex tint on the white texture; 0xF000F0 is full block and sky
        // light so the shapes ignore world lighting.
        VertexConsumer vc = buffers.getBuffer(RenderType.text(getSolidWhite()));
        Matrix4f pose = poseStack.last().pose();
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        int light = 0xF000F0;

        vc.addVertex(pose, x0, y1, 0f).setColor(r, g, b, a).setUv(0f, 1f).setLight(light);
        vc.addVertex(pose, x1, y1, 0f).setColor(r, g, b, a).setUv(1f, 1f).setLight(light);
        vc.addVertex(pose, x1, y0, 0f).setColor(r, g, b, a).setUv(1f, 0f).setLight(light);
        vc.addVertex(pose, x0, y0, 0f).setColor(r, g, b, a).setUv(0f, 0f).setLight(light);
    }

    /**
     * Rejects quads whose bounding box misses the clip area, then clips against the four clip
     * edges in turn and stops once fewer than three points remain. The result is emitted as a
     * triangle fan, each triangle written as a quad whose last vertex repeats the third.
     */
    private static void fillQuadClipped(PoseStack poseStack, MultiBufferSource buffers, Font font,
                                        float[][] pts, int argb,
                                        float clipX0, float clipY0, float clipX1, float clipY1) {
        float minX = Math.min(Math.min(pts[0][0], pts[1][0]), Math.min(pts[2][0], pts[3][0]));
        float maxX = Math.max(Math.max(pts[0][0], pts[1][0]), Math.max(pts[2][0], pts[3][0]));
        float minY = Math.min(Math.min(pts[0][1], pts[1][1]), Math.min(pts[2][1], pts[3][1]));
        float maxY = Math.max(Math.max(pts[0][1], pts[1][1]), Math.max(pts[2][1], pts[3][1]));
        if (maxX < clipX0 || minX > clipX1 || maxY < clipY0 || minY > clipY1) return;

        List<float[]> poly = new ArrayList<>(4);
        // Points are added in reverse order, so the emitted winding is the opposite of the input
        // order.
        poly.add(pts[3]); poly.add(pts[2]); poly.add(pts[1]); poly.add(pts[0]);

        poly = clipEdge(poly, 0, clipX0);
        if (poly.size() < 3) return;
        poly = clipEdge(poly, 1, clipX1);
        if (poly.size() < 3) return;
        poly = clipEdge(poly, 2, clipY0);
        if (poly.size() < 3) return;
        poly = clipEdge(poly, 3, clipY1);
        if (poly.size() < 3) return;

        VertexConsumer vc = buffers.getBuffer(RenderType.text(getSolidWhite()));
        Matrix4f pose = poseStack.last().pose();
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        int light = 0xF000F0;

        float[] v0 = poly.get(0);
        for (int i = 1; i < poly.size() - 1; i++) {
            float[] v1 = poly.get(i);
            float[] v2 = poly.get(i + 1);
            vc.addVertex(pose, v0[0], v0[1], 0f).setColor(r, g, b, a).setUv(0f, 0f).setLight(light);
            vc.addVertex(pose, v1[0], v1[1], 0f).setColor(r, g, b, a).setUv(1f, 0f).setLight(light);
            vc.addVertex(pose, v2[0], v2[1], 0f).setColor(r, g, b, a).setUv(1f, 1f).setLight(light);
            vc.addVertex(pose, v2[0], v2[1], 0f).setColor(r, g, b, a).setUv(1f, 1f).setLight(light);
        }
    }

    /**
     * One Sutherland-Hodgman pass against one clip line: walking each edge from s to e, it keeps
     * inside points and adds a crossing point where the edge enters or leaves. The output can grow
     * by up to two points.
     */
    private static List<float[]> clipEdge(List<float[]> polygon, int edge, float v) {
        List<float[]> out = new ArrayList<>(polygon.size() + 2);
        int n = polygon.size();
        if (n == 0) return out;
        float[] s = polygon.get(n - 1);
        boolean sIn = edgeInside(s, edge, v);
        for (int i = 0; i < n; i++) {
            float[] e = polygon.get(i);
            boolean eIn = edgeInside(e, edge, v);
            if (eIn) {
                if (!sIn) out.add(edgeIntersect(s, e, edge, v));
                out.add(e);
            } else if (sIn) {
                out.add(edgeIntersect(s, e, edge, v));
            }
            s = e;
            sIn = eIn;
        }
        return out;
    }

    /**
     * Edge 0 keeps x >= v (left), 1 keeps x <= v (right), 2 keeps y >= v (top), 3 keeps y <= v
     * (bottom).
     */
    private static boolean edgeInside(float[] p, int edge, float v) {
        return switch (edge) {
            case 0 -> p[0] >= v;
            case 1 -> p[0] <= v;
            case 2 -> p[1] >= v;
            case 3 -> p[1] <= v;
            default -> true;
        };
    }

    /**
     * Finds where segment s to e meets the line x = v (edges 0 and 1) or y = v (edges 2 and 3). A
     * zero span gives t = 0, returning s.
     */
    private static float[] edgeIntersect(float[] s, float[] e, int edge, float v) {
        float dx = e[0] - s[0];
        float dy = e[1] - s[1];
        float t;
        if (edge < 2) {
            t = dx == 0 ? 0 : (v - s[0]) / dx;
        } else {
            t = dy == 0 ? 0 : (v - s[1]) / dy;
        }
        return new float[]{ s[0] + t * dx, s[1] + t * dy };
    }

    /**
     * Liang-Barsky clipping: each side gives p and q, where negative p marks entering and raises
     * u1 and positive p marks leaving and lowers u2. Example: from x -10 to 10 with clipX0 0 gives
     * p = -20, q = -10, t = 0.5, so the line starts at x 0. A line parallel to and outside a side
     * returns at once.
     */
    private static void drawLineClipped(PoseStack poseStack, MultiBufferSource buffers, Font font,
                                        float x0, float y0, float x1, float y1, int argb, float thickness,
                                        float clipX0, float clipY0, float clipX1, float clipY1) {
        float dx = x1 - x0;
        float dy = y1 - y0;

        float[] p = new float[]{ -dx, dx, -dy, dy };
        float[] q = new float[]{ x0 - clipX0, clipX1 - x0, y0 - clipY0, clipY1 - y0 };

        float u1 = 0f;
        float u2 = 1f;

        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return;
            } else {
                float t = q[i] / p[i];
                if (p[i] < 0) {
                    if (t > u2) return;
                    if (t > u1) u1 = t;
                } else {
                    if (t < u1) return;
                    if (t < u2) u2 = t;
                }
            }
        }

        if (u1 > u2) return;

        float cx0 = x0 + u1 * dx;
        float cy0 = y0 + u1 * dy;
        float cx1 = x0 + u2 * dx;
        float cy1 = y0 + u2 * dy;

        drawLine(poseStack, buffers, font, cx0, cy0, cx1, cy1, argb, thickness);
    }

    /**
     * Builds a quad by offsetting both ends half the thickness along the normal, so 1.2 gives 0.6
     * on each side. The same quad is written twice with opposite vertex order so it shows
     * whichever side faces the camera. Near-zero-length lines are skipped to avoid dividing by
     * zero.
     */
    private static void drawLine(PoseStack poseStack, MultiBufferSource buffers, Font font,
                                 float x0, float y0, float x1, float y1, int argb, float thickness) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.0001f) return;
        float nx = -dy / len * thickness / 2f;
        float ny =  dx / len * thickness / 2f;
        VertexConsumer vc = buffers.getBuffer(RenderType.text(getSolidWhite()));
        Matrix4f pose = poseStack.last().pose();
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        int light = 0xF000F0;
        vc.addVertex(pose, x0 - nx, y0 - ny, 0f).setColor(r, g, b, a).setUv(0f, 0f).setLight(light);
        vc.addVertex(pose, x1 - nx, y1 - ny, 0f).setColor(r, g, b, a).setUv(1f, 0f).setLight(light);
        vc.addVertex(pose, x1 + nx, y1 + ny, 0f).setColor(r, g, b, a).setUv(1f, 1f).setLight(light);
        vc.addVertex(pose, x0 + nx, y0 + ny, 0f).setColor(r, g, b, a).setUv(0f, 1f).setLight(light);
        vc.addVertex(pose, x0 + nx, y0 + ny, 0f).setColor(r, g, b, a).setUv(0f, 1f).setLight(light);
        vc.addVertex(pose, x1 + nx, y1 + ny, 0f).setColor(r, g, b, a).setUv(1f, 1f).setLight(light);
        vc.addVertex(pose, x1 - nx, y1 - ny, 0f).setColor(r, g, b, a).setUv(1f, 0f).setLight(light);
        vc.addVertex(pose, x0 - nx, y0 - ny, 0f).setColor(r, g, b, a).setUv(0f, 0f).setLight(light);
    }

    /**
     * Forgets every TV's camera and ticker, so each starts fresh at home on its next frame, and
     * clears the biome map and radar caches.
     */
    public static void clearAllState() {
        STATES.clear();
        BiomeMapCache.clearAll();
        RadarReflectivityOverlay.clearAll();
    }
}
