// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

import org.joml.Matrix4f;

/** Matrix stack: here only its top entry. */
public class class_4587 {
    private final class_4665 top = new class_4665(new Matrix4f());

    public class_4665 method_23760() { return top; }

    /** Matrix stack entry. */
    public static final class class_4665 {
        private final Matrix4f position;

        class_4665(Matrix4f position) {
            this.position = position;
        }

        public Matrix4f method_23761() { return position; }
    }
}
