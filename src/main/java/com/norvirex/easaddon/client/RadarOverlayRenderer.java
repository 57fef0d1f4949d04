package com.norvirex.easaddon.client;

import com.norvirex.easaddon.AlertPolygon;
import com.norvirex.easaddon.ForecastTrackPolygon;
import com.norvirex.easaddon.RadarOverlayBlockEntity;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.cyclone.HurricaneWarningZone;
import com.norvirex.easaddon.util.PMWeatherBlocks;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws the radar overlay's shapes flat over the PMWeather radar below it: hurricane warning
 * zones, forecast tracks, then the warning polygons in their level colours with a short-code
 * label.
 *
 * The shapes are in the radar's normalized frame (0..1 across the display range, 0.5 at the radar
 * centre), so the frame is laid over the radar structure's footprint, centred where WarnGen takes
 * the radar centre, just above the radar's top face.
 */
@OnlyIn(Dist.CLIENT)
public class RadarOverlayRenderer implements BlockEntityRenderer<RadarOverlayBlockEntity> {

    /** Height above the radar's top face, enough to avoid z-fighting. */
    private static final float DISPLAY_Y = 0.02f;
    /** Line thickness in normalized units. */
    private static final float LINE = 0.01f;
    private static final int FULL_BRIGHT = 0xF000F0;

    private static ResourceLocation solidWhiteTexture;

    private final Font font;

    public RadarOverlayRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(RadarOverlayBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        if (level == null || be.isEmpty()) return;

        float[] frame = radarFrame(level, be.getBlockPos());
        poseStack.pushPose();
        poseStack.translate(frame[0], DISPLAY_Y, frame[1]);
        poseStack.scale(frame[2], 1f, frame[2]);
        VertexConsumer vc = buffers.getBuffer(RenderType.text(getSolidWhite()));
        Matrix4f pose = poseStack.last().pose();

        for (HurricaneWarningZone zone : be.getWarningZones()) {
            drawZone(vc, pose, zone);
        }
        for (ForecastTrackPolygon track : be.getForecastTracks()) {
            drawTrack(vc, pose, track);
        }

        // Ascending priority, so higher levels are drawn last and lie over lower ones.
        List<AlertPolygon> polys = new ArrayList<>(be.getPolygons());
        polys.sort(Comparator.comparingInt(p -> p.level.getPriority()));
        for (AlertPolygon poly : polys) {
            int color = (poly.level.getColor() & 0xFFFFFF) | 0xFF000000;
            List<double[]> outline = poly.getOutline();
            int n = outline.size();
            for (int i = 0; i < n; i++) {
                double[] a = outline.get(i);
                double[] b = outline.get((i + 1) % n);
                drawLine(vc, pose, (float) a[0], (float) a[1], (float) b[0], (float) b[1], color, LINE);
            }
            float cx = (float) poly.centerX, cz = (float) poly.centerZ;
            if (inside(cx, cz)) {
                // White rim under a coloured dot marks the centre.
                fillSquare(vc, pose, cx, cz, 0.012f, 0xFFFFFFFF);
                fillSquare(vc, pose, cx, cz, 0.008f, color);
            }
        }
        for (AlertPolygon poly : polys) {
            drawLabel(poseStack, buffers, poly);
        }
        poseStack.popPose();
    }

