// Stand-in for Brigadier's LiteralArgumentBuilder (com.mojang.brigadier.builder.LiteralArgumentBuilder) in the stand-in host, not the real thing.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public String argumentName() {
        return null;
    }

    @Override
    public Object read(StringReader reader) {
        return reader.readWord().equals(literal) ? literal : null;
    }
}
