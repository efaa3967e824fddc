/*
 * Draws ritual circles as a screen-space effect: a pattern on the ground plus fog above it, both
 * made by a fullscreen shader that reads the scene depth. Per frame, captureDepth grabs the
 * matrices, camera and time, captures depth and compiles shaders step by step. Then
 * captureEntityDepth captures depth with entities and notes the bound color texture.
 * renderGroundInsidePipeline may draw the ground into the pack's world buffer, and renderPostIris
 * draws any undrawn ground, then the air and fog over the frame. The static flags frameReady,
 * entitiesReady, groundDrawn and drawing carry that order between the calls, and draw saves and
 * restores the GL state it touches.
 */
package ignis.ritesfx.client.render;

import com.mojang.blaze3d.platform.GlStateManager;

import ignis.ritesfx.VotiveRitesFx;
import ignis.ritesfx.client.RiteCircleState;
import ignis.ritesfx.client.RiteClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5365;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_COLOR_CLEAR_VALUE;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_BOX;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_TEST;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.GL_ZERO;
import static org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;

/**
 * Отрисовка ритуальных кругов: узор на земле и туман над ними, полноэкранным шейдером по глубине сцены.
 */
@Environment(EnvType.CLIENT)
public final class CircleRenderer {

    /**
     * Holds only static members; the private constructor prevents instances.
     */
    private CircleRenderer() {}

    /**
     * Cap on circles per pass; when more qualify, draw sorts by squared distance and keeps the
     * nearest four.
     */
    private static final int MAX_CIRCLES = 4;
    /**
     * Distance in blocks within which circles count; compared as squares (128 * 128 = 16384), and
     * fadeOf fades over its last 32 blocks.
     */
    private static final double GROUND_RANGE = 128;
    /** Дальность тумана от камеры, блоки. */
    private static final double FOG_RANGE = 44;

    /**
     * Fog march step counts sent as uSteps, indexed by quality(): 0 gives 14, 1 gives 24, 2 gives
     * 40.
     */
    private static final int[] FOG_STEPS = {14, 24, 40};
    /** Карта узора обновляется каждый N-й кадр, по качеству графики. */
    private static final int[] MAP_EVERY = {3, 2, 1};

    /**
     * Scene depth captured in captureDepth; always bound to texture unit 1.
     */
    private static final SceneDepth DEPTH = new SceneDepth();
    /**
     * Depth captured after entities or taken from the pack; bound to unit 3 when usable, otherwise
     * DEPTH is bound there instead.
     */
    private static final SceneDepth DEPTH_ENTITIES = new SceneDepth();
    /** Значение uThinY, когда есть глубина сущностей. */
    private static final float THIN_OCCLUDER_Y = 0.12f;

    /** Свойство votiveritesfx.groundInside=false отключает рисование узора внутри конвейера пака. */
    private static final boolean GROUND_INSIDE_PIPELINE = !"false"
            .equals(System.getProperty("votiveritesfx.groundInside"));
    /**
     * Offscreen target for fog pass 1; its width and height are the fw and fh that drawFog scales
     * scissor boxes into.
     */
    private static final HalfResFbo FOG = new HalfResFbo(2);

    /**
     * Scratch arrays reused every frame so draw and screenRect allocate nothing; being shared
     * statics, they rely on the drawing flag to block nested draws.
     */
    private static final int viewport4[] = new int[4];
    private static final int scissorBox[] = new int[4];
    private static final float clearColor4[] = new float[4];
    private static final int rect[] = new int[4];
    private static final int fogRect[] = new int[4];
    private static final Vector4f corner = new Vector4f();
    /**
     * Filled by fillRingRadii per circle; its three slots match the cap of 3 on uRings.
     */
    private static final float ringRadii[] = new float[3];

    /**
     * Снимает глубину сцены и готовит кадр, если рядом есть круги.
     */
    public static void captureDepth(WorldRenderContext ctx) {
        // When grab fails, the method returns before any depth capture, so frameReady keeps
        // whatever value it had.
        if (!grab(ctx)) return;

        // With no circle within 128 blocks, all pattern maps are freed so their textures are not
        // held while the player is far away.
        if (!anyInGroundRange()) {
            // Вне дальности: кадр не готов, карты узоров освобождаем.
            frameReady = false;
            if (!MAPS.isEmpty()) {
                for (PatternMap m : MAPS.values()) m.destroy();
                MAPS.clear();
            }
            return;
        }

        // frameReady follows the capture result; both draw paths need it, and renderPostIris
        // clears it, so one capture feeds one post pass.
        frameReady = DEPTH.capture();
        // Reset so that renderPostIris draws the ground over the frame unless
        // renderGroundInsidePipeline succeeds in between.
        groundDrawn = false;
        // Each call advances warmup one stage, so the two shaders compile on two separate frames.
        warmup();
    }

