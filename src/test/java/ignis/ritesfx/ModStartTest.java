/*
 * Starts one launcher for the whole class and follows the circle packet from its bytes into
 * RiteCircleState. It also checks what a bad packet and a new connection do to that state. Both
 * tests share the launcher and the static circle state.
 */
package ignis.ritesfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.ritesfx.client.RiteCircleState;
import ignis.ritesfx.net.RiteCirclePayload;

import java.util.UUID;

import launcher.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1-3 and the connection's part of job 5, with the mod started as the launcher starts it. */
class ModStartTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.start("--username", "Steve");
    }

    @AfterAll
    static void close() {
        launcher.close();
    }

    @Test
    void packetReachesTheCircleStateOnTheClientThread() {
        UUID id = UUID.randomUUID();
        assertTrue(launcher.deliver(Host.bytes(new RiteCirclePayload(id, true, 3.5, 70, -2, new float[] {4f, 2f},
                0x11AA22, 2, 0.3f, 1, 0L, new float[] {1f, 0f, 5f, 9f}))));
        // Delivery only queues the work. The state stays empty until runTasks runs the client's
        // queued tasks.
        assertTrue(RiteCircleState.isEmpty());
        launcher.client.runTasks();

        RiteCircleState.Circle c = RiteCircleState.circles().iterator().next();
        assertEquals(id, c.id());
        assertEquals(70, c.y());
        // Here 4 is both the first and the larger of the two radii {4, 2}.
        assertEquals(4f, c.maxRadius());
        assertEquals(0x11AA22, c.colorRgb());
        assertEquals(2, c.figure());
        // The four rune floats make one rune tuple, so the count is 1.
        assertEquals(1, c.runeCount());
    }

    @Test
    void badPacketDropsTheConnectionAndANewOneStartsClear() {
        assertTrue(launcher.deliver(Host.bytes(Host.circle(UUID.randomUUID(), 0, 0, 3f, 0xFFFFFF))));
        launcher.client.runTasks();
        byte[] fiveRings = Host.bytes(Host.circle(UUID.randomUUID(), 0, 0, 3f, 0xFFFFFF));
        fiveRings[41] = 5; // after id (16), active (1) and x, y, z (24)
        // Five rings is past the count the decoder accepts, so decoding throws and deliver drops
        // the connection.
        assertFalse(launcher.deliver(fiveRings));
        // DISCONNECT cleared the circles, and nothing more is delivered.
        assertTrue(RiteCircleState.isEmpty());
        // While disconnected, deliver refuses everything before decoding.
        assertFalse(launcher.deliver(Host.bytes(Host.circle(UUID.randomUUID(), 0, 0, 3f, 0xFFFFFF))));

        launcher.connect();
        assertTrue(launcher.deliver(Host.bytes(Host.circle(UUID.randomUUID(), 0, 0, 3f, 0xFFFFFF))));
        launcher.client.runTasks();
        // This circle is put straight into the state, not delivered, so the check below shows that
        // connect() clears whatever is there.
        RiteCircleState.accept(Host.circle(UUID.randomUUID(), 0, 0, 3f, 0xFFFFFF));
        launcher.connect();
        assertTrue(RiteCircleState.isEmpty());
    }
}
