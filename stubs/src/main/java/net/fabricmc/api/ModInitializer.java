// Stand-in for Fabric Loader (host), written from how VotiveRitesFx calls it: only those members.
package net.fabricmc.api;

/** A `main` entrypoint. */
public interface ModInitializer {
    void onInitialize();
}
