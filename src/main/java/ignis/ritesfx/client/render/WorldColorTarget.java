package ignis.ritesfx.client.render;

import com.mojang.blaze3d.platform.GlStateManager;

import ignis.ritesfx.VotiveRitesFx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Ленивое создание FBO, у которого цветовым attachment'ом служит переданная
 * текстура буфера мира.
 * <p>
 * Если ID текстуры меняется, attachment перепривязывается под новый ID при
 * следующем вызове {@link #fboFor(int)}.
 */
@Environment(EnvType.CLIENT)
public final class WorldColorTarget {
    private WorldColorTarget() {}

    /**
     * One FBO is shared for every texture. Only its colour attachment is swapped when the texture
     * ID changes.
     */
    private static int fbo = 0;
    private static int attachedTex = 0;

    /**
     * Each message is logged once, until destroy() resets the flags.
     */
    private static boolean loggedOk = false;
    private static boolean loggedFail = false;

    /**
     * Возвращает FBO, привязанный к 2D-колортекстуре, либо 0, если FBO не удалось
     * собрать. Прежняя привязка draw-framebuffer после вызова восстанавливается.
     */
    public static int fboFor(int colorTex) {
        if (colorTex == 0) return 0;

        // Текстура уже привязана — FBO готов.
        if (attachedTex == colorTex && fbo != 0) {
            return fbo;
        }

        if (fbo == 0) {
            fbo = GL30.glGenFramebuffers();
        }

        // The caller's draw framebuffer is restored, so binding this FBO to attach and check it
        // leaves no visible state.
        int prev = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorTex, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prev);

        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            if (!loggedFail) {
                loggedFail = true;
                VotiveRitesFx.LOGGER.warn(
                        "[RitesFx] FBO на буфер мира не собрался (status 0x{}) — узор будет рисоваться поверх кадра, как раньше.",
                        Integer.toHexString(status));
            }
            // The attachment is marked as unknown, so the next call with the same texture tries
            // again instead of returning a broken FBO.
            attachedTex = 0;
            return 0;
        }

        attachedTex = colorTex;
        if (!loggedOk) {
            loggedOk = true;
            VotiveRitesFx.LOGGER.info(
                    "[RitesFx] Узор пойдёт внутрь конвейера пака: буфер мира — текстура {}, свой FBO {}. " +
                    "Его сгладит TAA и отшарпит CAS вместе с миром.", colorTex, fbo);
        }
        return fbo;
    }

    public static void destroy() {
        if (fbo != 0) {
            GL30.glDeleteFramebuffers(fbo);
            fbo = 0;
        }
        attachedTex = 0;
        loggedOk = false;
        loggedFail = false;
        GlStateManager._bindTexture(0);
    }
}
