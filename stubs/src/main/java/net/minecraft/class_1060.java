// Stand-in for Minecraft's TextureManager (net.minecraft.class_1060) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the registered textures by id; nothing reaches a GPU. */
public final class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    /** registerTexture(id, texture) */
    public void method_4616(class_2960 id, class_1043 texture) {
        // Unlike Minecraft, which closes a replaced texture, this keeps it open.
        textures.put(id, texture);
    }

    /** Host side: the texture registered under id, or null. */
    public class_1043 texture(class_2960 id) {
        return textures.get(id);
    }
}
