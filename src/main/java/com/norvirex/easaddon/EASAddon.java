/*
 * Connects the mod to NeoForge when it loads. The constructor registers the configs, the payload
 * and command handlers, and the server lifecycle and tick listeners, plus client-only listeners
 * when running on the physical client. Server state lives in shared singletons: when the server
 * starts, towns, counties and saved warnings are loaded into them; each server tick refreshes
 * storms and then expires warnings and advances outlook jobs; when it stops, they are emptied.
 * Every warning registry change is pushed to all clients as a delta, and a joining player first
 * gets a full snapshot, so each client stays in step after login.
 */
package com.norvirex.easaddon;

import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.county.CountyCommands;
import com.norvirex.easaddon.county.CountyManager;
import com.norvirex.easaddon.county.network.CountyNetworkPackets;
import com.norvirex.easaddon.county.network.CountySync;
import com.norvirex.easaddon.cyclone.HurricaneTracker;
import com.norvirex.easaddon.network.AlertSoundPacket;
import com.norvirex.easaddon.network.SurveyUpdatePacket;
import com.norvirex.easaddon.network.TTSSpeakPacket;
import com.norvirex.easaddon.network.TVChannelChangePacket;
import com.norvirex.easaddon.severe.SevereWatchManager;
import com.norvirex.easaddon.spc.SPCCommands;
import com.norvirex.easaddon.spc.SPCManager;
import com.norvirex.easaddon.spc.network.SPCNetworkPackets;
import com.norvirex.easaddon.survey.ClientSurveyManager;
import com.norvirex.easaddon.survey.SurveyPlayerEventHandler;
import com.norvirex.easaddon.town.TownCommands;
import com.norvirex.easaddon.town.TownManager;
import com.norvirex.easaddon.tornado.ClientTornadoPersistence;
import com.norvirex.easaddon.tts.TTSServerDiscovery;
import com.norvirex.easaddon.tts.TTSStaticPhrases;
import com.norvirex.easaddon.util.PMWeatherAddonRegistration;
import com.norvirex.easaddon.warngen.WarnGenCommands;
import com.norvirex.easaddon.warngen.WarnGenSavedData;
import com.norvirex.easaddon.warngen.network.EASPermissionsNetworkPackets;
import com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets;
import com.norvirex.easaddon.weather.ClientWarningRegistry;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;
import com.norvirex.easaddon.weather.client.RadarReflectivityOverlay;
import com.norvirex.easaddon.weather.client.WeatherChannelRenderer;
import com.norvirex.easaddon.weather.network.BiomeMapRequestPacket;
import com.norvirex.easaddon.weather.network.BiomeMapResponsePacket;
import com.norvirex.easaddon.weather.network.WarningDeltaPacket;
import com.norvirex.easaddon.weather.network.WarningSyncPacket;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: joins every part of EAS Addon to the running game.
 */
