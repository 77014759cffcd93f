// Stand-in for Minecraft's Identifier (net.minecraft.class_2960) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Identifier.of(namespace, path). */
    public static class_2960 method_60655(String namespace, String path) {
        // Unchecked; Minecraft rejects invalid characters.
        return new class_2960(namespace, path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
