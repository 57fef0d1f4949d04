package com.norvirex.easaddon;

import com.norvirex.easaddon.cyclone.HurricaneWarningManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The EAS radar overlay: sits on top of a PMWeather radar and shows the warning polygons,
 * forecast tracks and hurricane warning zones of the EAS block next to that radar.
 */
public class RadarOverlayBlock extends Block implements EntityBlock {

    public RadarOverlayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadarOverlayBlockEntity(pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Shapes are kept per position on the server. Once the overlay is gone nothing would
        // remove them, so a later overlay placed here starts empty instead of showing stale ones.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            AlertPolygonManager.clearPolygons(pos);
            ForecastTrackManager.clearTracks(pos);
            HurricaneWarningManager.clearWarningZones(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
