// Stand-in for Iris (host), written from what VotiveRitesFx reaches by reflection: only those members.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** A shader pack's pipeline: the world is drawn into its own targets, then composited to the main framebuffer. */
public class IrisRenderingPipeline {
    private final RenderTargets renderTargets;

    public IrisRenderingPipeline(RenderTargets renderTargets) {
        this.renderTargets = renderTargets;
    }

    /** The pack's composite, here a plain copy of its colour to the game's main framebuffer. */
    public void finalizeLevelRendering() {
        class_276 pack = renderTargets.framebuffer();
        class_276 main = class_310.method_1551().method_1522();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, pack.fbo());
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.fbo());
        GL30.glBlitFramebuffer(0, 0, pack.width, pack.height, 0, 0, main.width, main.height,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    }
}
