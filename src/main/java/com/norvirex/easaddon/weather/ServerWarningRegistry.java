package com.norvirex.easaddon.weather;

import com.norvirex.easaddon.AlertPolygon;
import com.norvirex.easaddon.AlertPolygonManager;
import com.norvirex.easaddon.EASBlockEntity;
import com.norvirex.easaddon.ServerStormManager;
import com.norvirex.easaddon.TrackedStorm;
import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownAlertHelper;
import com.norvirex.easaddon.warngen.NWSJurisdictionHelper;
import com.norvirex.easaddon.warngen.WarningIssuanceMode;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Authoritative server-side registry of active warnings.
 *
 * <p>Three sources feed this registry:
 * <ul>
 *   <li><b>Auto-generated:</b> an {@link com.norvirex.easaddon.EASBlockEntity} submits its current
 *       {@code trackedWarnings} through {@link #submitFromEAS}.</li>
 *   <li><b>Manual alerts:</b> submitted through {@link #submitManual}.</li>
 *   <li><b>Tropical warnings:</b> submitted through {@link #submitTropical}.</li>
 * </ul>
 *
 * <p>Expiration: entries not re-submitted within {@link #STALE_TICKS} game ticks are pruned
 * by {@link #tickExpiration}.
 *
 * <p>Listeners are notified synchronously on the calling thread.
 */
public final class ServerWarningRegistry {

    /**
     * One process-wide instance, so every caller and every listener sees the same set of warnings.
     */
    private static final ServerWarningRegistry INSTANCE = new ServerWarningRegistry();

    public static ServerWarningRegistry getInstance() {
        return INSTANCE;
    }

    /** ~30 seconds at 20 TPS before a non-updated entry is considered stale. */
    private static final long STALE_TICKS = 30L * 20L;

    /**
     * Internal registry key: dimension plus the global {@code stormId} from {@link ServerStormManager}.
     * Two tracked storms in the same cell therefore produce two separate entries.
     */
    private record StormKey(String dimension, long stormId) {}

    /**
     * Keyed by dimension plus stormId. Every removal path below clears this map, lastSeenTick and
     * stableUuids together for the key.
     */
    private final Map<StormKey, WarningEntry> entries = new ConcurrentHashMap<>();
    private final Map<StormKey, Long> lastSeenTick = new ConcurrentHashMap<>();
    /** Stable per-stormId UUID so across-update WarningEntry ids don't churn. */
    private final Map<StormKey, UUID> stableUuids = new ConcurrentHashMap<>();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Set only by tickExpiration. Submissions stamp lastSeenTick with this value, so every stamp
     * made before the first tick is 0.
     */
    private volatile long currentServerTick = 0L;

    /**
     * Scale factor converting a live {@link com.norvirex.easaddon.AlertPolygon}'s half extents
     * into blocks.
     */
    private static final double DEFAULT_RADAR_RANGE = 2048.0;

    private ServerWarningRegistry() {}

    // ── Listener interface ───────────────────────────────────────────────

    public interface Listener {
        /** A new warning has been added (null→entry). */
        default void onWarningAdded(WarningEntry entry) {}
        /** An existing warning has been replaced (entry→entry). */
        default void onWarningUpdated(WarningEntry previous, WarningEntry current) {}
        /** An entry has been removed (entry→null). */
        default void onWarningRemoved(WarningEntry entry) {}
    }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    // ── Queries ─────────────────────────────────────────────────────────

    /** Unmodifiable view of every currently-active entry. */
    public Collection<WarningEntry> getAllActive() {
        // Live view backed by the map, so later puts and removals show through it and iteration is
        // weakly consistent.
        return Collections.unmodifiableCollection(entries.values());
    }

    /** Fetch a single entry by UUID, or {@code null} if not present. */
    public WarningEntry getById(UUID id) {
        // Linear scan, because the map is keyed by StormKey rather than by the entry's UUID.
        for (WarningEntry e : entries.values()) {
            if (e.id().equals(id)) return e;
        }
        return null;
    }

    /**
     * Pick the single active warning with the highest WarningLevel. On ties the first
     * one encountered is kept. Returns {@code null} when no warnings are active.
     */
    public WarningEntry getHighestPriority() {
        WarningEntry best = null;
        for (WarningEntry e : entries.values()) {
            // isHigherThan is strict, so a tie keeps the earlier entry. ConcurrentHashMap
            // iteration order is unspecified, which makes the winner among equal levels arbitrary.
            if (best == null || e.level().isHigherThan(best.level())) {
                best = e;
            }
        }
        return best;
    }

    // ── Server tick ──────────────────────────────────────────────────────

    /**
     * Tick-based expiration. Entries are evicted when {@code lastSeenTick} is older
     * than {@link #STALE_TICKS}. Manual entries with an explicit {@code expiresGameTime}
     * are instead evicted when the current server tick crosses that boundary —
     * listeners get {@link Listener#onWarningRemoved(WarningEntry)}.
     */
    public void tickExpiration(long serverTick) {
        this.currentServerTick = serverTick;
        // At tick 1000 the cutoff is 400, so a key last stamped at 399 is evicted and one stamped
        // at 400 survives.
        long cutoff = serverTick - STALE_TICKS;
        lastSeenTick.entrySet().removeIf(e -> {
            WarningEntry entry = entries.get(e.getKey());
            // Manual entries expire based on their own expiresGameTime, not the stale timer.
            if (entry != null && entry.isManual() && entry.expiresGameTime() > 0) {
                // Strictly greater: an entry expiring at tick 1000 is still present during tick
                // 1000 and removed at 1001.
                if (serverTick > entry.expiresGameTime()) {
                    WarningEntry removed = entries.remove(e.getKey());
                    stableUuids.remove(e.getKey());
                    if (removed != null) fireRemoved(removed);
                    return true;
                }
                return false;
            }
            // Manual entries with expiresGameTime 0 also land here, so they disappear 600 ticks
            // after their last submission unless resubmitted.
            if (e.getValue() < cutoff) {
                WarningEntry removed = entries.remove(e.getKey());
                stableUuids.remove(e.getKey());
                if (removed != null) fireRemoved(removed);
                return true;
            }
            return false;
        });
    }

    // ── Manual submission ───────────────────────────────────────────────

    /**
     * Submit a manual alert. Returns the entry for success or null if the
     * entry is not {@code isManual()}. Replaces any existing entry with
     * the same dimension and storm id. Fires {@code onWarningAdded}
     * (new) or {@code onWarningUpdated} (replacement).
     *
     * <p>This method just stores the explicit {@code expiresGameTime}
     * carried inside the entry.
     */
    public WarningEntry submitManual(WarningEntry entry) {
        // Only manual entries are accepted here. Auto entries go through submitFromEAS or
        // submitTropical.
        if (entry == null || !entry.isManual()) return null;
        StormKey key = new StormKey(entry.dimension(), entry.stormId());
        lastSeenTick.put(key, currentServerTick);
        // The caller's id becomes the stable id for this key, so a later auto submission for the
        // same dimension and stormId reuses it through computeIfAbsent.
        stableUuids.put(key, entry.id());
        WarningEntry prev = entries.put(key, entry);
        if (prev == null) {
            fireAdded(entry);
        } else {
            fireUpdated(prev, entry);
        }
        return entry;
    }

    /**
     * Cancel (remove) a manual alert. Authorization: the requester's UUID must
     * match {@code entry.issuerUuid()}, unless {@code isOp=true}. Returns the
     * removed entry on success, or null if not found / not authorized / not manual.
     */
    public WarningEntry cancelManual(UUID warningId, UUID requester, boolean isOp, String reason) {
        for (Map.Entry<StormKey, WarningEntry> e : entries.entrySet()) {
            WarningEntry entry = e.getValue();
            if (!entry.id().equals(warningId)) continue;
            if (!entry.isManual()) return null; // refuse to cancel auto-generated
            // An entry with no issuerUuid can only be cancelled by an operator.
            if (!isOp && (entry.issuerUuid() == null || !entry.issuerUuid().equals(requester))) {
                return null; // not authorized
            }
            // Drops all three per-key maps, so a resubmission of the same storm starts over with a
            // fresh UUID and issue time.
            entries.remove(e.getKey());
            lastSeenTick.remove(e.getKey());
            stableUuids.remove(e.getKey());
            fireRemoved(entry);
            return entry;
        }
        return null;
    }

    /** Count of active manual alerts issued by this player. */
    public int getActiveCountForIssuer(UUID issuerUuid) {
        if (issuerUuid == null) return 0;
        int count = 0;
        for (WarningEntry e : entries.values()) {
            if (e.isManual() && issuerUuid.equals(e.issuerUuid())) count++;
        }
        return count;
    }

    /** All manual entries. */
    public List<WarningEntry> getAllManual() {
        List<WarningEntry> out = new ArrayList<>();
        for (WarningEntry e : entries.values()) {
            if (e.isManual()) out.add(e);
        }
        return out;
    }

    // ── Tropical submission ─────────────────────────────────────────────

    /**
     * Submit a tropical warning. Tropical storms are not tracked by an EAS
     * instance so the caller supplies the position directly.
     */
    public void submitTropical(ServerLevel level, long stormId, WarningLevel lvl,
                                Vec3 pos, Vec3 velocity, float width,
                                int movementSpeedMph,
                                String fullText, String headline) {
        // Non-tropical levels are ignored, and so is a null level.
        if (lvl == null || !lvl.isTropical()) return;
        String dim = level.dimension().location().toString();
        StormKey key = new StormKey(dim, stormId);
        long gameTime = level.getGameTime();
        lastSeenTick.put(key, currentServerTick);
        // The same key keeps the same UUID across updates until the entry is evicted.
        UUID uuid = stableUuids.computeIfAbsent(key, k -> UUID.randomUUID());
        WarningEntry existing = entries.get(key);
        long issued = (existing != null) ? existing.issuedGameTime() : gameTime;
        // Tropical: small, storm-centered rectangular polygon.
        float half = Math.max(50f, width / 2f);
        // The half extent is half the storm width, with a floor of 50 blocks. Width 60 gives 50,
        // and width 300 gives 150.
        WarningEntry updated = WarningEntry.forAuto(uuid, stormId, dim, lvl, 2 /* stormType tropical */, 0,
                width, pos.x, pos.y, pos.z, velocity.x, velocity.z,
                (float) computeMovementDir(velocity), movementSpeedMph,
                half, half, 0f,
                fullText, headline, issued, gameTime);
        entries.put(key, updated);
        // The entry is always replaced, but listeners hear of it only when it is new or its level
        // changes. A tropical entry that merely moves fires no event.
        if (existing == null) fireAdded(updated);
        else if (existing.level() != updated.level()) fireUpdated(existing, updated);
    }

    // ── EAS submission ──────────────────────────────────────────────────

    /**
     * Submit an EAS's current tracked warnings. For each {@code (stormId, level)} pair where
     * {@code level != NONE}, build/update a {@link WarningEntry} and submit it.
     *
     * <p>Note this does NOT enforce one-per-EAS — multiple tracked storms can be
     * stacked in the same cell, and each produces its own entry.
     */
    public void submitFromEAS(EASBlockEntity eas, ServerLevel level) {
        // Gate auto-warnings behind the issuance mode. Existing auto-warnings
        // in the registry are allowed to expire naturally (they'll be removed by
        // tickExpiration when their STALE_TICKS window passes).
        if (!WarningIssuanceMode.isAutoIssuanceCurrentlyAllowed()) {
            // Returning here also skips the lastSeenTick refresh, so existing auto entries age out
            // after STALE_TICKS.
            return;
        }
        BlockPos easPos = eas.getBlockPos();
        String dim = level.dimension().location().toString();
        Map<Long, WarningLevel> warnings = eas.getTrackedWarnings();
        Map<Long, Vec3> positions = eas.getTrackedPositions();
        long gameTime = level.getGameTime();

        for (Map.Entry<Long, WarningLevel> we : warnings.entrySet()) {
            long stormId = we.getKey();
            WarningLevel lvl = we.getValue();
            if (lvl == null || lvl == WarningLevel.NONE) continue;

            StormKey key = new StormKey(dim, stormId);
            // Stamped before the skips below, so a storm skipped this round (other than by the
            // county trim) still keeps an existing entry from going stale.
            Long prevSeen = lastSeenTick.put(key, currentServerTick);

            // Ground-truth storm from the server storm manager, looked up by id.
            TrackedStorm storm = ServerStormManager.getInstance().getStorm(stormId);

            Vec3 pos = positions.get(stormId);
            // The EAS's own tracked position wins, and the storm manager is used only when the EAS
            // has none. A storm with neither is skipped.
            if (pos == null && storm != null) pos = storm.getPosition();
            if (pos == null) continue;

            UUID uuid = stableUuids.computeIfAbsent(key, k -> UUID.randomUUID());

            WarningEntry existing = entries.get(key);
            // If an existing higher-tier warning was already updated this tick,
            // suppress submission from this lower-tier listener so the registry entry
            // reflects only the highest tier currently held.
            if (existing != null && existing.level().isHigherThan(lvl)
                    && existing.lastUpdatedGameTime() == gameTime) {
                // Another EAS already wrote a higher tier for this storm in the same game tick. A
                // lower-tier writer must not downgrade it.
                continue;
            }

            // Generate fullText/headline via the existing TownAlertHelper machinery.
            String fullText = buildFullText(easPos, level, lvl, storm, pos);
            String headline = buildHeadline(lvl, storm, pos);

            Vec3 vel = (storm != null) ? storm.getVelocity() : Vec3.ZERO;
            // The issue time survives updates, and only lastUpdatedGameTime moves forward.
            long issued = (existing != null) ? existing.issuedGameTime() : gameTime;

            // Polygon geometry: find the live AlertPolygon (if any) next to this
            // EAS so we can copy its exact rect for the trim step. Falls back to a
            // per-tier default when no overlay exists.
            PolygonGeometry poly = findPolygonGeometry(easPos, stormId, storm);
            WarningEntry newEntry = WarningEntry.forAuto(uuid, stormId, dim, lvl,
                    storm != null ? storm.getStormType() : 0,
                    storm != null ? storm.getStage() : 0,
                    storm != null ? storm.getWidth() : 50f,
                    pos.x, pos.y, pos.z,
                    vel.x, vel.z,
                    storm != null ? (float) computeMovementDir(vel) : 0f,
                    storm != null ? storm.getMovementSpeedMPH() : 0,
                    poly.halfWidthBlocks, poly.halfLengthBlocks, poly.rotationDeg,
                    fullText, headline,
                    issued, gameTime);

            // ── forecasterOffice + county trim (auto entries) ────────────────────
            // forAuto() leaves easBlockPos=ZERO and manualVertices=emptyList(); fill
            // both fields here when the trim changes the shape.
            if (ServerConfig.warngenTrimToCounties) {
                // The rectangle is built from the freshly made entry, so it uses this round's
                // position and polygon geometry.
                List<BlockPos> rect = obbRectangle(newEntry);
                Town office =
                    NWSJurisdictionHelper.getIssuingOffice(easPos, dim);
                if (office == null) {
                    office = NWSJurisdictionHelper.officeForPolygon(rect, dim);
                }
                List<BlockPos> clipped = NWSJurisdictionHelper.applyTrim(rect, office, dim);
                // Skip auto-warning entirely if polygon is outside known county jurisdictions
                if (clipped.size() < 3) {
                    if (prevSeen != null) lastSeenTick.put(key, prevSeen);
                    continue;
                }
                // This is a reference comparison, so only a different list instance counts as a
                // changed shape and gets stored as manual vertices.
                if (clipped != rect) {
                    newEntry = newEntry.withManualArea(clipped, easPos);
                }
            }

            // Stored even when no event fires below, so readers always see the latest position and
            // text.
            entries.put(key, newEntry);

            // Fire the appropriate listener event.
            if (existing == null) {
                fireAdded(newEntry);
            } else if (existing.level() != newEntry.level()) {
                fireUpdated(existing, newEntry);
            } else if (Math.abs(existing.posX() - newEntry.posX()) > 8.0
                    || Math.abs(existing.posZ() - newEntry.posZ()) > 8.0) {
                // Movement of more than 8 blocks on either axis fires an update. A 5-block drift
                // replaces the entry silently.
                fireUpdated(existing, newEntry);
            }
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────

    private static double computeMovementDir(Vec3 velocity) {
        // Below a speed of 0.01 the direction is reported as 0. Otherwise it is atan2(z, x) in
        // degrees, so velocity (0, 0, 1) gives 90.
        if (velocity.lengthSqr() < 1e-4) return 0.0;
        return Math.toDegrees(Math.atan2(velocity.z, velocity.x));
    }

    /**
     * Convert an entry's OBB (centre/halfWidth/halfLength/rotationDeg) into a 4-vertex
     * rectangle in world coordinates using Y = entry.posY(). Used to feed the polygon
     * to {@link com.norvirex.easaddon.warngen.NWSJurisdictionHelper#applyTrim}.
     */
    private static List<BlockPos> obbRectangle(WarningEntry e) {
        final double cx = e.posX();
        final double cz = e.posZ();
        final double hw = e.polyHalfWidth();
        final double hl = e.polyHalfLength();
        // With hw 10, hl 5 and rotation 90, the corner (-10, -5) maps to (cx + 5, cz - 10).
        final double r  = Math.toRadians(e.polyRotationDeg());
        final double cos = Math.cos(r), sin = Math.sin(r);
        // Corners in local frame before rotation: (-hw,-hl), (hw,-hl), (hw,hl), (-hw,hl)
        double[][] local = { {-hw, -hl}, {hw, -hl}, {hw, hl}, {-hw, hl} };
        List<BlockPos> out = new ArrayList<>(4);
        for (double[] p : local) {
            double wx = cx + p[0] * cos - p[1] * sin;
            double wz = cz + p[0] * sin + p[1] * cos;
            // X and Z round to the nearest block, while Y is truncated toward zero.
            out.add(new BlockPos((int) Math.round(wx), (int) e.posY(), (int) Math.round(wz)));
        }
        return out;
    }

    private static String buildFullText(BlockPos easPos, ServerLevel level, WarningLevel lvl,
                                          TrackedStorm storm, Vec3 stormPos) {
        try {
            String dim = level.dimension().location().toString();
            float width = (storm != null) ? storm.getWidth() : 50f;
            // This is wall-clock server time, not game time.
            String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
            String windDir = (storm != null) ? storm.getMovementDirectionString() : "unknown";
            int speedMph = (storm != null) ? storm.getMovementSpeedMPH() : 0;
            String windInfo = windDir + " @ " + speedMph + " MPH";

            TownAlertHelper.AlertContext ctx = TownAlertHelper.buildAlertContext(
                easPos, stormPos, dim, width, level.getDayTime());

            int type = (storm != null) ? storm.getStormType() : 0;
            int windspeed = (storm != null) ? storm.getWarningWindspeed() : 0;

            Component msg = null;
            if (lvl.isTornadoWarning()) {
                msg = TownAlertHelper.formatTornadoWarningByLevel(lvl, time, windInfo, ctx, storm);
            } else if (lvl.isSevereThunderstormWarning()) {
                msg = TownAlertHelper.formatSevereWarningByLevel(lvl, time, windInfo, ctx, storm, type == 1, windspeed);
            }
            // Extract hover string as the canonical full text — server-side, no chat send.
            if (msg != null && msg.getStyle().getHoverEvent() != null) {
                // The hover text of the formatted chat component serves as the full text. Levels
                // that are neither tornado nor severe thunderstorm fall through to the display
                // name.
                Component hover = msg.getStyle().getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
                if (hover != null) return hover.getString();
            }
            // Fallback when no formatted message is available.
            return lvl.getDisplayName();
        } catch (Exception e) {
            // Any failure while formatting degrades to the level's display name instead of
            // aborting the submission.
            return lvl.getDisplayName();
        }
    }

    private static String buildHeadline(WarningLevel lvl, TrackedStorm storm, Vec3 stormPos) {
        StringBuilder sb = new StringBuilder();
        // Example: "<NAME> • MOVING NE AT 25 MPH • NEAR 120, -45". The movement clause is omitted
        // when the speed is 0 or the storm is unknown.
        sb.append(lvl.getDisplayName().toUpperCase());
        if (storm != null) {
            int speed = storm.getMovementSpeedMPH();
            String dir = storm.getMovementDirectionString();
            if (speed > 0) sb.append(" \u2022 MOVING ").append(dir.toUpperCase()).append(" AT ").append(speed).append(" MPH");
        }
        sb.append(" \u2022 NEAR ").append(Math.round(stormPos.x)).append(", ").append(Math.round(stormPos.z));
        return sb.toString();
    }

    private void fireAdded(WarningEntry e) {
        // A throwing listener is ignored so it cannot stop later listeners or the registry update
        // that triggered it.
        for (Listener l : listeners) {
            try { l.onWarningAdded(e); } catch (Throwable ignored) {}
        }
    }

    private void fireUpdated(WarningEntry prev, WarningEntry cur) {
        for (Listener l : listeners) {
            try { l.onWarningUpdated(prev, cur); } catch (Throwable ignored) {}
        }
    }

    private void fireRemoved(WarningEntry e) {
        for (Listener l : listeners) {
            try { l.onWarningRemoved(e); } catch (Throwable ignored) {}
        }
    }

    /** Clear everything without notifying listeners. */
    public void clear() {
        // No onWarningRemoved events are sent, so listeners keep whatever state they last built.
        entries.clear();
        lastSeenTick.clear();
        stableUuids.clear();
        currentServerTick = 0L;
    }

    /**
     * The OBB shape (half extents in blocks and rotation) a warning entry inherits,
     * either from a live overlay or from the per-tier fallback.
     */
    private record PolygonGeometry(float halfWidthBlocks, float halfLengthBlocks, float rotationDeg) {}

    /**
     * Search the six neighbours of {@code easPos}, one block up, for a live
     * {@link AlertPolygon} bound to {@code stormId}; if found, copy its
     * dimensions. Falls back to per-tier defaults when no overlay exists.
     */
    private static PolygonGeometry findPolygonGeometry(BlockPos easPos, long stormId, TrackedStorm storm) {
        for (Direction dir : Direction.values()) {
            // The loop also covers UP and DOWN. For DOWN the probe is easPos itself, and for UP it
            // is two blocks above.
            BlockPos overlayPos = easPos.relative(dir).above();
            try {
                List<AlertPolygon> polys = AlertPolygonManager.getPolygonsAt(overlayPos);
                for (AlertPolygon p : polys) {
                    if (p.stormId != stormId) continue;
                    // Convert the polygon's half extents to blocks.
                    float halfWBlocks = (float) (p.halfWidth * 2.0 * DEFAULT_RADAR_RANGE);
                    float halfLBlocks = (float) (p.halfHeight * 2.0 * DEFAULT_RADAR_RANGE);
                    return new PolygonGeometry(halfWBlocks, halfLBlocks, p.rotationDeg);
                }
            } catch (Exception ignored) {}
        }

        // Fallback per-tier sizing
        float rot = 0f;
        if (storm != null) {
            Vec3 v = storm.getVelocity();
            // This uses atan2(x, -z), so velocity (0, 0, -1) gives 0 and (1, 0, 0) gives 90
            // degrees.
            rot = (float) Math.toDegrees(Math.atan2(v.x, -v.z));
        }
        float fallbackHalfWidth;
        float fallbackHalfLength;
        // Stage 3+ type 0 gives 614.4 × 409.6, other type 0 gives 1024 × 819.2, and anything else,
        // including an unknown storm, gives 1638.4 × 614.4.
        if (storm != null && storm.getStormType() == 0 && storm.getStage() >= 3) {
            fallbackHalfWidth = 0.6f * 1024f;
            fallbackHalfLength = 0.4f * 1024f;
        } else if (storm != null && storm.getStormType() == 0) {
            fallbackHalfWidth = 1024f;
            fallbackHalfLength = 0.8f * 1024f;
        } else {
            fallbackHalfWidth = 1.6f * 1024f;
            fallbackHalfLength = 0.6f * 1024f;
        }
        return new PolygonGeometry(fallbackHalfWidth, fallbackHalfLength, rot);
    }
}
