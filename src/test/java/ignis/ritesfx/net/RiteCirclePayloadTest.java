/*
 * Checks the circle packet's codec in both directions and its constructor's normalising. wire()
 * writes the byte layout field by field with the buffer's own writers. That lets counts the
 * constructor would never produce reach the decoder.
 */
package ignis.ritesfx.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.class_2540;

import org.junit.jupiter.api.Test;

class RiteCirclePayloadTest {

    private static final UUID ID = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");

    @Test
    void writtenCircleDecodesToTheSameCircle() {
        RiteCirclePayload sent = new RiteCirclePayload(ID, true, 1.5, 64, -7.25, new float[] {2f, 3.5f, 5f},
                0x33CCFF, 3, 0.7f, 2, 123_456_789L, new float[] {1f, -2f, 4f, 200f, 0.5f, 3f, 8f, 17f});
        ByteBuf buf = Unpooled.buffer();
        RiteCirclePayload.CODEC.encode(new class_2540(buf), sent);
        RiteCirclePayload got = RiteCirclePayload.CODEC.decode(new class_2540(buf));

        // The text forms must match, and the two arrays are compared by content on their own.
        assertEquals(sent.toString(), got.toString());
        assertEquals(sent.id(), got.id());
        assertArrayEquals(sent.ringRadii(), got.ringRadii());
        assertArrayEquals(sent.runes(), got.runes());
        // Nothing is left unread, so the decoder consumes exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
    }

    /** The wire format with chosen counts: rings of radius 1, runes at the origin. */
    private static class_2540 wire(int rings, int runes) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        // The id, the active flag and the position come first, then the ring count and radii, then
        // the remaining scalars, the rune count and the rune tuples.
        buf.method_52974(1L).method_52974(2L).method_52964(true).method_52940(0).method_52940(64).method_52940(0);
        buf.method_52997(rings);
        for (int i = 0; i < rings; i++) buf.method_52941(1f);
        buf.method_53002(0xFFFFFF).method_53002(0).method_52941(0f).method_53002(0).method_52974(0L);
        buf.method_52998(runes);
        for (int i = 0; i < runes; i++) buf.method_52941(0f).method_52941(0f).method_52997(0).method_52997(0);
        return buf;
    }

    @Test
    void packetWithBadRingOrRuneCountIsRefused() {
        // Three rings and 255 runes are both accepted.
        assertEquals(3, RiteCirclePayload.CODEC.decode(wire(3, 255)).ringRadii().length);
        // No rings, four rings or 256 runes each fail with DecoderException.
        assertThrows(DecoderException.class, () -> RiteCirclePayload.CODEC.decode(wire(0, 0)));
        assertThrows(DecoderException.class, () -> RiteCirclePayload.CODEC.decode(wire(4, 0)));
        assertThrows(DecoderException.class, () -> RiteCirclePayload.CODEC.decode(wire(1, 256)));
    }

    @Test
    void constructorNormalises() {
        float nan = Float.NaN;
        // Worked runes: the tuple {1,1,12,300} becomes {1,1,8,44}, with 12 clamped to 8 and 300 -
        // 256 = 44. {nan,0,1,1} is dropped. In {2,2,-3,-1}, -3 is clamped to 0 and -1 wraps to
        // 255. The lone trailing 9 is ignored.
        RiteCirclePayload p = new RiteCirclePayload(ID, true, 0, 0, 0, new float[] {0.1f, 2f, 3f, 4f, 5f},
                0xFF336699, 9, 2f, 7, 0L,
                new float[] {1f, 1f, 12f, 300f, nan, 0f, 1f, 1f, 2f, 2f, -3f, -1f, 9f});
        // 0.1 is raised to 0.25, and only the first three of the five radii are kept.
        assertArrayEquals(new float[] {0.25f, 2f, 3f}, p.ringRadii());
        // The top byte 0xFF is stripped, leaving 24-bit RGB.
        assertEquals(0x336699, p.colorRgb());
        // Figure 9 is capped at 4, resonance 2 at 1 and phase 7 at 3.
        assertEquals(4, p.figure());
        assertEquals(1f, p.resonance());
        assertEquals(3, p.phase());
        // NaN rune dropped, kind clamped to 0..8, cost wrapped to a byte, the partial tuple ignored.
        assertArrayEquals(new float[] {1f, 1f, 8f, 44f, 2f, 2f, 0f, 255f}, p.runes());

        RiteCirclePayload low = new RiteCirclePayload(ID, false, 0, 0, 0, null, 0, -3, -1f, -2, 0L, new float[] {nan, 0f, 0f, 0f});
        // A null radii array becomes one ring of radius 1.
        assertArrayEquals(new float[] {1f}, low.ringRadii());
        // A negative figure, resonance and phase are each raised to 0.
        assertEquals(0, low.figure());
        assertEquals(0f, low.resonance());
        assertEquals(0, low.phase());
        // The only rune tuple holds a NaN, so no rune remains.
        assertEquals(0, low.runeCount());
        // A null id is refused, while the null radii and runes in the same call are accepted.
        assertThrows(IllegalArgumentException.class, () -> new RiteCirclePayload(null, true, 0, 0, 0, null, 0, 0, 0, 0, 0, null));
    }
}
