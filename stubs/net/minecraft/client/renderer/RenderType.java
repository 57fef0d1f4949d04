// Stand-in for Minecraft's RenderType: a named draw state with an optional texture; one shared instance per name.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Text-style quads (position, colour, uv, light) sampling the given texture. */
    public static RenderType text(ResourceLocation texture) {
        return TYPES.computeIfAbsent("text(" + texture + ")", n -> new RenderType(n, texture));
    }

    public ResourceLocation texture() { return texture; }

    @Override public String toString() { return name; }
}
