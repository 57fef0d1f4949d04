package com.norvirex.easaddon;

import com.norvirex.easaddon.cyclone.HurricaneWatchHandler;
import com.norvirex.easaddon.town.TownAlertHelper;
import com.norvirex.easaddon.util.LogHelper;
import com.norvirex.easaddon.warngen.WarningIssuanceMode;
import com.norvirex.easaddon.weather.ServerWarningRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Block entity for the EAS Block.
 * Tracks the storms within radar detection range, keeps the warning level of each warned storm,
 * alerts the holders of bound transmitters, and holds the owner and the authorized users.
 */
public class EASBlockEntity extends BlockEntity {

    /** Storm ID -> current warning level. Only storms under a warning (not NONE) are kept. */
    private final Map<Long, WarningLevel> trackedWarnings = new HashMap<>();
    /** Storm ID -> last known storm position, for the same storms as trackedWarnings. */
    private final Map<Long, Vec3> trackedPositions = new HashMap<>();

    private UUID ownerUUID = null;
    private final Set<UUID> authorizedUsers = new LinkedHashSet<>();

    /**
     * Not saved. The storm manager is filled at the end of each server tick, after the block
     * entities have ticked, so the first tick after a load or a placement only counts; otherwise
     * every saved warning would look like a storm that died.
     */
    private int tickCounter = 0;

    public EASBlockEntity(BlockPos pos, BlockState state) {
        super(RegistryHandler.EAS_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Server tick: update the tracked warnings, feed them to the warning registry, and run the
     * hurricane watch check for this EAS.
     */
    public static void tick(ServerLevel level, BlockPos pos, BlockState state, EASBlockEntity be) {
        be.tickCounter++;
        if (be.tickCounter < 2) return;

        be.updateTrackedStorms(level, pos);
        ServerWarningRegistry.getInstance().submitFromEAS(be, level);

        String dim = level.dimension().location().toString();
        HurricaneWatchHandler.getInstance().checkHurricaneWatches(level, pos,
                (player, easPos) -> carriesTransmitterBoundTo(player, dim, easPos));
    }

    /**
     * Compares every storm in range with the level this EAS holds for it: a new or higher level
     * is announced, a storm whose warning ends or that leaves the range gets its closing message.
     */
    private void updateTrackedStorms(ServerLevel level, BlockPos pos) {
        ServerStormManager manager = ServerStormManager.getInstance();
        String dim = level.dimension().location().toString();
        double rangeSq = Config.getRadarDetectionRangeSquared();
        // While automatic issuance is suspended, no warning is issued or raised here. Warnings
        // already held still end and move out as usual, and a level held back is announced on
        // the first tick after issuance resumes.
        boolean autoAllowed = WarningIssuanceMode.isAutoIssuanceCurrentlyAllowed();
        Set<Long> inRange = new HashSet<>();
        boolean changed = false;

        for (TrackedStorm storm : manager.getTrackedStorms()) {
            if (!dim.equals(storm.getDimensionKey())) continue;
            // Horizontal distance from the block's centre, as on a radar scope.
            Vec3 stormPos = storm.getPosition();
            double dx = stormPos.x - (pos.getX() + 0.5);
            double dz = stormPos.z - (pos.getZ() + 0.5);
            if (dx * dx + dz * dz > rangeSq) continue;

            long id = storm.getId();
            inRange.add(id);
            WarningLevel oldLevel = trackedWarnings.getOrDefault(id, WarningLevel.NONE);
            WarningLevel newLevel = manager.computeWarningLevel(id);

            if (newLevel.isHigherThan(oldLevel) && autoAllowed) {
                trackedWarnings.put(id, newLevel);
                trackedPositions.put(id, stormPos);
                // Set before the message is built, so the wind speed in the text is the one
                // frozen at this dispatch.
                manager.updateStormWarningLevel(id, newLevel);
                manager.markStormWarned(id);
                sendWarning(level, storm, newLevel);
                changed = true;
            } else if (newLevel == WarningLevel.NONE) {
                if (oldLevel != WarningLevel.NONE) {
                    trackedWarnings.remove(id);
                    trackedPositions.remove(id);
                    manager.updateStormWarningLevel(id, WarningLevel.NONE);
                    broadcast(level, TownAlertHelper.formatWarningExpiration(oldLevel,
                            buildContext(level, stormPos, storm.getWidth())));
                    changed = true;
                }
            } else if (oldLevel != WarningLevel.NONE) {
                // Same or lower level (or a raise held back): follow the storm silently.
                if (newLevel.isLowerThan(oldLevel)) {
                    trackedWarnings.put(id, newLevel);
                    manager.updateStormWarningLevel(id, newLevel);
                }
                trackedPositions.put(id, stormPos);
                changed = true;
            }
        }

        // Warned storms not seen in range either left it or no longer exist.
        for (Long id : new HashSet<>(trackedWarnings.keySet())) {
            if (inRange.contains(id)) continue;
            WarningLevel oldLevel = trackedWarnings.remove(id);
            Vec3 lastPos = trackedPositions.remove(id);
            if (lastPos == null) lastPos = Vec3.atCenterOf(pos);
            TrackedStorm storm = manager.getStorm(id);
            if (storm != null) {
                manager.updateStormWarningLevel(id, WarningLevel.NONE);
                broadcast(level, TownAlertHelper.formatWarningMovedOutOfArea(oldLevel,
                        buildContext(level, lastPos, storm.getWidth())));
            } else {
                broadcast(level, TownAlertHelper.formatWarningExpiration(oldLevel,
                        buildContext(level, lastPos, 50f)));
            }
            changed = true;
        }

        if (changed) setChanged();
    }

    /**
     * Sends the chat warning with its full hover text, and the alert tone, to every holder of a
     * transmitter bound to this EAS.
     */
    private void sendWarning(ServerLevel level, TrackedStorm storm, WarningLevel lvl) {
        String time = AlertTimeHelper.getFormattedTime(level);
        String windInfo = storm.getMovementDirectionString() + " @ " + storm.getMovementSpeedMPH() + " MPH";
        TownAlertHelper.AlertContext ctx = buildContext(level, storm.getPosition(), storm.getWidth());

        // Levels computed from storm data are tornado or severe thunderstorm warnings only.
        Component msg = lvl.isTornadoWarning()
                ? TownAlertHelper.formatTornadoWarningByLevel(lvl, time, windInfo, ctx, storm)
                : TownAlertHelper.formatSevereWarningByLevel(lvl, time, windInfo, ctx, storm,
                        storm.isSquallLine(), storm.getWarningWindspeed());
        LogHelper.info("EAS at {}: {} for storm {}", getBlockPos().toShortString(), lvl.getDisplayName(), storm.getId());

        String dim = level.dimension().location().toString();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (carriesTransmitterBoundTo(player, dim, getBlockPos())) {
                player.sendSystemMessage(msg);
                AlertSoundHelper.playAlertToPlayer(player, lvl.getPriority());
            }
        }
    }

    /** Sends a chat line (no tone) to every holder of a transmitter bound to this EAS. */
    private void broadcast(ServerLevel level, Component msg) {
        String dim = level.dimension().location().toString();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (carriesTransmitterBoundTo(player, dim, getBlockPos())) {
                player.sendSystemMessage(msg);
            }
        }
    }

