/*
 * Renders into an offscreen RGBA texture whose size is the current viewport divided by div, so a
 * pass can be drawn at reduced resolution and later sampled through texId(). begin saves the draw
 * framebuffer binding, viewport and clear color, reallocates the texture and framebuffer when the
 * size changes, then binds and clears them. end puts the saved state back, so it must pair with a
 * begin that returned true.
 */
package ignis.ritesfx.client.render;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

@Environment(EnvType.CLIENT)
public final class HalfResFbo {

 private final int div;

 private int tex = 0;
 private int fbo = 0;
 private int w = 0;
 private int h = 0;

 private int prevFbo = 0;
 private final int[] prevViewport = new int[4];
 private final float[] prevClearColor = new float[4];

 public HalfResFbo(int div) {
  // Clamping to at least 1 keeps the divisions in begin from dividing by zero; a div of 0 or -3
  // behaves as 1.
  this.div = Math.max(1, div);
 }

 public int texId() { return tex; }
 public int width() { return w; }
 public int height() { return h; }
 public int div() { return div; }

 public boolean begin() {
  prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
  GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);
  int vw = prevViewport[2];
  int vh = prevViewport[3];
  // A viewport with zero width or height returns false before anything is bound, though prevFbo
  // and prevViewport have already been overwritten.
  if (vw <= 0 || vh <= 0) return false;

  GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, prevClearColor);

  // A 1920x1080 viewport with div 2 asks for 960x540; the max keeps tiny viewports at one texel,
  // e.g. width 3 with div 4 gives 1.
  ensure(Math.max(1, vw / div), Math.max(1, vh / div));

  GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
  GL11.glViewport(0, 0, w, h);
  // Clearing to transparent black means texels not drawn this pass carry zero alpha instead of the
  // previous frame's content.
  GL11.glClearColor(0f, 0f, 0f, 0f);
  GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
  return true;
 }

 public void end() {
  GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
  GL11.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
  GL11.glClearColor(prevClearColor[0], prevClearColor[1], prevClearColor[2], prevClearColor[3]);
 }

 private void ensure(int width, int height) {
  // Only first use or a size change reallocates, and the old texture and framebuffer are deleted
  // together first.
  if (tex != 0 && w == width && h == height) return;
  if (tex != 0) {
   GL11.glDeleteTextures(tex);
   GL30.glDeleteFramebuffers(fbo);
  }
  tex = GL11.glGenTextures();
  GlStateManager._bindTexture(tex);
  GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
  GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
  GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
  GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
  GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
  GlStateManager._bindTexture(0);

  fbo = GL30.glGenFramebuffers();
  GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
  GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
    GL11.GL_TEXTURE_2D, tex, 0);
  w = width;
  h = height;
 }

 /**
  * Resets w and h as well, so the next begin allocates from scratch.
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
  h = 0;
  w = 0;
 }
}
