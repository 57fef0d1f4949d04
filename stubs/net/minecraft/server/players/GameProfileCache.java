// Stand-in for Minecraft's GameProfileCache (usercache): every profile that has joined the world.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    public void add(GameProfile profile) { byId.put(profile.getId(), profile); }
    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
    /**
     * Searches only profiles passed to add; the game's cache may also look an unknown name up
     * online.
     */
    public Optional<GameProfile> get(String name) {
        return byId.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }
}