    /**
     * Снимает глубину вместе с сущностями и запоминает цветовую текстуру текущего буфера.
     */
    public static void captureEntityDepth(WorldRenderContext ctx) {
        // The && skips capturing entity depth when captureDepth did not prepare this frame.
        entitiesReady = frameReady && DEPTH_ENTITIES.capture();
        // Color texture of whatever framebuffer is bound right now; renderGroundInsidePipeline
        // falls back to it when its own lookup gives 0.
        worldColorTex = SceneDepth.findColorTexture(GL11.glGetInteger(GL_FRAMEBUFFER_BINDING));
    }

    /**
     * Глубина без прозрачных слоёв, которую отдаёт шейдерпак, если она есть.
     */
    private static boolean entityDepthFromPack() {
        // A null result means the pack offers no such depth; otherwise its three values go
        // straight to captureTexture.
        int[] d = IrisCompat.depthNoTranslucents();
        // A true result makes both draw paths use entity depth regardless of entitiesReady.
        return d != null && DEPTH_ENTITIES.captureTexture(d[0], d[1], d[2]);
    }

    private static boolean anyInGroundRange() {
        // Squared distances avoid a square root per circle.
        for (RiteCircleState.Circle c : RiteCircleState.circles()) if (dist2(c) <= GROUND_RANGE * GROUND_RANGE) return true;
        return false;
    }

    /**
     * Returns false, changing no state, when the context has no projection, or has neither a
     * position matrix nor a matrix stack.
     */
    private static boolean grab(WorldRenderContext ctx) {
        Matrix4f proj = ctx.projectionMatrix(), view = ctx.positionMatrix();
        if (proj == null) return false;
        if (view == null) {
            class_4587 stack = ctx.matrixStack();
            if (stack == null) return false;
            // Fallback view: the position matrix of the stack's top entry.
            view = stack.method_23760().method_23761();
        }
        // vpMatrix = projection * view; screenRect projects box corners with it, and its inverse
        // goes to the shader as uInvVP.
        vpMatrix.set(proj).mul(view);
        vpMatrix.invert(invVpMatrix);

        class_243 cam = ctx.camera().method_19326();
        camX = cam.field_1352;
        camY = cam.field_1351;
        camZ = cam.field_1350;
        class_310 mc = class_310.method_1551();
        // Reference comparison: only the camera that is the same object as
        // mc.field_1773.method_19418() counts as the outer pass, and both draw paths refuse to
        // draw otherwise.
        outerPass = mc.field_1773 != null && ctx.camera() == mc.field_1773.method_19418();
        matricesReady = true;
        // Time advances once per successful grab, that is once per captureDepth call.
        advanceTime();
        return true;
    }

    /** Время анимации: шаг кадра не больше 0.1 с, сброс после 100000 с. */
    private static void advanceTime() {
        long now = RiteClock.nanos();
        // When lastNanos is 0 (first frame or after destroy), only the timestamp is recorded and
        // time does not move.
        if (lastNanos != 0L) {
            float dt = (now - lastNanos) / 1e9f;
            // Non-positive steps are ignored and long stalls clamp: a 2 s pause adds just 0.1 s.
            if (dt > 0f) time += Math.min(dt, 0.1f);
        }
        lastNanos = now;
        // Animation time jumps back to 0 once it passes 100000 s.
        if (time > 100000f) time = 0f;
    }

    /**
     * matricesReady is set by grab and cleared only by destroy; outerPass is recomputed each grab;
     * frameReady and entitiesReady are consumed by renderPostIris; groundDrawn records a
     * successful inside-pipeline draw.
     */
    private static boolean matricesReady, outerPass, frameReady, entitiesReady, groundDrawn;

    /** Цветовая текстура буфера, привязанного после отрисовки сущностей. */
    private static int worldColorTex;

    /**
     * One-shot log flags; destroy does not reset them, so each message appears once per run.
     */
    private static boolean loggedInside, loggedOverFrame, loggedMainTarget;

    /**
     * Set around draw calls; drawGround and renderPostIris return at once while it is true, so
     * draw never nests.
     */
    private static boolean drawing;

    /** Что именно сейчас рисуем: узор на земле или воздух поверх, это два разных прогона. */
    @Environment(EnvType.CLIENT)
    private enum Stage { GROUND, AIR }

