// Stand-in for Minecraft's BlockEntityUpdateS2CPacket (net.minecraft.class_2622) in the stand-in host, not the real thing.
package net.minecraft;

public final class class_2622 implements class_2596<class_2602> {
    private final class_2586 blockEntity;

    private class_2622(class_2586 blockEntity) {
        this.blockEntity = blockEntity;
    }

    /** Host side: the block entity's sync data this packet carries, as the game writes it when sending. */
    public class_2487 data(class_7225.class_7874 registries) {
        // Written on each call; Minecraft writes it once, at create.
        return blockEntity.method_16887(registries);
    }

    /** create(blockEntity) */
    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622(blockEntity);
    }
}
