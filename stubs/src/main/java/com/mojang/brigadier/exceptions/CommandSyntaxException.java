// Stand-in for Brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions.CommandSyntaxException) in the stand-in host, not the real thing.
package com.mojang.brigadier.exceptions;

/** A typed command line that does not parse, or that the source may not run. */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's constructor takes an exception type and a Message, not a string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
