// Stand-in for Iris (host), written from what VotiveRitesFx reaches by reflection: only those members.
package net.irisshaders.iris.targets;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** The pack's own targets: colour, depth, and depth without translucents. */
public final class RenderTargets {
    private final class_276 framebuffer;
    private final DepthTexture noTranslucents;

    public RenderTargets(int width, int height) {
        framebuffer = new class_276(width, height);
        noTranslucents = new DepthTexture(framebuffer.texture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT));
    }

    public class_276 framebuffer() { return framebuffer; }

    /** Copies the depth drawn so far, before any translucent, from the pack's framebuffer. */
    public void copyPreTranslucentDepth() {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer.fbo());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, noTranslucents.getTextureId());
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, framebuffer.width, framebuffer.height);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    public DepthTexture getDepthTextureNoTranslucents() { return noTranslucents; }
    public int getCurrentWidth() { return framebuffer.width; }
    public int getCurrentHeight() { return framebuffer.height; }
}
