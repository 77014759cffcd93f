// Stand-in for Minecraft's Block (net.minecraft.class_2248) in the stand-in host, not the real thing.
package net.minecraft;

public class class_2248 extends class_4970 {
    /** stateManager: the block's properties and its default state. */
    protected final class_2689<class_2248, class_2680> field_10647;
    private final class_5321<class_2248> key;
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        this.key = settings.key();
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.field_10647 = builder.build(class_2680::new);
        this.defaultState = field_10647.method_11664();
    }

    /** appendProperties(builder): none by default. */
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
    }

    /** setDefaultState(state) */
    protected final void method_9590(class_2680 state) {
        this.defaultState = state;
    }

    /** Host side: the state a newly placed block of this kind has. */
    public final class_2680 defaultState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return key == null ? "Block{air}" : "Block{" + key + "}";
    }
}
