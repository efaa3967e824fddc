// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** World: the mod only checks that one is there. */
public class class_638 {}
