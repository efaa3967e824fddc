/*
 * Reuses IrisGroundTest's setup, but sets the property before the launcher and mod start. It then
 * reads the same ring pixel from the pack's target and from the main frame.
 */
package ignis.ritesfx.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8 with votiveritesfx.groundInside=false: the pack's target stays plain, the frame still shows the pattern. */
class IrisGroundOverFrameTest {

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("votiveritesfx.groundInside", "false");
        IrisGroundTest.start();
    }

    @AfterAll
    static void close() {
        IrisGroundTest.close();
    }

    @Test
    void patternIsDrawnOverTheFrameInstead() {
        // Plain ground grey: the pattern never reached the pack's target.
        assertArrayEquals(new int[] {107, 107, 107}, IrisGroundTest.ring(IrisGroundTest.launcher.pack.framebuffer().method_30277()));
        int[] frame = IrisGroundTest.ring(IrisGroundTest.launcher.client.method_1522().method_30277());
        assertTrue(IrisGroundTest.red(frame), Arrays.toString(frame));
    }
}
