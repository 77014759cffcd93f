// Stand-in for Brigadier's Command (com.mojang.brigadier.Command) in the stand-in host, not the real thing.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier's run declares CommandSyntaxException; this one declares none.
     */
    int run(CommandContext<S> context);
}
