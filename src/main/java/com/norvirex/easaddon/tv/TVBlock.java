/*
 * Defines the TV block, whose state holds the screen's facing and a mounted flag picked at
 * placement from the clicked face, and whose TVBlockEntity ticks only on the server. Use with an
 * EAS Transmitter reads the bound position and dimension from the stack's custom data, checks them
 * against this level, then binds the block entity and pushes the change to clients. Empty-hand
 * sneak use flips the mute on the server and sends mute or unmute packets to players within
 * SOUND_RANGE. Plain use opens the channel screen on the client only.
 */
package com.norvirex.easaddon.tv;

import com.norvirex.easaddon.EasTransmitterItem;
import com.norvirex.easaddon.RegistryHandler;
import com.norvirex.easaddon.network.TTSSpeakPacket;
import com.norvirex.easaddon.tv.client.TVClientHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Digital Weather Alert TV, standing or wall-mounted, in two sizes.
 *
 * Use with an EAS Transmitter bound to an EAS block links the TV to that block; sneak-use with
 * an empty hand mutes or unmutes Tom on this TV; any other use opens the channel screen.
 */
public class TVBlock extends Block implements EntityBlock {

    /** The way the screen faces. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Hung on a wall rather than standing on its foot. */
    public static final BooleanProperty MOUNTED = BooleanProperty.create("mounted");

    /**
     * Fixed for each block instance at construction; this class only stores it and hands it out
     * through getTvSize.
     */
    public enum TVSize { SMALL, LARGE }

    private final TVSize tvSize;

    public TVBlock(TVSize size, BlockBehaviour.Properties props) {
        super(props);
        this.tvSize = size;
        // Standing and facing north until getStateForPlacement picks the real values.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(MOUNTED, false));
    }

    public TVSize getTvSize() { return tvSize; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, because the constructor and placement set them and
        // setValue rejects a property the state does not have.
        builder.add(FACING, MOUNTED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the east side of a wall block gives FACING east and mounted; clicking a floor
        // while looking north gives FACING south.
        Direction face = context.getClickedFace();
        // Placed against a wall's side: the screen faces out from that wall.
        if (face != Direction.UP && face != Direction.DOWN) {
            return defaultBlockState().setValue(FACING, face).setValue(MOUNTED, true);
        }
        // Standing: the screen turns toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(MOUNTED, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TVBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The TV watches the warnings on the server only.
        if (level.isClientSide() || type != RegistryHandler.TV_BLOCK_ENTITY.get()) return null;
        // The cast holds because the type check above lets only the TV block entity type reach
        // this ticker.
        return (lvl, pos, st, be) -> TVBlockEntity.tick(lvl, pos, st, (TVBlockEntity) be);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item, an empty hand included, falls through to useWithoutItem.
        if (!(stack.getItem() instanceof EasTransmitterItem)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success so the hand swings; the linking and its messages happen
        // on the server.
        if (level.isClientSide()) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof TVBlockEntity tv)) return ItemInteractionResult.FAIL;

        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack with no custom data gives an empty tag, which then fails the boundPos and
        // boundDim check below.
        CompoundTag tag = data != null ? data.copyTag() : new CompoundTag();
        if (!tag.contains("boundPos") || !tag.contains("boundDim")) {
            player.sendSystemMessage(Component.literal("§cThis EAS Transmitter is not bound. Sneak-use it on an EAS Block first."));
            return ItemInteractionResult.FAIL;
        }
        // The position is stored as a packed long and the dimension as the same id string that
        // level.dimension().location() produces, so the plain string comparison below works.
        BlockPos easPos = BlockPos.of(tag.getLong("boundPos"));
        String easDim = tag.getString("boundDim");
        // The TV only relays an EAS block in its own dimension, so one elsewhere cannot be linked.
        if (!easDim.equals(level.dimension().location().toString())) {
            player.sendSystemMessage(Component.literal("§cThe transmitter's EAS Block is in another dimension."));
            return ItemInteractionResult.FAIL;
        }
        // The transmitter may have been bound long ago, so the block at the saved position is
        // checked again.
        if (!level.getBlockState(easPos).is(RegistryHandler.EAS_BLOCK.get())) {
            player.sendSystemMessage(Component.literal("§cThere is no EAS Block at " + easPos.toShortString() + " any more."));
            return ItemInteractionResult.FAIL;
        }
        // Bind first, then request the update, so the update carries the new link to the client
        // copy.
        tv.bindToEAS(easPos, easDim);
        tv.requestClientUpdate();
        player.sendSystemMessage(Component.literal("§aTV linked to EAS Block at " + easPos.toShortString()));
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof TVBlockEntity tv)) return InteractionResult.PASS;

        // Sneaking with an empty hand toggles the mute; anything else opens the channel screen.
        if (player.isShiftKeyDown()) {
            // Only the server toggles; its update then reaches the client copy.
            if (level instanceof ServerLevel serverLevel) {
                // Toggle before reading, so muted holds the new state that the packets and the
                // message report.
                tv.toggleTomMute();
                boolean muted = tv.isTomMuted();
                for (ServerPlayer p : serverLevel.players()) {
                    // Distance is taken from the block centre and compared squared, so no square
                    // root is needed; players outside the radius receive no packet and keep their
                    // current voice state.
                    double distSq = p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                    if (distSq > TVBlockEntity.SOUND_RANGE * TVBlockEntity.SOUND_RANGE) continue;
                    if (muted) {
                        TTSSpeakPacket.sendMuteToPlayer(p);
                    } else {
                        TTSSpeakPacket.sendUnmuteToPlayer(p);
                    }
                }
                // Only the player who used the TV sees this message, even if they stand outside
                // the radius.
                player.sendSystemMessage(Component.literal(muted ? "§eTom is muted on this TV." : "§aTom is unmuted on this TV."));
            }
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so both sides
            // report the use as handled.
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        if (level.isClientSide()) {
            // The channel comes from the client's copy of the block entity, as the last update
            // delivered it.
            openChannelScreen(pos, tv.getCurrentChannel());
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Client-only; reached only from the client branch of useWithoutItem. */
    @OnlyIn(Dist.CLIENT)
    private static void openChannelScreen(BlockPos pos, TVChannel channel) {
        TVClientHooks.openChannelScreen(pos, channel);
    }
}
