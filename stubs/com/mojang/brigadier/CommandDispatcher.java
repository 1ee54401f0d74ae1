// Stand-in for the host: a plain replacement of Brigadier, written from the mod's call sites.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/** Holds the registered command tree and runs a typed command line against it. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses the line (without the leading slash) node by node and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument", input, reader.getCursor());
                reader.skip();
            }
            CommandNode<S> next = null;
            int start = reader.getCursor();
            for (CommandNode<S> child : node.getChildren()) {
                reader.setCursor(start);
                if (child.getType() == null) {
                    if (reader.readUnquotedString().equals(child.getName())) {
                        next = child;
                        break;
                    }
                } else {
                    // Children are tried in insertion order, and the first argument child that
                    // fails to parse aborts the command. Brigadier instead prefers a matching
                    // literal and tries the remaining children.
                    try {
                        arguments.put(child.getName(), child.getType().parse(reader));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        throw new CommandSyntaxException(e.getRawMessage(), input, start);
                    }
                }
            }
            if (next == null) {
                String message = node == root ? "Unknown command" : "Incorrect argument for command";
                throw new CommandSyntaxException(message, input, start);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException(node == root ? "Unknown command" : "Unknown or incomplete command", input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
