// Stand-in for Brigadier's CommandContext: the source and the parsed arguments of the command being run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final String input;

    public CommandContext(S source, Map<String, Object> arguments, String input) {
        this.source = source;
        this.arguments = arguments;
        this.input = input;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object v = arguments.get(name);
        // Only int, long, boolean and double are boxed here; Brigadier also maps float, byte,
        // short and char, which fail in this stub.
        Class<?> boxed = clazz == int.class ? Integer.class : clazz == long.class ? Long.class : clazz == boolean.class ? Boolean.class
                : clazz == double.class ? Double.class : clazz;
        if (!boxed.isInstance(v)) throw new IllegalArgumentException("Argument '" + name + "' is defined as " + v.getClass().getSimpleName() + ", not " + clazz);
        return (V) v;
    }
}
