package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.AlertPolygon;
import com.norvirex.easaddon.AlertPolygonManager;
import com.norvirex.easaddon.AlertSoundHelper;
import com.norvirex.easaddon.Config;
import com.norvirex.easaddon.ForecastTrackManager;
import com.norvirex.easaddon.ForecastTrackPolygon;
import com.norvirex.easaddon.RadarOverlayBlockEntity;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.network.TTSSpeakPacket;
import com.norvirex.easaddon.town.TownAlertHelper;
import com.norvirex.easaddon.util.LogHelper;
import com.norvirex.easaddon.util.PMWeatherBlocks;
import com.norvirex.easaddon.weather.ServerWarningRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Handler for hurricane WATCHES and WARNINGS for storms approaching an EAS.
 *
 * WARNING: Issued when the EAS is within the storm's radius of the storm center
 * WATCH: Issued when the forecast track indicates the storm is approaching the EAS
 */
public class HurricaneWatchHandler {
    /**
     * The shared instance hands each EAS block its own instance. The maps and sets below are keyed
     * by storm ID within that instance, so each EAS block keeps its own active-watch,
     * active-warning and cooldown state per storm.
     */
    private static HurricaneWatchHandler instance;

    private final Map<GlobalPos, HurricaneWatchHandler> handlersByEas = new HashMap<>();

    private final Map<Long, Long> lastWatchIssuedTime = new HashMap<>();
    private final Map<Long, Long> lastWarningIssuedTime = new HashMap<>();
    private final Set<Long> stormsWithActiveWatch = new HashSet<>();
    private final Set<Long> stormsWithActiveWarning = new HashSet<>();

    /**
     * Not read anywhere in this class; watches are limited only by stormsWithActiveWatch.
     */
    private static final long WATCH_COOLDOWN_MS = 300000;  // 5 minutes
    /**
     * Read only in checkHurricaneWatches. It stops a storm that leaves and re-enters an EAS radius within two
     * minutes from alerting players again.
     */
    private static final long WARNING_COOLDOWN_MS = 120000; // 2 minutes

    private HurricaneWatchHandler() {}

    public static HurricaneWatchHandler getInstance() {
        if (instance == null) {
            instance = new HurricaneWatchHandler();
        }
        return instance;
    }

