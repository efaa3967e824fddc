/*
 * Starts the launcher as RiteMaster and plays the debug keys through real key events. ] three
 * times starts a circle at the player, ' changes its figure and [ starts its fade.
 */
package ignis.ritesfx.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.ritesfx.Host;
import ignis.ritesfx.client.RiteCircleState;

import launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 10 for the allowed player: keys in the launcher's window play the rite. */
class RiteDebugTest {

    @Test
    void rightBracketPlaysBeatsAndTheThirdDrawsTheCircle() throws Exception {
        Launcher launcher = Launcher.start("--username", "RiteMaster");
        try {
            Host.press(launcher, "bracketright", GLFW.GLFW_KEY_RIGHT_BRACKET);
            Host.press(launcher, "bracketright", GLFW.GLFW_KEY_RIGHT_BRACKET);
            // Two presses are not enough; the circle appears only on the third.
            assertTrue(RiteCircleState.isEmpty());
            Host.press(launcher, "bracketright", GLFW.GLFW_KEY_RIGHT_BRACKET);
            RiteCircleState.Circle c = RiteCircleState.circles().iterator().next();
            // The circle is placed on the player's z.
            assertEquals(Launcher.PLAYER_Z, c.z());
            assertEquals(0, c.phase());
            Host.press(launcher, "apostrophe", GLFW.GLFW_KEY_APOSTROPHE);
            assertEquals(1, RiteCircleState.circles().iterator().next().figure());
            Host.press(launcher, "bracketleft", GLFW.GLFW_KEY_LEFT_BRACKET);
            // A fade below 1 only shows that the fade has begun; the test does not wait for it to
            // end.
            assertTrue(RiteCircleState.circles().iterator().next().fade() < 1f);
        } finally {
            launcher.close();
        }
    }
}