    /** The level's short code, lying flat beside the polygon centre. */
    private void drawLabel(PoseStack poseStack, MultiBufferSource buffers, AlertPolygon poly) {
        String label = poly.level.getShortCode();
        float cx = (float) poly.centerX, cz = (float) poly.centerZ;
        if (label.isEmpty() || !inside(cx, cz)) return;
        poseStack.pushPose();
        poseStack.translate(cx + 0.015f, 0.002f, cz - 0.02f);
        // Font x stays east and font y (down) becomes south; the flipped z turns the text's face
        // up toward a viewer above.
        poseStack.mulPose(Axis.XP.rotationDegrees(90f));
        float s = 0.004f;
        poseStack.scale(s, s, -s);
        int color = (poly.level.getColor() & 0xFFFFFF) | 0xFF000000;
        font.drawInBatch(label, 0f, 0f, color, true, poseStack.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
        poseStack.popPose();
    }

    /**
     * A warning zone: the storm's circle and the sector ahead of it, opened by the zone's
     * effective arc (as in {@link HurricaneWarningZone#isPointInWarningZone}) and reaching the
     * inland depth past the storm's edge.
     */
    private static void drawZone(VertexConsumer vc, Matrix4f pose, HurricaneWarningZone zone) {
        int color = zone.getWarningColor();
        float cx = (float) zone.stormCenterX, cz = (float) zone.stormCenterZ;
        float stormRadius = (float) (zone.stormWidth / 2.0);
        drawCircle(vc, pose, cx, cz, stormRadius, color);

        double range = zone.radarRange > 0 ? zone.radarRange : 2048.0;
        float reach = stormRadius + (float) (zone.inlandDepth / (range * 2.0));
        double arc = Math.min(180.0, zone.warningArcWidth + (zone.stormWidth / range) * 45);
        // Angles: 0 is north (-z), growing clockwise, as the zone measures them.
        double from = zone.directionAngle - arc, to = zone.directionAngle + arc;
        int steps = 24;
        float[] prev = null;
        for (int i = 0; i <= steps; i++) {
            double a = Math.toRadians(from + (to - from) * i / steps);
            float[] p = { cx + reach * (float) Math.sin(a), cz - reach * (float) Math.cos(a) };
            if (prev != null) drawLine(vc, pose, prev[0], prev[1], p[0], p[1], color, LINE);
            if (i == 0 || i == steps) drawLine(vc, pose, cx, cz, p[0], p[1], color, LINE);
            prev = p;
        }
    }

    /**
     * A forecast track: its segments, the storm's circle at the start, and an arrow head at the
     * tip. Watches and warnings take the tropical watch/warning colours of their category.
     */
    private static void drawTrack(VertexConsumer vc, Matrix4f pose, ForecastTrackPolygon track) {
        WarningLevel lvl = track.isWatch
                ? (track.category >= 1 ? WarningLevel.HURRICANE_WATCH : WarningLevel.TROPICAL_STORM_WATCH)
                : (track.category >= 1 ? WarningLevel.HURRICANE_WARNING : WarningLevel.TROPICAL_STORM_WARNING);
        int color = (lvl.getColor() & 0xFFFFFF) | 0xFF000000;
        if (track.segments.isEmpty()) return;
        for (ForecastTrackPolygon.TrackSegment s : track.segments) {
            drawLine(vc, pose, (float) s.startX, (float) s.startZ, (float) s.endX, (float) s.endZ, color, LINE);
        }
        ForecastTrackPolygon.TrackSegment first = track.segments.get(0);
        drawCircle(vc, pose, (float) first.startX, (float) first.startZ, track.stormRadiusNormalized, color);

        double[] tip = track.getArrowTipPosition();
        double dir = track.getArrowDirectionDegrees();
        float len = 0.03f;
        for (double side : new double[]{ -30.0, 30.0 }) {
            // The head's arms point back from the tip, 30 degrees either side of the reverse heading.
            double b = Math.toRadians(dir + 180.0 + side);
            drawLine(vc, pose, (float) tip[0], (float) tip[1],
                    (float) (tip[0] + len * Math.sin(b)), (float) (tip[1] - len * Math.cos(b)), color, LINE);
        }
    }

    private static void drawCircle(VertexConsumer vc, Matrix4f pose, float cx, float cz, float radius, int color) {
        if (radius <= 0f) return;
        int steps = 32;
        for (int i = 0; i < steps; i++) {
            double a0 = 2 * Math.PI * i / steps, a1 = 2 * Math.PI * (i + 1) / steps;
            drawLine(vc, pose, cx + radius * (float) Math.cos(a0), cz + radius * (float) Math.sin(a0),
                    cx + radius * (float) Math.cos(a1), cz + radius * (float) Math.sin(a1), color, LINE);
        }
    }

    private static boolean inside(float x, float z) {
        return x >= 0f && x <= 1f && z >= 0f && z <= 1f;
    }

    // ─────────────────────────────────────────────────
    //  Primitives (flat quads in the x/z plane of the normalized frame)
    // ─────────────────────────────────────────────────

    /** A line as a thin quad, clipped to the radar square (Liang-Barsky). */
    private static void drawLine(VertexConsumer vc, Matrix4f pose, float x0, float z0, float x1, float z1,
                                 int argb, float thickness) {
        float dx = x1 - x0, dz = z1 - z0;
        float[] p = { -dx, dx, -dz, dz };
        float[] q = { x0, 1f - x0, z0, 1f - z0 };
        float u1 = 0f, u2 = 1f;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return;
            } else {
                float t = q[i] / p[i];
                if (p[i] < 0) { if (t > u2) return; if (t > u1) u1 = t; }
                else { if (t < u1) return; if (t < u2) u2 = t; }
            }
        }
        float ax = x0 + u1 * dx, az = z0 + u1 * dz, bx = x0 + u2 * dx, bz = z0 + u2 * dz;
        float len = (float) Math.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
        if (len < 1e-6f) return;
        float nx = -(bz - az) / len * thickness / 2f;
        float nz = (bx - ax) / len * thickness / 2f;
        quad(vc, pose, new float[][]{ {ax - nx, az - nz}, {bx - nx, bz - nz}, {bx + nx, bz + nz}, {ax + nx, az + nz} }, argb);
    }

    private static void fillSquare(VertexConsumer vc, Matrix4f pose, float cx, float cz, float half, int argb) {
        quad(vc, pose, new float[][]{ {cx - half, cz - half}, {cx + half, cz - half},
                                      {cx + half, cz + half}, {cx - half, cz + half} }, argb);
    }

    /** One quad, sent in both windings so it shows from above whichever way culling runs. */
    private static void quad(VertexConsumer vc, Matrix4f pose, float[][] pts, int argb) {
        int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
        for (int i = 0; i < 4; i++) {
            vc.addVertex(pose, pts[i][0], 0f, pts[i][1]).setColor(r, g, b, a).setUv(0f, 0f).setLight(FULL_BRIGHT);
        }
        for (int i = 3; i >= 0; i--) {
            vc.addVertex(pose, pts[i][0], 0f, pts[i][1]).setColor(r, g, b, a).setUv(0f, 0f).setLight(FULL_BRIGHT);
        }
    }

    /**
     * The radar square in block-local coordinates: {x0, z0, size}. The radar structure is the
     * radar blocks within two blocks of the one below, on its level, centred as WarnGen centres
     * it; without a radar below, the square is the overlay's own cell.
     */
    private static float[] radarFrame(Level level, BlockPos overlayPos) {
        BlockPos radarPos = overlayPos.below();
        if (!PMWeatherBlocks.isRadar(level.getBlockState(radarPos))) return new float[]{ 0f, 0f, 1f };
        int minX = radarPos.getX(), maxX = minX, minZ = radarPos.getZ(), maxZ = minZ;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos p = radarPos.offset(dx, 0, dz);
                if (!PMWeatherBlocks.isRadar(level.getBlockState(p))) continue;
                minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
                minZ = Math.min(minZ, p.getZ()); maxZ = Math.max(maxZ, p.getZ());
            }
        }
        float size = Math.max(maxX - minX, maxZ - minZ) + 1;
        float centerX = (minX + maxX) / 2 + 0.5f - overlayPos.getX();
        float centerZ = (minZ + maxZ) / 2 + 0.5f - overlayPos.getZ();
        return new float[]{ centerX - size / 2f, centerZ - size / 2f, size };
    }

    private static ResourceLocation getSolidWhite() {
        if (solidWhiteTexture != null) return solidWhiteTexture;
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
        img.setPixelRGBA(0, 0, 0xFFFFFFFF);
        DynamicTexture tex = new DynamicTexture(img);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("easaddon", "radar_overlay_white");
        Minecraft.getInstance().getTextureManager().register(id, tex);
        solidWhiteTexture = id;
        return id;
    }

    @Override
    public boolean shouldRenderOffScreen(RadarOverlayBlockEntity be) {
        // A radar structure wider than one block puts the square past the overlay's cell.
        return true;
    }

    public int getViewDistance() { return 64; }
}
