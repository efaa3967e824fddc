// Stand-in for Iris (host), written from what VotiveRitesFx reaches by reflection: only those members.
package net.irisshaders.iris.targets;

public final class DepthTexture {
    private final int id;

    DepthTexture(int id) {
        this.id = id;
    }

    public int getTextureId() { return id; }
}
