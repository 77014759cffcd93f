// Stand-in for Mojang's RenderSystem (com.mojang.blaze3d.systems.RenderSystem) in the stand-in host, not the real thing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    /** There is no GPU to wait for, so the task runs at once on the calling thread. */
    public static void queueFencedTask(Runnable task) {
        task.run();
    }
}
