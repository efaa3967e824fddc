// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Sound instance. */
public interface class_1113 {
    /** Attenuation. */
    enum class_1114 { field_5476 }
}
