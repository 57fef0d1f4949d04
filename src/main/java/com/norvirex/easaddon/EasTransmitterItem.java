package com.norvirex.easaddon;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * EAS Transmitter - a pocket receiver bound to one EAS Block. Whoever carries it gets that
 * block's warnings in chat, with the alert tone.
 * Sneak-use on an EAS Block to bind it.
 */
public class EasTransmitterItem extends Item {

    public EasTransmitterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Only a sneaking use binds; a plain use is passed on, so the block itself gets the click.
        if (player == null || !player.isShiftKeyDown()) return InteractionResult.PASS;

        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!(level.getBlockState(pos).getBlock() instanceof EASBlock)) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.literal("§cThe EAS Transmitter can only be bound to an EAS Block."));
            }
            return InteractionResult.FAIL;
        }

        if (!level.isClientSide()) {
            ItemStack stack = context.getItemInHand();
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            // Other keys already in the custom data are kept.
            CompoundTag tag = data != null ? data.copyTag() : new CompoundTag();
            // These two keys are what the EAS block and the WarnGen broadcast match against.
            tag.putLong("boundPos", pos.asLong());
            tag.putString("boundDim", level.dimension().location().toString());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.sendSystemMessage(Component.literal("§aEAS Transmitter bound to EAS Block at " + pos.toShortString()));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag flag) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data != null ? data.copyTag() : new CompoundTag();
        if (tag.contains("boundPos")) {
            BlockPos pos = BlockPos.of(tag.getLong("boundPos"));
            tooltipComponents.add(Component.literal("§7Bound to EAS Block at §e" + pos.toShortString()));
            tooltipComponents.add(Component.literal("§7Dimension: §e" + tag.getString("boundDim")));
        } else {
            tooltipComponents.add(Component.literal("§7Not bound"));
            tooltipComponents.add(Component.literal("§8Sneak-use on an EAS Block to bind"));
        }
    }
}
