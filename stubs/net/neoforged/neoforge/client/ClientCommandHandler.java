// Stand-in for NeoForge's ClientCommandHandler: keeps the client-only command dispatcher and runs chat lines on it first.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private ClientCommandHandler() {}

    public static CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Builds a fresh client dispatcher and fires RegisterClientCommandsEvent on NeoForge.EVENT_BUS to fill it. */
    public static void init() {
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    /**
     * Runs a chat line ("/cyclone list") as a client command. Returns false, having done nothing, when the line names no
     * client command (unknown first word, or a word path the client tree does not have, or incomplete), so the caller sends
     * it to the server; otherwise runs it (errors go to the source as failures) and returns true.
     */
    public static boolean runCommand(String line, CommandSourceStack source) {
        return Commands.run(dispatcher, source, line, true);
    }
}
