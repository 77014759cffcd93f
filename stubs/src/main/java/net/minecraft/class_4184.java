// Stand-in for Minecraft's Camera (net.minecraft.class_4184) in the stand-in host, not the real thing.
package net.minecraft;

import org.joml.Quaternionf;

/** A first-person camera at the origin, looking straight ahead. */
public final class class_4184 {
    /** isThirdPerson() */
    public boolean method_19333() {
        return false;
    }

    /** getPos() */
    public class_243 method_19326() {
        return new class_243(0, 0, 0);
    }

    /** getRotation() */
    public Quaternionf method_23767() {
        return new Quaternionf();
    }
}
