/*
 * Registers the client-only hooks: a config screen factory on the mod container, block entity
 * renderers for two block entity types, and client commands. Every method is static and takes the
 * container or event it works on, so the mod's setup code must call or subscribe each one; nothing
 * here registers itself.
 */
package com.norvirex.easaddon;

import com.norvirex.easaddon.client.ConfigScreen;
import com.norvirex.easaddon.client.RadarOverlayRenderer;
import com.norvirex.easaddon.client.TVScreenRenderer;
import com.norvirex.easaddon.cyclone.CycloneCommands;
import com.norvirex.easaddon.survey.SurveyCommands;
import com.norvirex.easaddon.util.LogHelper;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-side setup and initialization for EAS Addon.
 * Registers config screen, block entity renderers and client commands.
 */
@OnlyIn(Dist.CLIENT)
public class ClientSetup {
    
    /**
     * Register the mod config screen with NeoForge.
     */
    public static void registerConfigScreen(ModContainer modContainer) {
        // The factory ignores the container argument and builds a new ConfigScreen over the given
        // parent screen whenever the config screen is requested.
        modContainer.registerExtensionPoint(
            IConfigScreenFactory.class,
            (IConfigScreenFactory) (container, parent) -> new ConfigScreen(parent)
        );
    }
    
    /**
     * Register all block entity renderers.
     */
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers evt) {
        LogHelper.info("[EASAddon] Registering RadarOverlayRenderer");
        // Both renderers are registered by constructor reference, so each renderer constructor
        // must accept the context object the event passes to its provider.
        evt.registerBlockEntityRenderer(RegistryHandler.RADAR_OVERLAY_BE.get(), RadarOverlayRenderer::new);
        LogHelper.info("[EASAddon] Registering TVScreenRenderer");
        evt.registerBlockEntityRenderer(RegistryHandler.TV_BLOCK_ENTITY.get(), TVScreenRenderer::new);
    }
    
    /**
     * Register client-side slash commands.
     */
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Both command sets go into the same client dispatcher; the log line runs only if neither
        // register call throws.
        SurveyCommands.register(event.getDispatcher());
        CycloneCommands.register(event.getDispatcher());
        LogHelper.info("Survey and cyclone commands registered successfully");
    }
}
