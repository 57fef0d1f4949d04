package com.norvirex.easaddon.weather.client;

import com.norvirex.easaddon.weather.network.BiomeMapRequestPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side cache for the TV map view.
 *
 * <p>Populated asynchronously: on a cache miss a {@link BiomeMapRequestPacket}
 * is sent. The server runs the 128x128 biome sample itself and replies with a
 * {@code BiomeMapResponsePacket}.
 *
 * <p>Entries are keyed by TV pos. The pixel array is baked into a texture on
 * first use after it is received.
 */
@OnlyIn(Dist.CLIENT)
public final class BiomeMapCache {

    /**
     * Must match BiomeMapRequestPacket.GRID_SIZE. receiveFromServer drops any array whose length
     * is not 128*128 = 16384.
     */
    public static final int GRID_SIZE = 128;
    public static final int WORLD_RANGE_BLOCKS = 8000;

    /** Fill color for the grid before the server's reply lands. */
    static final int COLOR_UNKNOWN = 0xFF505050;

    /** Per-TV cached pixel arrays (128*128 ARGB). Keyed by TV pos. */
    private static final ConcurrentHashMap<Long, int[]> pixelCache = new ConcurrentHashMap<>();

    /** Per-TV biome-grid center (the TV's own block). */
    private static final ConcurrentHashMap<Long, BlockPos> cacheCenters = new ConcurrentHashMap<>();

    /** Per-TV DynamicTexture handle, registered with the MC TextureManager. */
    private static final ConcurrentHashMap<Long, ResourceLocation> textureLocations = new ConcurrentHashMap<>();

    /** Time (ms) of the last biome-sample request sent for each TV position. */
    private static final ConcurrentHashMap<Long, Long> pendingRequestTicks = new ConcurrentHashMap<>();

    /** How long to wait before allowing a retry of an outstanding request (ms). */
    private static final long REQUEST_RETRY_MS = 8000L;

    private BiomeMapCache() {}

    /**
     * Bake (or look up) the DynamicTexture for this TV. On a cache miss, this
     * also fires a packet to the server to compute the biome grid for this
     * TV.
     */
    public static ResourceLocation getOrBakeTexture(BlockPos tvPos) {
        long key = tvPos.asLong();

        // A baked texture always wins. The map is only emptied by receiveFromServer, invalidate
        // and clearAll.
        ResourceLocation cached = textureLocations.get(key);
        if (cached != null) return cached;

        int[] pixels = pixelCache.get(key);
        // Pixels with no texture means a reply arrived and any old texture was released, so a
        // fresh one is baked now.
        if (pixels != null) return uploadTexture(key, pixels);

        // Cache miss: request from server (if not already in flight).
        long now = System.currentTimeMillis();
        Long lastRequest = pendingRequestTicks.get(key);
        // The first miss sends at once. Later misses resend only after 8000 ms with no reply, so a
        // lost packet is retried rather than waited on forever.
        if (lastRequest == null || (now - lastRequest) > REQUEST_RETRY_MS) {
            pendingRequestTicks.put(key, now);
            cacheCenters.put(key, tvPos);
            try {
                BiomeMapRequestPacket.sendToServer(tvPos);
            } catch (Exception ignored) {
                // Best-effort; the caller gets null and can retry later.
            }
        }
        // Null both while waiting and after a failed send. Callers must expect null on every call
        // until the reply lands.
        return null;
    }

    /** Called when the server's biome data arrives. */
    public static void receiveFromServer(BlockPos tvPos, int[] pixels) {
        // Rejects a short or long array before it is stored, since uploadTexture reads exactly
        // 16384 entries by index.
        if (pixels == null || pixels.length != GRID_SIZE * GRID_SIZE) return;
        long key = tvPos.asLong();
        pixelCache.put(key, pixels);
        cacheCenters.put(key, tvPos);
        // The reply settles the request, so its timestamp is dropped and a later miss can send at
        // once.
        pendingRequestTicks.remove(key);
        // Dispose the old texture so the next render rebakes it.
        ResourceLocation oldLoc = textureLocations.remove(key);
        if (oldLoc != null) {
            try {
                Minecraft.getInstance().getTextureManager().release(oldLoc);
            } catch (Exception ignored) {
                // Best-effort.
            }
        }
    }

    /** Grid center for this TV, or the TV's own position if none is cached. */
    public static BlockPos getCenter(BlockPos tvPos) {
        return cacheCenters.getOrDefault(tvPos.asLong(), tvPos);
    }

    /** Wipe the cache entry for this TV and release its texture. */
    public static void invalidate(BlockPos tvPos) {
        long key = tvPos.asLong();
        pixelCache.remove(key);
        cacheCenters.remove(key);
        // Dropping the timestamp lets the next getOrBakeTexture request at once rather than after
        // the 8000 ms window.
        pendingRequestTicks.remove(key);
        ResourceLocation loc = textureLocations.remove(key);
        if (loc != null) {
            try {
                Minecraft.getInstance().getTextureManager().release(loc);
            } catch (Exception ignored) {}
        }
    }

    /** Wipe every cache entry and release all textures. */
    public static void clearAll() {
        pixelCache.clear();
        cacheCenters.clear();
        pendingRequestTicks.clear();
        // Textures are released before the map is cleared. Clearing first would lose the ids still
        // registered with the TextureManager.
        for (ResourceLocation loc : textureLocations.values()) {
            try {
                Minecraft.getInstance().getTextureManager().release(loc);
            } catch (Exception ignored) {}
        }
        textureLocations.clear();
    }

    private static ResourceLocation uploadTexture(long key, int[] pixels) {
        // setPixelRGBA expects ABGR ordering, so swap the red and blue channels
        // of each ARGB pixel.
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, GRID_SIZE, GRID_SIZE, false);
        for (int y = 0; y < GRID_SIZE; y++) {
            for (int x = 0; x < GRID_SIZE; x++) {
                // Row-major layout, y*128+x, the same layout the server fills with
                // py*GRID_SIZE+px.
                int argb = pixels[y * GRID_SIZE + x];
                int a = (argb >>> 24) & 0xFF;
                int r = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;
                // Example: 0xFF112233 becomes 0xFF332211.
                int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                image.setPixelRGBA(x, y, abgr);
            }
        }
        DynamicTexture texture = new DynamicTexture(image);
        // NEAREST min/mag so we don't get bilinear blur between biome cells.
        try {
            texture.setFilter(false, false);
        } catch (Exception ignored) {
            // Fall back to the default filtering.
        }
        // One id per TV position. After a release the same id is registered again with the new
        // texture. Negative packed positions put a '-' in the path.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "easaddon", "biome_map_" + key);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        textureLocations.put(key, id);
        return id;
    }
}
