// Stand-in for Minecraft (host), written from how VotiveRitesFx calls it: only those members.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The game client. The launcher builds it and runs its queued tasks on the client thread. */
public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_757 field_1773;
    public class_315 field_1690;

    private final class_1041 window;
    private final class_320 session;
    private final class_276 framebuffer;
    private final class_1144 soundManager = new class_1144();
    private final class_3300 resourceManager = new class_3300();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(class_1041 window, class_320 session, class_276 framebuffer) {
        this.window = window;
        this.session = session;
        this.framebuffer = framebuffer;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }
    public class_320 method_1548() { return session; }
    public class_1144 method_1483() { return soundManager; }
    public class_276 method_1522() { return framebuffer; }
    public class_3300 method_1478() { return resourceManager; }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, on the client thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