    private TownAlertHelper.AlertContext buildContext(ServerLevel level, Vec3 stormPos, float width) {
        return TownAlertHelper.buildAlertContext(getBlockPos(), stormPos,
                level.dimension().location().toString(), width, level.getDayTime());
    }

    /**
     * True if the player's main inventory holds an EAS Transmitter bound to the EAS at this
     * position and dimension.
     */
    private static boolean carriesTransmitterBoundTo(ServerPlayer player, String dim, BlockPos easPos) {
        long packed = easPos.asLong();
        for (ItemStack stack : player.getInventory().items) {
            if (!(stack.getItem() instanceof EasTransmitterItem)) continue;
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data == null) continue;
            CompoundTag tag = data.copyTag();
            if (tag.contains("boundPos") && tag.getLong("boundPos") == packed && tag.getString("boundDim").equals(dim)) {
                return true;
            }
        }
        return false;
    }

    // ==================== Tracked storms ====================

    public Map<Long, WarningLevel> getTrackedWarnings() {
        return Collections.unmodifiableMap(trackedWarnings);
    }

    public Map<Long, Vec3> getTrackedPositions() {
        return Collections.unmodifiableMap(trackedPositions);
    }

    // ==================== Owner and authorized users ====================

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwner(UUID owner) {
        this.ownerUUID = owner;
        setChanged();
    }

    public boolean isOwner(UUID uuid) {
        return ownerUUID != null && ownerUUID.equals(uuid);
    }

    /** The owner is always authorized, besides the users on the list. */
    public boolean isAuthorized(UUID uuid) {
        return isOwner(uuid) || authorizedUsers.contains(uuid);
    }

    public void addAuthorizedUser(UUID uuid) {
        if (authorizedUsers.add(uuid)) setChanged();
    }

    public void removeAuthorizedUser(UUID uuid) {
        if (authorizedUsers.remove(uuid)) setChanged();
    }

    public Set<UUID> getAuthorizedUsers() {
        return Collections.unmodifiableSet(authorizedUsers);
    }

    // ==================== Persistence ====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }
        ListTag users = new ListTag();
        for (UUID uuid : authorizedUsers) {
            users.add(StringTag.valueOf(uuid.toString()));
        }
        tag.put("authorizedUsers", users);

        ListTag storms = new ListTag();
        for (Map.Entry<Long, WarningLevel> e : trackedWarnings.entrySet()) {
            CompoundTag s = new CompoundTag();
            s.putLong("id", e.getKey());
            s.putString("level", e.getValue().name());
            Vec3 p = trackedPositions.get(e.getKey());
            if (p != null) {
                s.putDouble("x", p.x);
                s.putDouble("y", p.y);
                s.putDouble("z", p.z);
            }
            storms.add(s);
        }
        tag.put("trackedStorms", storms);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ownerUUID = tag.hasUUID("owner") ? tag.getUUID("owner") : null;

        authorizedUsers.clear();
        ListTag users = tag.getList("authorizedUsers", Tag.TAG_STRING);
        for (int i = 0; i < users.size(); i++) {
            try {
                authorizedUsers.add(UUID.fromString(users.getString(i)));
            } catch (IllegalArgumentException ignored) {
                // A malformed entry is dropped.
            }
        }

        trackedWarnings.clear();
        trackedPositions.clear();
        ListTag storms = tag.getList("trackedStorms", Tag.TAG_COMPOUND);
        for (int i = 0; i < storms.size(); i++) {
            CompoundTag s = storms.getCompound(i);
            WarningLevel lvl;
            try {
                lvl = WarningLevel.valueOf(s.getString("level"));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (lvl == WarningLevel.NONE) continue;
            long id = s.getLong("id");
            trackedWarnings.put(id, lvl);
            if (s.contains("x")) {
                trackedPositions.put(id, new Vec3(s.getDouble("x"), s.getDouble("y"), s.getDouble("z")));
            }
        }
    }
}
