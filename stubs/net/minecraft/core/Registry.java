// Stand-in for Minecraft's Registry: ids to values, filled by DeferredRegister.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new java.util.IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }
    public ResourceKey<? extends Registry<T>> key() { return key; }
    public T register(ResourceLocation id, T value) { byId.put(id, value); ids.put(value, id); return value; }
    public T get(ResourceLocation id) { return byId.get(id); }
    public ResourceLocation getKey(T value) {
        ResourceLocation id = ids.get(value);
        // Unknown values give minecraft:air in every registry here, whereas Minecraft does so only
        // for defaulted ones like blocks and items.
        return id != null ? id : ResourceLocation.fromNamespaceAndPath("minecraft", "air");
    }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public java.util.Set<ResourceLocation> keySet() { return byId.keySet(); }
}
