/*
 * Carries one ritual circle's state as a network payload and defines how it is written to and read
 * from a buffer. The compact constructor normalizes every field, so values built locally and
 * values decoded from the wire obey the same ranges. Runes are packed into one flat float array,
 * four floats per rune, and the codec walks that array by STRIDE. The order of writes in encode
 * must mirror the order of reads in decode, field for field.
 */
package ignis.ritesfx.net;

import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Ritual circle state.
 *
 * <h3>Wire format</h3>
 * <pre>
 *   UUID id (long msb)
 *   UUID id (long lsb)
 *   boolean active
 *   double x, y, z
 *   byte   ringCount
 *   float  ringRadius[ringCount]
 *   int    colorRgb        // 0xRRGGBB
 *   int    figure          // 0..4
 *   float  resonance       // 0..1
 *   int    phase           // 0..3
 *   long   phaseStartMs
 *   short  runeCount       // unsigned
 *   runes[runeCount]       // (float dx, float dz, ubyte kind, ubyte cost)
 * </pre>
 * Rune counts beyond {@link #MAX_RUNES} reject the packet in the codec.
 */
public record RiteCirclePayload(
        UUID    id,
        boolean active,
        double  x, double y, double z,
        float[] ringRadii,
        int     colorRgb,
        int     figure,
        float   resonance,
        int     phase,
        long    phaseStartMs,
        float[] runes           // 4-tuples (dx, dz, kind, cost); length % 4 == 0
) implements class_8710 {

    /**
     * Used twice: the constructor truncates longer radius arrays to this length, and decode
     * rejects any other count outside 1..MAX_RINGS.
     */
    public static final int MAX_RINGS = 3;
    /** Maximum rune count. */
    public static final int MAX_RUNES = 255;

    /**
     * Returned by method_56479 below; the namespace and path together form the payload's
     * identifier.
     */
    public static final class_8710.class_9154<RiteCirclePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("votiveritesfx", "circle"));

    /**
     * Runs for decoded payloads too, so clamping here also sanitizes wire data. Example: radii
     * {0.1, 2, 3, 4} become {0.25, 2, 3}.
     */
    public RiteCirclePayload {
        if (id == null) throw new IllegalArgumentException("RiteCirclePayload: id == null");
        // A null or empty array is replaced by a single ring of radius 1, so later code can assume
        // at least one ring.
        if (ringRadii == null || ringRadii.length == 0) {
            ringRadii = new float[]{ 1.0f };
        } else {
            // Cap ring count and clamp each radius to a minimum.
            int n = Math.min(ringRadii.length, MAX_RINGS);
            float[] copy = new float[n];
            for (int i = 0; i < n; i++) copy[i] = Math.max(0.25f, ringRadii[i]);
            ringRadii = copy;
        }
        // Keeps only the low 24 bits, e.g. 0xFF123456 becomes 0x123456.
        colorRgb   &= 0xFFFFFF;
        // Out-of-range values are pinned to the nearest end: figure 7 becomes 4, phase -2 becomes
        // 0.
        figure      = Math.max(0, Math.min(4, figure));
        resonance   = Math.max(0f, Math.min(1f, resonance));
        phase       = Math.max(0, Math.min(3, phase));
        runes       = cleanRunes(runes);
    }

    /** Drop runes with non-finite positions, clamp kind to 0..8 and cost to a byte. */
    private static float[] cleanRunes(float[] src) {
        // Integer division below drops a trailing partial tuple, e.g. a 10-float array yields 2
        // runes.
        if (src == null || src.length < STRIDE) return EMPTY_RUNES;
        // The cap is applied before filtering, so dropping runes can only lower the final count.
        int count = Math.min(src.length / STRIDE, MAX_RUNES);
        float[] copy = new float[count * STRIDE];
        int kept = 0;
        for (int i = 0; i < count; i++) {
            float dx = src[i * STRIDE];
            float dz = src[i * STRIDE + 1];
            // Skipped runes leave no gap: kept indexes the next free slot in copy.
            if (!Float.isFinite(dx) || !Float.isFinite(dz)) continue;
            copy[kept * STRIDE]     = dx;
            copy[kept * STRIDE + 1] = dz;
            // The cast truncates before clamping, so 9.7 becomes 9 and then 8; a NaN kind casts to
            // 0.
            copy[kept * STRIDE + 2] = Math.max(0, Math.min(8, (int) src[i * STRIDE + 2]));
            // Wraps into 0..255, e.g. 300 becomes 44 and -1 becomes 255.
            copy[kept * STRIDE + 3] = (int) src[i * STRIDE + 3] & 0xFF;
            kept++;
        }
        if (kept == 0) return EMPTY_RUNES;
        // Trims the unused tail only when some runes were dropped.
        return kept == count ? copy : Arrays.copyOf(copy, kept * STRIDE);
    }

    private static final float[] EMPTY_RUNES = new float[0];
    public static final int      STRIDE      = 4;

    /**
     * Exact because cleanRunes always returns a length that is a multiple of STRIDE.
     */
    public int runeCount() { return runes.length / STRIDE; }

    /** Largest ring radius. */
    public float maxRadius() {
        // Starting at zero is a floor only; the constructor guarantees the loop sees at least one
        // radius.
        float max = 0f;
        for (float r : ringRadii) max = Math.max(max, r);
        return max;
    }

    public static final class_9139<class_2540, RiteCirclePayload> CODEC = new class_9139<>() {
        @Override
        public RiteCirclePayload decode(class_2540 buf) {
            long msb = buf.readLong();
            long lsb = buf.readLong();
            boolean active = buf.readBoolean();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            // The byte is read signed, so counts above 127 come back negative and fail the check.
            int ringCount = buf.readByte();
            if (ringCount < 1 || ringCount > MAX_RINGS) {
                throw new DecoderException("votiveritesfx:circle — недопустимое число колец: " + ringCount);
            }
            float[] radii = new float[ringCount];
            for (int i = 0; i < ringCount; i++) radii[i] = buf.readFloat();
            int colorRgb = buf.readInt();
            int figure   = buf.readInt();
            float reson  = buf.readFloat();
            int phase    = buf.readInt();
            long t0      = buf.readLong();
            // Rejecting counts above 255 here keeps the array allocated below at no more than 1020
            // floats.
            int runeCount = buf.readUnsignedShort();
            if (runeCount > MAX_RUNES) {
                throw new DecoderException("votiveritesfx:circle — недопустимое число рун: " + runeCount);
            }
            float[] runes = new float[runeCount * STRIDE];
            for (int i = 0; i < runeCount; i++) {
                runes[i * STRIDE]     = buf.readFloat();
                runes[i * STRIDE + 1] = buf.readFloat();
                // Kind arrives as 0..255; the constructor then clamps it to 0..8.
                runes[i * STRIDE + 2] = buf.readUnsignedByte();
                runes[i * STRIDE + 3] = buf.readUnsignedByte();
            }
            return new RiteCirclePayload(new UUID(msb, lsb), active, x, y, z,
                    radii, colorRgb, figure, reson, phase, t0, runes);
        }

        @Override
        public void encode(class_2540 buf, RiteCirclePayload v) {
            buf.method_52974(v.id.getMostSignificantBits());
            buf.method_52974(v.id.getLeastSignificantBits());
            buf.method_52964(v.active);
            buf.method_52940(v.x);
            buf.method_52940(v.y);
            buf.method_52940(v.z);
            float[] radii = v.ringRadii;
            // The constructor keeps this within 1..3, so the decoder's ring check passes.
            buf.method_52997(radii.length);
            for (float r : radii) buf.method_52941(r);
            buf.method_53002(v.colorRgb);
            buf.method_53002(v.figure);
            buf.method_52941(v.resonance);
            buf.method_53002(v.phase);
            buf.method_52974(v.phaseStartMs);
            // At most 255 after cleanRunes, which fits the unsigned short and passes the decoder's
            // limit.
            buf.method_52998(v.runeCount());
            for (int i = 0; i < v.runeCount(); i++) {
                buf.method_52941(v.runes[i * STRIDE]);
                buf.method_52941(v.runes[i * STRIDE + 1]);
                // The casts are lossless because kind and cost are already whole numbers within
                // byte range.
                buf.method_52997((int) v.runes[i * STRIDE + 2]);
                buf.method_52997((int) v.runes[i * STRIDE + 3]);
            }
        }
    };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }

    @Override
    public String toString() {
        // Color prints as six hex digits, e.g. 0x00FF00 becomes #00FF00.
        return "RiteCirclePayload[id=" + id + ", active=" + active
                + ", pos=" + x + "/" + y + "/" + z
                + ", rings=" + ringRadii.length
                + ", color=#" + String.format("%06X", colorRgb)
                + ", figure=" + figure
                + ", reson=" + resonance
                + ", phase=" + phase
                + ", t0=" + phaseStartMs
                + ", runes=" + runeCount() + "]";
    }
}
