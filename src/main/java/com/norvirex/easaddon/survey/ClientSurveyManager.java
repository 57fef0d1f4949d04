package com.norvirex.easaddon.survey;

import com.norvirex.easaddon.network.SurveyUpdatePacket;
import com.norvirex.easaddon.tornado.ClientTornadoPersistence;
import com.norvirex.easaddon.tornado.TornadoData;
import com.norvirex.easaddon.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client view of the damage surveys: who surveys which tornado, and the simulated damage of the
 * local player's survey.
 *
 * CLIENT SIDE ONLY. Surveys are keyed by player name, the name the server relays.
 */
@OnlyIn(Dist.CLIENT)
public class ClientSurveyManager {

    private static ClientSurveyManager instance;

    /**
     * Player name to surveyed tornado id, in the order the surveys started.
     */
    private final Map<String, Long> activeSurveys = new LinkedHashMap<>();
    /**
     * Results of the surveys started by a player of this client, keyed by player name.
     */
    private final Map<String, SurveyResult> results = new HashMap<>();

    private ClientSurveyManager() {}

    public static ClientSurveyManager getInstance() {
        if (instance == null) {
            instance = new ClientSurveyManager();
        }
        return instance;
    }

    /**
     * Applies a survey update relayed by the server.
     */
    public void handleSurveyUpdate(long tornadoId, String action, String playerName, String data) {
        boolean local = playerName.equals(getLocalPlayerName());

        switch (action) {
            case SurveyUpdatePacket.ACTION_START -> {
                activeSurveys.put(playerName, tornadoId);
                if (local) {
                    startLocalSurvey(playerName, tornadoId);
                } else {
                    sendChat("§e" + playerName + " §7started a damage survey of tornado §e" + tornadoId + "§7.");
                }
            }
            case SurveyUpdatePacket.ACTION_STOP -> {
                activeSurveys.remove(playerName);
                String reason = data.isEmpty() ? "" : " §8(" + data + ")";
                if (local) {
                    results.remove(playerName);
                    sendChat("§7Damage survey of tornado §e" + tornadoId + " §7ended." + reason);
                } else {
                    sendChat("§e" + playerName + "§7's damage survey of tornado §e" + tornadoId + " §7ended." + reason);
                }
            }
            case SurveyUpdatePacket.ACTION_ERROR -> {
                if (local) {
                    sendChat("§c" + data);
                }
            }
            default -> LogHelper.warn("ClientSurveyManager: unknown survey action '{}' for tornado {}", action, tornadoId);
        }
    }

    /**
     * Leaving a client level forgets every survey: the server ends them when the player leaves, and
     * a player leaving gets no relay of their own survey's end.
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (!event.getLevel().isClientSide())
            return;

        activeSurveys.clear();
        results.clear();
    }

    private void startLocalSurvey(String playerName, long tornadoId) {
        TornadoData tornado = ClientTornadoPersistence.getInstance().getTornado(tornadoId);
        if (tornado == null) {
            // The server accepts any id; the path is known only to clients that saw the tornado.
            results.remove(playerName);
            sendChat("§cSurvey of tornado " + tornadoId + " started, but this client has no recorded path for it.");
            return;
        }

        SurveyResult result = runSurvey(tornado);
        results.put(playerName, result);
        sendChat("§aDamage survey of tornado §e" + tornadoId + " §astarted: §f" + result.getAffectedChunks()
                + " §achunks along a §f" + Math.round(tornado.getPathLength()) + "§a-block path. Use §e/survey result§a.");
    }

    /**
     * Runs the damage simulation over every chunk the tornado's path reaches.
     */
    public SurveyResult runSurvey(TornadoData tornado) {
        SimulatedDamageGenerator generator = SimulatedDamageGenerator.getInstance();
        Set<ChunkPos> chunks = generator.generateAffectedChunks(tornado);
        Map<ChunkPos, ChunkDamageData> damage = new HashMap<>();
        for (ChunkPos chunk : chunks) {
            damage.put(chunk, generator.generateSimulatedDamage(chunk, tornado));
        }
        LogHelper.info("ClientSurveyManager: surveyed tornado {} over {} chunks", tornado.getId(), chunks.size());
        return new SurveyResult(tornado.getId(), tornado.getMaxWindspeed(), damage);
    }

    /**
     * The tornado the local player surveys, or null.
     */
    public Long getLocalSurvey() {
        return activeSurveys.get(getLocalPlayerName());
    }

    /**
     * The result of the local player's survey, or null when there is none.
     */
    public SurveyResult getLocalResult() {
        return results.get(getLocalPlayerName());
    }

    /**
     * Names of the players surveying the tornado.
     */
    public List<String> getSurveyors(long tornadoId) {
        List<String> names = new ArrayList<>();
        activeSurveys.forEach((name, id) -> {
            if (id == tornadoId) {
                names.add(name);
            }
        });
        return names;
    }

    private static String getLocalPlayerName() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null ? mc.player.getName().getString() : "";
    }

    private static void sendChat(String message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal(message));
        }
    }

    /**
     * Totals of a survey, computed once when it starts.
     */
    public static class SurveyResult {
        private final long tornadoId;
        private final int peakPathWindspeed;
        private final Map<ChunkPos, ChunkDamageData> damageByChunk;
        private final Map<ChunkDamageData.ScouringLevel, Integer> scouringCounts = new EnumMap<>(ChunkDamageData.ScouringLevel.class);
        private int damagePoints;
        private int debarkingPoints;
        private int damagedChunks;
        private float peakDamageWind;

        SurveyResult(long tornadoId, int peakPathWindspeed, Map<ChunkPos, ChunkDamageData> damageByChunk) {
            this.tornadoId = tornadoId;
            this.peakPathWindspeed = peakPathWindspeed;
            this.damageByChunk = damageByChunk;
            for (ChunkDamageData.ScouringLevel level : ChunkDamageData.ScouringLevel.values()) {
                scouringCounts.put(level, 0);
            }
            for (ChunkDamageData data : damageByChunk.values()) {
                damagePoints += data.getDamageRecords().size();
                debarkingPoints += data.getDebarkingEvidence().size();
                for (ChunkDamageData.ScouringLevel level : data.getScouringEvidence().values()) {
                    scouringCounts.merge(level, 1, Integer::sum);
                }
                for (ChunkDamageData.DamageRecord record : data.getDamageRecords().values()) {
                    peakDamageWind = Math.max(peakDamageWind, record.windspeed);
                }
                if (!data.getDamageRecords().isEmpty()) {
                    damagedChunks++;
                }
            }
        }

        public long getTornadoId() { return tornadoId; }
        public int getAffectedChunks() { return damageByChunk.size(); }
        public int getDamagedChunks() { return damagedChunks; }
        public int getDamagePoints() { return damagePoints; }
        public int getDebarkingPoints() { return debarkingPoints; }
        public Map<ChunkDamageData.ScouringLevel, Integer> getScouringCounts() { return Collections.unmodifiableMap(scouringCounts); }
        /** Highest windspeed recorded along the tornado's path. */
        public int getPeakPathWindspeed() { return peakPathWindspeed; }
        /** Highest simulated wind at a damage point. */
        public float getPeakDamageWind() { return peakDamageWind; }
        public Map<ChunkPos, ChunkDamageData> getDamageByChunk() { return Collections.unmodifiableMap(damageByChunk); }
    }
}
