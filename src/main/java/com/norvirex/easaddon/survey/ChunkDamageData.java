package com.norvirex.easaddon.survey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Damage evidence for one chunk: damaged blocks, debarked trees and scoured ground.
 * Simulated records carry no original block; records taken from the world do.
 */
public class ChunkDamageData {

    /**
     * Ground scouring from the lightest to the heaviest. The generator assigns exactly one level per
     * sample (140+, 170+, 200+).
     */
    public enum ScouringLevel {
        GRASS_TO_DIRT("Grass to dirt"),
        DIRT_TO_MEDIUM("Dirt to medium"),
        MEDIUM_TO_HEAVY("Medium to heavy");

        private final String displayName;

        ScouringLevel(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * One damaged block. A null originalBlock marks a simulated sample.
     */
    public static class DamageRecord {
        public final BlockPos pos;
        public final BlockState originalBlock;
        public final BlockState newBlock;
        public final float windspeed;
        public final int strength;

        public DamageRecord(BlockPos pos, BlockState originalBlock, BlockState newBlock, float windspeed, int strength) {
            this.pos = pos;
            this.originalBlock = originalBlock;
            this.newBlock = newBlock;
            this.windspeed = windspeed;
            this.strength = strength;
        }
    }

    private final ChunkPos chunkPos;
    // Keyed by position, so a second record at the same block replaces the first.
    private final Map<BlockPos, DamageRecord> damageRecords = new LinkedHashMap<>();
    private final Set<BlockPos> debarkingEvidence = new LinkedHashSet<>();
    private final Map<BlockPos, ScouringLevel> scouringEvidence = new LinkedHashMap<>();

    public ChunkDamageData(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public void addDamage(BlockPos pos, BlockState originalBlock, BlockState newBlock, float windspeed, int strength) {
        damageRecords.put(pos, new DamageRecord(pos, originalBlock, newBlock, windspeed, strength));
    }

    public void addDebarkingEvidence(BlockPos pos) {
        debarkingEvidence.add(pos);
    }

    public void addScouringEvidence(BlockPos pos, ScouringLevel level) {
        scouringEvidence.put(pos, level);
    }

    public Map<BlockPos, DamageRecord> getDamageRecords() {
        return Collections.unmodifiableMap(damageRecords);
    }

    public Set<BlockPos> getDebarkingEvidence() {
        return Collections.unmodifiableSet(debarkingEvidence);
    }

    public Map<BlockPos, ScouringLevel> getScouringEvidence() {
        return Collections.unmodifiableMap(scouringEvidence);
    }
}