@Mod(EASAddon.MODID)
public class EASAddon {
    public static final String MODID = "easaddon";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * NeoForge builds this once while loading mods and passes in the mod bus and container.
     * Listeners on modBus handle loading-phase events, and those on NeoForge.EVENT_BUS handle game
     * events for the rest of the session.
     */
    public EASAddon(IEventBus modBus, ModContainer container) {
        // Server config is kept per world and synced to clients, while client config stays local.
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        RegistryHandler.register(modBus);
        modBus.addListener(EASAddon::registerPayloads);
        // enqueueWork moves the PMWeather registration onto the main thread, because common setup
        // listeners of different mods can run in parallel.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(() -> PMWeatherAddonRegistration.register(container)));

        NeoForge.EVENT_BUS.addListener(EASAddon::registerCommands);
        // The TOWN_ADMIN node is known to the permission handler only once it is added during this
        // gather event.
        NeoForge.EVENT_BUS.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(EASAddonPermissions.TOWN_ADMIN));
        NeoForge.EVENT_BUS.addListener(EASAddon::onServerStarted);
        NeoForge.EVENT_BUS.addListener(EASAddon::onServerStopped);
        NeoForge.EVENT_BUS.addListener(EASAddon::onServerTick);
        NeoForge.EVENT_BUS.addListener(EASAddon::onLevelTick);
        NeoForge.EVENT_BUS.addListener(EASAddon::onPlayerLogin);
        NeoForge.EVENT_BUS.register(new SurveyPlayerEventHandler());
        // Each registry change becomes a delta packet for every client. server() is looked up when
        // the change happens because no server exists yet while this constructor runs.
        ServerWarningRegistry.getInstance().addListener(new ServerWarningRegistry.Listener() {
            @Override public void onWarningAdded(WarningEntry entry) { WarningDeltaPacket.broadcastAdd(server(), entry); }
            @Override public void onWarningUpdated(WarningEntry previous, WarningEntry current) { WarningDeltaPacket.broadcastUpdate(server(), current); }
            @Override public void onWarningRemoved(WarningEntry entry) {
                // Clients are told of a removal by id alone. For a manual entry, its dimension
                // string is then compared with each level's key to find the level that holds its
                // EAS block.
                WarningDeltaPacket.broadcastRemove(server(), entry.id());
                // An expired manual warning leaves its EAS block's radar overlays, as a cancelled one does.
                if (entry.isManual()) for (ServerLevel level : server().getAllLevels())
                    if (level.dimension().location().toString().equals(entry.dimension()))
                        WarnGenNetworkPackets.removePolygonFromRadarOverlays(level, entry.easBlockPos(), entry.stormId());
            }
        });

