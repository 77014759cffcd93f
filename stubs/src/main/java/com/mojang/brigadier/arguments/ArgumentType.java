// Stand-in for Brigadier's ArgumentType (com.mojang.brigadier.arguments.ArgumentType) in the stand-in host, not the real thing.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Brigadier's suggestion and example methods are absent.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
