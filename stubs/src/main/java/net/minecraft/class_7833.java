// Stand-in for Minecraft's RotationAxis (net.minecraft.class_7833) in the stand-in host, not the real thing.
package net.minecraft;

import org.joml.Quaternionf;

/** A rotation about one axis, by an angle. */
public interface class_7833 {
    /** POSITIVE_X */
    class_7833 field_40714 = radians -> new Quaternionf().rotationX(radians);
    /** POSITIVE_Y */
    class_7833 field_40716 = radians -> new Quaternionf().rotationY(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