    /**
     * Рисует узор на земле внутри конвейера шейдерпака, до composite.
     */
    public static void renderGroundInsidePipeline() {
        // Reads the property once at class load; the default, with the property unset, is enabled.
        if (!GROUND_INSIDE_PIPELINE) return;
        int here = SceneDepth.findColorTexture(GL11.glGetInteger(GL_FRAMEBUFFER_BINDING));
        // Prefers the color texture of the currently bound framebuffer; 0 means none was found, so
        // the texture noted after entities is used instead.
        int target = here != 0 ? here : worldColorTex;
        if (!loggedInside) {
            loggedInside = true;
            VotiveRitesFx.LOGGER.info("[RitesFx] Миксин до composite сработал. "
                    + "Буфер мира: здесь {}, снят после сущностей {} — узор идёт в {}.", here, worldColorTex, target);
        }
        // True only when drawGround actually drew; false leaves the ground to renderPostIris.
        groundDrawn = drawGround(target);
    }

    private static boolean drawGround(int colorTex) {
        // Same gates as renderPostIris, but frameReady is only read here, not consumed, so the
        // post pass still runs afterwards.
        if (drawing || !outerPass || !matricesReady || sceneFailed) return false;
        if (!frameReady) return false;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.method_1522() == null) return false;
        if (!DEPTH.isReady()) return false;

        // Нет текстуры или для неё нет буфера, в который можно писать: узор нарисуется поверх кадра.
        if (colorTex == 0 || WorldColorTarget.fboFor(colorTex) == 0) return false;

        // Основной буфер Minecraft: узор нарисуется позже, поверх кадра.
        if (colorTex == mc.method_1522().method_30277()) {
            if (!loggedMainTarget) {
                loggedMainTarget = true;
                VotiveRitesFx.LOGGER.info("[RitesFx] Буфер мира — main Minecraft ({}), не гбуфер пака: узор поверх кадра.", colorTex);
            }
            return false;
        }

