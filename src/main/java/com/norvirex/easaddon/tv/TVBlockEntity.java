package com.norvirex.easaddon.tv;

import com.norvirex.easaddon.AlertSoundHelper;
import com.norvirex.easaddon.EASAddon;
import com.norvirex.easaddon.EASBlockEntity;
import com.norvirex.easaddon.RegistryHandler;
import com.norvirex.easaddon.ServerStormManager;
import com.norvirex.easaddon.TrackedStorm;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.network.TTSSpeakPacket;
import com.norvirex.easaddon.town.TownAlertHelper;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Block Entity for the Digital Weather Alert TV
 *
 * Binds to an EAS tower and relays its active warnings.
 * Displays and speaks the highest-priority currently active warning.
 */
public class TVBlockEntity extends BlockEntity {

    // Linked EAS position
    private BlockPos boundEasPos = null;
    private String boundEasDim = null;

    // Check every 10 seconds (server-side)
    private int tickCounter = 0;
    /**
     * 200 ticks at the standard 20 ticks per second.
     */
    private static final int CHECK_INTERVAL = 200; // 10 seconds

    // Synced data for rendering
    private String warningText = "";    // Full warning text for screen
    private String warningTitle = "";   // Short title for display (TORNADO WARNING etc)
    /**
     * White is also what clearDisplay restores.
     */
    private int warningColor = 0xFFFFFF; // Color based on highest warning
    /**
     * Mutes only TTS. The bullhorn still plays.
     */
    private boolean tomMuted = false;

    // Channel mode (EAS mirror vs. server-wide weather channel)
    private TVChannel currentChannel = TVChannel.DEFAULT_EAS;

    // Track which warnings we've already relayed (to avoid repeats)
    private final Set<Long> relayedStormIds = new HashSet<>();

    // The current warning level being displayed
    private WarningLevel lastRelayedLevel = WarningLevel.NONE;

    // Sound range (TV speaker radius)
    public static final double SOUND_RANGE = 48.0;

    // ─────────────────────────────────────────────────
    //  Real-time alert dispatch
    // ─────────────────────────────────────────────────
    // The TV subscribes to ServerWarningRegistry so it reacts as soon as a warning
    // is added or escalated, instead of waiting for the 10-second polling cycle.
    private ServerWarningRegistry.Listener registryListener = null;

    public TVBlockEntity(BlockPos pos, BlockState state) {
        super(RegistryHandler.TV_BLOCK_ENTITY.get(), pos, state);
    }

    // ─────────────────────────────────────────────────
    //  Public API
    // ─────────────────────────────────────────────────

    public void bindToEAS(BlockPos easPos, String dimension) {
        // Only marks the entity dirty. The screen and relayed ids are left as they were until the
        // next poll.
        this.boundEasPos = easPos;
        this.boundEasDim = dimension;
        setChanged();
    }

    public BlockPos getBoundEasPos() { return boundEasPos; }
    public String getBoundEasDim() { return boundEasDim; }
    /**
     * Both position and dimension are required, and dimension is compared as a string.
     */
    public boolean isBound() { return boundEasPos != null && boundEasDim != null; }
    public boolean isTomMuted() { return tomMuted; }
    public String getWarningText() { return warningText; }
    public String getWarningTitle() { return warningTitle; }
    public int getWarningColor() { return warningColor; }
    public WarningLevel getLastRelayedLevel() { return lastRelayedLevel; }

    public void toggleTomMute() {
        tomMuted = !tomMuted;
        setChanged();
        requestClientUpdate();
    }

    public TVChannel getCurrentChannel() { return currentChannel; }

    /** Switch which channel the TV is currently mirroring and sync it to clients. */
    public void setCurrentChannel(TVChannel channel) {
        // Null falls back to the EAS mirror. Selecting the current channel again sends no client
        // update.
        if (channel == null) channel = TVChannel.DEFAULT_EAS;
        if (this.currentChannel == channel) return;
        this.currentChannel = channel;
        setChanged();
        requestClientUpdate();
    }

    // ─────────────────────────────────────────────────
    //  Server tick - Monitor bound EAS and relay warnings
    // ─────────────────────────────────────────────────

    public static void tick(Level level, BlockPos pos, BlockState state, TVBlockEntity be) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        // First tick: attach the live ServerWarningRegistry listener. Independent of
        // bound-EAS state, because the WEATHER channel doesn't require binding.
        if (be.registryListener == null) {
            be.attachRegistryListener();
        }

        // WEATHER channel reads the registry directly; it doesn't need a bound-EAS check.
        boolean serverWideChannel = be.currentChannel == TVChannel.WEATHER;

        if (!serverWideChannel) {
            // EAS-mirror channel: require a bound EAS in this dimension
            if (be.boundEasPos == null || be.boundEasDim == null) return;
            // A TV bound to an EAS in another dimension does nothing on the EAS channel.
            if (!level.dimension().location().toString().equals(be.boundEasDim)) return;
        }

