// Stand-in for Minecraft's Commands: the server's command dispatcher, the literal/argument helpers, and running a typed line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {}

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a chat line ("/town list" or "town list"); errors are sent to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String line) { run(dispatcher, source, line, false); }

    /**
     * Runs a line on a dispatcher. Returns false without running or reporting anything when unknownPassesOn is set and the line
     * names no command of this dispatcher (so another dispatcher may try it); true otherwise.
     */
    public static boolean run(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String line, boolean unknownPassesOn) {
        String input = line.strip();
        if (input.startsWith("/")) input = input.substring(1);
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            if (unknownPassesOn && e.isUnknownCommand()) return false;
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred"));
        }
        return true;
    }
}
