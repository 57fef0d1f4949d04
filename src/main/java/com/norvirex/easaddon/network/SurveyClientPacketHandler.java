package com.norvirex.easaddon.network;

import com.norvirex.easaddon.survey.ClientSurveyManager;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Handles incoming survey update packets from the server.
 */
@OnlyIn(Dist.CLIENT)
public class SurveyClientPacketHandler {

    /**
     * Handle a survey update packet from the server.
     */
    public static void handleSurveyUpdate(long tornadoId, String action, String playerName, String data) {
        // Delegate to ClientSurveyManager
        ClientSurveyManager.getInstance().handleSurveyUpdate(tornadoId, action, playerName, data);
    }
}
