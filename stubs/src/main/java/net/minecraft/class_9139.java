// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Packet codec. */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
