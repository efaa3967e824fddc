/*
 * Runs a launcher as Steve with System.out captured, presses ] three times, and checks that no
 * circle appears and that the refusal is logged once, not once per press.
 */
package ignis.ritesfx.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.ritesfx.Host;
import ignis.ritesfx.client.RiteCircleState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 10 for any other player: the keys do nothing, and one log line says so. */
class RiteDebugDeniedTest {

    @Test
    void otherPlayerGetsNothingAndOneLogLine() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        Launcher launcher = Launcher.start("--username", "Steve");
        try {
            for (int i = 0; i < 3; i++) Host.press(launcher, "bracketright", GLFW.GLFW_KEY_RIGHT_BRACKET);
        } finally {
            launcher.close();
            // Restoring System.out in finally keeps later output out of the buffer even when a
            // press throws.
            System.setOut(out);
        }
        assertTrue(RiteCircleState.isEmpty());
        String text = log.toString(StandardCharsets.UTF_8);
        // A split limit of -1 keeps trailing empty parts, so parts minus one is the number of
        // occurrences, even at the end of the text. The whole log is the failure message.
        assertEquals(1, text.split("отладка не для этого игрока", -1).length - 1, text);
    }
}
