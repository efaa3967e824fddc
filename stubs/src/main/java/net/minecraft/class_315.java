// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Options: here only the graphics mode. */
public class class_315 {
    private final class_7172<class_5365> graphicsMode;

    public class_315(class_5365 graphicsMode) {
        this.graphicsMode = new class_7172<>(graphicsMode);
    }

    public class_7172<class_5365> method_42534() { return graphicsMode; }
}
