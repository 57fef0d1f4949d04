// Stand-in for Minecraft's BlockPlaceContext: a use on a block seen as placing a block against the clicked face.
package net.minecraft.world.item.context;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.level(), player, hand, stack, hit);
    }
    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }
    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        // As in the game: an empty (replaceable) clicked cell is filled itself, else the block goes against the face.
        BlockPos clicked = hit.getBlockPos();
        placePos = level.getBlockState(clicked).isAir() ? clicked : clicked.relative(hit.getDirection());
    }
    @Override public BlockPos getClickedPos() { return placePos; }
    public boolean canPlace() { return getLevel().getBlockState(placePos).isAir(); }
}
