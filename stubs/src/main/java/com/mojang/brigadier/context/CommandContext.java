// Stand-in for Brigadier's CommandContext (com.mojang.brigadier.context.CommandContext) in the stand-in host, not the real thing.
package com.mojang.brigadier.context;

import java.util.Map;

public final class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    /** The parsed value of a named argument. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A wrong type gives ClassCastException here, but IllegalArgumentException in Brigadier.
        return type.cast(value);
    }
}
