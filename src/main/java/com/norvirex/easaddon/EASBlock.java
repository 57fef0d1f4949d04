/*
 * Gives the EAS block its behavior. It creates the block entity, attaches a ticker only on the
 * server, and records the placing player as owner. A right-click leads to the permissions screen,
 * the WarnGen screen or a refusal message. The block itself holds no state: owner and authorized
 * users live in the block entity.
 */
package com.norvirex.easaddon;

import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.warngen.WarnGenPermissions;
import com.norvirex.easaddon.warngen.network.EASPermissionsNetworkPackets;
import com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The EAS Block. It watches the storms near it and warns the holders of transmitters bound to
 * it; the player who places it owns it.
 * Right-click opens WarnGen for players allowed to issue from it; a sneaking owner or operator
 * gets the permissions screen instead.
 */
public class EASBlock extends BaseEntityBlock {

    public EASBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EASBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // All tracking happens on the server.
        if (level.isClientSide() || type != RegistryHandler.EAS_BLOCK_ENTITY.get()) return null;
        // The casts hold because only a server level with the EAS block entity type gets past the
        // check above.
        return (lvl, pos, st, be) -> EASBlockEntity.tick((ServerLevel) lvl, pos, st, (EASBlockEntity) be);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set only on the server and only when a player placed the block. A block
        // placed any other way has no owner, so only operators can open its permissions screen.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof EASBlockEntity eas) {
            eas.setOwner(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client returns SUCCESS at once so the hand swings, and the server makes the actual
        // decision.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)
                || !(level.getBlockEntity(pos) instanceof EASBlockEntity eas)) {
            // PASS lets other interactions proceed when the player, level or block entity is not
            // of the expected kind.
            return InteractionResult.PASS;
        }

        // A sneaking player who is neither the owner nor at permission level 2 falls through to
        // the WarnGen check below, just like a player who is not sneaking.
        if (player.isShiftKeyDown() && (eas.isOwner(player.getUUID()) || player.hasPermissions(2))) {
            PacketDistributor.sendToPlayer(serverPlayer, EASPermissionsNetworkPackets.buildOpenPacket(pos, eas, serverLevel));
        } else if (WarnGenPermissions.canIssue(serverPlayer, serverLevel, pos)) {
            // The same limits as /warngen open, but anchored at this EAS Block.
            PacketDistributor.sendToPlayer(serverPlayer, new WarnGenNetworkPackets.OpenWarnGenScreenPacket(pos,
                    ServerConfig.warngenMaxVertices,
                    ServerConfig.warngenMaxDurationMinutes,
                    ServerConfig.warngenMapRangeBlocks,
                    ServerConfig.warngenStormAnchoringRequired));
        } else if (!WarnGenPermissions.isManualIssuanceAllowedByMode()) {
            // This mode message is chosen only after canIssue has failed, so a player who can
            // still issue never sees it.
            player.sendSystemMessage(Component.literal("§cManual warning issuance is disabled on this server."));
        } else {
            player.sendSystemMessage(Component.literal("§cYou are not authorized to issue warnings from this EAS Block."));
        }
        // CONSUME is returned for every server-side outcome, refusals included, so the click does
        // nothing further.
        return InteractionResult.CONSUME;
    }
}
