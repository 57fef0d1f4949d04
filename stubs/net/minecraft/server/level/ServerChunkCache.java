// Stand-in for Minecraft's ServerChunkCache: the level's generator (biome source), random state and chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    final long seed;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    public final ChunkMap chunkMap;

    ServerChunkCache(ServerLevel level, long seed) {
        this.seed = seed;
        // Every level gets this same multi-noise generator, whatever its dimension.
        this.generator = new ChunkGenerator(new net.minecraft.world.level.biome.MultiNoiseBiomeSource());
        this.randomState = new RandomState(seed);
        this.chunkMap = new ChunkMap(level);
    }
    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
}
