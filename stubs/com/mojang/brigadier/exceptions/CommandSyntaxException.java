// Stand-in for the host: a plain replacement of Brigadier, written from the mod's call sites.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;

    public CommandSyntaxException(String message, String input, int cursor) {
        // Shows all of the input before the cursor, while Brigadier shows at most ten characters
        // prefixed with dots.
        super(input == null ? message : message + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]");
        this.rawMessage = message;
    }

    public String getRawMessage() {
        return rawMessage;
    }
}
