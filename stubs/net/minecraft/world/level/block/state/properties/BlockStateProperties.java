// Stand-in for Minecraft's BlockStateProperties: the shared vanilla properties blocks use.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Only three of the game's many shared properties are defined in this stub.
 */
public final class BlockStateProperties {
    private BlockStateProperties() {}
    public static final DirectionProperty FACING = DirectionProperty.create("facing");
    public static final DirectionProperty HORIZONTAL_FACING =
            DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
}
