// Stand-in for Minecraft's BlockEntityRenderState (net.minecraft.class_11954) in the stand-in host, not the real thing.
package net.minecraft;

/** What every block entity renderer knows of its entity: its position. */
public class class_11954 {
    private class_2338 pos;

    /** updateBlockEntityRenderState(entity, state, crumblingOverlay) */
    public static void method_74399(class_2586 entity, class_11954 state, class_11683.class_11792 crumbling) {
        state.pos = entity.method_11016();
    }

    /** Host side: the position the state was last filled from. */
    public class_2338 pos() {
        return pos;
    }
}
