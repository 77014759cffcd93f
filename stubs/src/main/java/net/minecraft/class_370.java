// Stand-in for Minecraft's SystemToast (net.minecraft.class_370) in the stand-in host, not the real thing.
package net.minecraft;

import standin.Out;

public final class class_370 {
    private class_370() {}

    /** add(manager, type, title, description): printed as one [toast] line. */
    public static void method_1990(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        // Manager and type are ignored; the real method queues the toast on the manager.
        Out.lines("[toast]", title.getString() + (description == null ? "" : ": " + description.getString()));
    }

    /** Stand-in for SystemToast.Type (net.minecraft.class_370.class_9037). */
    public static final class class_9037 {
        /** The kind of toast the mod adds. */
        public static final class_9037 field_47588 = new class_9037();

        private class_9037() {}
    }
}
