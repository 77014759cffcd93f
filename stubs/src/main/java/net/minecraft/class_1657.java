// Stand-in for Minecraft's PlayerEntity (net.minecraft.class_1657) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.UUID;

public abstract class class_1657 extends class_1297 {
    private final UUID uuid;
    private final class_2561 name;
    private double x;
    private double y = 64;
    private double z;

    protected class_1657(String name, UUID uuid) {
        this.uuid = uuid;
        this.name = class_2561.method_43470(name);
    }

    /** getUuid() */
    public UUID method_5667() { return uuid; }

    /** getName() */
    public class_2561 method_5477() { return name; }

    /** getX() */
    public double method_23317() { return x; }

    /** getY() */
    public double method_23318() { return y; }

    /** getZ() */
    public double method_23321() { return z; }

    /** setPosition(x, y, z) */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getEntityWorld() */
    public abstract class_1937 method_73183();

    /** getEyePos(): eye height 1.62 above the feet. */
    public class_243 method_33571() {
        return new class_243(x, y + 1.62, z);
    }

    /** squaredDistanceTo(x, y, z) */
    public double method_5649(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** squaredDistanceTo(entity) */
    public double method_5858(class_1657 other) {
        return method_5649(other.x, other.y, other.z);
    }
}
