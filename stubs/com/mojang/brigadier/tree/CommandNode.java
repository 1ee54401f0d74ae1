// Stand-in for the host: a plain replacement of Brigadier, written from the mod's call sites.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;

/** A literal node (type null) or an argument node of the command tree. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    /** A child under the same literal name replaces the earlier one. */
    public void addChild(CommandNode<S> child) {
        // Here a literal with the same name replaces the old node and drops its children, and a
        // same-named argument node is added again. Brigadier merges both into the existing node.
        if (child.type == null) children.removeIf(c -> c.type == null && c.name.equals(child.name));
        children.add(child);
    }
}
