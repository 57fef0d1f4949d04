package com.norvirex.easaddon.weather.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector2f;

/**
 * Renders PMWeather's radar data (reflectivity, velocity or infrared) onto a TV
 * screen as a textured quad.
 *
 * <h3>Virtual radar block entity</h3>
 * One virtual {@code RadarBlockEntity} per TV is created via reflection, with
 * {@code init=true}, its {@code tickCount} set to our client tick counter and a
 * fresh {@code SimplexNoise}. Storms compute their reflectivity return against it.
 *
 * <h3>Time / view caching</h3>
 * The radar bakes once immediately and then every {@link #BAKE_INTERVAL_TICKS}
 * ticks, on a mode change, and {@link #VIEW_REBAKE_DELAY_TICKS} ticks after the
 * view moves by more than {@link #VIEW_CHANGE_THRESHOLD} of its width.
 *
 * <h3>Coupling</h3>
 * The PMWeather classes are looked up reflectively so a missing PMWeather can't
 * crash this class at load. {@link #tryResolvePmWeather()} is the single
 * bootstrap; if it fails, rendering no-ops.
 *
 * <h3>Lifecycle</h3>
 * One {@link DynamicTexture} + virtual radar per TV; released via {@link #clearAll}.
 */
@OnlyIn(Dist.CLIENT)
public final class RadarReflectivityOverlay {

    /** Radar visualization mode. */
    public enum RadarMode {
        /** Default — reflectivity palette. */
        REFLECTIVITY("Reflectivity"),
        /** Velocity palette via radial wind projection. */
        VELOCITY("Velocity"),
        /** Synthesized IR look (grayscale + color ramp). */
        IR("Infrared");

        public final String label;
        RadarMode(String label) { this.label = label; }

        public RadarMode next() {
            RadarMode[] v = values();
            // The modulo wraps the last mode back to the first, so IR.next() is REFLECTIVITY.
            return v[(ordinal() + 1) % v.length];
        }
    }
    // ─────────────────────────────── Reflection refs (one resolve attempt) ───────────────────────────────

    private static boolean pmReflectionTried = false;
    private static boolean pmAvailable = false;

    // dev.protomanly.pmweather.block.entity.RadarBlockEntity
    private static Class<?> radarBECls;
    private static Field radarNoiseField;
    private static Field radarTickCountField;
    private static Constructor<?> radarBECtor;

    /** Optional field — null if the radar block entity has no {@code init} field. */
    private static Field radarBEInitField;

    // ModBlocks.RADAR — used to build a block state for the virtual radar.
    private static Object radarDeferredBlock;
    private static Method deferredHolderGet;

    // dev.protomanly.pmweather.weather.Storm
    private static Class<?> stormCls;
    private static Field stormVisualOnlyField;
    private static Field stormPositionField;
    private static Method stormHasRadarRepresentation;
    private static Method stormGetRadarRenderRange;
    private static Method stormGetRadarReflectivityReturn;

    // dev.protomanly.pmweather.event.GameBusClientEvents.weatherHandler (static field)
    private static Field weatherHandlerField;
    // dev.protomanly.pmweather.weather.WeatherHandler.getStorms()
    private static Method weatherHandlerGetStorms;

    // dev.protomanly.pmweather.weather.Clouds.getCloudDensity(WeatherHandler, Vector2f, float)
    private static Method cloudsGetCloudDensity;

    // dev.protomanly.pmweather.weather.WindEngine.getWind(Vec3, Level, boolean, boolean, boolean)
    // Null if absent: VELOCITY then shows zero velocity.
    private static Method windEngineGetWind;

    // ─────────────────────────────── Per-TV state ───────────────────────────────

    private static final int BAKE_INTERVAL_TICKS = 60;      // 3.0 s between baked frames.
    // Ticks to wait after a view change before re-baking, so view jitter
    // doesn't re-bake every frame the camera moves.
    private static final int VIEW_REBAKE_DELAY_TICKS = 4;
    /**
     * Example: a 1000-block view needs an edge to move more than 40 blocks to count as changed.
     */
    private static final float VIEW_CHANGE_THRESHOLD = 0.04f;  // × view size

    private static final int GRID_RESOLUTION = 50;
    // Texture width/height in samples; the last row/column lands exactly on the view edge.
    private static final int GRID_SIZE = 101;

