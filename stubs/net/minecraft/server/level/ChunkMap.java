// Stand-in for Minecraft's ChunkMap: which players see a chunk (those in the level within view distance).
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private static final int VIEW_DISTANCE_CHUNKS = 10;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBoundary) {
        return level.players().stream().filter(p -> {
            ChunkPos c = new ChunkPos(p.blockPosition());
            int d = Math.max(Math.abs(c.x - pos.x), Math.abs(c.z - pos.z));
            return onlyOnBoundary ? d == VIEW_DISTANCE_CHUNKS : d <= VIEW_DISTANCE_CHUNKS;
        }).toList();
    }
}
