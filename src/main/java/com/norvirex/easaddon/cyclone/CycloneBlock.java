package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.EASBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Cyclone Block - placed beside an EAS Block, it lets that EAS issue hurricane and
 * tropical-storm watches and warnings, and gives Cyclone Trackers something to bind to.
 */
public class CycloneBlock extends Block {

    public CycloneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * True if an EAS Block sits on one of the six sides of the given position.
     */
    public static boolean isAdjacentToEASBlock(Level level, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            if (level.getBlockState(pos.relative(dir)).getBlock() instanceof EASBlock) {
                return true;
            }
        }
        return false;
    }
}
