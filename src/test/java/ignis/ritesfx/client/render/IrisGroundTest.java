/*
 * Starts a launcher with --iris, so the world is drawn into the pack's targets, then delivers one
 * red circle and renders four frames once for the class. The launcher, ring and red are
 * package-visible so that IrisGroundOverFrameTest can reuse this setup.
 */
package ignis.ritesfx.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.ritesfx.Host;

import java.util.Arrays;
import java.util.UUID;

import launcher.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8: with a shader pack in use the ground pattern is drawn inside the pack's pipeline. */
class IrisGroundTest {

    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.start("--iris");
        launcher.deliver(Host.bytes(Host.circle(UUID.randomUUID(), 0.5, -9.5, 3f, 0xFF0000)));
        Host.frames(launcher, 4);
    }

    @AfterAll
    static void close() {
        launcher.close();
    }

    static int[] ring(int texture) {
        return Host.pixel(texture, Host.screen(launcher, 0.5, 64, -6.5));
    }

    static boolean red(int[] rgb) {
        return rgb[0] > rgb[1] + 80 && rgb[0] > rgb[2] + 80;
    }

    @Test
    void patternIsInThePacksOwnColourTarget() {
        int[] inPack = ring(launcher.pack.framebuffer().method_30277());
        assertTrue(red(inPack), Arrays.toString(inPack));
        // IrisCompat must report the pack's depth texture without translucents together with the
        // frame size, as {texture id, width, height}.
        assertArrayEquals(new int[] {launcher.pack.getDepthTextureNoTranslucents().getTextureId(), Launcher.WIDTH, Launcher.HEIGHT},
                IrisCompat.depthNoTranslucents());
    }
}
