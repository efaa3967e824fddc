// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Sound category. */
public enum class_3419 { field_15256 }
