package com.norvirex.easaddon.survey;

import com.norvirex.easaddon.tornado.TornadoData;
import com.norvirex.easaddon.util.LogHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Generates simulated damage indicators for chunks along a tornado's recorded path.
 *
 * CLIENT SIDE ONLY.
 */
@OnlyIn(Dist.CLIENT)
public class SimulatedDamageGenerator {

    private static SimulatedDamageGenerator instance;

    // F-scale wind thresholds
    private static final float DEBARKING_THRESHOLD = 140.0f; // F3+
    /**
     * Light scouring starts at the debarking threshold of 140. So any record that passes the F3+
     * gate can produce at least light scouring.
     */
    private static final float SCOURING_LIGHT_THRESHOLD = 140.0f; // F3-F5
    private static final float SCOURING_MEDIUM_THRESHOLD = 170.0f; // F3-F5
    private static final float SCOURING_HEAVY_THRESHOLD = 200.0f; // F3-F5
    /**
     * Samples whose effective wind is below 60 record no block damage.
     */
    private static final float BASE_BLOCK_STRENGTH = 60.0f; // Minimum wind speed for any block damage

    // Sampling configuration
    private static final int SAMPLES_PER_CHUNK = 16; // 4x4 grid = 16 samples per chunk

    private SimulatedDamageGenerator() {}

    public static SimulatedDamageGenerator getInstance() {
        if (instance == null) {
            instance = new SimulatedDamageGenerator();
        }
        return instance;
    }

    // =====================================================
    // CHUNK DETECTION
    // =====================================================

