// Stand-in for PMWeather's tornado sensor block (identity only; the addon checks for it by class and id).
package dev.protomanly.pmweather.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class TornadoSensorBlock extends Block {
    public TornadoSensorBlock(BlockBehaviour.Properties properties) { super(properties); }
}
