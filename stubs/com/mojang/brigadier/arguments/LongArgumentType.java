// Stand-in for Brigadier's LongArgumentType: a long with inclusive bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long min, max;

    private LongArgumentType(long min, long max) { this.min = min; this.max = max; }

    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, long.class); }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long v = reader.readLong();
        if (v < min || v > max) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Long must not be " + (v < min ? "less than " + min : "more than " + max) + ", found " + v, reader);
        }
        return v;
    }
}
