/*
 * Drives RiteCircleState with a filmed clock. RiteClock.film reads the AtomicLong, so each test
 * moves time by adding milliseconds instead of waiting, and the checks can use tight tolerances.
 * The state and the clock are static, so the state is cleared before each test and the system
 * clock is restored after it.
 */
package ignis.ritesfx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.ritesfx.net.RiteCirclePayload;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RiteCircleStateTest {

    private static final UUID ID = UUID.fromString("00000000-0000-0000-0000-0000000000c1");
    /**
     * Starts at 5 s. filmNullGivesSystemTimeBack expects exactly this offset.
     */
    private final AtomicLong ms = new AtomicLong(5_000);

    @BeforeEach
    void film() {
        RiteClock.film(ms::get);
        RiteCircleState.clear();
    }

    @AfterEach
    void realTime() {
        RiteClock.film(null);
    }

    private RiteCirclePayload circle(boolean active, int phase) {
        // The current filmed time is the circle's start, so drawing begins at the moment of
        // accept.
        return new RiteCirclePayload(ID, active, 0, 64, 0, new float[] {3f}, 0xFF0000, 0, 0.4f, phase,
                RiteClock.millis(), null);
    }

    private RiteCircleState.Circle only() {
        assertEquals(1, RiteCircleState.circles().size());
        return RiteCircleState.circles().iterator().next();
    }

    @Test
    void circleIsDrawnOverSixSecondsThenItsSequenceRuns() {
        RiteCircleState.accept(circle(true, 0));
        assertEquals(0f, only().draw());
        assertEquals(-1f, only().seq());
        ms.addAndGet(3_000);
        // 3 s of a 6 s drawing gives 0.5. At 7 s, below, draw is held at 1 and the sequence has
        // run 1 s past the end of drawing.
        assertEquals(0.5f, only().draw(), 1e-4f);
        ms.addAndGet(4_000);
        assertEquals(1f, only().draw());
        assertEquals(1f, only().seq(), 1e-3f);
        // A later phase carries the sequence on; its own phase clock starts again.
        RiteCircleState.accept(circle(true, 1));
        ms.addAndGet(2_000);
        // seq goes on from 1 across the phase change, so 1 + 2 s = 3, while phaseSeconds restarts
        // and reads 2.
        assertEquals(3f, only().seq(), 1e-3f);
        assertEquals(2f, only().phaseSeconds(), 1e-3f);
    }

    @Test
    void inactivePacketFadesTheCircleAndATickRemovesIt() {
        RiteCircleState.accept(circle(true, 1));
        RiteCircleState.accept(circle(false, 1));
        ms.addAndGet(3_000);
        RiteCircleState.accept(circle(false, 1));
        // Three seconds after the first inactive packet, both fade and draw read 0.5. The repeated
        // inactive packet restarted neither the fade nor the drawing.
        assertEquals(0.5f, only().fade(), 1e-4f);
        assertEquals(0.5f, only().draw(), 1e-4f);
        RiteCircleState.tick();
        // Halfway through the fade the tick keeps the circle. At 6 s, below, the fade is over and
        // the tick removes it.
        assertEquals(1, RiteCircleState.circles().size());
        ms.addAndGet(3_000);
        RiteCircleState.tick();
        assertTrue(RiteCircleState.isEmpty());
        // An inactive packet for an unknown circle adds nothing.
        RiteCircleState.accept(circle(false, 1));
        assertTrue(RiteCircleState.isEmpty());
    }

    @Test
    void circleNotUpdatedForThirtyMinutesIsDropped() {
        RiteCircleState.accept(circle(true, 2));
        ms.addAndGet(TimeUnit.MINUTES.toMillis(30) - 1_000);
        RiteCircleState.tick();
        // At 29 min 59 s without an update the circle survives. 2 s later it is past 30 min and is
        // gone.
        assertEquals(1, RiteCircleState.circles().size());
        ms.addAndGet(2_000);
        RiteCircleState.tick();
        assertTrue(RiteCircleState.isEmpty());
    }

    @Test
    void filmNullGivesSystemTimeBack() {
        // The epoch plus the 5,000 ms filmed. nanos has no epoch and gives the same 5 s in
        // nanoseconds.
        assertEquals(RiteClock.FILM_EPOCH + 5_000, RiteClock.millis());
        assertEquals(5_000_000_000L, RiteClock.nanos());
        RiteClock.film(null);
        // A second of slack covers the gap between the two clock reads.
        assertEquals(System.currentTimeMillis(), RiteClock.millis(), 1_000);
    }
}
