// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/** Packet buffer over a Netty {@link ByteBuf}. */
public class class_2540 {
    /**
     * Unlike Minecraft's packet buffer, which extends ByteBuf, this stub only wraps one, so it
     * cannot be passed where a ByteBuf is expected.
     */
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public long readLong() { return buf.readLong(); }
    public boolean readBoolean() { return buf.readBoolean(); }
    public double readDouble() { return buf.readDouble(); }
    public byte readByte() { return buf.readByte(); }
    public float readFloat() { return buf.readFloat(); }
    public int readInt() { return buf.readInt(); }
    public int readUnsignedShort() { return buf.readUnsignedShort(); }
    public short readUnsignedByte() { return buf.readUnsignedByte(); }

    public class_2540 method_52974(long v) { buf.writeLong(v); return this; }
    public class_2540 method_52964(boolean v) { buf.writeBoolean(v); return this; }
    public class_2540 method_52940(double v) { buf.writeDouble(v); return this; }
    public class_2540 method_52997(int v) { buf.writeByte(v); return this; }
    public class_2540 method_52941(float v) { buf.writeFloat(v); return this; }
    public class_2540 method_53002(int v) { buf.writeInt(v); return this; }
    public class_2540 method_52998(int v) { buf.writeShort(v); return this; }
}
