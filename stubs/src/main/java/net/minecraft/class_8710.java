// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Custom payload. */
public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** Payload type id. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {}
}
