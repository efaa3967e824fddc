/*
 * Copies a depth texture into an R32F color texture of its own through a fullscreen shader, so
 * later passes can sample raw depth values from it. capture starts from whatever framebuffer is
 * bound, reading its depth or depth-stencil attachment and otherwise falling back to the id from
 * class_310.method_1551().method_1522().method_30278(). captureTexture takes a caller's texture
 * and size, the same shape as the {id, width, height} triple IrisCompat.depthNoTranslucents
 * returns. Both go through copy, which lazily loads the shader, resizes the target and restores
 * the framebuffer, viewport, scissor and active texture unit it changes.
 */
package ignis.ritesfx.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_286;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

@Environment(EnvType.CLIENT)
public final class SceneDepth {

    private int tex = 0;
    private int fbo = 0;
    private int w = 0;
    private int h = 0;

    private ShaderProgram shader;
    /**
     * Latched when the shader fails to load; destroy clears it.
     */
    private boolean shaderFailed = false;

    /**
     * Shared by capture, captureTexture and copy: copy restores the viewport from it, so it must
     * be filled before copy runs.
     */
    private final int[] viewportBuf = new int[4];

    public int texId() {
        return tex;
    }

    public int width() {
        return w;
    }

    public int height() {
        return h;
    }

    /**
     * True only once a copy has allocated the target; w and h are 0 before that and after destroy.
     */
    public boolean isReady() {
        return tex != 0 && w > 0 && h > 0;
    }

    public boolean capture() {
        int srcFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewportBuf);
        int vw = viewportBuf[2];
        int vh = viewportBuf[3];
        // A viewport with zero width or height returns false before anything is bound.
        if (vw <= 0 || vh <= 0) return false;
        // The default framebuffer (0) yields no attachment here, which is when the fallback on the
        // next line is used.
        int depthTex = findDepthTexture(srcFbo);
        if (depthTex == 0) depthTex = class_310.method_1551().method_1522().method_30278();
        if (depthTex == 0) return false;
        return copy(srcFbo, depthTex, vw, vh);
    }

    public boolean captureTexture(int depthTex, int vw, int vh) {
        // The copy uses the caller's size, not the viewport; the viewport is still read so copy
        // can restore it afterwards.
        if (depthTex == 0 || vw <= 0 || vh <= 0) return false;
        int srcFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewportBuf);
        return copy(srcFbo, depthTex, vw, vh);
    }

    private boolean copy(int srcFbo, int depthTex, int vw, int vh) {
        if (shader == null) {
            if (shaderFailed) return false;
            shader = ShaderProgram.load(
                    "assets/votiveritesfx/shaders/fullscreen.vsh",
                    "assets/votiveritesfx/shaders/depth_copy.fsh",
                    "in_vertex");
            if (shader == null) {
                shaderFailed = true;
                return false;
            }
        }

        // Reallocates only when vw or vh differ from the last copy, e.g. after a window resize.
        ensureResources(vw, vh);

        boolean prevScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        // Scissor is switched off so the scissor box does not clip the copy, and re-enabled
        // afterwards only if it was on.
        if (prevScissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);

        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        RenderSystem.viewport(0, 0, vw, vh);
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();

        shader.use();
        // The caller's active texture unit is saved and restored around binding the depth texture
        // to unit 0.
        int prevActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(depthTex);

        // Compare mode off, so the shader samples raw depth values
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        shader.setInt("u_depth", 0);

        FullscreenQuad.draw();

        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(prevActive);
        GL20.glUseProgram(0);

        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, srcFbo);
        RenderSystem.viewport(viewportBuf[0], viewportBuf[1], viewportBuf[2], viewportBuf[3]);

        if (prevScissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);

        class_286.method_43436();

        w = vw;
        h = vh;
        return true;
    }

    /**
     * Returns the texture attached as color 0 of srcFbo, or 0 for the default framebuffer, a
     * renderbuffer attachment or a failed query; the read framebuffer binding is saved and
     * restored around the query.
     */
    public static int findColorTexture(int srcFbo) {
        if (srcFbo == 0) return 0;
        int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, srcFbo);
        int found = 0;
        try {
            int type = GL30.glGetFramebufferAttachmentParameteri(
                    GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            if (type == GL11.GL_TEXTURE) {
                found = GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            }
        } catch (Throwable ignored) {}
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
        return found;
    }

    private static int findDepthTexture(int srcFbo) {
        if (srcFbo == 0) return 0;
        int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, srcFbo);
        int found = 0;
        // The depth attachment is checked first, then depth-stencil; the first nonzero texture
        // name found wins.
        int[] attachments = {GL30.GL_DEPTH_ATTACHMENT, GL30.GL_DEPTH_STENCIL_ATTACHMENT};
        for (int att : attachments) {
            try {
                int type = GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_READ_FRAMEBUFFER, att, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                if (type == GL11.GL_TEXTURE) {
                    found = GL30.glGetFramebufferAttachmentParameteri(
                            GL30.GL_READ_FRAMEBUFFER, att, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                    if (found != 0) break;
                }
            } catch (Throwable ignored) {
            }
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
        return found;
    }

    private void ensureResources(int width, int height) {
        if (tex != 0 && w == width && h == height) return;
        if (tex != 0) {
            GL11.glDeleteTextures(tex);
            GL30.glDeleteFramebuffers(fbo);
        }

        tex = GL11.glGenTextures();
        GlStateManager._bindTexture(tex);

        // One 32-bit float channel keeps depth at full precision; nearest filtering avoids
        // blending the depths of neighbouring texels.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, width, height, 0,
                GL11.GL_RED, GL11.GL_FLOAT, (FloatBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        GlStateManager._bindTexture(0);

        fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, tex, 0);
        // Leaves the default framebuffer bound for drawing; copy binds its own target right after
        // this returns.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);

        w = width;
        h = height;
    }

    /**
     * Also frees the shader and clears shaderFailed, so the next copy retries loading it.
     */
    public void destroy() {
        if (tex != 0) {
            GL11.glDeleteTextures(tex);
            tex = 0;
        }
        if (fbo != 0) {
            GL30.glDeleteFramebuffers(fbo);
            fbo = 0;
        }
        if (shader != null) {
            shader.destroy();
            shader = null;
        }
        shaderFailed = false;
        w = 0;
        h = 0;
    }
}