    /** Seed for the virtual radar's SimplexNoise. */
    private static final long NOISE_SEED = 0L;
    /** Last client tick we saw — drives tickCount on the virtual radar. */
    private static int lastClientTick = 0;

    private static final class State {
        Object virtualRadar;       // RadarBlockEntity instance, lazily created from reflection.
        DynamicTexture texture;
        ResourceLocation textureId;
        /**
         * MIN_VALUE marks "never baked". Both tick fields start equal, so no view re-bake is
         * pending initially.
         */
        int lastBakeTick = Integer.MIN_VALUE;
        /** Tick of the most recent observed view change; a re-bake is pending
         *  while it is later than {@link #lastBakeTick}. */
        int viewChangedTick = Integer.MIN_VALUE;
        float bakedViewX0 = Float.NaN;
        float bakedViewZ0 = Float.NaN;
        float bakedViewX1 = Float.NaN;
        float bakedViewZ1 = Float.NaN;
        RadarMode bakedMode = RadarMode.REFLECTIVITY;
        /**
         * Each new State starts the same jitter sequence because of this fixed seed.
         */
        final Random noise = new Random(0xC0FFEEL);
    }

    /**
     * This is a concurrent map so that clearAll iterating and clearing cannot fail against a
     * concurrent computeIfAbsent.
     */
    private static final Map<Long, State> STATES = new ConcurrentHashMap<>();

    private RadarReflectivityOverlay() {}

    // ─────────────────────────────── Public API ───────────────────────────────

    /** Convenience render call — uses REFLECTIVITY mode. */
    public static void render(BlockPos tvPos,
                              float viewX0, float viewZ0, float viewX1, float viewZ1,
                              float screenX0, float screenY0, float screenX1, float screenY1,
                              PoseStack poseStack, MultiBufferSource buffers) {
        render(tvPos, viewX0, viewZ0, viewX1, viewZ1,
                screenX0, screenY0, screenX1, screenY1,
                poseStack, buffers, RadarMode.REFLECTIVITY);
    }

