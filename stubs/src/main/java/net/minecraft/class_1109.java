// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Positioned sound. */
public record class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random,
        boolean repeat, int delay, class_1113.class_1114 attenuation, double x, double y, double z,
        boolean relative) implements class_1113 {
    @Override
    public String toString() {
        return id + " volume " + volume + " at " + x + "/" + y + "/" + z;
    }
}
