// Stand-in for Minecraft's BuiltInRegistries: the registries that DeferredRegister fills.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only these four registries exist here, where Minecraft has many more; byKey matches keys by
 * identity and throws for any other registry key.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT);

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        if ((Object) key == Registries.BLOCK) return (Registry<T>) BLOCK;
        if ((Object) key == Registries.ITEM) return (Registry<T>) ITEM;
        if ((Object) key == Registries.BLOCK_ENTITY_TYPE) return (Registry<T>) BLOCK_ENTITY_TYPE;
        if ((Object) key == Registries.SOUND_EVENT) return (Registry<T>) SOUND_EVENT;
        throw new IllegalArgumentException("No registry " + key);
    }
}