        // The flag is cleared in finally, so an exception in draw does not leave later passes
        // blocked.
        drawing = true;
        try {
            boolean withEntities = entitiesReady && DEPTH_ENTITIES.isReady();
            // Unlike renderPostIris, this path leaves entitiesReady set, so the post pass can
            // still use that depth.
            if (entityDepthFromPack()) withEntities = true;
            // A nonzero colorTex with Stage.GROUND makes draw bind the framebuffer
            // WorldColorTarget finds for it.
            draw(mc, withEntities, Stage.GROUND, colorTex);
            return true;
        } finally {
            drawing = false;
        }
    }

    /** Рисует воздух (и узор на земле, если он не попал в конвейер пака) поверх кадра. */
    public static void renderPostIris() {
        if (drawing) return;
        if (!outerPass || !matricesReady || sceneFailed) return;

        if (!frameReady) return;
        // Consumed before the remaining checks, so if one of them fails, nothing is drawn until
        // the next captureDepth.
        frameReady = false;

        boolean withEntities = entitiesReady && DEPTH_ENTITIES.isReady();
        if (entityDepthFromPack()) withEntities = true;
        // Cleared so a stale entity depth is not reused on a frame where captureEntityDepth does
        // not run.
        entitiesReady = false;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.method_1522() == null) return;
        if (!DEPTH.isReady()) return;

        drawing = true;
        try {
            // colorTex 0 makes draw target the main buffer, so the ground lands over the finished
            // frame.
            if (!groundDrawn) {
                draw(mc, withEntities, Stage.GROUND, 0);
                if (!loggedOverFrame) {
                    loggedOverFrame = true;
                    VotiveRitesFx.LOGGER.info("[RitesFx] Узор рисуется поверх кадра (внутрь конвейера пака не попал) — TAA его не сгладит.");
                }
            }
            // Air is drawn after the ground so its fog composites over the pattern.
            draw(mc, withEntities, Stage.AIR, 0);
        } finally {
            drawing = false;
        }
    }

    // ── сцена ─────────────────────────────────────────────────────────────────

    private static ShaderProgram scene;
    /**
     * Latched after a failed compile, disabling every draw until destroy clears it.
     */
    private static boolean sceneFailed;
    /**
     * 0 compiles the scene shader, 1 the pattern map shader, and 2 or more does nothing; destroy
     * does not reset it, so later compiles happen lazily in draw.
     */
    private static int warmStage;

    /**
     * Returns the cached program, loads it once on first use, or reports a latched failure without
     * retrying.
     */
    private static boolean ensureScene() {
        if (sceneFailed) return false;
        if (scene != null) return true;
        scene = ShaderProgram.load(
                "assets/votiveritesfx/shaders/fullscreen.vsh",
                "assets/votiveritesfx/shaders/circle_scene.fsh",
                "in_vertex");
        if (scene == null) {
            VotiveRitesFx.LOGGER.error("[RitesFX] circle_scene не собрался — эффект круга отключён");
            sceneFailed = true;
            return false;
        }
        return true;
    }

    /** Компилирует шейдеры по одному за кадр. */
    private static void warmup() {
        switch (warmStage) {
            // The result is ignored here; a failure is remembered in sceneFailed.
            case 0 -> { ensureScene(); warmStage = 1; }
            case 1 -> { PatternMap.ensureShader(); warmStage = 2; }
            default -> { }
        }
    }

    // ── цикл ──────────────────────────────────────────────────────────────────

    private static final Matrix4f vpMatrix = new Matrix4f();
    /**
     * Inverse of vpMatrix, sent as uInvVP so the shader can map clip coordinates back through view
     * and projection.
     */
    private static final Matrix4f invVpMatrix = new Matrix4f();
    /**
     * Rebuilt at the start of each draw call; drawFog iterates the same list.
     */
    private static final List<RiteCircleState.Circle> VISIBLE = new ArrayList<>();
    /**
     * One pattern map per circle id: created in the GROUND stage, freed by evictMaps once the
     * circle drops out of VISIBLE, and all freed when out of range or in destroy.
     */
    private static final Map<UUID, PatternMap> MAPS = new HashMap<>();

    /**
     * Camera position from grab; circle offsets, uRo and dist2 are all taken relative to it.
     */
    private static double camX, camY, camZ;
    private static float time;
    /** Время предыдущего кадра, нс. */
    private static long lastNanos;
    private static boolean loggedPipeline;

    /**
     * Filters and caps the circles, refreshes pattern maps on the ground stage, binds the target,
     * and draws each circle through a scissor box. The AIR stage adds fog. GL state saved first is
     * restored in finally.
     */
    private static void draw(class_310 mc, boolean withEntities, Stage stage, int colorTex) {
        VISIBLE.clear();
        for (RiteCircleState.Circle c : RiteCircleState.circles()) {
            float[] rr = c.ringRadii();
            // Circles without ring radii are never drawn.
            if (rr == null || rr.length == 0) continue;
            if (dist2(c) > GROUND_RANGE * GROUND_RANGE) continue;
            VISIBLE.add(c);
        }
        // Оставляем MAX_CIRCLES ближайших кругов.
        if (VISIBLE.size() > MAX_CIRCLES) {
            // Sorting runs only above the cap: with 6 candidates, the 4 nearest stay and the last
            // 2 are cut.
            VISIBLE.sort(Comparator.comparingDouble(CircleRenderer::dist2));
            VISIBLE.subList(MAX_CIRCLES, VISIBLE.size()).clear();
        }

        // Eviction runs before the empty check, so maps of circles that left the list are freed
        // even when nothing is left to draw.
        evictMaps();
        if (VISIBLE.isEmpty()) return;
        if (!ensureScene()) return;

        if (!loggedPipeline) {
            loggedPipeline = true;
            boolean iris = false;
            // Any Throwable from the compatibility check is swallowed and logged as false.
            try { iris = IrisCompat.areShadersActive(); } catch (Throwable ignored) { }
            VotiveRitesFx.LOGGER.info("[RitesFX] Узор — внутрь конвейера пака, воздух — в пост-фазе GameRenderer. Iris shaders: {}", iris);
        }

        int q = quality();
        int steps = FOG_STEPS[q];
        int mapEvery = MAP_EVERY[q];

        // Everything changed below is captured first so finally can put it back.
        int prevProgram = GL11.glGetInteger(GL_CURRENT_PROGRAM);
        int prevFbo = GL11.glGetInteger(GL_FRAMEBUFFER_BINDING);
        boolean prevDepthTest = GL11.glIsEnabled(GL_DEPTH_TEST);
        boolean prevBlend = GL11.glIsEnabled(GL_BLEND);
        boolean prevCull = GL11.glIsEnabled(GL_CULL_FACE);
        boolean prevScissor = GL11.glIsEnabled(GL_SCISSOR_TEST);
        boolean prevDepthMask = GL11.glGetBoolean(GL_DEPTH_WRITEMASK);
        int prevSrcRgb = GL11.glGetInteger(GL_BLEND_SRC_RGB);
        int prevDstRgb = GL11.glGetInteger(GL_BLEND_DST_RGB);
        int prevSrcAlpha = GL11.glGetInteger(GL_BLEND_SRC_ALPHA);
        int prevDstAlpha = GL11.glGetInteger(GL_BLEND_DST_ALPHA);
        int prevActiveTex = GL11.glGetInteger(GL_ACTIVE_TEXTURE);
        GL11.glGetIntegerv(GL_SCISSOR_BOX, scissorBox);
        GL11.glGetFloatv(GL_COLOR_CLEAR_VALUE, clearColor4);
        GL11.glGetIntegerv(GL_VIEWPORT, viewport4);
        // Copied out because viewport4 is overwritten below with the target's viewport.
        int savedViewportX = viewport4[0], savedViewportY = viewport4[1];
        int savedViewportW = viewport4[2], savedViewportH = viewport4[3];
        try {
            GL11.glDisable(GL_SCISSOR_TEST);

            if (stage == Stage.GROUND) {
                for (RiteCircleState.Circle c : VISIBLE) {
                    // Maps are created only here, so in the AIR stage a circle that never had a
                    // ground pass has no map and is skipped.
                    PatternMap map = MAPS.computeIfAbsent(c.id(), id -> new PatternMap());
                    // Пока круг прорисовывается, карту обновляем каждый кадр.
                    int every = c.draw() < 1f ? 1 : mapEvery;
                    map.update(c, time, mapHalf(c), every);
                }
            }

            // Узор на земле пишется в буфер мира пака, если он есть; иначе в основной буфер.
            int worldFbo = stage == Stage.GROUND ? WorldColorTarget.fboFor(colorTex) : 0;
            if (worldFbo != 0) {
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, worldFbo);
            } else {
                mc.method_1522().method_1235(false);
            }
            // Re-read after binding, so vw and vh describe the viewport that is in place for the
            // target.
            GL11.glGetIntegerv(GL_VIEWPORT, viewport4);
            int vx = viewport4[0], vy = viewport4[1], vw = viewport4[2], vh = viewport4[3];
            // A zero-size viewport aborts the pass; finally still restores state.
            if (vw <= 0 || vh <= 0) return;

            // Depth test and depth writes are off; the shader gets scene depth as textures on
            // units 1 and 3 instead.
            GL11.glDisable(GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL_CULL_FACE);
            GL11.glEnable(GL_BLEND);

            scene.use();
            scene.setMatrix4("uInvVP", invVpMatrix);
            scene.setFloat("uTime", time);
            scene.setInt("uSteps", steps);
            // Units: 0 pattern map, 1 scene depth, 2 fog source, 3 entity depth.
            scene.setInt("uMap", 0);
            scene.setInt("uDepth", 1);
            scene.setInt("uSrc", 2);
            scene.setInt("uDepthEnt", 3);
            bindTex(1, DEPTH.texId());
            bindTex(3, withEntities ? DEPTH_ENTITIES.texId() : DEPTH.texId());
            // Without entity depth, uThinY gets -1e9 instead of 0.12.
            scene.setFloat("uThinY", withEntities ? THIN_OCCLUDER_Y : -1.0e9f);
            // Clamped to 1 so an unsized depth texture does not divide by zero.
            int dw = Math.max(DEPTH.width(), 1), dh = Math.max(DEPTH.height(), 1);
            scene.setVec2("uDepthTexel", 1f / dw, 1f / dh);

            // Аддитивно по цвету, альфа цели не меняется.
            GL14.glBlendFuncSeparate(GL_ONE, GL_ONE, GL_ZERO, GL_ONE);

            // uPass values in use: 0 ground, 3 air, 1 fog into the offscreen buffer, 2 fog
            // composite.
            scene.setInt("uPass", stage == Stage.GROUND ? 0 : 3);
            scene.setVec2("uRes", vw, vh);

            // Каждый круг рисуется только в своём экранном боксе.
            GL11.glEnable(GL_SCISSOR_TEST);
            for (RiteCircleState.Circle c : VISIBLE) {
                PatternMap map = MAPS.get(c.id());
                if (map == null || map.texId() == 0) continue;

                float outer = outerRadius(c);
                float half = mapHalf(c);

                // Horizontal box radius: for outer 20 and half 23, rad = max(23, 31) + 1 = 32.
                float rad = Math.max(half, outer + 11f) + 1f;
                float lo = -1.5f;
                // Vertical box: with resonance 0, fog height 3.2 lifts to 5.5, so hi = 7.0; with
                // resonance 2, height 7.2 gives hi = 8.7.
                float hi = Math.max(fogHeightOf(c), 5.5f) + 1.5f;

                // Off-screen circles are skipped here, though their maps were still updated above.
                if (!screenRect(c, rad, lo, hi, vx, vy, vw, vh, rect)) continue;
                GL11.glScissor(rect[0], rect[1], rect[2], rect[3]);

                bindTex(0, map.texId());
                setCircleUniforms(c, half);
                // The quad covers the screen but the scissor limits fragments to the circle's box.
                FullscreenQuad.draw();
            }
            GL11.glDisable(GL_SCISSOR_TEST);

            // Fog follows with the scene program still bound and the stage's target still current.
            if (stage == Stage.AIR) drawFog(vx, vy, vw, vh);
        } finally {
            // Возвращаем состояние GL, которое было до отрисовки.
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, prevFbo);
            GL11.glViewport(savedViewportX, savedViewportY, savedViewportW, savedViewportH);
            GL11.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            if (prevScissor) GL11.glEnable(GL_SCISSOR_TEST);
            else GL11.glDisable(GL_SCISSOR_TEST);
            if (prevDepthTest) GL11.glEnable(GL_DEPTH_TEST);
            else GL11.glDisable(GL_DEPTH_TEST);
            if (prevBlend) GL11.glEnable(GL_BLEND);
            else GL11.glDisable(GL_BLEND);
            if (prevCull) GL11.glEnable(GL_CULL_FACE);
            else GL11.glDisable(GL_CULL_FACE);
            GL11.glDepthMask(prevDepthMask);
            GL14.glBlendFuncSeparate(prevSrcRgb, prevDstRgb, prevSrcAlpha, prevDstAlpha);
            GL11.glClearColor(clearColor4[0], clearColor4[1], clearColor4[2], clearColor4[3]);
            // Units 3 to 0 are unbound, then the saved active unit is restored, because bindTex
            // leaves its own unit active.
            bindTex(3, 0);
            bindTex(2, 0);
            bindTex(1, 0);
            bindTex(0, 0);
            GlStateManager._activeTexture(prevActiveTex);
            GL30.glBindVertexArray(0);
            GL20.glUseProgram(prevProgram);
            // Called last, after the saved program is back in use.
            class_286.method_43436();
        }
    }

    /**
     * Renders each circle within 44 blocks into the offscreen fog buffer through a scissor box,
     * while growing a union box in viewport pixels. It then composites that buffer over the frame
     * inside the union box with pass 2. Nothing is composited if no circle was drawn.
     */
    private static void drawFog(int vx, int vy, int vw, int vh) {
        boolean inFogRange = false;
        for (RiteCircleState.Circle c : VISIBLE) if (dist2(c) <= FOG_RANGE * FOG_RANGE) { inFogRange = true; break; }
        if (!inFogRange) return;
        // If begin fails, fog is skipped for this frame.
        if (!FOG.begin()) return;

        int fw = FOG.width(), fh = FOG.height();
        boolean any = false;
        // Union box starts inverted; it is used only when at least one circle was drawn, which any
        // tracks.
        int ux0 = Integer.MAX_VALUE, uy0 = Integer.MAX_VALUE, ux1 = Integer.MIN_VALUE, uy1 = Integer.MIN_VALUE;

        scene.setInt("uPass", 1);
        scene.setVec2("uRes", fw, fh);
        // Premultiplied over blending, so fog from overlapping circles stacks in the buffer.
        GL14.glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL_SCISSOR_TEST);

        for (RiteCircleState.Circle c : VISIBLE) {
            if (dist2(c) > FOG_RANGE * FOG_RANGE) continue;
            PatternMap map = MAPS.get(c.id());
            if (map == null || map.texId() == 0) continue;

            float half = mapHalf(c);
            if (!screenRect(c, half + 1f, -1.5f, fogHeightOf(c) + 1.5f, vx, vy, vw, vh, fogRect)) continue;

            ux0 = Math.min(ux0, fogRect[0]);
            uy0 = Math.min(uy0, fogRect[1]);
            ux1 = Math.max(ux1, fogRect[0] + fogRect[2]);
            uy1 = Math.max(uy1, fogRect[1] + fogRect[3]);

            // Тот же бокс в пикселях буфера тумана, с запасом в пиксель.
            int sx = (int) Math.floor((fogRect[0] - vx) * (double) fw / vw) - 1;
            int sy = (int) Math.floor((fogRect[1] - vy) * (double) fh / vh) - 1;
            int sw = (int) Math.ceil(fogRect[2] * (double) fw / vw) + 2;
            int sh = (int) Math.ceil(fogRect[3] * (double) fh / vh) + 2;
            sx = Math.max(0, sx);
            sy = Math.max(0, sy);
            // Clamped to the buffer; a box entirely off its edge ends up with size 0 or less and
            // is skipped.
            sw = Math.min(fw - sx, sw);
            sh = Math.min(fh - sy, sh);
            if (sw <= 0 || sh <= 0) continue;
            GL11.glScissor(sx, sy, sw, sh);

            bindTex(0, map.texId());
            setCircleUniforms(c, half);
            FullscreenQuad.draw();
            any = true;
        }

        GL11.glDisable(GL_SCISSOR_TEST);
        // end is called even when no circle drew, pairing the successful begin.
        FOG.end();
        if (!any) return;

        // Наложение тумана на кадр в общем боксе всех кругов.
        scene.setInt("uPass", 2);
        scene.setVec2("uRes", vw, vh);
        // The fog buffer goes to unit 2, which uSrc names.
        bindTex(2, FOG.texId());
        GL14.glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL_SCISSOR_TEST);
        // Math.max keeps the scissor size at least 1 in each direction.
        GL11.glScissor(ux0, uy0, Math.max(1, ux1 - ux0), Math.max(1, uy1 - uy0));
        FullscreenQuad.draw();
        GL11.glDisable(GL_SCISSOR_TEST);
    }

    // ── uniform'ы ─────────────────────────────────────────────────────────────

    private static void setCircleUniforms(RiteCircleState.Circle c, float half) {
        // Packed 0xRRGGBB, unpacked below: 0xFF8000 gives 1.0, 0.502, 0.0.
        int rgb = c.colorRgb();

        // Fills the shared array; this must happen before setFloatArray sends it.
        c.fillRingRadii(ringRadii);

        // Camera position relative to the circle center.
        scene.setVec3("uRo", (float) (camX - c.x()), (float) (camY - c.y()), (float) (camZ - c.z()));
        scene.setVec3("uColor", ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
        scene.setFloat("uMapHalf", half);
        scene.setFloat("uFade", fadeOf(c));
        scene.setFloat("uReson", c.resonance());
        scene.setInt("uFigure", c.figure());
        // Capped at 3, the size of ringRadii.
        scene.setInt("uRings", Math.min(3, c.ringCount()));
        scene.setFloatArray("uRingRadii", ringRadii);
        scene.setInt("uPhase", c.phase());
        scene.setFloat("uPhaseT", c.phaseSeconds());
        scene.setFloat("uDraw", c.draw());
        scene.setFloat("uSeq", c.seq());
        scene.setFloat("uFog", fogAmountOf(c));
        scene.setFloat("uFogH", fogHeightOf(c));
    }

    /** Плотность тумана растёт с резонансом круга. */
    private static float fogAmountOf(RiteCircleState.Circle c) {
        // Resonance 0 gives 0.35, resonance 1 gives 0.75.
        return 0.35f + 0.4f * c.resonance();
    }

    private static float fogHeightOf(RiteCircleState.Circle c) {
        // Resonance 0 gives 3.2 blocks, resonance 1 gives 5.2.
        return 3.2f + 2.0f * c.resonance();
    }

    /**
     * Largest ring radius; 0 for an empty array or when no radius is positive.
     */
    private static float outerRadius(RiteCircleState.Circle c) {
        float[] rr = c.ringRadii();
        float m = 0f;
        for (float r : rr) if (r > m) m = r;
        return m;
    }

    /** Половина стороны карты узора: внешнее кольцо плюс запас, не меньше 13. */
    private static float mapHalf(RiteCircleState.Circle c) {
        // An outer ring of 20 gives 23 unless PatternMap.MIN_HALF is larger.
        return Math.max(PatternMap.MIN_HALF, outerRadius(c) + 3f);
    }

    private static float fadeOf(RiteCircleState.Circle c) {
        float fade = c.fade();
        // Линейно гасим от 96 блоков до границы дальности.
        double d = Math.sqrt(dist2(c));
        double near = 96.0;
        // At 112 blocks the factor is 1 - 16/32 = 0.5; at 128 or more it is 0.
        if (d > near) fade *= (float) Math.max(0.0, Math.min(1.0, 1.0 - (d - near) / (GROUND_RANGE - near)));
        return fade;
    }

    private static double dist2(RiteCircleState.Circle c) {
        double dx = c.x() - camX, dy = c.y() - camY, dz = c.z() - camZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Проекция бокса круга на экран, в пикселях вьюпорта.
     *
     * @return {@code false}, если бокс целиком вне вьюпорта.
     */
    private static boolean screenRect(RiteCircleState.Circle c, float radXZ, float yLo, float yHi,
            int vx, int vy, int vw, int vh, int[] out) {
        // Corners are built camera-relative, the same offset as uRo, before projecting with
        // vpMatrix.
        float cx = (float) (c.x() - camX), cy = (float) (c.y() - camY), cz = (float) (c.z() - camZ);

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

        // Bits of i pick each corner: bit 0 chooses x, bit 1 chooses y, bit 2 chooses z, giving
        // all 8 corners of the box.
        for (int i = 0; i < 8; i++) {
            corner.set(
                    cx + ((i & 1) == 0 ? -radXZ : radXZ),
                    cy + ((i & 2) == 0 ? yLo : yHi),
                    cz + ((i & 4) == 0 ? -radXZ : radXZ),
                    1f);
            corner.mul(vpMatrix);
            // A corner with w at or below 1e-4 lies at or behind the camera plane, where dividing
            // by w would flip it, so the whole viewport is used instead.
            if (corner.w <= 1.0e-4f) {
                // Угол за камерой: берём весь вьюпорт.
                out[0] = vx;
                out[1] = vy;
                out[2] = vw;
                out[3] = vh;
                return true;
            }
            float nx = corner.x / corner.w, ny = corner.y / corner.w;
            if (nx < minX) minX = nx;
            if (nx > maxX) maxX = nx;
            if (ny < minY) minY = ny;
            if (ny > maxY) maxY = ny;
        }

        // NDC в пиксели вьюпорта, с запасом 2 px.
        int x0 = (int) Math.floor((minX * 0.5f + 0.5f) * vw) + vx - 2;
        int y0 = (int) Math.floor((minY * 0.5f + 0.5f) * vh) + vy - 2;
        int x1 = (int) Math.ceil((maxX * 0.5f + 0.5f) * vw) + vx + 2;
        int y1 = (int) Math.ceil((maxY * 0.5f + 0.5f) * vh) + vy + 2;

        x0 = Math.max(vx, x0);
        y0 = Math.max(vy, y0);
        x1 = Math.min(vx + vw, x1);
        y1 = Math.min(vy + vh, y1);
        // After clamping to the viewport, an empty box means the circle is off-screen.
        if (x1 <= x0 || y1 <= y0) return false;

        out[0] = x0;
        out[1] = y0;
        out[2] = x1 - x0;
        out[3] = y1 - y0;
        return true;
    }

    /** Индекс в FOG_STEPS и MAP_EVERY по режиму графики. */
    private static int quality() {
        try {
            class_310 mc = class_310.method_1551();
            // Any exception in this chain, like any mode other than the two checked, gives index
            // 1.
            class_5365 g = mc.field_1690.method_42534().method_41753();
            // Index 0 means 14 fog steps and a map refresh every 3rd frame; index 2 means 40 steps
            // every frame.
            if (g == class_5365.field_25427) return 0;
            if (g == class_5365.field_25429) return 2;
            return 1;
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Leaves the given unit active; draw restores the saved active unit at the end.
     */
    private static void bindTex(int unit, int texId) {
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(texId);
    }

    /** Освобождает карты кругов, которых нет среди видимых. */
    private static void evictMaps() {
        if (MAPS.isEmpty()) return;
        var it = MAPS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            boolean alive = false;
            // Linear scan of VISIBLE, which holds at most four circles.
            for (RiteCircleState.Circle c : VISIBLE) if (c.id().equals(e.getKey())) { alive = true; break; }
            if (!alive) {
                e.getValue().destroy();
                it.remove();
            }
        }
    }

    /**
     * Frees the maps, shaders, depth textures and offscreen targets and clears per-frame flags;
     * everything is rebuilt lazily on later frames.
     */
    public static void destroy() {
        for (PatternMap m : MAPS.values()) m.destroy();
        MAPS.clear();
        PatternMap.destroyShader();
        if (scene != null) {
            scene.destroy();
            scene = null;
        }
        // Cleared so the next ensureScene tries compiling again.
        sceneFailed = false;
        DEPTH.destroy();
        DEPTH_ENTITIES.destroy();
        WorldColorTarget.destroy();
        FOG.destroy();
        FullscreenQuad.destroy();
        VISIBLE.clear();
        matricesReady = false;
        frameReady = false;
        entitiesReady = false;
        outerPass = false;
        loggedPipeline = false;
        // With lastNanos at 0, the next advanceTime only records a timestamp; the time value
        // itself is kept.
        lastNanos = 0L;
    }
}