    /**
     * Check for hurricane warnings/watches and update radar visualization
     */
    public void checkHurricaneWatches(ServerLevel level, BlockPos easPos,
                                     BiPredicate<ServerPlayer, BlockPos> isPlayerBound) {
        if (this == instance) {
            handlersByEas.computeIfAbsent(GlobalPos.of(level.dimension(), easPos.immutable()), p -> new HurricaneWatchHandler())
                .checkHurricaneWatches(level, easPos, isPlayerBound);
            return;
        }
        // Check if this EAS has a CycloneBlock adjacent
        boolean hasCycloneBlock = checkForCycloneBlock(level, easPos);
        // Returning here also skips the cleanup at the end of the method, so an EAS without an
        // adjacent CycloneBlock leaves any active watch or warning state as it was.
        if (!hasCycloneBlock) {
            return;
        }

        // Every weather lookup below goes through reflection on PMWeather. A missing class, field
        // or method jumps to the catch at the end and abandons the whole pass, including cleanup.
        try {
            Class<?> gbe = Class.forName("dev.protomanly.pmweather.event.GameBusEvents");
            Field managersF = gbe.getField("MANAGERS");
            @SuppressWarnings("unchecked")
            Map<Object, Object> managers = (Map<Object, Object>) managersF.get(null);
            // Storm managers are looked up by dimension key; a dimension with no manager produces
            // no alerts and no cleanup.
            Object handler = managers.get(level.dimension());
            if (handler == null) return;

            Method getStorms = handler.getClass().getMethod("getStorms");
            @SuppressWarnings("unchecked")
            List<Object> storms = (List<Object>) getStorms.invoke(handler);

            Set<Long> currentHurricaneIds = new HashSet<>();

            for (Object storm : storms) {
                // Only storms whose shader ID is 2 are handled. A failed lookup returns -1, so
                // those storms are skipped too.
                int stormType = getStormTypeShaderId(storm.getClass().getField("stormType").get(storm));
                if (stormType != 2) continue; // Only check cyclones

                long stormId = storm.getClass().getField("ID").getLong(storm);
                Vec3 stormPos = (Vec3) storm.getClass().getField("position").get(storm);
                Vec3 velocity = (Vec3) storm.getClass().getField("velocity").get(storm);
                int windspeed = storm.getClass().getField("windspeed").getInt(storm);
                float width = storm.getClass().getField("width").getFloat(storm);

                // Get cycloneWindspeed for accurate category
                float cycloneWindspeed = 0;
                // cycloneWindspeed is optional on the storm object. When it is absent, the plain
                // windspeed is used for both values.
                try {
                    cycloneWindspeed = storm.getClass().getField("cycloneWindspeed").getFloat(storm);
                } catch (NoSuchFieldException e) {
                    cycloneWindspeed = windspeed;
                }
                // Takes the stronger of the two readings; the float is truncated. Example:
                // windspeed 30 and cycloneWindspeed 41.7 give 41.
                int effectiveWindspeed = Math.max(windspeed, (int)cycloneWindspeed);

                // Storms below 39 are left out of currentHurricaneIds. A storm that weakens below
                // this threshold is therefore cleaned up at the end as if it had vanished.
                if (effectiveWindspeed < 39) continue;

                String stormName = getHurricaneName(stormId);

                // Calculate distance from EAS to storm CENTER
                double easX = easPos.getX() + 0.5;
                double easZ = easPos.getZ() + 0.5;
                double currentDistance = Math.sqrt(
                    (stormPos.x - easX) * (stormPos.x - easX) +
                    (stormPos.z - easZ) * (stormPos.z - easZ)
                );

                // Full detection range: storm radius + 5-min forecast + 1000 block margin
                float stormRadius = width / 2;
                // Horizontal velocity times 20 ticks per second, then divided by 6.0, is used as
                // blocks per second. Example: velocity (0.3, 0, 0.4) gives 0.5 * 20 / 6 ≈ 1.67,
                // which is 500 blocks over 300 seconds.
                double stormSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) * 20 / 6.0;
                double maxForecastDistance = stormSpeed * 5 * 60; // 5 minutes in blocks
                double effectiveDetectionRange = stormRadius + maxForecastDistance + 1000;

                // Example: radius 400 with the speed above gives a range of 400 + 500 + 1000 =
                // 1900 blocks.
                if (currentDistance > effectiveDetectionRange) {
                    continue;
                }

                // Only storms within range count as present, so cleanup removes the watch and
                // warning of a storm that drifts out of range.
                currentHurricaneIds.add(stormId);

                // Check if EAS is in CURRENT warning zone (within storm radius of storm center)
                if (currentDistance <= stormRadius) {
                    // Storm center is within storm radius of EAS = currently in warning
                    if (!stormsWithActiveWarning.contains(stormId)) {
                        // The storm is added to stormsWithActiveWarning only when a warning is
                        // actually sent. While the cooldown is still running, this check repeats
                        // on every pass, and the radar zone below is still drawn.
                        long now = System.currentTimeMillis();
                        Long lastWarning = lastWarningIssuedTime.get(stormId);

                        if (lastWarning == null || (now - lastWarning) > WARNING_COOLDOWN_MS) {
                            issueWarningToPlayers(level, easPos, stormId, stormName, effectiveWindspeed, velocity, isPlayerBound);
                            lastWarningIssuedTime.put(stormId, now);
                            stormsWithActiveWarning.add(stormId);

                            // Clear any existing watch since we've upgraded to warning
                            if (stormsWithActiveWatch.contains(stormId)) {
                                stormsWithActiveWatch.remove(stormId);
                                clearRadarTrack(level, easPos, stormId);
                                HurricaneWatchManager.getInstance().clearWatch(stormId);
                            }
                        }
                    }

                    // Update WARNING zone on radar
                    updateWarningZoneOnRadar(level, easPos, stormId, stormPos, velocity, width, effectiveWindspeed);
                    // Publish to ServerWarningRegistry
                    publishTropical(level, easPos, stormId, stormPos, velocity, width, effectiveWindspeed, true);
                    // While under a warning, the watch logic below is skipped entirely for this
                    // storm.
                    continue;
                }

                // NOT in current warning - check if we need to clear warning zone
                if (stormsWithActiveWarning.contains(stormId)) {
                    // lastWarningIssuedTime is kept on purpose, so the cooldown still applies if
                    // the storm comes back inside the radius.
                    stormsWithActiveWarning.remove(stormId);
                    clearWarningZone(level, easPos, stormId);
                }

                // Check for WATCH based on forecast track, only while this EAS holds none for the
                // storm. The watch cooldown is kept per storm, not per EAS, so it is cleared first.
                HurricaneWatchManager.WatchResult result = HurricaneWatchManager.WatchResult.noWatch();
                if (!stormsWithActiveWatch.contains(stormId)) {
                    ForecastTrackManager.clearWatchHistory(stormId);
                    result = HurricaneWatchManager.getInstance()
                        .checkForWatch(stormId, stormPos, velocity, width, effectiveWindspeed, stormName, easPos);
                }

                // Issue watch if track is approaching but we're not under warning yet
                if (result.shouldIssueWatch && !stormsWithActiveWatch.contains(stormId)) {
                    issueWatchToPlayers(level, easPos, result, isPlayerBound);
                    updateRadarWithForecastTrack(level, easPos, result.track);
                    stormsWithActiveWatch.add(stormId);
                }

                // Continue updating forecast visualization for active watches
                if (stormsWithActiveWatch.contains(stormId)) {
                    updateForecastTrackPosition(level, easPos, stormId, stormPos, velocity, width, effectiveWindspeed, stormName);
                    // Publish WATCH to ServerWarningRegistry as well, unless another EAS holds the
                    // storm under a warning: the registry keeps one entry per storm.
                    if (instance.handlersByEas.values().stream().noneMatch(h -> h.stormsWithActiveWarning.contains(stormId))) {
                        publishTropical(level, easPos, stormId, stormPos, velocity, width, effectiveWindspeed, false);
                    }
                }
            }

            // Clean up storms that are no longer present
            cleanupExpiredTracks(level, easPos, currentHurricaneIds);

        } catch (Exception e) {
            // Only the message is logged, with no stack trace.
            LogHelper.error("Error checking hurricane watches: {}", e.getMessage());
        }
    }

    /**
     * Build and publish a tropical cyclone alert into ServerWarningRegistry.
     */
    private void publishTropical(ServerLevel level, BlockPos easPos, long stormId, Vec3 stormPos, Vec3 velocity,
                                 float width, int windspeed, boolean isWarning) {
        try {
            WarningLevel lvl;
            // 74 is the hurricane-force threshold. The same value decides the zone type, the
            // spoken text and the watch format elsewhere in this class.
            boolean hurricaneForce = windspeed >= 74;
            if (isWarning) {
                lvl = hurricaneForce ? WarningLevel.HURRICANE_WARNING : WarningLevel.TROPICAL_STORM_WARNING;
            } else {
                lvl = hurricaneForce ? WarningLevel.HURRICANE_WATCH : WarningLevel.TROPICAL_STORM_WATCH;
            }
            var ctx = TownAlertHelper.buildAlertContext(
                easPos, stormPos, level.dimension().location().toString(), width / 2.0f);
            // default also covers TROPICAL_STORM_WATCH, the only remaining level.
            String body = switch (lvl) {
                case HURRICANE_WARNING -> TownAlertHelper.buildHurricaneWarningText(ctx);
                case TROPICAL_STORM_WARNING -> TownAlertHelper.buildTropicalStormWarningText(ctx);
                case HURRICANE_WATCH -> TownAlertHelper.buildHurricaneWatchText(ctx);
                default -> TownAlertHelper.buildTropicalStormWatchText(ctx);
            };
            ServerWarningRegistry.getInstance().submitTropical(level, stormId, lvl, stormPos, velocity, width, getMovementSpeedMPH(velocity), body, lvl.getDisplayName());
        } catch (Throwable t) {
            LogHelper.debug("Failed to publish tropical warning: {}", t.toString());
        }
    }

    /**
     * Check if the EAS has a CycloneBlock adjacent to it
     */
    private boolean checkForCycloneBlock(ServerLevel level, BlockPos easPos) {
        // All six directions are checked, including the blocks above and below.
        for (Direction dir : Direction.values()) {
            BlockPos adj = easPos.relative(dir);
            BlockState st = level.getBlockState(adj);
            if (st.getBlock() instanceof CycloneBlock) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the name of a hurricane by its storm ID
     */
    private String getHurricaneName(long stormId) {
        try {
            String name = HurricaneTracker.getInstance().getHurricaneName(stormId);
            return name != null ? name : "Unnamed";
        } catch (Exception e) {
            return "Unnamed";
        }
    }

    /**
     * Update the PRESENT WARNING zone on radar (EAS is within the storm's radius).
     */
    private void updateWarningZoneOnRadar(ServerLevel level, BlockPos easPos, long stormId,
            Vec3 stormPos, Vec3 velocity, float width, int windspeed) {
        int category = HurricaneWarningZone.calculateCategory(windspeed);
        // 0° means moving toward -Z and 90° toward +X. Example: velocity (0, 0, -1) gives 0, and
        // (1, 0, 0) gives 90. The result ranges from -180 to 180.
        double directionAngle = Math.toDegrees(Math.atan2(velocity.x, -velocity.z));

        // Find connected PMWeather radar and all EAS Radar Overlay blocks
        for (Direction dir : Direction.values()) {
            BlockPos radarPos = easPos.relative(dir);
            BlockState radarState = level.getBlockState(radarPos);

            try {
                // If PMWeather is absent, the ClassNotFoundException is swallowed and that side is
                // simply skipped.
                Class<?> radarCls = Class.forName("dev.protomanly.pmweather.block.RadarBlock");
                if (radarCls.isInstance(radarState.getBlock())) {
                    // Found connected PMWeather radar
                    BlockPos overlayPos = radarPos.above();

                    BlockPos radarCenter = findRadarCenter(level, radarPos);
                    double radarDisplayRange = getPMWeatherRadarRange(level, radarPos);
                    // A non-positive range means the radar could not be read, so the configured
                    // range is used instead.
                    if (radarDisplayRange <= 0) {
                        radarDisplayRange = Config.getRadarDisplayRange();
                    }

                    // Calculate NORMALIZED coordinates (0.5 = radar center) relative to the radar display range
                    double worldDx = stormPos.x - (radarCenter.getX() + 0.5);
                    double worldDz = stormPos.z - (radarCenter.getZ() + 0.5);
                    // Maps world offsets onto a 0–1 display whose edges are one range from the
                    // centre. Example: range 2048 and a storm 1024 blocks east give cx = 0.5 +
                    // 1024 / 4096 = 0.75. Storms beyond the range fall outside 0–1.
                    double cx = 0.5 + (worldDx / (radarDisplayRange * 2.0));
                    double cz = 0.5 + (worldDz / (radarDisplayRange * 2.0));

                    // Determine warning type based on windspeed
                    HurricaneWarningZone.WarningType warningType;
                    if (windspeed >= 74) {
                        warningType = HurricaneWarningZone.WarningType.HURRICANE_WARNING;
                    } else {
                        warningType = HurricaneWarningZone.WarningType.TROPICAL_STORM_WARNING;
                    }

                    // Calculate normalized width - width is in blocks, divide by range*2
                    double normalizedWidth = width / (radarDisplayRange * 2.0);

                    // Create the PRESENT warning zone
                    HurricaneWarningZone zone = new HurricaneWarningZone(
                        stormId,
                        cx, cz,
                        normalizedWidth,
                        directionAngle,
                        windspeed,
                        category,
                        warningType,
                        1000.0,
                        45.0,
                        radarDisplayRange
                    );

                    // Add to this EAS Radar Overlay
                    HurricaneWarningManager.addWarningZone(overlayPos, zone);

                    BlockEntity overlayBE = level.getBlockEntity(overlayPos);
                    if (overlayBE instanceof RadarOverlayBlockEntity radarOverlay) {
                        radarOverlay.setChanged();
                        radarOverlay.requestClientUpdate();
                    }
                }
            } catch (ClassNotFoundException e) {
                // PMWeather not loaded
            }
        }
    }

    /**
     * Clear all warning zones for a specific storm from radar overlays
     */
    private void clearWarningZone(ServerLevel level, BlockPos easPos, long stormId) {
        // No radar check is made here. The spot above every neighbour is cleared, whether or not a
        // radar sits below it.
        for (Direction dir : Direction.values()) {
            BlockPos radarPos = easPos.relative(dir);
            BlockPos overlayPos = radarPos.above();

            // Manually remove polygons and warning zones for this storm
            Collection<AlertPolygon> existingPolygons = AlertPolygonManager.getPolygonsAt(overlayPos);
            // Entries are kept by the storm IDs of other storms. This removes this storm's
            // AlertPolygons as well as its hurricane zones.
            Set<Long> keepPolygonIds = new HashSet<>();
            for (AlertPolygon poly : existingPolygons) {
                if (poly.stormId != stormId) {
                    keepPolygonIds.add(poly.stormId);
                }
            }
            AlertPolygonManager.retainPolygons(overlayPos, keepPolygonIds);

            Collection<HurricaneWarningZone> existingZones = HurricaneWarningManager.getWarningZonesAt(overlayPos);
            Set<Long> keepZoneIds = new HashSet<>();
            for (HurricaneWarningZone zone : existingZones) {
                if (zone.stormId != stormId) {
                    keepZoneIds.add(zone.stormId);
                }
            }
            HurricaneWarningManager.retainWarningZones(overlayPos, keepZoneIds);

            BlockEntity overlayBE = level.getBlockEntity(overlayPos);
            if (overlayBE instanceof RadarOverlayBlockEntity radarOverlay) {
                radarOverlay.setChanged();
                radarOverlay.requestClientUpdate();
            }
        }
    }

    /**
     * Issue a hurricane warning to all bound players.
     * Warning is issued when the EAS is within the storm's radius of the storm center.
     */
    private void issueWarningToPlayers(ServerLevel level, BlockPos easPos, long stormId,
                                      String stormName, int windspeed, Vec3 velocity,
                                      BiPredicate<ServerPlayer, BlockPos> isPlayerBound) {
        int category = HurricaneWarningZone.calculateCategory(windspeed);
        String direction = getDirectionString(velocity);
        int movementSpeed = getMovementSpeedMPH(velocity);
        String dimension = level.dimension().location().toString();

        // Find the storm to get its position and radius
        float stormRadius = 500.0f;
        Vec3 stormPos = null;
        // The storm is looked up a second time only because the caller does not pass its position
        // and width.
        try {
            Class<?> gbe = Class.forName("dev.protomanly.pmweather.event.GameBusEvents");
            Field managersF = gbe.getField("MANAGERS");
            @SuppressWarnings("unchecked")
            Map<Object, Object> managers = (Map<Object, Object>) managersF.get(null);
            Object handler = managers.get(level.dimension());
            if (handler != null) {
                Method getStorms = handler.getClass().getMethod("getStorms");
                @SuppressWarnings("unchecked")
                List<Object> storms = (List<Object>) getStorms.invoke(handler);
                for (Object storm : storms) {
                    long id = storm.getClass().getField("ID").getLong(storm);
                    if (id == stormId) {
                        stormPos = (Vec3) storm.getClass().getField("position").get(storm);
                        stormRadius = storm.getClass().getField("width").getFloat(storm) / 2;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Use defaults
        }

        if (stormPos == null) {
            // Falls back to the EAS block's own corner, without the +0.5 offset, so the alert
            // context sees the storm at distance zero.
            stormPos = new Vec3(easPos.getX(), easPos.getY(), easPos.getZ());
        }

        // Build alert context for formatting
        var context = TownAlertHelper.buildAlertContext(
            easPos, stormPos, dimension, stormRadius);

        // Format the warning message
        String time = "At this time";
        String windInfo = direction + " at " + movementSpeed + " mph";
        var message = TownAlertHelper.formatHurricaneWarning(
            windspeed, time, windInfo, stormId, context);

        // Get spoken alert text for TTS
        String spoken = (windspeed >= 74)
            ? TownAlertHelper.buildHurricaneWarningText(context)
            : TownAlertHelper.buildTropicalStormWarningText(context);

        // Use TOR_OBSERVED priority for emergency warnings
        int priority = WarningLevel.TOR_OBSERVED.getPriority();

        // Send to all bound players in dimension
        Collection<ServerPlayer> players = level.players();
        for (ServerPlayer player : players) {
            if (isPlayerBound.test(player, easPos)) {
                player.sendSystemMessage(message);
                AlertSoundHelper.playAlertToPlayer(player, priority, easPos);
                TTSSpeakPacket.sendToPlayer(player, spoken, easPos, priority);
            }
        }

        LogHelper.info("Hurricane WARNING issued for {} - Category {} - NOW AFFECTING AREA", stormName, category);
    }

    /**
     * Issue a hurricane watch to all bound players, with spoken alerts.
     */
    private void issueWatchToPlayers(ServerLevel level, BlockPos easPos, HurricaneWatchManager.WatchResult result,
                                    BiPredicate<ServerPlayer, BlockPos> isPlayerBound) {
        String dimension = level.dimension().location().toString();

        // Find the storm to get its position and radius
        float stormRadius = 500.0f;
        Vec3 stormPos = null;
        try {
            Class<?> gbe = Class.forName("dev.protomanly.pmweather.event.GameBusEvents");
            Field managersF = gbe.getField("MANAGERS");
            @SuppressWarnings("unchecked")
            Map<Object, Object> managers = (Map<Object, Object>) managersF.get(null);
            Object handler = managers.get(level.dimension());
            if (handler != null) {
                Method getStorms = handler.getClass().getMethod("getStorms");
                @SuppressWarnings("unchecked")
                List<Object> storms = (List<Object>) getStorms.invoke(handler);
                for (Object storm : storms) {
                    long id = storm.getClass().getField("ID").getLong(storm);
                    if (id == result.track.stormId) {
                        stormPos = (Vec3) storm.getClass().getField("position").get(storm);
                        stormRadius = storm.getClass().getField("width").getFloat(storm) / 2;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Use defaults
        }

        if (stormPos == null) {
            stormPos = new Vec3(easPos.getX(), easPos.getY(), easPos.getZ());
        }

        // Build alert context for formatting
        var context = TownAlertHelper.buildAlertContext(
            easPos, stormPos, dimension, stormRadius);

        // Format the watch message with detailed info (wind speed, direction, ETA)
        String time = "At this time";
        String windInfo = result.direction + " at " + result.movementSpeedMPH + " mph";

        Component message;
        String spoken;

        // Both flags must hold for the hurricane format. Anything else is sent as a tropical storm
        // watch.
        if (result.isHurricaneWatch && result.windspeed >= 74) {
            message = TownAlertHelper.formatHurricaneWatch(
                result.windspeed, time, windInfo, result.track.stormId, context, result.estimatedArrivalMs);
            spoken = TownAlertHelper.buildHurricaneWatchText(context);
        } else {
            message = TownAlertHelper.formatTropicalStormWatch(
                result.windspeed, time, windInfo, result.track.stormId, context, result.estimatedArrivalMs);
            spoken = TownAlertHelper.buildTropicalStormWatchText(context);
        }

        // Use SVR_WARNING priority for hurricane watches
        int priority = WarningLevel.SVR_WARNING.getPriority();

        // Send to all bound players in dimension
        Collection<ServerPlayer> players = level.players();
        for (ServerPlayer player : players) {
            if (isPlayerBound.test(player, easPos)) {
                player.sendSystemMessage(message);
                AlertSoundHelper.playAlertToPlayer(player, priority, easPos);
                TTSSpeakPacket.sendToPlayer(player, spoken, easPos, priority);
            }
        }

        // The ETA is truncated to whole minutes. Example: 150000 ms is logged as 2.
        LogHelper.info("Hurricane WATCH issued for {} - Category {} - ETA {} minutes",
                       result.stormName, result.category, result.estimatedArrivalMs / 60000);
    }

    /**
     * Update the radar overlay with FORECAST TRACK visualization (WATCH).
     */
    private void updateRadarWithForecastTrack(ServerLevel level, BlockPos easPos, ForecastTrack track) {
        // Find connected PMWeather radar and all EAS Radar Overlay blocks
        for (Direction dir : Direction.values()) {
            BlockPos radarPos = easPos.relative(dir);
            BlockState radarState = level.getBlockState(radarPos);

            try {
                Class<?> radarCls = Class.forName("dev.protomanly.pmweather.block.RadarBlock");
                if (radarCls.isInstance(radarState.getBlock())) {
                    // Found connected PMWeather radar
                    BlockPos overlayPos = radarPos.above();

                    BlockPos radarCenter = findRadarCenter(level, radarPos);
                    double radarDisplayRange = getPMWeatherRadarRange(level, radarPos);
                    if (radarDisplayRange <= 0) {
                        radarDisplayRange = Config.getRadarDisplayRange();
                    }

                    // Create radar forecast track polygon from storm forecast track
                    ForecastTrackPolygon trackPolygon = HurricaneWatchManager.getInstance()
                        .createRadarTrackPolygon(track, radarCenter, radarDisplayRange);

                    // FORECAST TRACK ONLY - shows the predicted path
                    ForecastTrackManager.addTrack(overlayPos, trackPolygon);

                    BlockEntity overlayBE = level.getBlockEntity(overlayPos);
                    if (overlayBE instanceof RadarOverlayBlockEntity radarOverlay) {
                        radarOverlay.setChanged();
                        radarOverlay.requestClientUpdate();
                    }
                }
            } catch (ClassNotFoundException e) {
                // PMWeather not loaded
            }
        }
    }

    /**
     * Update the storm's position on the radar forecast track.
     */
    private void updateForecastTrackPosition(ServerLevel level, BlockPos easPos, long stormId,
                                            Vec3 stormPos, Vec3 velocity, float width, int windspeed, String stormName) {
        // Recreate the forecast track with current storm position
        int category = HurricaneWarningZone.calculateCategory(windspeed);
        // The track is rebuilt from the storm's current position on every pass, so the drawn path
        // moves with the storm.
        ForecastTrack track = ForecastTrack.createFromStorm(
            stormId,
            stormName,
            stormPos,
            velocity,
            width,
            windspeed,
            category,
            true
        );

        // Update all EAS Radar Overlay blocks in this radar network
        for (Direction dir : Direction.values()) {
            BlockPos radarPos = easPos.relative(dir);
            BlockState radarState = level.getBlockState(radarPos);

            try {
                Class<?> radarCls = Class.forName("dev.protomanly.pmweather.block.RadarBlock");
                if (radarCls.isInstance(radarState.getBlock())) {
                    BlockPos overlayPos = radarPos.above();

                    BlockPos radarCenter = findRadarCenter(level, radarPos);
                    double radarDisplayRange = getPMWeatherRadarRange(level, radarPos);
                    if (radarDisplayRange <= 0) {
                        radarDisplayRange = Config.getRadarDisplayRange();
                    }

                    ForecastTrackPolygon trackPolygon = HurricaneWatchManager.getInstance()
                        .createRadarTrackPolygon(track, radarCenter, radarDisplayRange);

                    // Update the track
                    ForecastTrackManager.addTrack(overlayPos, trackPolygon);

                    BlockEntity overlayBE = level.getBlockEntity(overlayPos);
                    if (overlayBE instanceof RadarOverlayBlockEntity radarOverlay) {
                        radarOverlay.setChanged();
                        radarOverlay.requestClientUpdate();
                    }
                }
            } catch (ClassNotFoundException e) {
                // PMWeather not loaded
            }
        }
    }

    /**
     * Clear the radar forecast track for a specific storm (when hurricane dissipates or we upgrade to warning).
     */
    private void clearRadarTrack(ServerLevel level, BlockPos easPos, long stormId) {
        // Remove track from all EAS Radar Overlay blocks in this radar network
        for (Direction dir : Direction.values()) {
            BlockPos radarPos = easPos.relative(dir);
            BlockPos overlayPos = radarPos.above();

            // Like clearWarningZone, this touches all six neighbours without checking for a radar.
            ForecastTrackManager.removeTrack(overlayPos, stormId);

            BlockEntity overlayBE = level.getBlockEntity(overlayPos);
            if (overlayBE instanceof RadarOverlayBlockEntity radarOverlay) {
                radarOverlay.setChanged();
                radarOverlay.requestClientUpdate();
            }
        }
    }

    /**
     * Clean up tracks for storms that no longer exist.
     * Also clears warning zones if a present-warning storm is no longer active.
     */
    private void cleanupExpiredTracks(ServerLevel level, BlockPos easPos, Set<Long> currentHurricaneIds) {
        // Find storms to clean up for WATCH
        Set<Long> toRemoveWatch = new HashSet<>();
        for (Long stormId : stormsWithActiveWatch) {
            if (!currentHurricaneIds.contains(stormId)) {
                toRemoveWatch.add(stormId);
            }
        }

        // Find storms to clean up for WARNING
        Set<Long> toRemoveWarning = new HashSet<>();
        for (Long stormId : stormsWithActiveWarning) {
            if (!currentHurricaneIds.contains(stormId)) {
                toRemoveWarning.add(stormId);
            }
        }

        // Remove from watch tracking
        for (Long stormId : toRemoveWatch) {
            stormsWithActiveWatch.remove(stormId);
            HurricaneWatchManager.getInstance().clearWatch(stormId);
            clearRadarTrack(level, easPos, stormId);
        }

        // Remove from warning tracking and clear warning zones
        for (Long stormId : toRemoveWarning) {
            stormsWithActiveWarning.remove(stormId);
            clearWarningZone(level, easPos, stormId);
        }
    }

    /**
     * Find the center of a PMWeather radar network by scanning nearby radar blocks.
     */
    private BlockPos findRadarCenter(ServerLevel level, BlockPos anyRadarBlock) {
        try {
            Class<?> radarCls = Class.forName("dev.protomanly.pmweather.block.RadarBlock");

            // Bounds start at the given block, so a lone radar block is its own centre.
            int minX = anyRadarBlock.getX();
            int maxX = anyRadarBlock.getX();
            int minZ = anyRadarBlock.getZ();
            int maxZ = anyRadarBlock.getZ();

            // Only radar blocks within 2 of the given block, at the same height, count toward the
            // bounds.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos checkPos = anyRadarBlock.offset(dx, 0, dz);
                    BlockState checkState = level.getBlockState(checkPos);

                    if (radarCls.isInstance(checkState.getBlock())) {
                        minX = Math.min(minX, checkPos.getX());
                        maxX = Math.max(maxX, checkPos.getX());
                        minZ = Math.min(minZ, checkPos.getZ());
                        maxZ = Math.max(maxZ, checkPos.getZ());
                    }
                }
            }

            // Integer division truncates toward zero. Example: minX 10 and maxX 11 give 10; minX
            // -3 and maxX 0 give -1.
            int centerX = (minX + maxX) / 2;
            int centerZ = (minZ + maxZ) / 2;

            return new BlockPos(centerX, anyRadarBlock.getY(), centerZ);
        } catch (ClassNotFoundException e) {
            // Fallback (should not happen)
            return anyRadarBlock;
        }
    }

    /**
     * Get compass direction string from velocity vector.
     */
    private String getDirectionString(Vec3 velocity) {
        if (velocity == null) return "---";

        double dx = velocity.x;
        double dz = velocity.z;
        // Same bearing convention as updateWarningZoneOnRadar: 0° is toward -Z.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // Normalises the -180 to 180 result from atan2 into 0–360.
        angle = (angle + 360) % 360;

        String[] directions = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
                              "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        // The +11.25 centres each 22.5° sector on its label, and % 16 wraps the top back to N.
        // Example: 350° gives 361.25 / 22.5 = 16.05, so index 0 (N); 100° gives 4.94, so index 4
        // (E).
        int index = (int)((angle + 11.25) / 22.5) % 16;
        return directions[index];
    }

    /**
     * Get storm movement speed in miles per hour.
     */
    private int getMovementSpeedMPH(Vec3 velocity) {
        if (velocity == null) return 0;

        double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // Uses the same 20 / 6.0 scaling as the detection range, with 2.23694 converting metres
        // per second to mph. Example: a speed of 0.5 gives 0.5 * 20 * 2.23694 / 6 ≈ 3.73,
        // truncated to 3.
        return (int) (horizontalSpeed * 20.0 * 2.23694 / 6.0);
    }

    /**
     * Get PMWeather radar display range in blocks.
     */
    private double getPMWeatherRadarRange(ServerLevel level, BlockPos radarPos) {
        try {
            BlockEntity radarBE = level.getBlockEntity(radarPos);
            // -1 tells callers to fall back to the configured range.
            if (radarBE == null) return -1;
            return PMWeatherBlocks.radarDisplayRange(level, radarPos);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Get shader ID from PMWeather StormType object via reflection.
     */
    private static int getStormTypeShaderId(Object stormTypeObj) {
        if (stormTypeObj == null) return -1;
        try {
            // Any failure, including a non-Integer result, yields -1, which callers treat as "not
            // a cyclone".
            return (Integer) stormTypeObj.getClass().getMethod("getShaderId").invoke(stormTypeObj);
        } catch (Exception e) {
            return -1;
        }
    }
}
