// Stand-in for Minecraft's ServerLevel: a server dimension with its players, chunk source (generator, biomes) and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path dataDir) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, seed);
        this.dataStorage = new DimensionDataStorage(dataDir);
    }
    @Override public MinecraftServer getServer() { return server; }
    @Override public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public long getSeed() { return chunkSource.seed; }

    /** Mirrors the block into the client's copy of this dimension, as the game's chunk updates do. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        super.setBlock(pos, state, flags);
        Level client = server.clientLevel(dimension());
        if (client != null) client.setBlock(pos, state, flags);
        BlockEntity be = getBlockEntity(pos);
        if (be != null) sendBlockUpdated(pos, state, state, flags);
        return true;
    }

    /** Hands the block entity's update tag to the client's copy, as the block entity data packet does. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity be = getBlockEntity(pos);
        Level client = server.clientLevel(dimension());
        if (be == null || client == null) return;
        BlockEntity copy = client.getBlockEntity(pos);
        if (copy != null) copy.handleUpdateTag(be.getUpdateTag(net.minecraft.core.HolderLookup.Provider.EMPTY), net.minecraft.core.HolderLookup.Provider.EMPTY);
    }
}
