/*
 * Draws a 1024x1024 pattern texture for one rite circle by running a fullscreen fragment shader
 * into an offscreen framebuffer, then regenerating its mipmaps. The shader program and rune atlas
 * are static and shared by all instances, each loaded once with a failure flag that stops retries;
 * the texture and framebuffer belong to the instance. update ties these together: it ensures
 * shader and resources, applies the redraw throttle, feeds the circle's state in as uniforms, and
 * saves and restores the framebuffer binding and viewport around the draw.
 */
package ignis.ritesfx.client.render;

import com.mojang.blaze3d.platform.GlStateManager;

import ignis.ritesfx.VotiveRitesFx;
import ignis.ritesfx.client.RiteCircleState;

import java.io.InputStream;
import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

@Environment(EnvType.CLIENT)
public final class PatternMap {

 /**
  * Width and height of the texture, the viewport used to fill it and the uMapRes uniform.
  */
 public static final int SIZE = 1024;

 public static final float MIN_HALF = 13.0f;

 private static ShaderProgram shader;
 /**
  * Latched when loading fails; only destroyShader clears it.
  */
 private static boolean shaderFailed = false;

 private static int runeTex = 0;
 private static boolean runeTexFailed = false;

 private static final class_2960 RUNE_ATLAS =
   class_2960.method_60655("votiveritesfx", "textures/runes.png");

 private int tex = 0;
 private int fbo = 0;

 private int tick = 0;
 /**
  * False until the first completed draw, so the first update draws regardless of the throttle.
  */
 private boolean everDrawn = false;

 private final int[] prevViewport = new int[4];
 /**
  * Reused buffer for the circle's ring radii; its length of 3 matches the uRings clamp below.
  */
 private final float[] ringRadii = new float[3];

 public int texId() { return tex; }

 public static boolean ensureShader() {
  if (shaderFailed) return false;
  if (shader != null) return true;
  shader = ShaderProgram.load(
    "assets/votiveritesfx/shaders/fullscreen.vsh",
    "assets/votiveritesfx/shaders/pattern_map.fsh",
    "in_vertex");
  if (shader == null) {
   VotiveRitesFx.LOGGER.error("[RitesFX] pattern_map не собрался — карта узора отключена");
   shaderFailed = true;
   return false;
  }
  return true;
 }

 public boolean update(RiteCircleState.Circle c,
                       float time, float mapHalf, int every) {
  if (!ensureShader() || shader == null) return false;
  ensureResources();
  if (tex == 0) return false;

  // With every = 3 the first update draws, then tick 1 and 2 are skipped (returning true so the
  // previous texture stays in use) and tick 3 draws. An every of 1 or less draws on each call.
  if (everDrawn && every > 1) {
   tick++;
   if (tick % every != 0) return true;
  }

  int prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
  GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);

  GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
  GL11.glViewport(0, 0, SIZE, SIZE);
  // Depth test and blending are off so the quad's output replaces the texture contents instead of
  // blending with them; both are left disabled on return.
  GL11.glDisable(GL11.GL_DEPTH_TEST);
  GL11.glDisable(GL11.GL_BLEND);

  c.fillRingRadii(ringRadii);

  shader.use();
  shader.setVec2("uMapRes", SIZE, SIZE);
  shader.setFloat("uMapHalf", mapHalf);
  shader.setFloat("uTime", time);
  shader.setFloat("uReson", c.resonance());
  shader.setInt("uFigure", c.figure());
  shader.setInt("uRings", Math.min(3, c.ringCount()));
  shader.setFloatArray("uRingRadii", ringRadii);
  shader.setInt("uPhase", c.phase());
  shader.setFloat("uPhaseT", c.phaseSeconds());
  shader.setFloat("uDraw", c.draw());
  shader.setFloat("uSeq", c.seq());

  // If the atlas cannot be loaded the rune count drops to 0 and the shader receives no runes.
  int runes = ensureRuneAtlas() ? c.runeCount() : 0;
  shader.setInt("uRuneCount", runes);
  shader.setVec4Array("uRunes", c.runeXZ(), runes);
  if (runes > 0) {
   // The atlas goes on unit 1 and the active unit is switched straight back to 0, which later
   // binds here expect.
   GlStateManager._activeTexture(GL13.GL_TEXTURE1);
   GlStateManager._bindTexture(runeTex);
   shader.setInt("uRuneTex", 1);
   GlStateManager._activeTexture(GL13.GL_TEXTURE0);
  }

