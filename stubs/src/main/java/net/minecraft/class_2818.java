// Stand-in for Minecraft's WorldChunk (net.minecraft.class_2818) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.Map;

/** A 16x16 column of the world; only its block entities are kept. */
public final class class_2818 {
    private final Map<class_2338, class_2586> blockEntities;

    class_2818(Map<class_2338, class_2586> blockEntities) {
        this.blockEntities = blockEntities;
    }

    /** getBlockEntities() */
    public Map<class_2338, class_2586> method_12214() {
        return blockEntities;
    }
}
