// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/** Input: key state from GLFW. */
public final class class_3675 {
    public static boolean method_15987(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }
}