    /**
     * Generates all chunks that should show simulated damage from a tornado's path
     */
    public Set<ChunkPos> generateAffectedChunks(TornadoData tornadoData) {
        Set<ChunkPos> affectedChunks = new HashSet<>();

        List<TornadoData.PositionRecord> positionHistory = tornadoData.getPositionHistory();
        // An empty history yields an empty set.
        if (positionHistory.isEmpty()) {
            return affectedChunks; // No position data available
        }

        // Get maximum damage range (2x windfield width)
        double maxDamageRange = getMaxDamageRange(tornadoData);

        // For each position the tornado reported, find all chunks within range
        for (TornadoData.PositionRecord record : positionHistory) {
            // Example: a max width of 50 gives a range of 100 and a chunk radius of ceil(100/16) =
            // 7, so each record checks a 15 x 15 box of chunks.
            Vec3 tornadoPos = record.position;

            // Convert tornado position to chunk coordinates
            int centerChunkX = (int) Math.floor(tornadoPos.x / 16.0);
            // Floor rather than a cast keeps negative coordinates in the right chunk. For x = -1,
            // floor gives chunk -1, while (int)(-1/16.0) would give 0.
            int centerChunkZ = (int) Math.floor(tornadoPos.z / 16.0);

            // Calculate how many chunks we need to check in each direction
            int chunkRadius = (int) Math.ceil(maxDamageRange / 16.0);

            // Check all chunks within bounding box
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                    ChunkPos chunkPos = new ChunkPos(centerChunkX + dx, centerChunkZ + dz);

                    // Check if this chunk is within the damage range
                    Vec3 chunkCenter = new Vec3(
                            chunkPos.x * 16 + 8,
                            tornadoPos.y,
                            chunkPos.z * 16 + 8
                    );

                    // The chunk center takes the tornado's Y, so the distance is horizontal only.
                    // A chunk counts only if its center is in range, and the set merges chunks
                    // reached from several records.
                    double distance = tornadoPos.distanceTo(chunkCenter);
                    if (distance <= maxDamageRange) {
                        affectedChunks.add(chunkPos);
                    }
                }
            }
        }

        LogHelper.info("SimulatedDamageGenerator: Generated {} affected chunks for tornado {}",
                affectedChunks.size(), tornadoData.getId());

        return affectedChunks;
    }

    // =====================================================
    // DAMAGE SIMULATION
    // =====================================================

    /**
     * Generates simulated damage data for a single chunk based on tornado path data
     * Returns a ChunkDamageData object that can be used for rendering
     */
    public ChunkDamageData generateSimulatedDamage(ChunkPos chunkPos, TornadoData tornadoData) {
        ChunkDamageData damageData = new ChunkDamageData(chunkPos);

        // Find closest point of approach to this chunk
        TornadoApproach closestApproach = findClosestApproach(chunkPos, tornadoData);
        // Null only when the position history is empty.
        if (closestApproach == null) {
            return damageData; // No position data available
        }

        double maxDamageRange = getMaxDamageRange(tornadoData);
        // The range comes from the widest record over the whole track, while the wind below uses
        // the width of the closest record only.
        if (closestApproach.distance > maxDamageRange) {
            return damageData; // Out of range
        }

        // Simulate block damage across sample grid
        simulateBlockDamage(chunkPos, damageData, closestApproach);

        // Simulate debarking evidence (F3+)
        simulateDebarkingEvidence(chunkPos, damageData, closestApproach);

        // Simulate scouring evidence (F3+)
        simulateScouringEvidence(chunkPos, damageData, closestApproach);

        LogHelper.debug("SimulatedDamageGenerator: Generated damage for chunk ({}, {}) - Distance: {}, Windspeed: {}",
                chunkPos.x, chunkPos.z,
                Math.round(closestApproach.distance), closestApproach.windspeed);

        return damageData;
    }

    // =====================================================
    // PROXIMITY CALCULATION
    // =====================================================

    /**
     * Finds the closest point of tornado approach to the given chunk
     */
    private TornadoApproach findClosestApproach(ChunkPos chunkPos, TornadoData tornadoData) {
        Vec3 chunkCenter = new Vec3(
                chunkPos.x * 16 + 8,
                0, // Y doesn't matter for 2D distance
                chunkPos.z * 16 + 8
        );

        // Strict less-than keeps the earliest record when two are equally close.
        double minDistance = Double.MAX_VALUE;
        TornadoData.PositionRecord closestRecord = null;

        for (TornadoData.PositionRecord record : tornadoData.getPositionHistory()) {
            Vec3 tornadoPos = new Vec3(record.position.x, 0, record.position.z); // 2D for distance
            double distance = tornadoPos.distanceTo(chunkCenter);

            if (distance < minDistance) {
                minDistance = distance;
                closestRecord = record;
            }
        }

        if (closestRecord == null) {
            return null;
        }

        // Calculate windfield width (minimum 40 blocks)
        int windfieldWidth = Math.max((int) closestRecord.width, 40);

        // The windfield width is floored at 40 and truncated to an int. The raw recorded width is
        // kept alongside it.
        return new TornadoApproach(closestRecord.position, minDistance, closestRecord.windspeed, closestRecord.width, windfieldWidth);
    }

    // =====================================================
    // BLOCK DAMAGE SIMULATION
    // =====================================================

    /**
     * Simulates block damage across the chunk
     */
    private void simulateBlockDamage(ChunkPos chunkPos, ChunkDamageData damageData, TornadoApproach approach) {
        int chunkStartX = chunkPos.x * 16;
        int chunkStartZ = chunkPos.z * 16;

        // With 16 samples this is a 4 x 4 grid spaced 4 blocks apart, sampling offsets 2, 6, 10
        // and 14 in the chunk. A count that is not a perfect square would be truncated to a
        // smaller grid.
        int gridSize = (int) Math.sqrt(SAMPLES_PER_CHUNK); // 4x4 grid
        float spacing = 16.0f / gridSize;

        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                // Calculate sample position within chunk
                BlockPos samplePos = new BlockPos(
                        chunkStartX + (int)(i * spacing + spacing / 2),
                        64, // Use Y=64 as reference height
                        chunkStartZ + (int)(j * spacing + spacing / 2)
                );

                // Calculate wind effect at this position using Rankine vortex model
                float windEffect = calculateWindEffectAtPosition(samplePos, approach);

                // If wind effect exceeds base strength, mark as damaged
                if (windEffect >= BASE_BLOCK_STRENGTH) {
                    // Use windEffect as simulated strength for rendering intensity
                    damageData.addDamage(samplePos, null, null, windEffect, (int) windEffect);
                }
            }
        }
    }

    // =====================================================
    // DEBARKING EVIDENCE SIMULATION
    // =====================================================

    /**
     * Simulates debarking evidence for F3+ tornadoes
     */
    private void simulateDebarkingEvidence(ChunkPos chunkPos, ChunkDamageData damageData, TornadoApproach approach) {
        // Only apply for F3+ tornadoes
        if (approach.windspeed < DEBARKING_THRESHOLD) {
            // Gated on the closest record's peak windspeed. Each sample must then also reach 140
            // after falloff. For example, at 200 a sample needs at least 70% of the peak.
            return;
        }

        int chunkStartX = chunkPos.x * 16;
        int chunkStartZ = chunkPos.z * 16;

        // Sample trees at Y=70
        int samples = 4; // 4x4 grid = 16 tree samples
        float spacing = 16.0f / samples;

        for (int i = 0; i < samples; i++) {
            for (int j = 0; j < samples; j++) {
                BlockPos samplePos = new BlockPos(
                        chunkStartX + (int)(i * spacing + spacing / 2),
                        70, // Higher altitude for debarking
                        chunkStartZ + (int)(j * spacing + spacing / 2)
                );

                // Check if this position is within debarking range
                float windEffect = calculateWindEffectAtPosition(samplePos, approach);
                if (windEffect >= DEBARKING_THRESHOLD) {
                    damageData.addDebarkingEvidence(samplePos);
                }
            }
        }
    }

    // =====================================================
    // SCOURING EVIDENCE SIMULATION
    // =====================================================

    /**
     * Simulates scouring evidence for F3+ tornadoes
     */
    private void simulateScouringEvidence(ChunkPos chunkPos, ChunkDamageData damageData, TornadoApproach approach) {
        // Only apply for F3+ tornadoes
        if (approach.windspeed < DEBARKING_THRESHOLD) {
            // Uses the debarking threshold as its gate, which equals the light scouring threshold.
            return;
        }

        int chunkStartX = chunkPos.x * 16;
        int chunkStartZ = chunkPos.z * 16;

        // Sample grass at ground level (Y=63 for surface)
        int samples = 4; // 4x4 grid = 16 grass samples
        float spacing = 16.0f / samples;

        for (int i = 0; i < samples; i++) {
            for (int j = 0; j < samples; j++) {
                BlockPos samplePos = new BlockPos(
                        chunkStartX + (int)(i * spacing + spacing / 2),
                        63, // Ground level (surface blocks)
                        chunkStartZ + (int)(j * spacing + spacing / 2)
                );

                // Check if this position is within scouring range
                float windEffect = calculateWindEffectAtPosition(samplePos, approach);

                ChunkDamageData.ScouringLevel level = null;

                // Tested from the heaviest level down, so each sample gets exactly one level, or
                // none below 140.
                if (windEffect >= SCOURING_HEAVY_THRESHOLD) {
                    // Heavy-to-Medium scouring
                    level = ChunkDamageData.ScouringLevel.MEDIUM_TO_HEAVY;
                } else if (windEffect >= SCOURING_MEDIUM_THRESHOLD) {
                    // Dirt-to-Medium scouring
                    level = ChunkDamageData.ScouringLevel.DIRT_TO_MEDIUM;
                } else if (windEffect >= SCOURING_LIGHT_THRESHOLD) {
                    // Grass-to-Dirt scouring (lightest)
                    level = ChunkDamageData.ScouringLevel.GRASS_TO_DIRT;
                }

                if (level != null) {
                    damageData.addScouringEvidence(samplePos, level);
                }
            }
        }
    }

    // =====================================================
    // WIND FIELD CALCULATION
    // =====================================================

    /**
     * Calculates wind effect strength at a specific block position using a simplified Rankine vortex model
     * Returns the effective wind speed at this location
     */
    private float calculateWindEffectAtPosition(BlockPos pos, TornadoApproach approach) {
        // Calculate distance from tornado path
        Vec3 blockPos = pos.getCenter();
        Vec3 tornadoPos = approach.position;

        // 2D distance on horizontal plane
        double dist = Math.sqrt(
                Math.pow(blockPos.x - tornadoPos.x, 2) +
                Math.pow(blockPos.z - tornadoPos.z, 2)
        );

        // Rankine vortex model: linear wind increase up to radius of maximum winds (RMW),
        // then a power-law decrease out to twice the windfield width
        float rankineFactor = 4.5f; // Default rankineness
        // Example: a width of 40 gives a rankineWidth of about 8.89, so the peak wind is reached
        // about 4.44 blocks from the center.
        float rankineWidth = approach.windfieldWidth / rankineFactor;

        float perc = 0.0f;

        // Inside, perc rises linearly from 0 at the center to 1 at rankineWidth / 2.
        if (dist <= rankineWidth / 2.0) {
            // Inside RMW - linear increase
            perc = (float)(dist / (rankineWidth / 2.0));
        } else if (dist <= approach.windfieldWidth * 2.0) {
            // Outside RMW - power-law decrease
            double denominator = (approach.windfieldWidth * 2.0 - rankineWidth) / 2.0;
            if (denominator > 0.0) {
                // The base reaches 0 at dist = windfieldWidth. Example with width 40 at dist 20:
                // (20 - 4.44) / 35.56 = 0.4375, and (1 - 0.4375)^1.5 ≈ 0.42, so a windspeed of 200
                // gives about 84.
                perc = (float) Math.pow(1.0 - ((dist - rankineWidth / 2.0) / denominator), 1.5);
                perc = Math.max(0.0f, Math.min(1.0f, perc));
            }
        }

        // Handle NaN cases
        if (Float.isNaN(perc)) {
            // Between windfieldWidth and twice that, the base is negative and pow returns NaN.
            // Math.max and Math.min pass NaN through, so it only becomes 0 here.
            perc = 0.0f;
        }

        // Return effective wind speed (windspeed * percentage)
        return approach.windspeed * perc;
    }

    // =====================================================
    // HELPER METHODS
    // =====================================================

    /**
     * Calculate maximum damage range (2x windfield width)
     */
    private double getMaxDamageRange(TornadoData tornadoData) {
        // Use the maximum width from all position records
        float maxWidth = tornadoData.getMaxWidth();
        // Example: a max width of 25 is raised to 40, giving a range of 80.
        int windfieldWidth = Math.max((int) maxWidth, 40); // Minimum 40 blocks
        return windfieldWidth * 2.0;
    }

    /**
     * Check if a chunk has real damage data
     */
    public boolean hasRealDamage(ChunkPos chunkPos, Map<ChunkPos, ChunkDamageData> damageData) {
        if (damageData == null) {
            return false;
        }

        ChunkDamageData data = damageData.get(chunkPos);
        if (data == null) {
            return false;
        }

        // Check if it has actual block damage records
        for (ChunkDamageData.DamageRecord record : data.getDamageRecords().values()) {
            // Simulated samples are added with a null original block. A non-null one therefore
            // marks damage recorded from the world.
            if (record.originalBlock != null) { // Real damage has original block data
                return true;
            }
        }

        return false;
    }

    // =====================================================
    // HELPER CLASSES
    // =====================================================

    /**
     * Represents the closest point of approach of a tornado to a chunk
     */
    private static class TornadoApproach {
        public final Vec3 position;
        public final double distance;
        public final int windspeed;
        public final float width;
        /**
         * Kept separately from the raw width because the wind field always uses this floored
         * value.
         */
        public final int windfieldWidth; // Width used for damage simulation (minimum 40 blocks)

        public TornadoApproach(Vec3 position, double distance, int windspeed, float width, int windfieldWidth) {
            this.position = position;
            this.distance = distance;
            this.windspeed = windspeed;
            this.width = width;
            this.windfieldWidth = windfieldWidth;
        }
    }
}
