/*
 * Keeps one vertex array and buffer in static fields shared by every caller, so whatever shader
 * the caller has bound runs once for each pixel of the viewport. Both methods need the GL context
 * to be current on the calling thread.
 */
package ignis.ritesfx.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Квад на весь вьюпорт в собственном vertex array: атрибут 0 ({@code in_vertex}), углы -1..1.
 * Собирается при первом draw(); после destroy() следующий draw() собирает его заново.
 */
@Environment(EnvType.CLIENT)
public final class FullscreenQuad {

    private FullscreenQuad() {}

    private static int vao = 0;
    private static int vbo = 0;

    public static void draw() {
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            // The corners are in strip order: bottom-left, bottom-right, top-left, top-right. The
            // strip's triangles (0,1,2) and (1,2,3) cover the square with no gap.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[] {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f}, GL15.GL_STATIC_DRAW);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
            // The attribute keeps this buffer, captured at glVertexAttribPointer, so unbinding the
            // array buffer does not detach it from the vertex array.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
    }

    public static void destroy() {
        if (vao != 0) {
            GL30.glDeleteVertexArrays(vao);
            GL15.glDeleteBuffers(vbo);
            // A zero vao is what makes the next draw() build the quad again.
            vao = 0;
            vbo = 0;
        }
    }
}
