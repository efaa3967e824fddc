// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

import org.lwjgl.opengl.GL30;

/** Buffer renderer. */
public final class class_286 {
    /** Forgets the bound vertex array. */
    public static void method_43436() {
        GL30.glBindVertexArray(0);
    }
}
