// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier.CommandDispatcher) in the stand-in host, not the real thing.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a typed command line (without its slash) against the registered trees, words separated by
 * single spaces, literals tried before arguments, and runs the command of the node where the line
 * ends. Nodes whose requirement the source fails are invisible, as in the game.
 */
public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public CommandDispatcher() {}

    /**
     * Brigadier builds the node here and returns it; this keeps the builder, returns nothing, and
     * sees children added later.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Host side: parses and runs the line; the command's result, or an exception when nothing matches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Match<S> match = match(roots, reader, source, new HashMap<>());
        if (match == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: /" + input);
        }
        return match.command.run(new CommandContext<>(source, match.arguments));
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {}

    private Match<S> match(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source, Map<String, Object> arguments) {
        List<ArgumentBuilder<S, ?>> ordered = new ArrayList<>(nodes);
        ordered.sort(Comparator.comparing(n -> n.argumentName() != null));
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : ordered) {
            reader.setCursor(start);
            if (!node.getRequirement().test(source)) continue;
            Object value;
            try {
                value = node.read(reader);
            } catch (CommandSyntaxException e) {
                continue;
            }
            if (value == null || reader.canRead() && reader.peek() != ' ') continue;
            Map<String, Object> args = arguments;
            if (node.argumentName() != null) {
                args = new HashMap<>(arguments);
                args.put(node.argumentName(), value);
            }
            if (!reader.canRead()) {
                if (node.getCommand() != null) return new Match<>(node.getCommand(), args);
                continue;
            }
            reader.skip();
            Match<S> deeper = match(node.getArguments(), reader, source, args);
            if (deeper != null) return deeper;
        }
        reader.setCursor(start);
        return null;
    }
}
