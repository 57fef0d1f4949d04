// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a line along it and runs the command found.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    private record Parse<S>(CommandNode<S> node, Map<String, Object> args) {}

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        // Returns the node now in the tree, which is the earlier node when the literal was merged;
        // Brigadier returns the newly built node.
        return root.getChild(command.getLiteral());
    }

    /** Parses the line (no leading '/') against the tree, checking requirements with the source, and runs the command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> p = walk(root, new StringReader(input), source, Map.of(), false);
        return p.node().getCommand().run(new CommandContext<>(source, p.args(), input));
    }

    /** Completions for the last (partial) word of the line: matching literals and the arguments' suggestion providers. */
    public List<String> getSuggestions(String input, S source) {
        int cut = input.lastIndexOf(' ');
        List<String> out = new ArrayList<>();
        try {
            Parse<S> p = cut < 0 ? new Parse<>(root, Map.of()) : walk(root, new StringReader(input.substring(0, cut)), source, Map.of(), true);
            String partial = input.substring(cut + 1);
            for (CommandNode<S> child : p.node().getChildren()) {
                if (!child.canUse(source)) continue;
                // Literals are matched against the partial word case-sensitively here, while
                // Brigadier compares lower-cased text.
                if (child.isLiteral()) { if (child.getName().startsWith(partial)) out.add(child.getName()); }
                else if (child.getCustomSuggestions() != null)
                    out.addAll(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, p.args(), input),
                            new SuggestionsBuilder(input, cut + 1)).join().getList());
            }
        } catch (CommandSyntaxException e) {
            // the typed prefix does not parse: nothing to suggest
        }
        return out;
    }

    private Parse<S> walk(CommandNode<S> node, StringReader r, S source, Map<String, Object> args, boolean partial) throws CommandSyntaxException {
        String input = r.getString();
        if (!r.canRead()) {
            if (partial || node.getCommand() != null) return new Parse<>(node, args);
            throw new CommandSyntaxException(UNKNOWN, input, r.getCursor(), true);
        }
        if (node != root) r.skip(); // the single space between arguments, checked by the caller
        int start = r.getCursor();
        int end = input.indexOf(' ', start);
        if (end < 0) end = input.length();
        CommandNode<S> literal = node.getChild(input.substring(start, end));
        if (literal != null && literal.isLiteral()) {
            if (!literal.canUse(source)) throw new CommandSyntaxException("Unknown command or insufficient permissions", input, start, false);
            r.setCursor(end);
            return walk(literal, r, source, args, partial);
        }
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() || !child.canUse(source)) continue;
            r.setCursor(start);
            try {
                Object value = child.getType().parse(r);
                if (r.canRead() && r.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", r);
                Map<String, Object> next = new LinkedHashMap<>(args);
                next.put(child.getName(), value);
                return walk(child, r, source, next, partial);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        if (best != null) throw best;
        throw new CommandSyntaxException(node.getChildren().isEmpty() ? "Incorrect argument for command" : UNKNOWN, input, start, true);
    }
}
