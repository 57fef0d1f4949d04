// Stand-in for PMWeather's radar block entity: the noise field, tick counter and init flag that storms'
// radar returns are computed against.
package dev.protomanly.pmweather.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public class RadarBlockEntity extends BlockEntity {
    public SimplexNoise noise;
    public int tickCount;
    public boolean init;

    public RadarBlockEntity(BlockPos pos, BlockState state) { super(ModBlockEntities.RADAR.get(), pos, state); }

    /** Server tick: make the noise field once (seeded by position), then count ticks. */
    public void tick() {
        if (!init) { noise = new SimplexNoise(new LegacyRandomSource(getBlockPos().asLong())); init = true; }
        tickCount++;
    }
}
