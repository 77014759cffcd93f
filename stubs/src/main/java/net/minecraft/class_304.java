// Stand-in for Minecraft's KeyBinding (net.minecraft.class_304) in the stand-in host, not the real thing.
package net.minecraft;

/** A key binding: its id (translation key), how many presses are queued and whether it is held. */
public class class_304 {
    private final String id;
    private int timesPressed;
    private boolean held;

    public class_304(String id, int defaultKey, class_11900 category) {
        // Ignores defaultKey and category; Minecraft also files the binding by id.
        this.id = id;
    }

    /** wasPressed(): takes one queued press, if any. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** isPressed(): whether the key is held down. */
    public boolean method_1434() {
        return held;
    }

    /** Host side: the binding's id, e.g. key.dorlalix.open_menu. */
    public String id() {
        return id;
    }

    /** Host side: one press (down and up): queues a press. */
    public void press() {
        timesPressed++;
    }

    /** Host side: the key goes down (queuing a press) or comes up. */
    public void hold(boolean down) {
        if (down && !held) {
            timesPressed++;
        }
        held = down;
    }

    /** Stand-in for KeyBinding.Category (net.minecraft.class_304.class_11900): where the controls list the binding. */
    public static final class class_11900 {
        /** MISC */
        public static final class_11900 field_62556 = new class_11900();

        private class_11900() {}
    }
}
