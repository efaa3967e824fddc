/*
 * Shares one launcher between two tests that read pixels back from the main framebuffer. The first
 * checks that a red circle shows on its ring, that disconnecting clears it, and that a packet
 * after reconnecting brings it back. The second checks that a circle too far away changes no
 * pixel. It begins with disconnect and connect so that no circle from the first test remains.
 */
package ignis.ritesfx.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.ritesfx.Host;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import launcher.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Job 7 and 9 through the launcher's frames, without a shader pack. */
class CircleDrawTest {

    /**
     * The ground shader's 0.42 grey as a byte: 0.42 × 255 = 107.1, stored as 107.
     */
    private static final int[] GROUND = {107, 107, 107};
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.start("--username", "Steve");
    }

    @AfterAll
    static void close() {
        launcher.close();
    }

    private static int[] ringPixel() {
        // A circle at z=-9.5 with radius 3 has the point of its ring nearest the player at z=-6.5,
        // on the centre's x.
        return Host.pixel(launcher.client.method_1522().method_30277(), Host.screen(launcher, 0.5, 64, -6.5));
    }

    private static boolean red(int[] rgb) {
        // Red must exceed both green and blue by more than 80. Plain grey, where all three are
        // equal, never passes.
        return rgb[0] > rgb[1] + 80 && rgb[0] > rgb[2] + 80;
    }

    @Test
    void circleIsDrawnOnItsRingAndDrawnAgainAfterReconnecting() throws Exception {
        launcher.deliver(Host.bytes(Host.circle(UUID.randomUUID(), 0.5, -9.5, 3f, 0xFF0000)));
        // frame() runs queued tasks only after drawing, so the first frame cannot show the circle
        // yet.
        Host.frames(launcher, 4);
        int[] ring = ringPixel();
        assertTrue(red(ring), Arrays.toString(ring));
        // Row 5 of the centre column, counted from the bottom, is ground close to the player and
        // far from the circle, so it must stay plain grey.
        int[] near = Host.pixel(launcher.client.method_1522().method_30277(), new int[] {Launcher.WIDTH / 2, 5});
        assertArrayEquals(GROUND, near);

        launcher.disconnect();
        // One frame is enough because disconnect has already run the tasks.
        Host.frames(launcher, 1);
        assertArrayEquals(GROUND, ringPixel());
        launcher.connect();
        launcher.deliver(Host.bytes(Host.circle(UUID.randomUUID(), 0.5, -9.5, 3f, 0xFF0000)));
        Host.frames(launcher, 4);
        assertTrue(red(ringPixel()), Arrays.toString(ringPixel()));
    }

    @Test
    void circlePastRangeLeavesTheFrameUnchanged() throws Exception {
        launcher.disconnect();
        launcher.connect();
        Host.frames(launcher, 1);
        ByteBuffer before = frame();
        // Straight ahead on the ground, 200 blocks off: in view, out of range.
        launcher.deliver(Host.bytes(Host.circle(UUID.randomUUID(), 0.5, -199.5, 8f, 0xFF0000)));
        Host.frames(launcher, 4);
        // ByteBuffer equality compares the remaining bytes, so this compares the two frames pixel
        // for pixel.
        assertEquals(before, frame());
    }

    private static ByteBuffer frame() {
        ByteBuffer rgba = BufferUtils.createByteBuffer(Launcher.WIDTH * Launcher.HEIGHT * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, launcher.client.method_1522().fbo());
        GL11.glReadPixels(0, 0, Launcher.WIDTH, Launcher.HEIGHT, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        return rgba;
    }
}
