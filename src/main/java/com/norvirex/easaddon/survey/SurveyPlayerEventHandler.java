/*
 * On logout, a server player's disconnect is handed to the survey manager and then logged.
 */
package com.norvirex.easaddon.survey;

import com.norvirex.easaddon.util.LogHelper;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class SurveyPlayerEventHandler {

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only ServerPlayer instances pass on; any other logged-out entity is ignored.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            String playerName = serverPlayer.getName().getString();

            // Handle player disconnect in survey manager
            ServerSurveyManager.getInstance().handlePlayerDisconnect(serverPlayer);

            LogHelper.info("Player {} disconnected - checking for active surveys", playerName);
        }
    }
}