  FullscreenQuad.draw();

  GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
  GL11.glViewport(prevViewport[0], prevViewport[1],
                  prevViewport[2], prevViewport[3]);

  // Mipmaps are rebuilt after each real draw because the minification filter reads them; skipped
  // frames keep the previous levels.
  GlStateManager._activeTexture(GL13.GL_TEXTURE0);
  GlStateManager._bindTexture(tex);
  GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
  GlStateManager._bindTexture(0);
  if (runes > 0) {
   GlStateManager._activeTexture(GL13.GL_TEXTURE1);
   GlStateManager._bindTexture(0);
   GlStateManager._activeTexture(GL13.GL_TEXTURE0);
  }

  everDrawn = true;
  return true;
 }

 private void ensureResources() {
  // Allocated once, since the size is fixed at SIZE and never needs resizing.
  if (tex != 0) return;

  tex = GL11.glGenTextures();
  GlStateManager._bindTexture(tex);
  GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
    SIZE, SIZE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
  GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
    GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
  GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
    GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
  GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
    GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
  GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
    GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
  GlStateManager._bindTexture(0);

  // The previous draw framebuffer is rebound after attaching, so creating resources does not
  // change the caller's target.
  int prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
  fbo = GL30.glGenFramebuffers();
  GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
  GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
    GL11.GL_TEXTURE_2D, tex, 0);
  GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
 }

 private static boolean ensureRuneAtlas() {
  if (runeTexFailed) return false;
  if (runeTex != 0) return true;
  // A missing resource makes orElseThrow throw; that and any decode or GL-side exception reach the
  // catch below, which latches runeTexFailed.
  try (InputStream in = class_310.method_1551().method_1478()
      .method_14486(RUNE_ATLAS).orElseThrow().method_14482()) {
   class_1011 img = class_1011.method_4309(in);
   runeTex = GL11.glGenTextures();
   GlStateManager._activeTexture(GL13.GL_TEXTURE0);
   GlStateManager._bindTexture(runeTex);
   GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
     GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
   GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
     GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
   GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
     GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
   GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
     GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
   // Rows are uploaded tightly packed; the alignment is set to 1 and left at that value.
   GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
   // Four bytes per texel: a 256x128 atlas needs 131072 bytes.
   ByteBuffer buf = BufferUtils.createByteBuffer(img.method_4307() * img.method_4323() * 4);
   for (int y = 0; y < img.method_4323(); y++) {
    for (int x = 0; x < img.method_4307(); x++) {
     int abgr = img.method_4315(x, y);

     // ABGR int -> RGBA bytes
     buf.put((byte) (abgr & 0xFF));
     buf.put((byte) ((abgr >> 8) & 0xFF));
     buf.put((byte) ((abgr >> 16) & 0xFF));
     buf.put((byte) ((abgr >>> 24) & 0xFF));
    }
   }
   // flip sets the limit to the bytes written and the position to 0, so glTexImage2D reads the
   // whole image from the start.
   buf.flip();
   GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
     img.method_4307(), img.method_4323(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
   GlStateManager._bindTexture(0);
   img.close();
   VotiveRitesFx.LOGGER.info("[RitesFX] атлас рун загружен: {}x{}",
     img.method_4307(), img.method_4323());
   return true;
  } catch (Exception e) {
   VotiveRitesFx.LOGGER.error(
     "[RitesFX] атлас рун не загружен — знаки не будут рисоваться: {}", e.toString());
   runeTexFailed = true;
   return false;
  }
 }

 /**
  * Frees only this instance's texture and framebuffer and resets the throttle; the shared shader
  * and rune atlas stay loaded.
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
  everDrawn = false;
  tick = 0;
 }

 /**
  * Also clears shaderFailed, so the next ensureShader tries loading again; the rune atlas is
  * untouched.
  */
 static void destroyShader() {
  if (shader != null) {
   shader.destroy();
   shader = null;
  }
  shaderFailed = false;
 }
}
