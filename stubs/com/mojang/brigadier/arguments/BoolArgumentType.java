// Stand-in for the host: a plain replacement of Brigadier, written from the mod's call sites.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        // Quotes are not handled here, while Brigadier also accepts a quoted true or false.
        String text = reader.readUnquotedString();
        if (text.equals("true")) return true;
        if (text.equals("false")) return false;
        throw new CommandSyntaxException(text.isEmpty() ? "Expected bool" : "Invalid bool, expected true or false but found '" + text + "'", null, 0);
    }
}
