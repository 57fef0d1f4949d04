// Stand-in for Minecraft's EntityArgument (player form only): a player name, UUID, or @s/@p/@r, resolved against the
// server's player list when the command runs.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** What was typed: a player name, a UUID, or a selector such as "@s". */
    public record Selector(String text) {}

    private EntityArgument() {}

    public static EntityArgument player() { return new EntityArgument(); }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // Only a bare one-letter selector is read; Minecraft also parses bracketed options
            // such as @p[limit=1].
            if (reader.canRead() && "sapre".indexOf(reader.peek()) >= 0) return new Selector("@" + reader.read());
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown selector type", reader);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw new CommandSyntaxException("Invalid name or UUID", reader);
        return new Selector(name);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String t = context.getArgument(name, Selector.class).text();
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        ServerPlayer found;
        switch (t) {
            case "@s" -> found = source.getPlayer();
            case "@p" -> found = players.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).orElse(null);
            case "@r" -> found = players.isEmpty() ? null : players.get((int) (Math.random() * players.size()));
            // Minecraft's player() rejects @a and @e while parsing; here they parse and fail only
            // with more than one player online.
            case "@a", "@e" -> {
                if (players.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
                found = players.isEmpty() ? null : players.get(0);
            }
            default -> {
                found = source.getServer().getPlayerList().getPlayerByName(t);
                if (found == null) {
                    try { found = source.getServer().getPlayerList().getPlayer(UUID.fromString(t)); } catch (IllegalArgumentException ignored) { }
                }
            }
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
