// Stand-in for Minecraft's BlockWithEntity (net.minecraft.class_2237) in the stand-in host, not the real thing.
package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;

public abstract class class_2237 extends class_2248 {

    protected class_2237(class_4970.class_2251 settings) {
        super(settings);
    }

    /** createCodec(factory); the stand-in codec only names the block type. */
    protected static <B extends class_2237> MapCodec<B> method_54094(Function<class_4970.class_2251, B> factory) {
        // Ignores factory; Minecraft's codec is built from it.
        return new MapCodec<>() {};
    }

    /** getCodec() */
    protected abstract MapCodec<? extends class_2237> method_53969();

    /** createBlockEntity(pos, state): the world calls this when the block is placed. */
    public abstract class_2586 method_10123(class_2338 pos, class_2680 state);
}
