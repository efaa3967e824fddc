// Stand-in for Fabric Loader (host), written from how VotiveRitesFx calls it: only those members.
package net.fabricmc.api;

/** A `client` entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