    /** Full render call: takes the screen-pixel bounding box plus the world-space
     *  view bounds so UVs can be computed from view-relative position. */
    public static void render(BlockPos tvPos,
                              float viewX0, float viewZ0, float viewX1, float viewZ1,
                              float screenX0, float screenY0, float screenX1, float screenY1,
                              PoseStack poseStack, MultiBufferSource buffers,
                              RadarMode mode) {
        if (!tryResolvePmWeather()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // A null mode falls back to reflectivity rather than failing in the switch.
        if (mode == null) mode = RadarMode.REFLECTIVITY;

        // State is keyed by packed block position, so two renders for the same TV share one
        // texture.
        State state = STATES.computeIfAbsent(tvPos.asLong(), k -> new State());
        maybeBake(state, tvPos, viewX0, viewZ0, viewX1, viewZ1, mode);

        // A NaN bound means this TV has never completed the bookkeeping of a bake.
        if (state.textureId == null || Float.isNaN(state.bakedViewX0)) return;
        float bakedW = state.bakedViewX1 - state.bakedViewX0;
        float bakedH = state.bakedViewZ1 - state.bakedViewZ0;
        // A zero-size or inverted baked view would divide by zero in the UV maths below.
        if (bakedW <= 0 || bakedH <= 0) return;

        // UVs are normalized 0..1 across the BAKED view bounds. If the desired
        // view extends past the baked one, clamp UVs to [0,1] and truncate the
        // screen footprint accordingly so we never stretch.
        float u0 = (viewX0 - state.bakedViewX0) / bakedW;
        float u1 = (viewX1 - state.bakedViewX0) / bakedW;
        float v0 = (viewZ0 - state.bakedViewZ0) / bakedH;
        float v1 = (viewZ1 - state.bakedViewZ0) / bakedH;
        // The desired view and the baked view do not overlap at all, so nothing is drawn.
        if (u1 <= 0 || u0 >= 1 || v1 <= 0 || v0 >= 1) return;  // baked is fully outside desired view

        float cScreenX0 = screenX0, cScreenX1 = screenX1;
        float cScreenY0 = screenY0, cScreenY1 = screenY1;
        float cu0 = u0, cu1 = u1, cv0 = v0, cv1 = v1;
        float screenW = screenX1 - screenX0, screenH = screenY1 - screenY0;
        // Example: with baked X 0..100 and desired X -20..80, u0 = -0.2 and u1 = 0.8. The left 20%
        // of the screen width is cut off and drawing starts at U = 0.
        if (u0 < 0) { cScreenX0 = screenX0 + (-u0 / (u1 - u0)) * screenW; cu0 = 0; }
        if (u1 > 1) { cScreenX1 = screenX0 + ((1 - u0) / (u1 - u0)) * screenW; cu1 = 1; }
        if (v0 < 0) { cScreenY0 = screenY0 + (-v0 / (v1 - v0)) * screenH; cv0 = 0; }
        if (v1 > 1) { cScreenY1 = screenY0 + ((1 - v0) / (v1 - v0)) * screenH; cv1 = 1; }
        // Clipping can collapse the quad to zero or negative size, and such a quad is skipped.
        if (cScreenX1 <= cScreenX0 || cScreenY1 <= cScreenY0) return;

        VertexConsumer vc = buffers.getBuffer(RenderType.text(state.textureId));
        Matrix4f pose = poseStack.last().pose();
        // This packed light value is maximum block and sky light, so the radar image is drawn
        // unshaded.
        int light = 0x00F000F0;

        // V pairs with screen Y, so image row 0 (world viewZ0) lands at screenY0 and the last row
        // at screenY1.
        vc.addVertex(pose, cScreenX0, cScreenY1, 0f).setColor(255, 255, 255, 255).setUv(cu0, cv1).setLight(light);
        vc.addVertex(pose, cScreenX1, cScreenY1, 0f).setColor(255, 255, 255, 255).setUv(cu1, cv1).setLight(light);
        vc.addVertex(pose, cScreenX1, cScreenY0, 0f).setColor(255, 255, 255, 255).setUv(cu1, cv0).setLight(light);
        vc.addVertex(pose, cScreenX0, cScreenY0, 0f).setColor(255, 255, 255, 255).setUv(cu0, cv0).setLight(light);
    }

    /** Clears all per-TV state and releases the underlying GPU textures. */
    public static void clearAll() {
        for (State s : STATES.values()) {
            if (s.textureId != null) {
                try {
                    // Release failures are swallowed so the remaining textures are still released
                    // and the map is still cleared.
                    Minecraft.getInstance().getTextureManager().release(s.textureId);
                } catch (Exception ignored) {}
            }
        }
        STATES.clear();
        // Resetting the counter is consistent only because all stored bake ticks were just
        // discarded with the states.
        lastClientTick = 0;
    }

    /** Called every client tick — purely a bookkeeping counter for the next bake. */
    public static void clientTick() {
        lastClientTick++;
    }

    // ─────────────────────────────── Internals ───────────────────────────────

    private static Object ensureVirtualRadar(State state, BlockPos tvPos) {
        // The instance is cached per TV. A null return means the radar block or the reflective
        // construction failed.
        if (state.virtualRadar != null) return state.virtualRadar;
        try {
            Block radarBlock = (Block) deferredHolderGet.invoke(radarDeferredBlock);
            if (radarBlock == null) return null;
            BlockState defaultState = radarBlock.defaultBlockState();
            // The virtual radar sits at the TV position and uses the radar block's default state.
            Object radar = radarBECtor.newInstance(tvPos, defaultState);
            // The fixed seed gives every virtual radar the same noise field, independent of TV
            // position or bake.
            radarNoiseField.set(radar, new SimplexNoise(new LegacyRandomSource(NOISE_SEED)));
            // init=true so logic that checks it treats us as an initialized block entity.
            if (radarBEInitField != null) radarBEInitField.setBoolean(radar, true);
            state.virtualRadar = radar;
            return radar;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void maybeBake(State state, BlockPos tvPos,
                                  float viewX0, float viewZ0, float viewX1, float viewZ1,
                                  RadarMode mode) {
        // Detect changes that should trigger a re-bake.
        boolean modeChanged = state.bakedMode != mode;
        if (!Float.isNaN(state.bakedViewX0)) {
            // The threshold comes from the current X width and is applied to all four edges. For a
            // 1000-block-wide view it is 40 blocks.
            float thresh = (viewX1 - viewX0) * VIEW_CHANGE_THRESHOLD;
            boolean changed = Math.abs(viewX0 - state.bakedViewX0) > thresh
                || Math.abs(viewX1 - state.bakedViewX1) > thresh
                || Math.abs(viewZ0 - state.bakedViewZ0) > thresh
                || Math.abs(viewZ1 - state.bakedViewZ1) > thresh;
            // Only a change seen while no re-bake is pending records the tick. Continued movement
            // therefore does not push the deadline back, and the re-bake fires
            // VIEW_REBAKE_DELAY_TICKS after the first change, not after the camera settles.
            if (changed && state.viewChangedTick <= state.lastBakeTick) {
                // Fresh change since last bake → start the delay.
                state.viewChangedTick = lastClientTick;
            }
        }
        boolean firstBake = state.texture == null;
        // While lastBakeTick is still Integer.MIN_VALUE this subtraction overflows to a negative
        // value (e.g. 5 - MIN_VALUE wraps negative). The first bake is therefore triggered by
        // firstBake, not by timeExpired.
        boolean timeExpired = lastClientTick - state.lastBakeTick >= BAKE_INTERVAL_TICKS;
        boolean viewPending = state.viewChangedTick > state.lastBakeTick
            && (lastClientTick - state.viewChangedTick) >= VIEW_REBAKE_DELAY_TICKS;
        if (!firstBake && !timeExpired && !viewPending && !modeChanged) return;

        // ── Bake ──
        state.lastBakeTick = lastClientTick;
        state.bakedMode = mode;
        state.bakedViewX0 = viewX0;
        state.bakedViewZ0 = viewZ0;
        state.bakedViewX1 = viewX1;
        state.bakedViewZ1 = viewZ1;

        // If the virtual radar cannot be built, the texture is never created, so firstBake stays
        // true and the bake is attempted again on every render call.
        Object radar = ensureVirtualRadar(state, tvPos);
        if (radar == null) return;

        // Stamp the current client tick onto the virtual radar.
        try { radarTickCountField.setInt(radar, lastClientTick); } catch (Throwable ignored) {}

        // Snapshot storms for this bake.
        Object weatherHandler;
        List<?> storms;
        try {
            weatherHandler = weatherHandlerField.get(null);
            if (weatherHandler == null) storms = Collections.emptyList();
            else {
                Object got = weatherHandlerGetStorms.invoke(weatherHandler);
                // The storm list is copied so that changes to the handler's list during the bake
                // don't affect indexing. A non-List result is treated as having no storms.
                storms = got instanceof List<?> l ? new ArrayList<>(l) : Collections.emptyList();
            }
        } catch (Throwable t) {
            return;
        }

        ensureTexture(state, tvPos);
        if (state.texture == null) return;
        NativeImage img = state.texture.getPixels();
        if (img == null) return;
        bakeGrid(state, tvPos, radar, weatherHandler, storms,
                 img, viewX0, viewZ0, viewX1, viewZ1, mode);
        state.texture.upload();
    }

    private static void ensureTexture(State state, BlockPos tvPos) {
        if (state.texture != null) return;
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, GRID_SIZE, GRID_SIZE, false);
        DynamicTexture tex = new DynamicTexture(img);
        // Nearest-neighbour filtering keeps each sample a sharp square instead of blurring between
        // samples.
        try { tex.setFilter(false, false); } catch (Exception ignored) {}
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
            "easaddon", "weather_channel_radar_" + tvPos.asLong());
        Minecraft.getInstance().getTextureManager().register(id, tex);
        state.texture = tex;
        state.textureId = id;
    }

    private static void bakeGrid(State state, BlockPos tvPos, Object radar, Object weatherHandler,
                                 List<?> storms, NativeImage img,
                                 float viewX0, float viewZ0, float viewX1, float viewZ1,
                                 RadarMode mode) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        // VELOCITY needs WindEngine.getWind; without it velocity stays zero.
        boolean wantWind = (mode == RadarMode.VELOCITY && windEngineGetWind != null && level != null);
        // Wind sampled just above the build height.
        double windSampleY = level != null ? (level.getMaxBuildHeight() + 1) : 320.0;
        // Center point for the radial velocity calculation.
        double radarX = tvPos.getX() + 0.5, radarZ = tvPos.getZ() + 0.5;

        // ── Pre-extract per-storm fields once per bake ──
        // Only storms with a radar representation are queried, and only within
        // their own radar render range.
        int stormCount = storms.size();
        boolean[] stormActive = new boolean[stormCount];
        double[] stormX = new double[stormCount];
        double[] stormZ = new double[stormCount];
        double[] stormRangeSq = new double[stormCount];
        for (int i = 0; i < stormCount; i++) {
            Object s = storms.get(i);
            // Storms skipped here stay inactive for the whole bake, including those whose
            // reflective reads threw.
            if (s == null || !stormCls.isInstance(s)) continue;
            try {
                if (stormVisualOnlyField.getBoolean(s)) continue;
                Object hasRep = stormHasRadarRepresentation.invoke(s);
                if (!(hasRep instanceof Boolean b) || !b) continue;
                Object posObj = stormPositionField.get(s);
                if (!(posObj instanceof Vec3 p)) continue;
                Object rangeObj = stormGetRadarRenderRange.invoke(s);
                if (!(rangeObj instanceof Number rr)) continue;
                double r = rr.doubleValue();
                // The squared range is stored so the per-pixel test needs no square root.
                stormX[i] = p.x; stormZ[i] = p.z; stormRangeSq[i] = r * r;
                stormActive[i] = true;
            } catch (Throwable ignored) {}
        }

        Random noise = state.noise;
        // Image is GRID_SIZE px wide, so the last pixel column lands exactly at world = viewX1.
        double viewW = viewX1 - viewX0;
        double viewH = viewZ1 - viewZ0;
        // Dividing by 100 rather than 101 puts u = 0 at viewX0 and u = 100 exactly at viewX1. For
        // example, u = 50 lands at the view's midpoint.
        double gridMaxIdx = GRID_SIZE - 1;  // 100

        for (int v = 0; v < GRID_SIZE; v++) {
            for (int u = 0; u < GRID_SIZE; u++) {
                double worldX = viewX0 + (u / gridMaxIdx) * viewW;
                double worldZ = viewZ0 + (v / gridMaxIdx) * viewH;
                Vec3 worldPos = new Vec3(worldX, 0, worldZ);

                float dbz = 0f;

                // Storm contribution: strongest reflectivity return of any storm in range.
                for (int si = 0; si < stormCount; si++) {
                    if (!stormActive[si]) continue;
                    double dx = worldX - stormX[si], dz = worldZ - stormZ[si];
                    // The range is exclusive: a sample exactly at the range distance is not
                    // queried.
                    if (dx * dx + dz * dz >= stormRangeSq[si]) continue;
                    try {
                        Object ret = stormGetRadarReflectivityReturn.invoke(storms.get(si), radar, worldPos);
                        if (ret instanceof Number n) {
                            float r = n.floatValue();
                            if (r > dbz) dbz = r;
                        }
                    } catch (Throwable ignored) {}
                }

                // Cloud coverage from the static Clouds.getCloudDensity helper.
                if (weatherHandler != null) {
                    try {
                        Object cd = cloudsGetCloudDensity.invoke(null, weatherHandler, new Vector2f((float) worldX, (float) worldZ), 0f);
                        if (cd instanceof Number n) {
                            // Map coverage onto the normalized dBZ scale; weak haze
                            // collapses to zero and values above 0.4 are softened.
                            float clouds = n.floatValue();
                            // Example: coverage 0.3 gives (0.15 × 4) = 0.6, which is then softened
                            // to 0.6 - 0.2/1.5 ≈ 0.467. Coverage at or below 0.15 gives 0.
                            float v2 = Math.max(clouds - 0.15f, 0) * 4f;
                            if (v2 > 0.4f) v2 -= (v2 - 0.4f) / 1.5f;
                            if (v2 > dbz) dbz = v2;
                        }
                    } catch (Throwable ignored) {}
                }

                // Small random jitter in normalized units (the color helpers scale by 60),
                // then compress values above 1.
                dbz += (noise.nextFloat() - 0.5f) * 5.0f / 60f;
                if (dbz > 1f) {
                    // Values above 1 grow at a third of the rate. Example: 1.3 (78 on the 60
                    // scale) becomes 1.1 (66).
                    dbz = (dbz - 1f) / 3f + 1f;
                }

                int argb;
                switch (mode) {
                    case VELOCITY -> {
                        float velScaled = 0f;
                        if (wantWind) {
                            try {
                                Object wind = windEngineGetWind.invoke(null,
                                        new Vec3(worldX, windSampleY, worldZ),
                                        level, false, false, false);
                                if (wind instanceof Vec3 w) {
                                    // Radial component of the wind along the radar-to-sample direction.
                                    double bx = worldX - radarX, bz = worldZ - radarZ;
                                    double blen = Math.sqrt(bx * bx + bz * bz);
                                    // Samples within 1e-4 blocks of the radar center have no
                                    // defined radial direction, so their velocity stays 0.
                                    if (blen > 1e-4) {
                                        double radial = (w.x * bx + w.z * bz) / blen;
                                        // ± 1.5 noise jitter.
                                        radial += (noise.nextFloat() - 0.5f) * 3.0f;
                                        // Example: a radial wind of 35 gives velScaled 20 before
                                        // any colour mapping.
                                        velScaled = (float) (radial / 1.75);
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                        argb = computeVelocityArgb(dbz, velScaled);
                    }
                    case IR -> argb = computeIRArgb(dbz);
                    default -> argb = computeReflectivityArgb(dbz);
                }
                // The helpers return ARGB; NativeImage.setPixelRGBA expects ABGR,
                // so swap R and B here.
                int a = (argb >>> 24) & 0xFF;
                int r = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8)  & 0xFF;
                int b =  argb         & 0xFF;
                int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                img.setPixelRGBA(u, v, abgr);
            }
        }
    }

    /** Spectrum → ARGB int for the REFLECTIVITY mode. Input is normalized and
     *  scaled by 60; alpha ramps from 0 at 5 to 1 at 15. */
    private static int computeReflectivityArgb(float dbz) {
        // Example: dbz 1/6 gives 10 on the 60 scale, which gives alpha 0.5 and byte alpha 127.
        float rdbz = dbz * 60f;
        float alpha;
        if (rdbz <= 5f) alpha = 0f;
        else if (rdbz >= 15f) alpha = 1f;
        else alpha = (rdbz - 5f) / 10f;
        // Pixels at or below 5 return 0, meaning fully transparent black.
        if (alpha <= 0f) return 0;
        Color c = computeReflectivityCurve(rdbz, new Color(0, 0, 0));
        int a = Math.max(0, Math.min(255, (int) (alpha * 255f)));
        return (a << 24)
             | ((c.getRed()   & 0xFF) << 16)
             | ((c.getGreen() & 0xFF) << 8)
             | ( c.getBlue()  & 0xFF);
    }

    /** Piecewise reflectivity gradient: each stage lerps toward the next color,
     *  with hard color jumps at 40/50/60/70. */
    private static Color computeReflectivityCurve(float val, Color startColor) {
        Color col = startColor;
        col = lerp(clamp01(val / 19f), col, new Color(0x5C9DAE));
        col = lerp(clamp01((val - 19f) / 8f), col, new Color(0x0B6409));
        col = lerp(clamp01((val - 27f) / 13f), col, new Color(0xC5B300));
        // These assignments replace the colour outright, which makes the hard steps at 40, 50, 60
        // and 70. Each following lerp then blends away from the new colour.
        if (val >= 40f) col = new Color(0xFA9400);
        col = lerp(clamp01((val - 40f) / 10f), col, new Color(0xB2590C));
        if (val >= 50f) col = new Color(0xF9230B);
        col = lerp(clamp01((val - 50f) / 10f), col, new Color(0x822820));
        if (val >= 60f) col = new Color(0xCA99B4);
        col = lerp(clamp01((val - 60f) / 10f), col, new Color(0xC21C72));
        if (val >= 70f) col = new Color(0xFFFFFF);
        return col;
    }

    /** Velocity mode color: alpha from reflectivity or strong velocity, color from velocity. */
    private static int computeVelocityArgb(float dbz, float velScaled) {
        float rdbz = dbz * 60f;
        // Alpha takes the larger of reflectivity and excess speed. Example: rdbz 6 gives alpha
        // 0.5, and |vel| 45 alone gives (6/1.5)/12 ≈ 0.33.
        float alpha = Math.max(rdbz, (Math.abs(velScaled) - 39f) / 1.5f) / 12f;
        alpha = clamp01(alpha);
        if (alpha <= 0f) return 0;
        Color c = getVelocityColor(velScaled);
        int a   = Math.max(0, Math.min(255, (int) (alpha * 255f)));
        return (a << 24)
             | ((c.getRed()   & 0xFF) << 16)
             | ((c.getGreen() & 0xFF) << 8)
             | ( c.getBlue()  & 0xFF);
    }

    /** Velocity gradient: positive values use one curve, negative values
     *  another; zero stays grey. */
    private static Color getVelocityColor(float val) {
        // Exactly zero velocity (including every pixel when wind is unavailable) is drawn grey, as
        // long as alpha from reflectivity is non-zero.
        Color col = new Color(150, 150, 150);
        if (val > 0f) {
            col = new Color(0x8A7676);
            col = lerp(clamp01(val / 12f), col, new Color(0x843841));
            if (val >  12f) col = new Color(0x6E0000);
            col = lerp(clamp01((val - 12f) / 27f), col, new Color(0xF30007));
            if (val >  39f) col = new Color(0xFA3751);
            col = lerp(clamp01((val - 39f) / 30f), col, new Color(0xFFE8A3));
            col = lerp(clamp01((val - 69f) / 71f), col, new Color(0x670602));
        } else if (val < 0f) {
            // Negative velocities use their magnitude against a separate ramp.
            val = Math.abs(val);
            col = new Color(0x728570);
            col = lerp(clamp01(val / 12f), col, new Color(0x4E794C));
            if (val > 12f) col = new Color(0x056603);
            col = lerp(clamp01((val - 12f) / 69f), col, new Color(0x30E0E3));
            col = lerp(clamp01((val - 81f) / 25f), col, new Color(0x160299));
            col = lerp(clamp01((val - 106f) / 34f), col, new Color(0xFF0084));
        }
        return col;
    }

    /** IR mode color. irVal is {@code rdbz*10} for rdbz ≤ 10 and
     *  {@code 100 + (rdbz-10)*2.5} above, plus {@code (rdbz-50)*5} above 50.
     *  Alpha = {@code clamp01(rdbz / 4f)} so weak returns stay transparent. */
    private static int computeIRArgb(float dbz) {
        float rdbz = dbz * 60f;
        float irVal = rdbz * 10f;
        if (rdbz > 10f) {
            // Example: rdbz 20 gives irVal 125. rdbz 60 gives 100 + 125 + 50 = 275.
            irVal = 100f + (rdbz - 10f) * 2.5f;
        }
        if (rdbz > 50f) {
            irVal += (rdbz - 50f) * 5f;
        }
        // Example: rdbz 2 gives alpha 0.5. At rdbz 4 and above the pixel is opaque.
        float alpha = clamp01(rdbz / 4f);
        if (alpha <= 0f) return 0;
        Color c = getIRColor(irVal);
        int a = Math.max(0, Math.min(255, (int) (alpha * 255f)));
        return (a << 24)
             | ((c.getRed()   & 0xFF) << 16)
             | ((c.getGreen() & 0xFF) << 8)
             | ( c.getBlue()  & 0xFF);
    }

    /** IR gradient: black to white up to 100, then a color ramp. */
    private static Color getIRColor(float val) {
        Color col = new Color(0x000000);
        col = lerp(clamp01(val / 100f), col, new Color(0xFFFFFF));
        // Below 100 only the black-to-white ramp applies. At exactly 100 the colour is white.
        if (val > 100f) {
            col = lerp(clamp01((val - 100f) / 20f), col, new Color(0x001074));
            col = lerp(clamp01((val - 120f) / 20f), col, new Color(0x69F8FB));
            col = lerp(clamp01((val - 140f) / 10f), col, new Color(0x00FD00));
            col = lerp(clamp01((val - 150f) / 10f), col, new Color(0xFDFB47));
            col = lerp(clamp01((val - 160f) / 20f), col, new Color(0xEB3717));
            col = lerp(clamp01((val - 180f) / 20f), col, new Color(0x6E1A0A));
            col = lerp(clamp01((val - 200f) / 20f), col, new Color(0x000000));
            col = lerp(clamp01((val - 220f) / 40f), col, new Color(0xFFFFFF));
        }
        return col;
    }

    /** Linear RGB interpolation: {@code lerp(t, A, B)} returns {@code A + (B - A) * t}. */
    private static Color lerp(float t, Color a, Color b) {
        // t is clamped here as well, so callers may pass unclamped ratios. The int cast truncates
        // toward zero.
        t = clamp01(t);
        int r = (int) (a.getRed()   + (b.getRed()   - a.getRed())   * t);
        int g = (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t);
        int bb = (int)(a.getBlue()  + (b.getBlue()  - a.getBlue())  * t);
        return new Color(clampByte(r), clampByte(g), clampByte(bb));
    }

    /** Clamps to [0, 1]. */
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static int clampByte(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    /** Resolves reflection on PMWeather classes once. Returns {@code true} iff we
     *  have a working handle to {@code Storm.getRadarReflectivityReturn} etc.
     *  Cached: a {@code false} result with {@code pmReflectionTried=true} prevents
     *  repeat resolution attempts that would just fail again. */
    private static boolean tryResolvePmWeather() {
        if (pmReflectionTried) return pmAvailable;
        // The flag is set before any lookup, so an exception not caught below still leaves
        // pmAvailable false, and later calls return false without retrying. clearAll does not
        // reset either flag.
        pmReflectionTried = true;
        try {
            radarBECls = Class.forName("dev.protomanly.pmweather.block.entity.RadarBlockEntity");
            radarNoiseField = radarBECls.getField("noise");
            radarTickCountField = radarBECls.getField("tickCount");
            radarBECtor = radarBECls.getConstructor(BlockPos.class, BlockState.class);
            // Optional field.
            try { radarBEInitField = radarBECls.getField("init"); } catch (NoSuchFieldException ignored) {}

            Class<?> modBlocksCls = Class.forName("dev.protomanly.pmweather.block.ModBlocks");
            Field radarField = modBlocksCls.getField("RADAR");
            radarDeferredBlock = radarField.get(null);
            // get is looked up on the holder's runtime class, so any holder type exposing a public
            // get() works.
            deferredHolderGet = radarDeferredBlock.getClass().getMethod("get");

            stormCls = Class.forName("dev.protomanly.pmweather.weather.Storm");
            stormVisualOnlyField = stormCls.getField("visualOnly");
            stormPositionField = stormCls.getField("position");
            stormHasRadarRepresentation = stormCls.getMethod("hasRadarRepresentation");
            stormGetRadarRenderRange = stormCls.getMethod("getRadarRenderRange");
            stormGetRadarReflectivityReturn = stormCls.getMethod(
                "getRadarReflectivityReturn", radarBECls, Vec3.class);

            Class<?> gameBusCls = Class.forName("dev.protomanly.pmweather.event.GameBusClientEvents");
            weatherHandlerField = gameBusCls.getField("weatherHandler");

            Class<?> whCls = Class.forName("dev.protomanly.pmweather.weather.WeatherHandler");
            weatherHandlerGetStorms = whCls.getMethod("getStorms");

            Class<?> cloudsCls = Class.forName("dev.protomanly.pmweather.weather.Clouds");
            cloudsGetCloudDensity = cloudsCls.getMethod("getCloudDensity", whCls, Vector2f.class, float.class);

            // WindEngine is optional. VELOCITY mode falls back to zero if absent.
            try {
                Class<?> windEngineCls = Class.forName("dev.protomanly.pmweather.weather.WindEngine");
                windEngineGetWind = windEngineCls.getMethod("getWind",
                    Vec3.class, Level.class, boolean.class, boolean.class, boolean.class);
            } catch (ClassNotFoundException | NoSuchMethodException ignoredOptional) {
                windEngineGetWind = null;
            }

            // This is reached only after every required lookup succeeded. The optional init field
            // and WindEngine may still be null.
            pmAvailable = true;
        } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException | IllegalAccessException e) {
            pmAvailable = false;
        }
        return pmAvailable;
    }
}
