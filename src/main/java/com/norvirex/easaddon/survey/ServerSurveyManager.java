package com.norvirex.easaddon.survey;

import com.norvirex.easaddon.network.SurveyUpdatePacket;
import com.norvirex.easaddon.util.LogHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Keeps who surveys which tornado and relays every survey change to all players.
 *
 * SERVER SIDE. The tornado paths themselves are recorded on the clients, so the server only tracks
 * the surveyors; each client checks the tornado id before asking to start.
 */
public class ServerSurveyManager {

    private static ServerSurveyManager instance;

    /**
     * One survey per player, keyed by UUID so a renamed profile cannot take over another's survey.
     */
    private final Map<UUID, ActiveSurvey> activeSurveys = new LinkedHashMap<>();

    private ServerSurveyManager() {}

    public static ServerSurveyManager getInstance() {
        if (instance == null) {
            instance = new ServerSurveyManager();
        }
        return instance;
    }

    /**
     * Entry point for survey packets from a client.
     */
    public void handleClientAction(ServerPlayer player, long tornadoId, String action, String data) {
        switch (action) {
            case SurveyUpdatePacket.ACTION_START -> startSurvey(player, tornadoId);
            case SurveyUpdatePacket.ACTION_STOP -> stopSurvey(player);
            default -> sendError(player, tornadoId, "Unknown survey action: " + action);
        }
    }

    /**
     * Starts a survey for the player. A survey of another tornado is ended first, so a player never
     * surveys two tornadoes at once.
     */
    public void startSurvey(ServerPlayer player, long tornadoId) {
        UUID id = player.getUUID();
        String name = player.getName().getString();
        ActiveSurvey current = activeSurveys.get(id);

        if (current != null && current.tornadoId == tornadoId) {
            sendError(player, tornadoId, "You are already surveying tornado " + tornadoId + ".");
            return;
        }
        if (current != null) {
            endSurvey(id, "switched to tornado " + tornadoId, null);
        }

        activeSurveys.put(id, new ActiveSurvey(tornadoId, name));
        LogHelper.info("ServerSurveyManager: {} started a survey of tornado {}", name, tornadoId);
        broadcast(new SurveyUpdatePacket(tornadoId, SurveyUpdatePacket.ACTION_START, name, ""), null);
    }

    /**
     * Ends the player's survey; answers with an error when there is none.
     */
    public void stopSurvey(ServerPlayer player) {
        if (!endSurvey(player.getUUID(), "", null)) {
            sendError(player, 0L, "You have no active survey.");
        }
    }

    /**
     * A leaving player's survey ends, and the players still online are told so.
     */
    public void handlePlayerDisconnect(ServerPlayer player) {
        endSurvey(player.getUUID(), "disconnected", player.getUUID());
    }

    /**
     * The tornado the player surveys, or null.
     */
    public Long getSurveyedTornado(UUID playerId) {
        ActiveSurvey survey = activeSurveys.get(playerId);
        return survey == null ? null : survey.tornadoId;
    }

    /**
     * Names of the players surveying the tornado, in the order they started.
     */
    public List<String> getSurveyors(long tornadoId) {
        List<String> names = new ArrayList<>();
        for (ActiveSurvey survey : activeSurveys.values()) {
            if (survey.tornadoId == tornadoId) {
                names.add(survey.playerName);
            }
        }
        return names;
    }

    private boolean endSurvey(UUID playerId, String reason, UUID excluded) {
        ActiveSurvey survey = activeSurveys.remove(playerId);
        if (survey == null) {
            return false;
        }
        LogHelper.info("ServerSurveyManager: {} ended the survey of tornado {}{}", survey.playerName, survey.tornadoId,
                reason.isEmpty() ? "" : " (" + reason + ")");
        broadcast(new SurveyUpdatePacket(survey.tornadoId, SurveyUpdatePacket.ACTION_STOP, survey.playerName, reason), excluded);
        return true;
    }

    /**
     * Sends the packet to every online player except the excluded one (a player who is leaving).
     */
    private void broadcast(SurveyUpdatePacket packet, UUID excluded) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerPlayer target : new ArrayList<>(server.getPlayerList().getPlayers())) {
            if (!target.getUUID().equals(excluded)) {
                PacketDistributor.sendToPlayer(target, packet);
            }
        }
    }

    private void sendError(ServerPlayer player, long tornadoId, String message) {
        PacketDistributor.sendToPlayer(player,
                new SurveyUpdatePacket(tornadoId, SurveyUpdatePacket.ACTION_ERROR, player.getName().getString(), message));
    }

    private static class ActiveSurvey {
        final long tornadoId;
        final String playerName;

        ActiveSurvey(long tornadoId, String playerName) {
            this.tornadoId = tornadoId;
            this.playerName = playerName;
        }
    }
}
