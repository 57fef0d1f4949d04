/*
 * Declares the mod's deferred registers for sounds, blocks, items and block entity types under
 * EASAddon.MODID, plus a holder for each entry. A holder's supplier runs only when the game fills
 * that registry, so item and block entity suppliers can call get() on block holders that are
 * already bound by then. register must hand the four registers to the mod event bus before
 * registration starts. Other classes, such as RadarOverlayBlockEntity's constructor, then read the
 * holders' values.
 */
package com.norvirex.easaddon;

import com.norvirex.easaddon.cyclone.CycloneBlock;
import com.norvirex.easaddon.cyclone.CycloneTrackerItem;
import com.norvirex.easaddon.spc.OutlookReceiverItem;
import com.norvirex.easaddon.spc.SPCBlock;
import com.norvirex.easaddon.spc.SPCBlockEntity;
import com.norvirex.easaddon.tv.TVBlock;
import com.norvirex.easaddon.tv.TVBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's registries: its sound, blocks, items and block entity types.
 */
public class RegistryHandler {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, EASAddon.MODID);
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, EASAddon.MODID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, EASAddon.MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, EASAddon.MODID);

    /**
     * createVariableRangeEvent makes a sound whose hearing range grows with the volume it is
     * played at. Its location repeats the registry name, so the holder's id and the sound's id are
     * the same.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EAS_ALERT = SOUNDS.register("eas_alert",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(EASAddon.MODID, "eas_alert")));

    public static final DeferredHolder<Block, EASBlock> EAS_BLOCK = BLOCKS.register("eas_block",
            () -> new EASBlock(BlockBehaviour.Properties.of().strength(2.0f)));
    /**
     * noOcclusion keeps the overlay from hiding the faces of neighbouring blocks, which matters
     * because the renderer draws its square past this block's own cell.
     */
    public static final DeferredHolder<Block, RadarOverlayBlock> RADAR_OVERLAY_BLOCK = BLOCKS.register("radar_overlay",
            () -> new RadarOverlayBlock(BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));
    public static final DeferredHolder<Block, SPCBlock> SPC_BLOCK = BLOCKS.register("spc_block",
            () -> new SPCBlock(BlockBehaviour.Properties.of().strength(2.0f)));
    /**
     * Both TV sizes are the same class, told apart only by the TVSize passed in.
     */
    public static final DeferredHolder<Block, TVBlock> TV_BLOCK = BLOCKS.register("tv",
            () -> new TVBlock(TVBlock.TVSize.SMALL, BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));
    public static final DeferredHolder<Block, TVBlock> LARGE_TV_BLOCK = BLOCKS.register("large_tv",
            () -> new TVBlock(TVBlock.TVSize.LARGE, BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));
    public static final DeferredHolder<Block, CycloneBlock> CYCLONE_BLOCK = BLOCKS.register("cyclone_block",
            () -> new CycloneBlock(BlockBehaviour.Properties.of().strength(2.0f)));

    /**
     * Each block item wraps its block holder's value. The get() sits inside the supplier, so it
     * runs only once the blocks are registered.
     */
    public static final DeferredHolder<Item, BlockItem> EAS_BLOCK_ITEM = ITEMS.register("eas_block",
            () -> new BlockItem(EAS_BLOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SPC_BLOCK_ITEM = ITEMS.register("spc_block",
            () -> new BlockItem(SPC_BLOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TV_BLOCK_ITEM = ITEMS.register("tv",
            () -> new BlockItem(TV_BLOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> LARGE_TV_BLOCK_ITEM = ITEMS.register("large_tv",
            () -> new BlockItem(LARGE_TV_BLOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CYCLONE_BLOCK_ITEM = ITEMS.register("cyclone_block",
            () -> new BlockItem(CYCLONE_BLOCK.get(), new Item.Properties()));
    /**
     * Limited to one per stack. The transmitter keeps its bound EAS Block in that stack's custom
     * data.
     */
    public static final DeferredHolder<Item, EasTransmitterItem> EAS_TRANSMITTER = ITEMS.register("eas_transmitter",
            () -> new EasTransmitterItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, OutlookReceiverItem> OUTLOOK_RECEIVER = ITEMS.register("outlook_receiver",
            () -> new OutlookReceiverItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, CycloneTrackerItem> CYCLONE_TRACKER = ITEMS.register("cyclone_tracker",
            () -> new CycloneTrackerItem(new Item.Properties().stacksTo(1)));

    /**
     * build(null) passes no data-fixer type. The type is tied to the blocks listed in of(...).
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EASBlockEntity>> EAS_BLOCK_ENTITY = BLOCK_ENTITIES.register("eas_block",
            () -> BlockEntityType.Builder.of(EASBlockEntity::new, EAS_BLOCK.get()).build(null));
    /**
     * RadarOverlayBlockEntity's constructor reads this holder, so the overlay's entity can only be
     * created after this type is registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadarOverlayBlockEntity>> RADAR_OVERLAY_BE = BLOCK_ENTITIES.register("radar_overlay",
            () -> BlockEntityType.Builder.of(RadarOverlayBlockEntity::new, RADAR_OVERLAY_BLOCK.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SPCBlockEntity>> SPC_BLOCK_ENTITY = BLOCK_ENTITIES.register("spc_block",
            () -> BlockEntityType.Builder.of(SPCBlockEntity::new, SPC_BLOCK.get()).build(null));
    /**
     * One type lists both TV blocks, so either size gets a TVBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TVBlockEntity>> TV_BLOCK_ENTITY = BLOCK_ENTITIES.register("tv",
            () -> BlockEntityType.Builder.of(TVBlockEntity::new, TV_BLOCK.get(), LARGE_TV_BLOCK.get()).build(null));

    /**
     * Call this once, during mod construction. Until the game fires registration on this bus, no
     * holder above has a value.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
