// Stand-in for Minecraft's ActionResult (net.minecraft.class_1269) in the stand-in host, not the real thing.
package net.minecraft;

public enum class_1269 {
    /** SUCCESS */
    field_5812,
    /** CONSUME */
    field_21466,
    /** PASS */
    field_5811
}
