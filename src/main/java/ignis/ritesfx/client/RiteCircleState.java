/*
 * Keeps the client's rite circles keyed by UUID and exposes them through a live read-only view. An
 * active payload replaces its circle and keeps the running sequence when the phase doesn't go
 * back. An inactive payload starts a fade, and the circle is removed once the fade has ended.
 * tick() also drops circles that have not been refreshed for 30 minutes, and all timings come from
 * RiteClock.
 */
package ignis.ritesfx.client;

import ignis.ritesfx.net.RiteCirclePayload;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class RiteCircleState {

    private RiteCircleState() {}

    public static final float DRAW_SECONDS = 6.0f;
    public static final float FADE_SECONDS = 6.0f;
    private static final long TTL_NANOS = TimeUnit.MINUTES.toNanos(30);
    private static final float LATE_JOIN_SEQ = 99f;
    public static final int MAX_RUNES = 64;

    private static final ConcurrentHashMap<UUID, Circle> CIRCLES = new ConcurrentHashMap<>();

    /**
     * Readers see later puts and removals through this view but cannot change the map through it.
     */
    private static final Collection<Circle> VIEW = Collections.unmodifiableCollection(CIRCLES.values());

    public static void accept(RiteCirclePayload p) {
        if (p == null) return;

        if (!p.active()) {
            // First deactivation starts the fade; the circle is removed only once it has faded out.
            Circle c = CIRCLES.get(p.id());
            if (c != null && c.fadeStartNanos == 0) {
                c.fadeStartNanos = RiteClock.nanos();
                return;
            }
            // Another inactive payload that arrives during the fade is ignored, so the circle
            // keeps fading instead of disappearing.
            if (c != null && !c.faded()) return;
            CIRCLES.remove(p.id());
            return;
        }
        // The new Circle doesn't copy fadeStartNanos, so an active payload that arrives during a
        // fade cancels it.
        CIRCLES.compute(p.id(), (id, prev) -> new Circle(p, prev));
    }

    public static void clear() {
        CIRCLES.clear();
    }

    public static void remove(UUID id) {
        if (id != null) CIRCLES.remove(id);
    }

    public static Collection<Circle> circles() {
        return VIEW;
    }

    public static boolean isEmpty() {
        return CIRCLES.isEmpty();
    }

    public static void tick() {
        // Faded circles are removed first; the TTL check compares now with updatedNanos, which
        // each active payload resets.
        CIRCLES.values().removeIf(Circle::faded);
        if (CIRCLES.isEmpty()) return;
        long now = RiteClock.nanos();
        CIRCLES.values().removeIf(c -> now - c.updatedNanos > TTL_NANOS);
    }

    @Environment(EnvType.CLIENT)
    public static final class Circle {
        private final UUID id;
        private final double x, y, z;
        private final float[] ringRadii;
        private final int colorRgb;
        private final int figure;
        private final float resonance;
        private float shownResonance = -1f;
        private long shownAtNanos = 0L;
        private volatile long fadeStartNanos = 0L;
        private final int phase;
        private final long phaseStartMs;
        private final float[] runeXZ;
        private final long updatedNanos;
        private final float seqAtUpdate;
        private final float phaseAtUpdate;

        private Circle(RiteCirclePayload p, Circle prev) {
            this.id = p.id();
            this.x = p.x();
            this.y = p.y();
            this.z = p.z();
            this.ringRadii = p.ringRadii();
            this.colorRgb = p.colorRgb();
            this.figure = p.figure();
            this.resonance = p.resonance();
            this.phase = p.phase();
            this.phaseStartMs = p.phaseStartMs();
            this.runeXZ = thin(p.runes());
            this.updatedNanos = RiteClock.nanos();
            this.seqAtUpdate = seedSeq(p, prev);
            this.phaseAtUpdate = elapsedPhase(p);
        }

        // Evenly samples the rune list (4 floats per rune) down to at most MAX_RUNES entries.
        private static float[] thin(float[] src) {
            final int stride = RiteCirclePayload.STRIDE;
            int n = src.length / stride;
            // With 64 or fewer runes, the payload's array is kept as it is.
            if (n <= MAX_RUNES) return src;
            float[] out = new float[MAX_RUNES * stride];
            for (int i = 0; i < MAX_RUNES; i++) {
                // Picks source rune floor(i*n/64); for n=100, i = 1, 2 and 63 give runes 1, 3 and
                // 98. The long cast keeps i*n from overflowing.
                int j = (int) ((long) i * n / MAX_RUNES);
                System.arraycopy(src, j * stride, out, i * stride, stride);
            }
            return out;
        }

        private static float elapsedPhase(RiteCirclePayload p) {
            // Compares the client's wall clock with the server's phaseStartMs; a start time in the
            // future gives 0.
            return Math.max(0f, (RiteClock.millis() - p.phaseStartMs()) / 1000f);
        }

        // Keeps the running sequence of a circle moving forward; otherwise derives it from the phase start time.
        private static float seedSeq(RiteCirclePayload p, Circle prev) {
            // The sequence carries over only when the phase stays the same or increases and is
            // above 0; a phase-0 payload or a drop in phase reseeds it.
            if (prev != null && p.phase() >= prev.phase && p.phase() > 0) {
                return prev.rawSeq();
            }
            float e = elapsedPhase(p);
            return switch (p.phase()) {
                // Phase 0 starts seq at -6, so after 2 s seq is -4 and draw() is (-4+6)/6 = 0.33.
                case 0 -> e - DRAW_SECONDS;
                case 1 -> e;
                // Phases above 1 start 99 s later, so draw() is already 1.
                default -> e + LATE_JOIN_SEQ;
            };
        }

        private float rawSeq() {
            return seqAtUpdate + (RiteClock.nanos() - updatedNanos) / 1_000_000_000f;
        }

        public float draw() {
            float fade = fade();
            // While a fade is running, draw returns the fade value instead.
            if (fade < 1f) return fade;
            float t = (rawSeq() + DRAW_SECONDS) / DRAW_SECONDS;
            return t < 0 ? 0 : (t > 1 ? 1 : t);
        }

        public float seq() {
            float s = rawSeq();
            // Any negative seq, which is the drawing stretch of phase 0, is reported as -1.
            return s < 0 ? -1f : s;
        }

        public float phaseSeconds() {
            // Always measured from the payload's phase start, even when the phase has not changed.
            return phaseAtUpdate + (RiteClock.nanos() - updatedNanos) / 1_000_000_000f;
        }

        public void fillRingRadii(float[] dst) {
            // dst needs at least 3 slots; radii {2,4} give {2,4,0}, and any fourth radius is
            // ignored.
            dst[0] = 0f; dst[1] = 0f; dst[2] = 0f;
            for (int i = 0; i < ringRadii.length && i < 3; i++) {
                dst[i] = ringRadii[i];
            }
        }

        public UUID id() { return id; }
        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public float[] ringRadii() { return ringRadii; }
        public int ringCount() { return ringRadii.length; }

        public float maxRadius() {
            float m = 0f;
            for (float r : ringRadii) m = Math.max(m, r);
            return m;
        }

        public int colorRgb() { return colorRgb; }
        /**
         * Unpacks 0xRRGGBB: 0xFF8000 gives red 1.0, green about 0.5 and blue 0.
         */
        public float red() { return ((colorRgb >> 16) & 0xFF) / 255f; }
        public float green() { return ((colorRgb >> 8) & 0xFF) / 255f; }
        public float blue() { return (colorRgb & 0xFF) / 255f; }
        public int figure() { return figure; }

        // Smoothly eases the shown resonance toward the target value.
        public float resonance() {
            long now = RiteClock.nanos();
            // The first call jumps straight to the target instead of easing in from -1.
            if (shownResonance < 0) {
                shownResonance = resonance;
                shownAtNanos = now;
                return shownResonance;
            }
            float dt = (now - shownAtNanos) / 1_000_000_000f;
            shownAtNanos = now;
            if (dt <= 0) return shownResonance;
            // Capping dt limits a single step to closing about 89% of the gap.
            if (dt > 1f) dt = 1f;
            // Uses a 0.45 s time constant: a 50 ms frame gives k ≈ 0.105, which closes about a
            // tenth of the gap.
            float k = 1f - (float) Math.exp(-dt / 0.45f);
            shownResonance += (resonance - shownResonance) * k;
            return shownResonance;
        }

        public float targetResonance() { return resonance; }

        public float fade() {
            long start = fadeStartNanos;
            if (start == 0) return 1f;
            // Fades linearly: 3 s in gives 0.5, and 6 s or more gives 0.
            float t = (RiteClock.nanos() - start) / 1_000_000_000f / FADE_SECONDS;
            return t >= 1f ? 0f : 1f - t;
        }

        public boolean faded() {
            // A start time of 0 means no fade has begun, so a fresh circle is never counted as
            // faded.
            return fadeStartNanos != 0 && fade() <= 0f;
        }

        public int phase() { return phase; }

        public long phaseStartMs() { return phaseStartMs; }

        public float[] runeXZ() { return runeXZ; }

        public int runeCount() { return runeXZ.length / RiteCirclePayload.STRIDE; }

        @Override
        public String toString() {
            return "Circle[" + id + " figure=" + figure + " phase=" + phase
                    + " draw=" + draw() + " seq=" + seq()
                    + " runes=" + runeCount() + "]";
        }
    }
}
