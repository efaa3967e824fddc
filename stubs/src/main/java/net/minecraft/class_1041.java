// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Window. */
public class class_1041 {
    private final long handle;

    public class_1041(long handle) {
        this.handle = handle;
    }

    public long method_4490() { return handle; }
}
