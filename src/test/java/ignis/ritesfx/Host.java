package ignis.ritesfx;

import ignis.ritesfx.net.RiteCirclePayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.UUID;

import launcher.Launcher;
import net.minecraft.class_2540;
import net.minecraft.class_3675;

import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** What the tests share: packets as the server writes them, and pixels of the launcher's frames. */
public final class Host {
    private Host() {}

    /** An active circle on the ground (y=64) in phase 1, drawn long ago, with one ring and no runes. */
    public static RiteCirclePayload circle(UUID id, double x, double z, float radius, int rgb) {
        return new RiteCirclePayload(id, true, x, 64, z, new float[] {radius}, rgb, 0, 0.5f, 1, 0L, null);
    }

    public static byte[] bytes(RiteCirclePayload payload) {
        ByteBuf buf = Unpooled.buffer();
        RiteCirclePayload.CODEC.encode(new class_2540(buf), payload);
        return ByteBufUtil.getBytes(buf);
    }

    /** The window pixel {x, y} where a world point is seen. */
    public static int[] screen(Launcher launcher, double x, double y, double z) {
        Vector4f p = new Vector4f((float) (x - Launcher.PLAYER_X), (float) (y - Launcher.PLAYER_Y - Launcher.EYE_HEIGHT),
                (float) (z - Launcher.PLAYER_Z), 1f).mul(launcher.viewProjection);
        return new int[] {Math.round((p.x / p.w * 0.5f + 0.5f) * Launcher.WIDTH), Math.round((p.y / p.w * 0.5f + 0.5f) * Launcher.HEIGHT)};
    }

    /** RGB of a pixel of a colour texture. */
    public static int[] pixel(int texture, int[] at) {
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        ByteBuffer rgba = BufferUtils.createByteBuffer(4);
        GL11.glReadPixels(at[0], at[1], 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GL30.glDeleteFramebuffers(fbo);
        return new int[] {rgba.get(0) & 0xFF, rgba.get(1) & 0xFF, rgba.get(2) & 0xFF};
    }

    public static void frames(Launcher launcher, int n) throws Exception {
        for (int i = 0; i < n; i++) launcher.frame();
    }

    /** A key pressed and released in the launcher's window by xdotool, a client tick while it is down and one after. */
    public static void press(Launcher launcher, String key, int glfwKey) throws Exception {
        xdotool("search", "--name", "VotiveRitesFx", "windowfocus", "--sync");
        xdotool("keydown", key);
        waitKey(launcher, glfwKey, true);
        launcher.tick();
        xdotool("keyup", key);
        waitKey(launcher, glfwKey, false);
        launcher.tick();
    }

    private static void waitKey(Launcher launcher, int glfwKey, boolean down) throws Exception {
        long window = launcher.client.method_22683().method_4490();
        for (long end = System.nanoTime() + 5_000_000_000L; class_3675.method_15987(window, glfwKey) != down; ) {
            if (System.nanoTime() > end) throw new AssertionError("key " + glfwKey + " never went " + (down ? "down" : "up"));
            launcher.frame();
        }
    }

    private static void xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new AssertionError("xdotool failed");
    }
}
