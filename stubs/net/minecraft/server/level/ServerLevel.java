// Stand-in for Minecraft's ServerLevel: a server dimension with its players, chunk source (generator, biomes) and saved data.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.Property;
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

    private final Path blocksFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path dataDir) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, seed);
        this.dataStorage = new DimensionDataStorage(dataDir);
        // Blocks are kept in one file beside the data folder instead of region files: with dataDir
        // worldDir/data, the overworld's file is worldDir/overworld_blocks.dat.
        this.blocksFile = dataDir.resolveSibling(dimension.location().getPath() + "_blocks.dat");
        loadBlocks();
    }

    /** Writes the placed blocks, their state properties and block entity data, as the game saves its chunks, and the
     *  level's clocks, as the game keeps them in level.dat. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveBlocks() {
        ListTag list = new ListTag();
        for (var e : blocks.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", e.getKey().asLong());
            t.putString("block", BuiltInRegistries.BLOCK.getKey(e.getValue().getBlock()).toString());
            CompoundTag props = new CompoundTag();
            for (var v : e.getValue().getValues().entrySet()) props.putString(v.getKey().getName(), ((Property) v.getKey()).getName(v.getValue()));
            t.put("properties", props);
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null) t.put("entity", be.saveWithoutMetadata(HolderLookup.Provider.EMPTY));
            list.add(t);
        }
        CompoundTag root = new CompoundTag();
        root.put("blocks", list);
        root.putLong("gameTime", gameTime);
        root.putLong("dayTime", dayTime);
        try {
            Files.createDirectories(blocksFile.getParent());
            NbtIo.writeCompressed(root, blocksFile);
        } catch (IOException e) {
            System.out.println("[host] could not save blocks: " + e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadBlocks() {
        if (!Files.exists(blocksFile)) return;
        try {
            CompoundTag root = NbtIo.readCompressed(blocksFile, NbtAccounter.unlimitedHeap());
            gameTime = root.getLong("gameTime");
            dayTime = root.getLong("dayTime");
            ListTag list = root.getList("blocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(t.getString("block"))).defaultBlockState();
                CompoundTag props = t.getCompound("properties");
                for (Property p : state.getValues().keySet()) {
                    Optional v = p.getValue(props.getString(p.getName()));
                    if (v.isPresent()) state = state.setValue(p, (Comparable) v.get());
                }
                BlockPos pos = BlockPos.of(t.getLong("pos"));
                // Uses the base setBlock, so blocks loaded from the file are not mirrored into a
                // client level or sent as block entity updates.
                super.setBlock(pos, state, 3);
                BlockEntity be = getBlockEntity(pos);
                if (be != null && t.contains("entity")) be.loadWithComponents(t.getCompound("entity"), HolderLookup.Provider.EMPTY);
            }
        } catch (Exception e) {
            System.out.println("[host] could not load blocks: " + e);
        }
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
        // Always reports a change, where the game gives false when the block could not be set or
        // was already that state.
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
