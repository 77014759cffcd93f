// Stand-in for Minecraft's CheckboxWidget (net.minecraft.class_4286) in the stand-in host, not the real thing.
package net.minecraft;

/** A checkbox with its label; a press ticks or unticks it. */
public class class_4286 extends class_339 {
    private boolean checked;

    private class_4286(int x, int y, class_2561 message, class_327 textRenderer) {
        super(x, y, 17 + textRenderer.method_27525(message) + 4, 17, message);
    }

    /** builder(message, textRenderer) */
    public static class_8929 method_54787(class_2561 message, class_327 textRenderer) {
        return new class_8929(message, textRenderer);
    }

    /** isChecked() */
    public boolean method_20372() {
        return checked;
    }

    @Override
    public void press() {
        checked = !checked;
    }

    /** Stand-in for CheckboxWidget.Builder (net.minecraft.class_4286.class_8929). */
    public static final class class_8929 {
        private final class_2561 message;
        private final class_327 textRenderer;
        private int x;
        private int y;

        private class_8929(class_2561 message, class_327 textRenderer) {
            this.message = message;
            this.textRenderer = textRenderer;
        }

        /** pos(x, y) */
        public class_8929 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /** build() */
        public class_4286 method_54788() {
            return new class_4286(x, y, message, textRenderer);
        }
    }
}
