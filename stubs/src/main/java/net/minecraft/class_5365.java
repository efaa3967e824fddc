// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Graphics mode: fast, fancy, fabulous. */
public enum class_5365 { field_25427, field_25428, field_25429 }
