// Stand-in for Minecraft's BlockHitResult (net.minecraft.class_3965) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_3965 {
    private final class_2338 pos;

    public class_3965(class_2338 pos) {
        this.pos = pos;
    }

    /** getBlockPos() */
    public class_2338 method_17777() {
        return pos;
    }
}
