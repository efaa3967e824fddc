package ignis.ritesfx.client.render;

import ignis.ritesfx.VotiveRitesFx;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Обёртка над GLSL-шейдерной программой. Собирает vertex+fragment шейдеры,
 * линкует, кеширует uniform-локации, предоставляет set*-методы.
 * <p>
 * Использование:
 * <pre>{@code
 * ShaderProgram sp = ShaderProgram.load(
 *     "assets/.../shaders/circle.vsh",
 *     "assets/.../shaders/circle.fsh",
 *     "aPos", "aUV"
 * );
 * sp.use();
 * sp.setMatrix4("uModelViewProjection", mvp);
 * sp.setVec4("uColor", r, g, b, a);
 * // draw
 * }</pre>
 */
@Environment(EnvType.CLIENT)
public class ShaderProgram {

    /**
     * Zero means the program was never linked or has been destroyed; isValid() checks this.
     */
    private int programId;
    private final Map<String, Integer> uniformCache = new HashMap<>();

    private ShaderProgram(int programId) {
        this.programId = programId;
    }

    // ── Фабрика ──────────────────────────────────────────────────────────

    /**
     * Загружает шейдерную программу из ресурсов classpath.
     *
     * @param vertPath    путь к .vsh относительно classpath (напр. "assets/votiveritesfx/shaders/circle.vsh")
     * @param fragPath    путь к .fsh
     * @param attribNames имена атрибутов для привязки ДО линковки; индекс в массиве
     *                    становится location: ["aPos", "aUV"] → позиция 0, UV 1
     * @return собранная программа или null при ошибке (ошибка залогирована)
     */
    public static ShaderProgram load(String vertPath, String fragPath, String... attribNames) {
        String vertSrc = loadSource(vertPath);
        String fragSrc = loadSource(fragPath);

        if (vertSrc == null || fragSrc == null) {
            VotiveRitesFx.LOGGER.error("[ShaderProgram] Не прочитаны исходники: vert={} frag={}", vertPath, fragPath);
            return null;
        }

        // Both stages are compiled even if the first one fails, so a single load logs the errors
        // of both.
        int vert = compileShader(GL20.GL_VERTEX_SHADER, "вершинный", vertPath, vertSrc);
        int frag = compileShader(GL20.GL_FRAGMENT_SHADER, "фрагментный", fragPath, fragSrc);

        // Only the shader that did compile is deleted here; a failed one was already deleted in
        // compileShader.
        if (vert == 0 || frag == 0) {
            if (vert != 0) GL20.glDeleteShader(vert);
            if (frag != 0) GL20.glDeleteShader(frag);
            return null;
        }

        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vert);
        GL20.glAttachShader(program, frag);

        // Attribute bindings only take effect at link time, so they must come before
        // glLinkProgram. The array index becomes the location.
        for (int i = 0; i < attribNames.length; i++) {
            GL20.glBindAttribLocation(program, i, attribNames[i]);
        }

