/*
 * A block whose SPCBlockEntity ticks only on the server, and which ties a station in SPCManager to
 * the town it stands in. Both placing and using the block go through setPlacedBy. That method
 * looks up the town at the position and, only for an NWS office, initialises the manager and
 * registers a station under the town's name if none exists yet. Removing the block unregisters the
 * station by position and dimension, and using the block also opens the entity's screen for the
 * player.
 */
package com.norvirex.easaddon.spc;

import com.norvirex.easaddon.RegistryHandler;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The SPC station block. Placed (or used, while it has none) in an NWS office town it registers a
 * station there, named after the town and covering its radius, unless that name is taken; breaking
 * it unregisters the station.
 */
public class SPCBlock extends BaseEntityBlock {

    public SPCBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SPCBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client or for a different entity type, so the casts below only
        // ever see a server level and an SPCBlockEntity.
        if (level.isClientSide() || type != RegistryHandler.SPC_BLOCK_ENTITY.get()) return null;
        return (lvl, pos, st, be) -> SPCBlockEntity.tick((ServerLevel) lvl, pos, st, (SPCBlockEntity) be);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The dimension id string is the same key used by registration here and by unregistration
        // in onRemove.
        String dimension = level.dimension().location().toString();
        Town town = TownManager.getInstance().getTownAt(pos, dimension);
        if (town != null && town.isNWSOffice()) {
            // Runs before the name lookup so that the manager has a level to work with.
            SPCManager.getInstance().initialize(serverLevel);
            // A second block in the same town therefore registers nothing, which also makes
            // repeated calls from useWithoutItem do nothing extra.
            if (SPCManager.getInstance().getStationByName(town.getName()) == null) {
                SPCManager.getInstance().registerStation(town.getName(), pos, dimension, town.getRadius());
            }
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped when the block stays the same and only its state changes, so the station
        // survives state updates.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            SPCManager.getInstance().unregisterStation(pos, level.dimension().location().toString());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof SPCBlockEntity spc) {
            // Reruns the placement logic without a placer item, so a block that was placed before
            // its town became an NWS office can still register later.
            setPlacedBy(level, pos, state, player, ItemStack.EMPTY);
            spc.openScreen(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
