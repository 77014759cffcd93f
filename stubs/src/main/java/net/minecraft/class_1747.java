// Stand-in for Minecraft's BlockItem (net.minecraft.class_1747) in the stand-in host, not the real thing.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
    }

    /** Host side: the block this item places. */
    public class_2248 block() {
        return block;
    }
}