        GL20.glLinkProgram(program);
        // The shaders are still attached, so this only flags them for deletion. GL frees them
        // together with the program.
        GL20.glDeleteShader(vert);
        GL20.glDeleteShader(frag);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL20.GL_FALSE) {
            VotiveRitesFx.LOGGER.error("[ShaderProgram] Ошибка линковки (vert={} frag={}): {}",
                    vertPath, fragPath, GL20.glGetProgramInfoLog(program));
            GL20.glDeleteProgram(program);
            return null;
        }

        VotiveRitesFx.LOGGER.info("[ShaderProgram] Собрано: vert={} frag={}", vertPath, fragPath);
        return new ShaderProgram(program);
    }

    // ── Использование ────────────────────────────────────────────────────

    public void use()      { GL20.glUseProgram(programId); }
    public int  id()       { return programId; }
    public boolean isValid() { return programId != 0; }

    // ── Uniform helpers ──────────────────────────────────────────────────

    public int uniform(String name) {
        // A missing uniform is cached as -1 as well, so its warning is logged once per name and
        // not on every frame.
        return uniformCache.computeIfAbsent(name, n -> {
            int loc = GL20.glGetUniformLocation(programId, n);
            if (loc == -1) {
                VotiveRitesFx.LOGGER.warn("[ShaderProgram] Uniform '{}' не найден в программе {}", n, programId);
            }
            return loc;
        });
    }

    public void setMatrix4(String name, Matrix4f mat) {
        int loc = uniform(name);
        if (loc == -1) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(16);
            mat.get(buf);
            // GL reads from position to limit, so the buffer must start at 0 when it is uploaded.
            buf.rewind();
            GL20.glUniformMatrix4fv(loc, false, buf);
        }
    }

    public void setVec4(String name, float x, float y, float z, float w) {
        int loc = uniform(name);
        if (loc != -1) GL20.glUniform4f(loc, x, y, z, w);
    }

    public void setVec3(String name, float x, float y, float z) {
        int loc = uniform(name);
        if (loc != -1) GL20.glUniform3f(loc, x, y, z);
    }

    public void setVec2(String name, float x, float y) {
        int loc = uniform(name);
        if (loc != -1) GL20.glUniform2f(loc, x, y);
    }

    public void setFloat(String name, float v) {
        int loc = uniform(name);
        if (loc != -1) GL20.glUniform1f(loc, v);
    }

    public void setInt(String name, int v) {
        int loc = uniform(name);
        if (loc != -1) GL20.glUniform1i(loc, v);
    }

    /**
     * Заполняет float-массив uniform GLSL (напр. uniform float uLengths[48]).
     */
    public void setFloatArray(String name, float[] values) {
        int loc = uniform(name);
        // An empty array uploads nothing. The buffer is sized to the array, so GL sets exactly
        // values.length elements.
        if (loc == -1 || values.length == 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(values.length);
            buf.put(values);
            // put() moves the position to the end, and without a rewind GL would see zero floats
            // remaining.
            buf.rewind();
            GL20.glUniform1fv(loc, buf);
        }
    }

    /**
     * Заполняет массив {@code vec2[]}-uniform'а (напр. {@code vec2 uNodes[6]}).
     * {@code pairs} — плотно упакованные пары {@code (x, y)}; передаётся не больше
     * {@code count} полных пар, лишние элементы в шейдер не уедут.
     */
    public void setVec2Array(String name, float[] pairs, int count) {
        int loc = uniform(name);
        if (loc == -1 || pairs == null) return;
        // Trailing odd floats are dropped. For example, a length of 7 with count 6 gives n = 3, so
        // 6 floats are sent.
        int n = Math.min(count, pairs.length / 2);
        if (n <= 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(n * 2);
            buf.put(pairs, 0, n * 2);
            buf.rewind();
            GL20.glUniform2fv(loc, buf);
        }
    }

    /**
     * Заполняет массив {@code vec4[]}-uniform'а (напр. {@code vec4 uOverlapBursts[8]}).
     * {@code quads} — плотно упакованные четвёрки; передаётся не больше {@code count} полных четвёрок.
     */
    public void setVec4Array(String name, float[] quads, int count) {
        int loc = uniform(name);
        if (loc == -1 || quads == null) return;
        // For example, a length of 10 with count 8 gives n = 2, so 8 floats are sent and the last
        // 2 are ignored.
        int n = Math.min(count, quads.length / 4);
        if (n <= 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(n * 4);
            buf.put(quads, 0, n * 4);
            buf.rewind();
            GL20.glUniform4fv(loc, buf);
        }
    }

    /** Освобождает GL-программу. */
    public void destroy() {
        // A second call does nothing. The cache is cleared because its locations belonged to the
        // deleted program.
        if (programId != 0) {
            GL20.glDeleteProgram(programId);
            programId = 0;
            uniformCache.clear();
        }
    }

    // ── Внутренние утилиты ───────────────────────────────────────────────

    private static String loadSource(String path) {
        // Class-loader resource names are relative to the root and take no leading slash.
        try (InputStream is = ShaderProgram.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                VotiveRitesFx.LOGGER.error("[ShaderProgram] Ресурс не найден: {}", path);
                return null;
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            VotiveRitesFx.LOGGER.error("[ShaderProgram] Ошибка чтения: {}", path, e);
            return null;
        }
    }

    private static int compileShader(int type, String typeName, String path, String source) {
        int shader = GL20.glCreateShader(type);
        safeShaderSource(shader, source);
        GL20.glCompileShader(shader);

        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL20.GL_FALSE) {
            VotiveRitesFx.LOGGER.error("[ShaderProgram] Не скомпилирован {} шейдер ({}): {}",
                    typeName, path, GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Аналог {@code glShaderSource(int, CharSequence)}: исходник кодируется в UTF-8
     * через {@code MemoryUtil.memUTF8} (вне MemoryStack), со стека берётся только
     * массив указателей; буфер исходника освобождается после загрузки.
     */
    private static void safeShaderSource(int glId, CharSequence source) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The buffer is null-terminated because the length pointer passed below is 0, which
            // makes GL read up to the terminator.
            ByteBuffer sourceBuffer = MemoryUtil.memUTF8(source, true);
            PointerBuffer pointers = stack.mallocPointer(1);
            pointers.put(sourceBuffer);
            GL20C.nglShaderSource(glId, 1, pointers.address0(), 0L);
            // This frees the UTF-8 buffer the pointer array points to. The array itself goes away
            // with the stack frame.
            APIUtil.apiArrayFree(pointers.address0(), 1);
        }
    }
}
