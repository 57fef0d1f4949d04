// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension; the host mirrors blocks and block entity data into it.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    @Override
    public List<? extends Player> players() {
        Player p = Minecraft.getInstance().player;
        return p != null && p.level() == this ? List.of(p) : List.of();
    }
    public void setGameTime(long time) { gameTime = time; }
}