        // Everything in this branch touches client-only code, so it runs only on the physical
        // client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientSetup.registerConfigScreen(container);
            modBus.addListener(ClientSetup::onRegisterRenderers);
            modBus.addListener((FMLClientSetupEvent e) -> {
                // Both TTS steps run once, at client setup, rather than when the first phrase is
                // spoken.
                TTSServerDiscovery.refreshAsync();
                TTSStaticPhrases.prewarmAll();
            });
            NeoForge.EVENT_BUS.addListener(ClientSetup::onRegisterClientCommands);
            // Registering an instance subscribes its annotated handler methods to game events for
            // the rest of the session.
            NeoForge.EVENT_BUS.register(HurricaneTracker.getInstance());
            NeoForge.EVENT_BUS.register(ClientTornadoPersistence.getInstance());
            NeoForge.EVENT_BUS.register(ClientSurveyManager.getInstance());
            // Post fires once per client tick, after the game has ticked, and both helpers advance
            // only through this call.
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                AttentionToneClient.onClientTick();
                RadarReflectivityOverlay.clientTick();
            });
            // The client observes only additions here, flagging each new warning id for the
            // weather channel display.
            ClientWarningRegistry.getInstance().addListener(new ClientWarningRegistry.Listener() {
                @Override public void onWarningAdded(WarningEntry entry) { WeatherChannelRenderer.flagNewWarning(entry.id()); }
            });
        }
    }

    /** True when the PMWeather mod is loaded; the storm features read it. */
    public static boolean isPMWeatherAvailable() {
        return ModList.get().isLoaded("pmweather");
    }

    /**
     * Returns the server that is currently running, or null when none is.
     */
    private static MinecraftServer server() {
        return net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
    }

    /**
     * Every payload type must be registered here before either side can send it. playToClient
     * types travel from server to client, playToServer the reverse, and SurveyUpdatePacket both
     * ways. The registrar version "1" is compared between client and server when they connect.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(AlertSoundPacket.TYPE, AlertSoundPacket.STREAM_CODEC, AlertSoundPacket::handle);
        r.playBidirectional(SurveyUpdatePacket.TYPE, SurveyUpdatePacket.STREAM_CODEC, SurveyUpdatePacket::handle);
        r.playToClient(TTSSpeakPacket.TYPE, TTSSpeakPacket.STREAM_CODEC, TTSSpeakPacket::handle);
        r.playToServer(TVChannelChangePacket.TYPE, TVChannelChangePacket.STREAM_CODEC, TVChannelChangePacket::handle);
        r.playToClient(WarningSyncPacket.TYPE, WarningSyncPacket.STREAM_CODEC, WarningSyncPacket::handle);
        r.playToClient(WarningDeltaPacket.TYPE, WarningDeltaPacket.STREAM_CODEC, WarningDeltaPacket::handle);
        r.playToServer(BiomeMapRequestPacket.TYPE, BiomeMapRequestPacket.STREAM_CODEC, BiomeMapRequestPacket::handle);
        r.playToClient(BiomeMapResponsePacket.TYPE, BiomeMapResponsePacket.STREAM_CODEC, BiomeMapResponsePacket::handle);
        r.playToClient(CountyNetworkPackets.CountySyncPacket.TYPE, CountyNetworkPackets.CountySyncPacket.STREAM_CODEC, CountyNetworkPackets.CountySyncPacket::handle);
        r.playToClient(CountyNetworkPackets.OpenCountyEditorPacket.TYPE, CountyNetworkPackets.OpenCountyEditorPacket.STREAM_CODEC, CountyNetworkPackets.OpenCountyEditorPacket::handle);
        r.playToServer(CountyNetworkPackets.CreateCountyPacket.TYPE, CountyNetworkPackets.CreateCountyPacket.STREAM_CODEC, CountyNetworkPackets.CreateCountyPacket::handle);
        r.playToClient(WarnGenNetworkPackets.OpenWarnGenScreenPacket.TYPE, WarnGenNetworkPackets.OpenWarnGenScreenPacket.STREAM_CODEC, WarnGenNetworkPackets.OpenWarnGenScreenPacket::handle);
        r.playToServer(WarnGenNetworkPackets.IssueWarningPacket.TYPE, WarnGenNetworkPackets.IssueWarningPacket.STREAM_CODEC, WarnGenNetworkPackets.IssueWarningPacket::handle);
        r.playToServer(WarnGenNetworkPackets.CancelWarningPacket.TYPE, WarnGenNetworkPackets.CancelWarningPacket.STREAM_CODEC, WarnGenNetworkPackets.CancelWarningPacket::handle);
        r.playToServer(WarnGenNetworkPackets.UpdateWarningPacket.TYPE, WarnGenNetworkPackets.UpdateWarningPacket.STREAM_CODEC, WarnGenNetworkPackets.UpdateWarningPacket::handle);
        r.playToClient(EASPermissionsNetworkPackets.OpenEASPermissionsPacket.TYPE, EASPermissionsNetworkPackets.OpenEASPermissionsPacket.STREAM_CODEC, EASPermissionsNetworkPackets.OpenEASPermissionsPacket::handle);
        r.playToServer(EASPermissionsNetworkPackets.UpdateEASPermissionsPacket.TYPE, EASPermissionsNetworkPackets.UpdateEASPermissionsPacket.STREAM_CODEC, EASPermissionsNetworkPackets.UpdateEASPermissionsPacket::handle);
        r.playToClient(SPCNetworkPackets.SPCScreenDataPacket.TYPE, SPCNetworkPackets.SPCScreenDataPacket.STREAM_CODEC, SPCNetworkPackets.SPCScreenDataPacket::handle);
        r.playToClient(SPCNetworkPackets.OutlookUpdatePacket.TYPE, SPCNetworkPackets.OutlookUpdatePacket.STREAM_CODEC, SPCNetworkPackets.OutlookUpdatePacket::handle);
        r.playToClient(SPCNetworkPackets.WatchUpdatePacket.TYPE, SPCNetworkPackets.WatchUpdatePacket.STREAM_CODEC, SPCNetworkPackets.WatchUpdatePacket::handle);
        r.playToClient(SPCNetworkPackets.StationListPacket.TYPE, SPCNetworkPackets.StationListPacket.STREAM_CODEC, SPCNetworkPackets.StationListPacket::handle);
        r.playToServer(SPCNetworkPackets.GenerateOutlookPacket.TYPE, SPCNetworkPackets.GenerateOutlookPacket.STREAM_CODEC, SPCNetworkPackets.GenerateOutlookPacket::handle);
        r.playToServer(SPCNetworkPackets.IssueWatchPacket.TYPE, SPCNetworkPackets.IssueWatchPacket.STREAM_CODEC, SPCNetworkPackets.IssueWatchPacket::handle);
        r.playToServer(SPCNetworkPackets.CancelWatchPacket.TYPE, SPCNetworkPackets.CancelWatchPacket.STREAM_CODEC, SPCNetworkPackets.CancelWatchPacket::handle);
        r.playToServer(SPCNetworkPackets.SubscribeStationPacket.TYPE, SPCNetworkPackets.SubscribeStationPacket.STREAM_CODEC, SPCNetworkPackets.SubscribeStationPacket::handle);
        r.playToServer(SPCNetworkPackets.SaveOutlookPacket.TYPE, SPCNetworkPackets.SaveOutlookPacket.STREAM_CODEC, SPCNetworkPackets.SaveOutlookPacket::handle);
        r.playToServer(SPCNetworkPackets.RequestDrawingScreenPacket.TYPE, SPCNetworkPackets.RequestDrawingScreenPacket.STREAM_CODEC, SPCNetworkPackets.RequestDrawingScreenPacket::handle);
        r.playToClient(SPCNetworkPackets.OpenDrawingScreenPacket.TYPE, SPCNetworkPackets.OpenDrawingScreenPacket.STREAM_CODEC, SPCNetworkPackets.OpenDrawingScreenPacket::handle);
        r.playToClient(SPCNetworkPackets.ReceiverDataPacket.TYPE, SPCNetworkPackets.ReceiverDataPacket.STREAM_CODEC, SPCNetworkPackets.ReceiverDataPacket::handle);
    }

    /**
     * These go on the server's dispatcher, which rebuilds its command tree at startup and on
     * reload.
     */
    private static void registerCommands(RegisterCommandsEvent event) {
        TownCommands.register(event.getDispatcher());
        SpotterCommands.register(event.getDispatcher());
        SPCCommands.register(event.getDispatcher());
        CountyCommands.register(event.getDispatcher());
        WarnGenCommands.register(event.getDispatcher());
    }

    /**
     * Runs once every level exists. Towns and counties load from the overworld, and each level's
     * saved warnings are put back into the shared warning registry.
     */
    private static void onServerStarted(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        TownManager.getInstance().initializeFromServer(overworld);
        CountyManager.getInstance().initializeFromServer(overworld);
        for (ServerLevel level : event.getServer().getAllLevels()) {
            WarnGenSavedData.getOrCreate(level).rehydrateInto(level, ServerWarningRegistry.getInstance());
        }
    }

    /**
     * These managers are static singletons that outlive one server. If they were not cleared, a
     * client leaving one single-player world and opening another would carry over stale warnings,
     * watches and storms.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        ServerWarningRegistry.getInstance().clear();
        SevereWatchManager.getInstance().clearAll();
        ServerStormManager.getInstance().clearStorms();
    }

    /**
     * Post runs after every level has ticked, so EAS block entities read storms filled during the
     * previous tick. Every level is fed between beginUpdateCycle and endUpdateCycle, and that
     * order has to be kept.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        ServerStormManager storms = ServerStormManager.getInstance();
        storms.beginUpdateCycle();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            storms.updateFromLevel(level);
        }
        storms.endUpdateCycle();
        // Expiry is judged against overworld game time for every warning, whatever its dimension.
        ServerWarningRegistry.getInstance().tickExpiration(event.getServer().overworld().getGameTime());
        SPCManager.getInstance().tickOutlookJobs();
    }

    /**
     * This event fires for client levels too, and the instanceof check keeps the work on the
     * server. Each level evaluates watches against its own game time.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            WarnGenNetworkPackets.tickAutoCancel(level);
            SevereWatchManager.getInstance().tickEvaluate(level, level.getGameTime());
        }
    }

    /**
     * A joining player gets every active warning once, copied into an immutable list so that later
     * registry changes do not alter the packet. After that, only deltas keep the client current,
     * and county data is sent alongside.
     */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WarningSyncPacket.sendToPlayer(player, java.util.List.copyOf(ServerWarningRegistry.getInstance().getAllActive()));
            CountySync.sendTo(player);
        }
    }
}
