// Stand-in for Fabric Loader (host), written from how VotiveRitesFx calls it: only those members.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
