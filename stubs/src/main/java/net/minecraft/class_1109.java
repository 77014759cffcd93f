// Stand-in for Minecraft's PositionedSoundInstance (net.minecraft.class_1109) in the stand-in host, not the real thing.
package net.minecraft;

/** A sound to play, named by its sound event id; the rest of its settings are not kept (nothing is heard). */
public class class_1109 implements class_1113 {
    private final class_2960 id;

    public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
                      int repeatDelay, class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "sound " + id;
    }
}