        // Slow polling cycle (every 10 seconds) as a backup path for state that
        // changed without a registry event, and for clearing expired warnings.
        be.tickCounter++;
        // The counter only advances past the early returns above. An unbound EAS-channel TV never
        // polls.
        if (be.tickCounter >= CHECK_INTERVAL) {
            be.tickCounter = 0;
            if (serverWideChannel) {
                be.updateWeatherChannel(serverLevel, pos);
            } else {
                be.updateWarningDisplay(serverLevel, pos);
            }
        }
    }

    /** Subscribe to ServerWarningRegistry events so the TV reacts as soon as warnings change. */
    private void attachRegistryListener() {
        if (registryListener != null) return;
        // Without a server level no listener is attached, and tick retries on a later call.
        if (!(level instanceof ServerLevel serverLevel)) return;

        final TVBlockEntity self = this;
        registryListener = new ServerWarningRegistry.Listener() {
            @Override
            public void onWarningAdded(WarningEntry entry) {
                self.onRegistryWarningChanged(entry);
            }

            @Override
            public void onWarningUpdated(WarningEntry prev, WarningEntry cur) {
                // Only re-fire when the level actually escalated, so unchanged
                // updates don't spam the TTS pipeline.
                if (cur.level().isHigherThan(prev.level())) {
                    self.onRegistryWarningChanged(cur);
                }
            }

            @Override
            public void onWarningRemoved(WarningEntry entry) {
                // Expiration is handled by the polling cycle.
            }
        };
        // The registry holds this listener until detachRegistryListener runs in setRemoved.
        ServerWarningRegistry.getInstance().addListener(registryListener);

        // Catch up: render any warning that was already active before this TV
        // subscribed, so the screen isn't blank until the next registry event.
        // The polling path picks the highest-priority warning and alerts for it once.
        if (currentChannel == TVChannel.WEATHER) {
            updateWeatherChannel(serverLevel, getBlockPos());
        } else if (isBoundEasActivated(serverLevel)) {
            updateWarningDisplay(serverLevel, getBlockPos());
        }
    }

    private void detachRegistryListener() {
        if (registryListener != null) {
            ServerWarningRegistry.getInstance().removeListener(registryListener);
            registryListener = null;
        }
    }

    /** Fired synchronously when ServerWarningRegistry adds or escalates a warning anywhere on the server. */
    private void onRegistryWarningChanged(WarningEntry entry) {
        // Events arriving when this entity has no server level are ignored.
        if (!(level instanceof ServerLevel serverLevel)) return;

        BlockPos tvPos = getBlockPos();

        // — WEATHER channel: a new warning within coverage fires the bullhorn/TTS
        //   immediately instead of waiting on the 10-sec cycle.
        if (currentChannel == TVChannel.WEATHER) {
            fireWeatherChannelAlert(serverLevel, tvPos, entry);
            return;
        }

        // — EAS-mirror channel: only relevant if the bound EAS tracks this warning
        //   (or it is a manual warning aimed at it).
        fireEasChannelAlertIfBoundMatches(serverLevel, tvPos, entry);
    }

    /**
     * Fire a fresh alert on the weather channel when the registry reports a new or
     * escalated warning inside this TV's coverage. Already-relayed warnings at the
     * same or lower level are skipped.
     */
    private void fireWeatherChannelAlert(ServerLevel level, BlockPos tvPos, WarningEntry entry) {
        // Filter by the bound EAS coverage area exactly like pickHighestPriorityForChannel does.
        if (!isInBoundEasCoverage(entry)) return;

        long stormId = entry.stormId();
        WarningLevel lvl = entry.level();

        // On this channel relayedStormIds never holds more than one id. Another storm passes this
        // check only when its level is not below the level on screen.
        boolean isNewOrUpgraded = (!relayedStormIds.contains(stormId) && !lastRelayedLevel.isHigherThan(lvl))
            || lvl.isHigherThan(lastRelayedLevel);
        if (!isNewOrUpgraded) return;

        warningText = entry.fullText();
        // Levels without a tag give an empty title.
        warningTitle = getWarningTypeTag(lvl);
        warningColor = getWarningColorRGB(lvl);

        relayedStormIds.clear();
        relayedStormIds.add(stormId);
        lastRelayedLevel = lvl;

        setChanged();
        requestClientUpdate();

        // TTS needs a bound EAS in this dimension. The screen update and bullhorn go ahead
        // regardless.
        boolean boundEasActivated = isBoundEasActivated(level);
        String ttsText = boundEasActivated ? spokenOrClean(entry, level) : null;

        EASAddon.LOGGER.info("[TV-Weather:listener] Sync-fired for storm {} level {} at TV {} (boundEasActive={}, tts={})",
            stormId, lvl, tvPos, boundEasActivated, ttsText != null);

        for (ServerPlayer player : level.players()) {
            // Distance is taken from the block centre and compared squared: 48² = 2304, so no
            // square root is needed.
            double distSq = player.distanceToSqr(tvPos.getX() + 0.5, tvPos.getY() + 0.5, tvPos.getZ() + 0.5);
            if (distSq <= SOUND_RANGE * SOUND_RANGE) {
                AlertSoundHelper.playTvAlertToPlayer(player, lvl.getPriority(), tvPos);
                if (ttsText != null && !tomMuted) {
                    TTSSpeakPacket.sendToPlayer(player, ttsText, tvPos, lvl.getPriority());
                }
            }
        }
    }

    /**
     * True iff this TV is bound to an EAS in the current dimension.
     * If false the TTS is skipped, but the screen-paint and bullhorn still happen.
     */
    private boolean isBoundEasActivated(ServerLevel level) {
        // Not bound at all -> no spoken announcement.
        if (boundEasPos == null || boundEasDim == null) return false;
        if (!level.dimension().location().toString().equals(boundEasDim)) return false;
        return true;
    }

    /**
     * True if this entry is within this TV's bound EAS coverage area. Always true when
     * local-only coverage is disabled in the server config. Manual warnings aimed at a
     * specific EAS only match that EAS; others are checked against the radar range.
     */
    private boolean isInBoundEasCoverage(WarningEntry entry) {
        // When this config flag is off, every entry is in coverage, even for an unbound TV.
        if (!ServerConfig.weatherChannelLocalCoverageOnly) return true; // server-wide
        if (entry == null || boundEasPos == null || boundEasDim == null) return false;
        if (!entry.dimension().equals(boundEasDim)) return false;
        // easBlockPos == BlockPos.ZERO marks a broadcast warning. It is not matched by position
        // and falls through to the radius check.
        if (entry.isManual() && entry.easBlockPos() != null
            && !BlockPos.ZERO.equals(entry.easBlockPos())) {
            return entry.easBlockPos().equals(boundEasPos);
        }
        double range = ServerConfig.radarDetectionRange;
        // The distance is horizontal only, measured from the EAS block centre. With a range of 100
        // and a storm 60 east and 80 south, dx²+dz² = 10000 <= 10000, so it counts as inside; the
        // boundary is inclusive.
        double dx = entry.posX() - (boundEasPos.getX() + 0.5);
        double dz = entry.posZ() - (boundEasPos.getZ() + 0.5);
        return (dx*dx + dz*dz) <= range*range;
    }

    /**
     * Find the single highest-priority active warning that lands inside this TV's
     * bound EAS coverage area. Returns null if there is none.
     */
    private WarningEntry pickHighestPriorityForChannel() {
        WarningEntry best = null;
        for (WarningEntry e : ServerWarningRegistry.getInstance().getAllActive()) {
            if (!isInBoundEasCoverage(e)) continue;
            // Ties keep the entry met first in the registry iteration order.
            if (best == null || e.level().isHigherThan(best.level())) {
                best = e;
            }
        }
        return best;
    }

    /**
     * Alert the EAS-mirror TV when the warning is a manual warning aimed at its bound EAS
     * (or at all EAS towers), or a storm its bound EAS is tracking.
     */
    private void fireEasChannelAlertIfBoundMatches(ServerLevel level, BlockPos tvPos, WarningEntry entry) {
        if (boundEasPos == null || boundEasDim == null) return;
        if (!level.dimension().location().toString().equals(boundEasDim)) return;
        // Requires the bound EAS chunk to be loaded before its block entity is read.
        if (!level.isLoaded(boundEasPos)) return;

        // Manual WARNGEN warnings with easBlockPos == BlockPos.ZERO are relayed to every TV bound
        // in their dimension; those with a specific easBlockPos only to TVs bound to that EAS.
        if (entry.isManual() && entry.easBlockPos() != null && BlockPos.ZERO.equals(entry.easBlockPos())
            && entry.dimension().equals(boundEasDim)) {
            relayManualEasAlert(level, tvPos, entry);
            return;
        }
        if (entry.isManual() && entry.easBlockPos() != null && entry.easBlockPos().equals(boundEasPos)) {
            relayManualEasAlert(level, tvPos, entry);
            return;
        }

        // Otherwise check if our bound EAS is the one tracking this storm.
        BlockEntity be = level.getBlockEntity(boundEasPos);
        // Non-manual warnings are relayed only when the bound EAS tracks the storm at a level
        // other than NONE. The EAS level, not the registry entry's level, drives the display.
        if (!(be instanceof EASBlockEntity easBE)) return;

        Map<Long, WarningLevel> myWarnings = easBE.getTrackedWarnings();
        WarningLevel myLevel = myWarnings.get(entry.stormId());
        // Storms the EAS does not track, or tracks at NONE, are skipped.
        if (myLevel == null || myLevel == WarningLevel.NONE) return;

        boolean isNewOrUpgraded = (!relayedStormIds.contains(entry.stormId()) && !lastRelayedLevel.isHigherThan(myLevel))
            || myLevel.isHigherThan(lastRelayedLevel);
        if (!isNewOrUpgraded) return;

        Map<Long, Vec3> myPositions = easBE.getTrackedPositions();
        Vec3 stormPos = myPositions.get(entry.stormId());
        // Without a tracked position no text can be built, so the alert is dropped.
        if (stormPos == null) return;

        // May be null. buildWarningFullText substitutes defaults.
        TrackedStorm storm = ServerStormManager.getInstance().getStorm(entry.stormId());
        String fullText = buildWarningFullText(level, myLevel, storm, stormPos);
        String title = getWarningTypeTag(myLevel);
        int color = getWarningColorRGB(myLevel);

        warningText = fullText;
        warningTitle = title;
        warningColor = color;
        relayedStormIds.clear();
        // Marks every storm the EAS tracks as relayed, matching the polling path, so both paths
        // agree on what has already been announced.
        relayedStormIds.addAll(myWarnings.keySet());
        lastRelayedLevel = myLevel;

        setChanged();
        requestClientUpdate();

        // On the EAS channel the spoken text comes from the locally built text, not the registry
        // entry's text.
        String ttsText = cleanTextForTTS(fullText);
        EASAddon.LOGGER.info("[TV-EAS:listener] Sync-fired for storm {} level {} at TV {}",
            entry.stormId(), myLevel, tvPos);

        for (ServerPlayer player : level.players()) {
            double distSq = player.distanceToSqr(tvPos.getX() + 0.5, tvPos.getY() + 0.5, tvPos.getZ() + 0.5);
            if (distSq <= SOUND_RANGE * SOUND_RANGE) {
                AlertSoundHelper.playTvAlertToPlayer(player, myLevel.getPriority(), tvPos);
                if (!tomMuted) {
                    TTSSpeakPacket.sendToPlayer(player, ttsText, tvPos, myLevel.getPriority());
                }
            }
        }
    }

    private void relayManualEasAlert(ServerLevel level, BlockPos tvPos, WarningEntry entry) {
        boolean isNewOrUpgraded = (!relayedStormIds.contains(entry.stormId()) && !lastRelayedLevel.isHigherThan(entry.level()))
            || entry.level().isHigherThan(lastRelayedLevel);
        if (!isNewOrUpgraded) return;

        warningText = entry.fullText();
        warningTitle = getWarningTypeTag(entry.level());
        warningColor = getWarningColorRGB(entry.level());
        // Adds without clearing the set, so ids relayed before this manual warning stay marked.
        relayedStormIds.add(entry.stormId());
        lastRelayedLevel = entry.level();

        setChanged();
        requestClientUpdate();

        String ttsText = spokenOrClean(entry, level);
        EASAddon.LOGGER.info("[TV-EAS:manual] Relaying WARNGEN warning {} (level {}) at TV {}",
            entry.id(), entry.level(), tvPos);

        for (ServerPlayer player : level.players()) {
            double distSq = player.distanceToSqr(tvPos.getX() + 0.5, tvPos.getY() + 0.5, tvPos.getZ() + 0.5);
            if (distSq <= SOUND_RANGE * SOUND_RANGE) {
                AlertSoundHelper.playTvAlertToPlayer(player, entry.level().getPriority(), tvPos);
                if (!tomMuted) {
                    TTSSpeakPacket.sendToPlayer(player, ttsText, tvPos, entry.level().getPriority());
                }
            }
        }
    }

    /** Re-render the weather summary on a WEATHER-channel TV. */
    private void updateWeatherChannel(ServerLevel level, BlockPos tvPos) {
        // The screen is rewritten on every poll. Sound and TTS fire only when the top warning is
        // new or has escalated.
        WarningEntry top = pickHighestPriorityForChannel();

        // No active warnings in coverage → clear the screen.
        if (top == null) {
            // Resetting relayed state lets a warning that reappears later alert again.
            clearDisplay(level);
            relayedStormIds.clear();
            lastRelayedLevel = WarningLevel.NONE;
            return;
        }

        WarningLevel lvl = top.level();
        long stormId = top.stormId();

        // Evaluated before the set is cleared and refilled below, because afterwards the id is
        // always present.
        boolean isNewOrUpgraded = !relayedStormIds.contains(stormId)
            || lvl.isHigherThan(lastRelayedLevel);

        warningText = top.fullText();
        warningTitle = getWarningTypeTag(lvl);
        warningColor = getWarningColorRGB(lvl);
        relayedStormIds.clear();
        relayedStormIds.add(stormId);
        lastRelayedLevel = lvl;

        setChanged();
        requestClientUpdate();

        if (isNewOrUpgraded) {
            boolean boundEasActivated = isBoundEasActivated(level);
            String ttsText = boundEasActivated ? spokenOrClean(top, level) : null;

            EASAddon.LOGGER.info("[TV-Weather] New/upgraded warning at TV={}. Level={}, stormId={}, boundEasActive={}, tts={}",
                tvPos, lvl, stormId, boundEasActivated, ttsText != null);

            for (ServerPlayer player : level.players()) {
                double distSq = player.distanceToSqr(tvPos.getX() + 0.5, tvPos.getY() + 0.5, tvPos.getZ() + 0.5);
                if (distSq <= SOUND_RANGE * SOUND_RANGE) {
                    // Always play the siren bullhorn for players in range — that's the
                    // audio cue that a warning has landed on the screen.
                    AlertSoundHelper.playTvAlertToPlayer(player, lvl.getPriority(), tvPos);
                    // Without a bound EAS there is no spoken announcement.
                    // TV-mute still wins over everything.
                    if (ttsText != null && !tomMuted) {
                        TTSSpeakPacket.sendToPlayer(player, ttsText, tvPos, lvl.getPriority());
                    }
                }
            }
        }
    }

    /** Re-render the TV's screen + announcements based on what the bound EAS is currently tracking. */
    private void updateWarningDisplay(ServerLevel level, BlockPos tvPos) {
        // Check if bound EAS block entity exists and is loaded
        if (!level.isLoaded(boundEasPos)) {
            // EAS not loaded, don't clear - just don't update
            return;
        }

        BlockEntity be = level.getBlockEntity(boundEasPos);
        if (!(be instanceof EASBlockEntity easBE)) {
            // EAS block entity doesn't exist, clear the display
            clearDisplay(level);
            return;
        }

        // Get all active tracked warnings from EAS
        Map<Long, WarningLevel> activeWarnings = easBE.getTrackedWarnings();
        Map<Long, Vec3> activePositions = easBE.getTrackedPositions();

        // Find the highest priority warning among ALL active storms tracked by this EAS
        long highestStormId = -1;
        WarningLevel highestLevel = WarningLevel.NONE;

        for (Map.Entry<Long, WarningLevel> entry : activeWarnings.entrySet()) {
            // A strict comparison means entries at NONE are never picked. If the map holds only
            // NONE entries, highestStormId stays at the -1 sentinel.
            if (entry.getValue().isHigherThan(highestLevel)) {
                highestLevel = entry.getValue();
                highestStormId = entry.getKey();
            }
        }

        // Manual WARNGEN warnings don't come from storm tracking, and they can be
        // either:
        // Local (easBlockPos == specific EAS) — only TVs bound to that EAS display them
        // Global (easBlockPos == ZERO sentinel) — all TVs bound in the same dimension
        // display them, regardless of whether those storms are tracked by radar.
        WarningEntry manualHighest = null;
        for (WarningEntry m : ServerWarningRegistry.getInstance().getAllManual()) {
            if (m.easBlockPos() == null) continue;
            boolean isBroadcastWatch = BlockPos.ZERO.equals(m.easBlockPos())
                && m.dimension().equals(boundEasDim);
            if (!isBroadcastWatch && !m.easBlockPos().equals(boundEasPos)) continue;
            if (manualHighest == null || m.level().isHigherThan(manualHighest.level())) {
                manualHighest = m;
            }
        }
        // A manual warning wins only when strictly higher than the top tracked storm. On a tie the
        // tracked storm is shown.
        if (manualHighest != null && manualHighest.level().isHigherThan(highestLevel)) {
            // Read before line 501 adds this id and line 502 overwrites lastRelayedLevel, for the
            // same reason as the tracked-storm path below.
            boolean isNewOrUpgraded = !relayedStormIds.contains(manualHighest.stormId())
                || manualHighest.level().isHigherThan(lastRelayedLevel);
            warningText = manualHighest.fullText();
            warningTitle = getWarningTypeTag(manualHighest.level());
            warningColor = getWarningColorRGB(manualHighest.level());
            // Added without clearing, unlike the tracked path, so earlier relayed ids are kept
            // alongside the manual one.
            relayedStormIds.add(manualHighest.stormId());
            lastRelayedLevel = manualHighest.level();

            setChanged();
            requestClientUpdate();

            if (isNewOrUpgraded) {
                String ttsText = spokenOrClean(manualHighest, level);
                for (ServerPlayer player : level.players()) {
                    double distSq = player.distanceToSqr(tvPos.getX() + 0.5, tvPos.getY() + 0.5, tvPos.getZ() + 0.5);
                    if (distSq <= SOUND_RANGE * SOUND_RANGE) {
                        AlertSoundHelper.playTvAlertToPlayer(player, manualHighest.level().getPriority(), tvPos);
                        if (!tomMuted) {
                            TTSSpeakPacket.sendToPlayer(player, ttsText, tvPos, manualHighest.level().getPriority());
                        }
                    }
                }
            }
            return; // Manual warning takes precedence
        }

        // Reached when no tracked storm has a level above NONE. If a manual warning exists but did
        // not outrank NONE, the screen keeps its previous content.
        if (highestLevel == WarningLevel.NONE || highestStormId == -1) {
            // No tracked warnings - only clear if no manual warning applies either
            if (manualHighest == null) {
                clearDisplay(level);
                relayedStormIds.clear();
                lastRelayedLevel = WarningLevel.NONE;
            }
            return;
        }

        // Get the full storm data
        TrackedStorm storm = ServerStormManager.getInstance().getStorm(highestStormId);
        Vec3 stormPos = activePositions.get(highestStormId);

        // With no stored position for the chosen storm, nothing is updated and the previous screen
        // stays.
        if (stormPos == null) return;

        // Build the full warning text using hover text for warning headline
        String fullText = buildWarningFullText(level, highestLevel, storm, stormPos);
        String title = getWarningTypeTag(highestLevel);
        int color = getWarningColorRGB(highestLevel);

        // Check if this is a new warning or upgraded level
        boolean isNewOrUpgraded = !relayedStormIds.contains(highestStormId)
            || highestLevel.isHigherThan(lastRelayedLevel);

        // Update display
        warningText = fullText;
        warningTitle = title;
        warningColor = color;
        relayedStormIds.clear();
        // Every storm the EAS tracks is marked relayed, not only the one shown. A second tracked
        // storm then alerts only once its level rises above lastRelayedLevel.
        relayedStormIds.addAll(activeWarnings.keySet());
        lastRelayedLevel = highestLevel;

        setChanged();
        requestClientUpdate();

        if (isNewOrUpgraded) {
            String ttsText = cleanTextForTTS(fullText);

            EASAddon.LOGGER.info("[TV-TTS] New/upgraded warning at {}. Level={}, muted={}, ttsText length={}",
                tvPos, highestLevel, tomMuted, ttsText != null ? ttsText.length() : 0);

            for (ServerPlayer player : level.players()) {
                double distSq = player.distanceToSqr(tvPos.getX() + 0.5, tvPos.getY() + 0.5, tvPos.getZ() + 0.5);
                // The bullhorn is queued before TTS so speech plays over it.
                if (distSq <= SOUND_RANGE * SOUND_RANGE) {
                    // Play bullhorn sound effect FIRST (so TTS overlays on top)
                    AlertSoundHelper.playTvAlertToPlayer(player, highestLevel.getPriority(), tvPos);
                    // Send TTS to client if not muted
                    if (!tomMuted) {
                        EASAddon.LOGGER.info("[TV-TTS] Sending TTS packet to {} (dist={})", player.getName().getString(), Math.sqrt(distSq));
                        TTSSpeakPacket.sendToPlayer(player, ttsText, tvPos, highestLevel.getPriority());
                    } else {
                        EASAddon.LOGGER.info("[TV-TTS] Skipping TTS for {} - TV is muted", player.getName().getString());
                    }
                }
            }
        } else {
            EASAddon.LOGGER.debug("[TV-TTS] Not new/upgraded. stormId={}, alreadyRelayed={}, level={}, lastLevel={}",
                highestStormId, relayedStormIds.contains(highestStormId), highestLevel, lastRelayedLevel);
        }
    }

    private void clearDisplay(ServerLevel level) {
        // The update is sent only when text was showing. An already blank screen triggers no
        // packet.
        if (!warningText.isEmpty()) {
            warningText = "";
            warningTitle = "";
            warningColor = 0xFFFFFF;
            setChanged();
            requestClientUpdate();
        }
    }

    // ─────────────────────────────────────────────────
    //  Warning text generation
    // ─────────────────────────────────────────────────

    /**
     * Build the full warning text using the shared TownAlertHelper formatters,
     * taking the hover text of the formatted message.
     */
    private String buildWarningFullText(ServerLevel level, WarningLevel warningLevel, TrackedStorm storm, Vec3 stormPos) {
        String dimensionId = level.dimension().location().toString();

        // Get storm data from tracked storm if available
        float stormWidth = storm != null ? storm.getWidth() : 50f;

        // Get current time for formatted output
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));

        // Get movement direction and speed from TrackedStorm if available
        String windDirection = storm != null ? storm.getMovementDirectionString() : "unknown";
        int movementSpeed = storm != null ? storm.getMovementSpeedMPH() : 0;
        String windInfo = windDirection + " @ " + movementSpeed + " MPH";

        TownAlertHelper.AlertContext ctx =
            TownAlertHelper.buildAlertContext(boundEasPos, stormPos, dimensionId, stormWidth, level.getDayTime());

        // Use appropriate shared formatter based on warning level
        int type = storm != null ? storm.getStormType() : 0;
        int windspeed = storm != null ? storm.getWarningWindspeed() : 0;

        Component msg = null;

        // Only tornado and severe thunderstorm warning levels get a formatted message. Watches,
        // statements and tropical levels fall back to the display name.
        if (warningLevel.isTornadoWarning()) {
            // Use shared tornado warning formatter
            msg = TownAlertHelper.formatTornadoWarningByLevel(
                warningLevel, time, windInfo, ctx, storm
            );
        } else if (warningLevel.isSevereThunderstormWarning()) {
            // Use shared severe thunderstorm warning formatter
            msg = TownAlertHelper.formatSevereWarningByLevel(
                warningLevel, time, windInfo, ctx, storm, type == 1, windspeed
            );
        }

        // Extract hover text from the component
        if (msg != null && msg.getStyle().getHoverEvent() != null) {
            // The screen and TTS text come from the message's SHOW_TEXT hover content, not its
            // visible text.
            Component hoverText = msg.getStyle().getHoverEvent().getValue(
                HoverEvent.Action.SHOW_TEXT
            );
            if (hoverText != null) {
                return hoverText.getString();
            }
        }

        // Fallback to basic display name
        return warningLevel.getDisplayName();
    }

    /** Text to speak for a registry entry: its full text cleaned for TTS. */
    private static String spokenOrClean(WarningEntry e, ServerLevel level) {
        return cleanTextForTTS(e.fullText());
    }

    private static String cleanTextForTTS(String text) {
        // Null and empty input are returned unchanged, so callers can get null back.
        if (text == null || text.isEmpty()) return text;

        // Remove section code markers like §4, §c, etc.
        text = text.replaceAll("§.", "");

        // Keep only the body: from the issuing-office (or "...") line up to the
        // "&&" / TIME...MOT...LOC trailer
        StringBuilder sb = new StringBuilder();
        boolean started = false;
        // A limit of -1 keeps trailing empty strings, so blank lines at the end survive until the
        // collapse below.
        for (String raw : text.split("\n", -1)) {
            String line = raw.trim();
            // The trailer ends the scan even before a start line has been seen. A message whose
            // trailer comes first yields an empty sb.
            if (line.equals("&&") || line.startsWith("TIME...MOT...LOC")) {
                break;
            }
            if (!started) {
                String lower = line.toLowerCase();
                // The start line itself is kept. For example, "Tornado Warning\nThe National
                // Weather Service in X has issued\n...\n&&\nTIME...MOT...LOC" keeps the middle two
                // lines only.
                if (lower.startsWith("the national weather service")
                    || lower.startsWith("the nws storm prediction center")
                    || lower.startsWith("...")) {
                    started = true;
                }
                else {
                    continue;
                }
            }
            // The untrimmed line is appended. Indentation is stripped later by the multiline
            // regex.
            sb.append(raw).append("\n");
        }
        // If no start line was found, sb is empty and the whole text is used. That text has its §
        // codes removed but is not cut at a "&&" or TIME...MOT...LOC trailer.
        String out = sb.length() > 0 ? sb.toString() : text;

        // Remove asterisks that might affect TTS
        out = out.replace("*", "");

        // Remove leading whitespace from continuation lines
        out = out.replaceAll("(?m)^[ \\t]+", "");

        // Collapse runs of blank lines and repeated spaces
        out = out.replaceAll("\\n{3,}", "\n\n");
        out = out.replaceAll("[ \\t]{2,}", " ");
        // The spoken text is always upper case and has no leading or trailing whitespace.
        return out.trim().toUpperCase();
    }

    private static String getWarningTypeTag(WarningLevel level) {
        return switch (level) {
            case TOR_EMERGENCY -> "TORNADO EMERGENCY";
            case TOR_PDS -> "PDS TORNADO WARNING";
            case TOR_OBSERVED, TOR_INDICATED -> "TORNADO WARNING";
            case SVR_DESTRUCTIVE -> "DESTRUCTIVE SVR T-STORM WARNING";
            case SVR_CONSIDERABLE -> "PDS SVR T-STORM WARNING";
            case SVR_WARNING -> "SEVERE THUNDERSTORM WARNING";
            case STATEMENT -> "SPECIAL WEATHER STATEMENT";
            case TORNADO_WATCH -> "TORNADO WATCH";
            case SEVERE_THUNDERSTORM_WATCH -> "SEVERE THUNDERSTORM WATCH";
            case HURRICANE_WARNING -> "HURRICANE WARNING";
            case HURRICANE_WATCH -> "HURRICANE WATCH";
            case TROPICAL_STORM_WARNING -> "TROPICAL STORM WARNING";
            case TROPICAL_STORM_WATCH -> "TROPICAL STORM WATCH";
            // Any other level, including NONE, gets an empty title.
            default -> "";
        };
    }

    private static int getWarningColorRGB(WarningLevel level) {
        return switch (level) {
            case TOR_EMERGENCY -> 0xFF00FF;    // Magenta
            case TOR_PDS -> 0xFF0000;           // Red
            case TOR_OBSERVED -> 0xFF0000;      // Red
            case TOR_INDICATED -> 0xFF0000;     // Red
            case SVR_DESTRUCTIVE -> 0xFF4500;   // Orange-red
            case SVR_CONSIDERABLE -> 0xFFA500;  // Orange
            case SVR_WARNING -> 0xFFA500;       // Orange
            case STATEMENT -> 0xFFE4B5;         // Light orange
            case TORNADO_WATCH -> 0xFFFF00;     // Yellow
            case SEVERE_THUNDERSTORM_WATCH -> 0xFFA500;  // Orange
            case HURRICANE_WARNING -> 0xFF0000;  // Red
            case HURRICANE_WATCH -> 0xFF4500;     // Orange-red
            case TROPICAL_STORM_WARNING -> 0x00CED1;     // Teal
            case TROPICAL_STORM_WATCH -> 0x5F9EA0;     // Teal
            // Any other level, including NONE, shows white.
            default -> 0xFFFFFF;
        };
    }

    // ─────────────────────────────────────────────────
    //  Client sync (for TESR rendering)
    // ─────────────────────────────────────────────────

    public void requestClientUpdate() {
        if (level != null) {
            // Flag 2 sends the update to clients without notifying neighbours. The packet comes
            // from getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public void setRemoved() {
        // The listener is detached here so a removed TV stops receiving registry events.
        super.setRemoved();
        // Detach the registry listener so a removed TV no longer reacts to warnings.
        detachRegistryListener();
        // Tell all nearby clients to stop TTS for this removed entity,
        // except when the block at this position is still a TV
        if (level instanceof ServerLevel sl) {
            // Check if we're being replaced by another TV
            boolean replacedByTV = level.getBlockState(worldPosition).getBlock() instanceof TVBlock;
            if (!replacedByTV) {
                BlockPos tvPos = getBlockPos();
                for (ServerPlayer p : sl.players()) {
                    double distSq = p.distanceToSqr(tvPos.getX() + 0.5, tvPos.getY() + 0.5, tvPos.getZ() + 0.5);
                    if (distSq <= SOUND_RANGE * SOUND_RANGE) {
                        TTSSpeakPacket.sendStopToPlayer(p);
                    }
                }
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (boundEasPos != null) {
            // Packed into one long via BlockPos.asLong and restored with BlockPos.of.
            tag.putLong("boundEasPos", boundEasPos.asLong());
        }
        if (boundEasDim != null) {
            tag.putString("boundEasDim", boundEasDim);
        }

        tag.putString("warningText", warningText);
        tag.putString("warningTitle", warningTitle);
        tag.putInt("warningColor", warningColor);
        tag.putBoolean("tomMuted", tomMuted);
        tag.putInt("channel", currentChannel.getId());

        // Save relayed storm IDs
        long[] relayed = new long[relayedStormIds.size()];
        int i = 0;
        for (Long id : relayedStormIds) {
            relayed[i++] = id;
        }
        tag.putLongArray("relayedStormIds", relayed);
        tag.putString("lastRelayedLevel", lastRelayedLevel.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("boundEasPos")) {
            // An absent key leaves the field as it was, which is null on a fresh entity.
            boundEasPos = BlockPos.of(tag.getLong("boundEasPos"));
        }
        if (tag.contains("boundEasDim")) {
            boundEasDim = tag.getString("boundEasDim");
        }

        warningText = tag.getString("warningText");
        warningTitle = tag.getString("warningTitle");
        // A missing key yields 0, not the 0xFFFFFF default.
        warningColor = tag.getInt("warningColor");
        if (tag.contains("tomMuted")) {
            tomMuted = tag.getBoolean("tomMuted");
        }
        if (tag.contains("channel")) {
            currentChannel = TVChannel.fromId(tag.getInt("channel"));
        }

        // Load relayed storm IDs
        relayedStormIds.clear();
        if (tag.contains("relayedStormIds")) {
            long[] relayed = tag.getLongArray("relayedStormIds");
            for (long id : relayed) {
                relayedStormIds.add(id);
            }
        }
        if (tag.contains("lastRelayedLevel")) {
            try {
                // An unknown level name, for example one from a renamed enum constant, falls back
                // to NONE instead of failing the load.
                lastRelayedLevel = WarningLevel.valueOf(tag.getString("lastRelayedLevel"));
            } catch (IllegalArgumentException e) {
                lastRelayedLevel = WarningLevel.NONE;
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries everything saveAdditional writes, including bind position and
        // relayed ids. Clients read back only the display fields.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.handleUpdateTag(tag, registries);
        warningText = tag.getString("warningText");
        warningTitle = tag.getString("warningTitle");
        warningColor = tag.getInt("warningColor");
        // Read without a contains check, so a tag without the key unmutes the client copy.
        tomMuted = tag.getBoolean("tomMuted");
        if (tag.contains("channel")) {
            currentChannel = TVChannel.fromId(tag.getInt("channel"));
        }
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet's tag is built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider lookupProvider) {
        super.onDataPacket(net, pkt, lookupProvider);
        CompoundTag tag = pkt.getTag();
        if (tag != null) {
            // Display fields are re-read directly from the packet tag. A missing key gives "" or
            // 0.
            warningText = tag.getString("warningText");
            warningTitle = tag.getString("warningTitle");
            warningColor = tag.getInt("warningColor");
            tomMuted = tag.getBoolean("tomMuted");
            if (tag.contains("channel")) {
                currentChannel = TVChannel.fromId(tag.getInt("channel"));
            }
        }
    }
}
