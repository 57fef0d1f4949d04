// Stand-in for Minecraft's integrated server: levels, players, operators, commands, the world folder and the tick loop.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final boolean singleplayer;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Set<UUID> operators = new HashSet<>();
    private final Commands commands = new Commands();
    private int tickCount;
    /** Set by the host: the client's copy of a dimension, or null when no client shows it. */
    public Function<ResourceKey<Level>, Level> clientLevels = key -> null;

    public MinecraftServer(Path worldDir, boolean singleplayer, long seed) {
        this.worldDir = worldDir;
        this.singleplayer = singleplayer;
        // Only the overworld is created, so getLevel for the nether or the end gives null here,
        // where the game makes all three dimensions by default.
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, seed, worldDir.resolve("data"));
        levels.put(Level.OVERWORLD, overworld);
    }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
    public boolean isSingleplayer() { return singleplayer; }
    public boolean isDedicatedServer() { return !singleplayer; }
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public Commands getCommands() { return commands; }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public int getTickCount() { return tickCount; }
    /**
     * Runs the task at once on the caller's thread; the game queues a task sent from another
     * thread to run on the server thread.
     */
    public void execute(Runnable task) { task.run(); }
    public Level clientLevel(ResourceKey<Level> key) { return clientLevels.apply(key); }

    public void setOperator(GameProfile profile, boolean op) {
        if (op) operators.add(profile.getId()); else operators.remove(profile.getId());
    }
    /** Operators have level 4; in single player the host player has cheats on, as an operator. */
    public int getProfilePermissions(GameProfile profile) { return operators.contains(profile.getId()) ? 4 : 0; }

    /** One server tick: the tick events around every level's tick. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
            level.saveBlocks();
        }
    }
}
