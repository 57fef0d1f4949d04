// Stand-in for PMWeather's METAR/weather-station block entity: hourly severe-risk values for today, tomorrow
// and the day after, sampled from a Sounding at the block every 100 ticks.
package dev.protomanly.pmweather.block.entity;

import dev.protomanly.pmweather.weather.Sounding;
import dev.protomanly.pmweather.weather.WeatherHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MetarBlockEntity extends BlockEntity {
    /** risk[i] is the risk 1000 * i ticks from now; riskDay2/riskDay3 are the same a day and two days later. */
    public float[] risk = new float[24], riskDay2 = new float[24], riskDay3 = new float[24];
    public int tickCount;

    public MetarBlockEntity(BlockPos pos, BlockState state) { super(ModBlockEntities.METAR.get(), pos, state); }

    public void tick() {
        if (tickCount++ % 100 != 0 || getLevel() == null) return;
        WeatherHandler h = WeatherHandler.forLevel(getLevel());
        BlockPos p = getBlockPos();
        Vec3 at = new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        float[][] days = {risk, riskDay2, riskDay3};
        for (int d = 0; d < 3; d++)
            for (int i = 0; i < 24; i++) {
                int t = d * 24000 + i * 1000;
                days[d][i] = new Sounding(h, at, getLevel(), 300, 15000, t).getRisk(t);
            }
    }
}
