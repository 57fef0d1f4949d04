// Stand-in for Minecraft's BlockPosArgument: "x y z" block coordinates, each absolute or "~"-relative to the source position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    /** The three typed coordinates; a relative one holds its offset. */
    public record Coordinates(boolean relX, double x, boolean relY, double y, boolean relZ, double z) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 p = source.getPosition();
            return new BlockPos((int) Math.floor(relX ? p.x + x : x), (int) Math.floor(relY ? p.y + y : y), (int) Math.floor(relZ ? p.z + z : z));
        }
    }

    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /** As getBlockPos, but rejects heights outside the overworld's build range (-64..319); every position counts as loaded here. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        // Only height is checked, and the limits are fixed; Minecraft also rejects x or z beyond
        // its horizontal world limit.
        if (pos.getY() < -64 || pos.getY() > 319) throw new CommandSyntaxException("That position is out of this world!");
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader); }
                reader.skip();
            }
            // Minecraft accepts ^ local coordinates, taken relative to where the source faces.
            if (reader.canRead() && reader.peek() == '^') throw new CommandSyntaxException("Local coordinates (^) are not supported here", reader);
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                v[i] = reader.readInt();
            }
        }
        return new Coordinates(rel[0], v[0], rel[1], v[1], rel[2], v[2]);
    }
}
