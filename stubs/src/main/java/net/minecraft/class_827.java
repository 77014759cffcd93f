// Stand-in for Minecraft's BlockEntityRenderer (net.minecraft.class_827) in the stand-in host, not the real thing.
package net.minecraft;

/** Draws a block entity: a state is made, filled from the entity each frame, then rendered. */
public interface class_827<T extends class_2586, S extends class_11954> {
    /** createRenderState() */
    S method_74335();

    /** updateRenderState(entity, state, tickProgress, cameraPos, crumblingOverlay) */
    void method_74331(T entity, S state, float tickProgress, class_243 cameraPos, class_11683.class_11792 crumbling);

    /** render(state, matrices, queue, cameraState) */
    void method_3569(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState);
}
