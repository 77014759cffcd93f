// Stand-in for Minecraft's MatrixStack (net.minecraft.class_4587) in the stand-in host, not the real thing.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transforms; push copies the top, pop drops it. */
public final class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f()));
    }

    /** push() */
    public void method_22903() {
        // Only a position matrix is kept; a real entry also carries a normal matrix.
        stack.push(new class_4665(new Matrix4f(stack.peek().position)));
    }

    /** pop() */
    public void method_22909() {
        stack.pop();
    }

    /** peek() */
    public class_4665 method_23760() {
        return stack.peek();
    }

    /** translate(x, y, z) */
    public void method_22904(double x, double y, double z) {
        stack.peek().position.translate((float) x, (float) y, (float) z);
    }

    /** translate(x, y, z) */
    public void method_46416(float x, float y, float z) {
        stack.peek().position.translate(x, y, z);
    }

    /** multiply(rotation) */
    public void method_22907(Quaternionf rotation) {
        stack.peek().position.rotate(rotation);
    }

    /** scale(x, y, z) */
    public void method_22905(float x, float y, float z) {
        stack.peek().position.scale(x, y, z);
    }

    /** Stand-in for MatrixStack.Entry (net.minecraft.class_4587.class_4665). */
    public static final class class_4665 {
        private final Matrix4f position;

        class_4665(Matrix4f position) {
            this.position = position;
        }

        /** getPositionMatrix() */
        public Matrix4f method_23761() {
            return position;
        }
    }
}
