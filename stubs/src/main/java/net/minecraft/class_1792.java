// Stand-in for Minecraft's Item (net.minecraft.class_1792) in the stand-in host, not the real thing.
package net.minecraft;

public class class_1792 {
    private final class_1793 settings;

    public class_1792(class_1793 settings) {
        this.settings = settings;
    }

    /** Stand-in for Item.Settings (net.minecraft.class_1792.class_1793). */
    public static class class_1793 {
        private class_5321<class_1792> key;
        private boolean blockPrefixedTranslationKey;

        public class_1793() {}

        /** registryKey(key) */
        public class_1793 method_63686(class_5321<class_1792> key) {
            this.key = key;
            return this;
        }

        /** useBlockPrefixedTranslationKey() */
        public class_1793 method_63685() {
            this.blockPrefixedTranslationKey = true;
            return this;
        }
    }
}
