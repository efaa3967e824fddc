// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Random source; the mod only hands one to a sound. */
public final class class_5819 {
    public static class_5819 method_43047() {
        return new class_5819();
    }
}
