// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

/** Game renderer. */
public class class_757 {
    private final class_4184 camera;

    public class_757(class_4184 camera) {
        this.camera = camera;
    }

    public class_4184 method_19418() { return camera; }

    /** World render: the launcher draws the world itself; this is the mixins' target. */
    public void method_3188() {}
}
