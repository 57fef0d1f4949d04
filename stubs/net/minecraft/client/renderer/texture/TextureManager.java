// Stand-in for Minecraft's TextureManager: textures registered by ResourceLocation; release closes them.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(ResourceLocation id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /**
     * Unknown ids give null here, whereas Minecraft loads and registers a new texture for them.
     */
    public DynamicTexture getTexture(ResourceLocation id) { return textures.get(id); }
}
