// Stand-in for Minecraft's AbstractBlock (net.minecraft.class_4970) in the stand-in host, not the real thing.
package net.minecraft;

public abstract class class_4970 {

    /** onUse(state, world, pos, player, hit); only blocks that override it can be used in the stand-in host. */
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player,
                                      class_3965 hit) {
        // The real default returns PASS instead of throwing.
        throw new UnsupportedOperationException("stand-in: " + this + " has no use action");
    }

    /** scheduledTick(state, world, pos, random): nothing by default. */
    protected void method_9588(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
    }

    /** Stand-in for AbstractBlock.Settings (net.minecraft.class_4970.class_2251). */
    public static class class_2251 {
        private class_5321<class_2248> key;

        private class_2251() {}

        /** Settings.create() */
        public static class_2251 method_9637() {
            return new class_2251();
        }

        /** registryKey(key) */
        public class_2251 method_63500(class_5321<class_2248> key) {
            this.key = key;
            return this;
        }

        /** Host side: the block's registry key, or null. */
        class_5321<class_2248> key() {
            return key;
        }
    }
}
