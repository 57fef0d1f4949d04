// Stand-in for Minecraft's CommandSourceStack: who runs a command (server, level, position, player, permission level, name)
// and where its feedback goes (printed to the console).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 pos;
    @Nullable private final ServerPlayer player;
    private final int permissionLevel;
    private final String name;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 pos, @Nullable ServerPlayer player, int permissionLevel, String name) {
        this.server = server;
        this.level = level;
        this.pos = pos;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.name = name;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return pos; }
    @Nullable public ServerPlayer getPlayer() { return player; }
    /**
     * Only a player can be returned here; Minecraft's source may hold any entity.
     */
    @Nullable public Entity getEntity() { return player; }
    public boolean isPlayer() { return player != null; }
    public String getTextName() { return name; }
    public Component getDisplayName() { return Component.literal(name); }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, this.level, pos, player, level, name);
    }

    /** Prints "[to name] text"; when allowLogging, other operators online also get "[name: text]" in chat. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // Minecraft sends this to the source itself and heeds the sendCommandFeedback and
        // logAdminCommands game rules; here it is printed and game rules are ignored.
        Component c = message.get();
        print("[to " + name + "] ", c);
        if (allowLogging && server != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers())
                if (p != player && p.hasPermissions(2)) p.sendSystemMessage(Component.literal("[" + name + ": " + c.getString() + "]"));
        }
    }

    /**
     * This is printed to the console, whereas Minecraft sends the message to the source in red.
     */
    public void sendFailure(Component message) { print("[error to " + name + "] ", message); }

    private static void print(String prefix, Component c) {
        System.out.println(prefix + strip(c.getString()));
        HoverEvent hover = c.getStyle() == null ? null : c.getStyle().getHoverEvent();
        Component text = hover == null ? null : hover.getValue(HoverEvent.Action.SHOW_TEXT);
        if (text != null) System.out.println("    (hover) " + strip(text.getString()).replace("\n", "\n    (hover) "));
    }

    /** Removes Minecraft's "§x" formatting codes for the console. */
    private static String strip(String s) { return s.replaceAll("§.", ""); }
}
