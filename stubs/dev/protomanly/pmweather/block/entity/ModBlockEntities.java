// Stand-in for PMWeather's block entity type registry.
package dev.protomanly.pmweather.block.entity;

import dev.protomanly.pmweather.PMWeather;
import dev.protomanly.pmweather.block.ModBlocks;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, PMWeather.MODID);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadarBlockEntity>> RADAR = BLOCK_ENTITIES.register("radar",
            () -> BlockEntityType.Builder.of(RadarBlockEntity::new, ModBlocks.RADAR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MetarBlockEntity>> METAR = BLOCK_ENTITIES.register("metar",
            () -> BlockEntityType.Builder.of(MetarBlockEntity::new, ModBlocks.WEATHER_STATION.get(), ModBlocks.LINKED_METAR.get()).build(null));
}
