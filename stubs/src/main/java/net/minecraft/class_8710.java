// Stand-in for Minecraft's CustomPayload (net.minecraft.class_8710) in the stand-in host, not the real thing.
package net.minecraft;

public interface class_8710 {
    /** getId() */
    class_9154<? extends class_8710> method_56479();

    /** Stand-in for CustomPayload.Id (net.minecraft.class_8710.class_9154): a payload type, named by an identifier. */
    final class class_9154<T extends class_8710> {
        private final class_2960 id;

        public class_9154(class_2960 id) {
            this.id = id;
        }

        /**
         * Ids compare by identity in this stub, unlike Minecraft's Id record, which compares by
         * identifier.
         */
        @Override
        public String toString() {
            return id.toString();
        }
    }
}
