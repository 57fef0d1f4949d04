// Stand-in for PMWeather's block registry: the radar, its range upgrade module, the weather station
// ("metar"), the linked METAR and the tornado sensor, under the pmweather namespace.
package dev.protomanly.pmweather.block;

import dev.protomanly.pmweather.PMWeather;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, PMWeather.MODID);

    public static final DeferredHolder<Block, RadarBlock> RADAR = BLOCKS.register("radar", () -> new RadarBlock(props()));
    public static final DeferredHolder<Block, Block> RANGE_UPGRADE_MODULE = BLOCKS.register("range_upgrade_module", () -> new Block(props()));
    public static final DeferredHolder<Block, WeatherStationBlock> WEATHER_STATION = BLOCKS.register("metar", () -> new WeatherStationBlock(props()));
    public static final DeferredHolder<Block, MetarBlock> LINKED_METAR = BLOCKS.register("linked_metar", () -> new MetarBlock(props()));
    public static final DeferredHolder<Block, TornadoSensorBlock> TORNADO_SENSOR = BLOCKS.register("tornado_sensor", () -> new TornadoSensorBlock(props()));

    private static BlockBehaviour.Properties props() { return BlockBehaviour.Properties.of(); }
}
