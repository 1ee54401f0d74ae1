// Stand-in for the host: a plain replacement of Brigadier, written from the mod's call sites.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String text;
        if (greedy) {
            text = reader.getRemaining();
            reader.setCursor(reader.getCursor() + text.length());
        } else {
            text = reader.readUnquotedString();
        }
        // An empty word or remainder throws here, while Brigadier's parse returns the empty
        // string.
        if (text.isEmpty()) throw new CommandSyntaxException("Expected string", null, 0);
        return text;
    }
}
