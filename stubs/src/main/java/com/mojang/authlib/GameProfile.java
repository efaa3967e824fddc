// Stand-in for Mojang's authlib (host): only what VotiveRitesFx calls.
package com.mojang.authlib;

/** Player profile. */
public class GameProfile {
    private final String name;

    public GameProfile(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
