/*
 * Item that remembers one Cyclone Block by writing its packed position and dimension ID into the
 * stack's custom data, and opens the tracker screen when used. Sneak-using it on a Cyclone Block
 * next to an EAS Block writes that binding on the server. Using it in the air re-checks the
 * binding on the client: same dimension, block still present and still next to an EAS Block. Only
 * then does it open the screen. On the server, using it in the air does nothing and only reports
 * success.
 */
package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.EASAddon;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Cyclone Tracker item - binds to CycloneBlocks and opens the tracker GUI.
 * Right-click to open the tracker GUI if bound to a valid CycloneBlock.
 * Shift-click on a CycloneBlock to bind to it.
 */
public class CycloneTrackerItem extends Item {
    
    public CycloneTrackerItem(Properties properties) {
        super(properties);
    }
    
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        
        // Without a player, as in non-player use, the item does nothing.
        if (player == null) return InteractionResult.PASS;
        
        BlockState clickedState = level.getBlockState(pos);
        // Without sneaking, or on any other block, the method passes so the block's own
        // interaction proceeds.
        if (clickedState.getBlock() instanceof CycloneBlock && player.isShiftKeyDown()) {
            if (!CycloneBlock.isAdjacentToEASBlock(level, pos)) {
                // Sent on the client side only, so the message appears once.
                if (level.isClientSide) {
                    player.sendSystemMessage(Component.literal("§cCyclone Block must be adjacent to an EAS Block to bind!"));
                }
                return InteractionResult.FAIL;
            }
            
            // The binding is written on the server only. copyTag keeps other custom data keys and
            // overwrites an earlier binding.
            if (!level.isClientSide) {
                CustomData component = stack.get(DataComponents.CUSTOM_DATA);
                CompoundTag tag = component != null ? component.copyTag() : new CompoundTag();
                // asLong packs the coordinates into one long, and use() unpacks them with
                // BlockPos.of.
                tag.putLong("boundPos", pos.asLong());
                tag.putString("boundDim", level.dimension().location().toString());
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                
                player.sendSystemMessage(Component.literal("§6Cyclone Tracker bound to Cyclone Block at " + pos.toShortString()));
            }
            
            // Gives SUCCESS on the client, so the arm swings, and CONSUME on the server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        
        return InteractionResult.PASS;
    }
    
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        
        // All checks run on the client, because that is where the tracker screen opens.
        if (!level.isClientSide) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        
        CustomData component = stack.get(DataComponents.CUSTOM_DATA);
        if (component == null) {
            player.sendSystemMessage(Component.literal("§cCyclone Tracker not bound! Shift-click on a Cyclone Block to bind."));
            return InteractionResultHolder.fail(stack);
        }
        
        CompoundTag tag = component.copyTag();
        // Both keys must be present, since the two are always written together.
        if (!tag.contains("boundPos") || !tag.contains("boundDim")) {
            player.sendSystemMessage(Component.literal("§cCyclone Tracker not bound! Shift-click on a Cyclone Block to bind."));
            return InteractionResultHolder.fail(stack);
        }
        
        String boundDim = tag.getString("boundDim");
        String currentDim = level.dimension().location().toString();
        // Dimensions are compared by ID string, e.g. "minecraft:overworld".
        if (!boundDim.equals(currentDim)) {
            player.sendSystemMessage(Component.literal("§cBound Cyclone Block is in a different dimension!"));
            return InteractionResultHolder.fail(stack);
        }
        
        BlockPos boundPos = BlockPos.of(tag.getLong("boundPos"));
        BlockState boundState = level.getBlockState(boundPos);
        if (!(boundState.getBlock() instanceof CycloneBlock)) {
            player.sendSystemMessage(Component.literal("§cBound Cyclone Block no longer exists at " + boundPos.toShortString() + "!"));
            return InteractionResultHolder.fail(stack);
        }
        
        // Re-checks adjacency, because the EAS Block may have been removed since binding.
        if (!CycloneBlock.isAdjacentToEASBlock(level, boundPos)) {
            player.sendSystemMessage(Component.literal("§cBound Cyclone Block is no longer adjacent to an EAS Block!"));
            return InteractionResultHolder.fail(stack);
        }
        
        openCycloneTrackerGUI();
        
        return InteractionResultHolder.success(stack);
    }
    
    @OnlyIn(Dist.CLIENT)
    private void openCycloneTrackerGUI() {
        // The tracker screen needs the PMWeather mod. Without it the local player gets a message
        // and no screen opens.
        if (!EASAddon.isPMWeatherAvailable()) {
            Player player = Minecraft.getInstance().player;
            if (player != null) {
                player.sendSystemMessage(Component.literal("§cPMWeather mod not detected! Cyclone Tracker requires PMWeather to function."));
            }
            return;
        }
        Minecraft.getInstance().setScreen(new CycloneTrackerScreen());
    }
}
