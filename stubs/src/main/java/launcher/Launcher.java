// Stand-in for the host program: plays Fabric Loader and the Minecraft client for VotiveRitesFx, and no more.
package launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.class_1041;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_320;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5365;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens a window, builds the client, loads the mod from {@code fabric.mod.json} (entrypoints and
 * mixins), connects, delivers packet files at their ticks and draws the frames.
 * <p>
 * {@code --username NAME --ticks N --graphics fast|fancy|fabulous --iris TICK:FILE...}
 */
public final class Launcher {
    private static final Logger LOG = LoggerFactory.getLogger("Launcher");
    public static final int WIDTH = 854, HEIGHT = 480;
    public static final class_2960 CHANNEL = class_2960.method_60655("votiveritesfx", "circle");
    /** The player stands on the ground at y=64; the camera is at the eyes, looking 30 degrees down towards -z. */
    public static final double PLAYER_X = 0.5, PLAYER_Y = 64, PLAYER_Z = 0.5, EYE_HEIGHT = 1.62;

    public final class_310 client;
    /** The shader pack's targets with --iris, else null. */
    public final RenderTargets pack;
    private final long window;
    private final int maxTicks;
    private final Map<Integer, List<Path>> packets = new HashMap<>();
    /** The mixins' @Inject handlers by "target class#method@HEAD|TAIL". */
    private final Map<String, List<Handler>> injects = new HashMap<>();
    /**
     * One handler object serves every connection here, so each INIT after a disconnect gets the
     * same instance. The game makes a new network handler each time it joins.
     */
    private final class_634 connection = new class_634();
    private final Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), (float) WIDTH / HEIGHT, 0.05f, 1000f);
    private final Matrix4f view = new Matrix4f().rotationX((float) Math.toRadians(30));
    /** Camera-relative positions to clip space. */
    public final Matrix4f viewProjection = new Matrix4f(projection).mul(view);
    private int groundProgram, groundVao;
    private boolean connected;
    private int tick;

    public static void main(String[] args) throws Exception {
        Launcher launcher = start(args);
        launcher.run();
        launcher.close();
    }

    public static Launcher start(String... args) throws Exception {
        return new Launcher(args);
    }

    private Launcher(String[] args) throws Exception {
        String username = "Player";
        String graphics = "fancy";
        boolean iris = false;
        int ticks = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--username" -> username = args[++i];
                case "--ticks" -> ticks = Integer.parseInt(args[++i]);
                case "--graphics" -> graphics = args[++i];
                case "--iris" -> iris = true;
                default -> {
                    int colon = args[i].indexOf(':');
                    if (colon < 0) throw new IllegalArgumentException("unknown argument: " + args[i]);
                    packets.computeIfAbsent(Integer.parseInt(args[i].substring(0, colon)), t -> new ArrayList<>())
                            .add(Path.of(args[i].substring(colon + 1)));
                }
            }
        }
        maxTicks = ticks;

        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed");
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "VotiveRitesFx", 0, 0);
        if (window == 0) throw new IllegalStateException("no window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        buildGround();

        class_5365 mode = switch (graphics) {
            case "fast" -> class_5365.field_25427;
            case "fabulous" -> class_5365.field_25429;
            default -> class_5365.field_25428;
        };
        client = new class_310(new class_1041(window), new class_320(username), new class_276(WIDTH, HEIGHT));
        client.field_1724 = new class_746(new GameProfile(username), PLAYER_X, PLAYER_Y, PLAYER_Z);
        client.field_1687 = new class_638();
        client.field_1690 = new class_315(mode);
        client.field_1773 = new class_757(new class_4184(new class_243(PLAYER_X, PLAYER_Y + EYE_HEIGHT, PLAYER_Z)));
        pack = iris ? new RenderTargets(WIDTH, HEIGHT) : null;
        if (pack != null) Iris.getPipelineManager().use(new IrisRenderingPipeline(pack));

        loadMod();
        connect();
    }

    /** Fabric Loader's part: the entrypoints and mixins that fabric.mod.json names. */
    private void loadMod() throws Exception {
        // Entrypoints run here before any mixin is registered. Fabric Loader sets up mixins before
        // the game's classes load, well before entrypoints run.
        JsonObject mod = json("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (var name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (var name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        for (var config : mod.getAsJsonArray("mixins")) {
            JsonObject mixins = json(config.getAsString());
            String pkg = mixins.get("package").getAsString();
            for (String side : new String[] {"mixins", "client"}) {
                if (!mixins.has(side)) continue;
                for (var name : mixins.getAsJsonArray(side)) applyMixin(pkg + "." + name.getAsString());
            }
        }
    }

    /** Mixin's part: each @Inject handler is called at HEAD or TAIL of its target method, when the launcher runs it. */
    private void applyMixin(String className) throws Exception {
        // Mixin weaves handlers into the target's bytecode, so they run whenever the method runs.
        // Here they run only when the launcher calls the method through call(). Only HEAD and TAIL
        // are accepted, handlers may take just CallbackInfo, and targets must be public with no
        // arguments. Mixin allows many more injection points, and handlers that also take the
        // target's arguments.
        Class<?> mixin = Class.forName(className);
        Object instance = mixin.getDeclaredConstructor().newInstance();
        List<String> targets = new ArrayList<>();
        try (InputStream in = resource(className.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            for (AnnotationNode a : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
                if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                for (int i = 0; i < a.values.size(); i += 2) {
                    if (!List.of("value", "targets").contains(a.values.get(i))) continue;
                    for (Object v : (List<?>) a.values.get(i + 1)) {
                        targets.add(v instanceof Type t ? t.getClassName() : ((String) v).replace('/', '.'));
                    }
                }
            }
        }
        if (targets.isEmpty()) throw new IllegalStateException(className + " names no target");
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject == null) continue;
            if (handler.getParameterCount() != 1 || handler.getParameterTypes()[0] != CallbackInfo.class) {
                throw new IllegalStateException(handler + " must take only CallbackInfo");
            }
            handler.setAccessible(true);
            for (String target : targets) {
                for (String method : inject.method()) {
                    Class.forName(target).getMethod(method);
                    for (At at : inject.at()) {
                        if (!List.of("HEAD", "TAIL").contains(at.value())) throw new IllegalStateException(handler + ": @At " + at.value());
                        injects.computeIfAbsent(target + "#" + method + "@" + at.value(), k -> new ArrayList<>())
                                .add(new Handler(instance, handler));
                    }
                }
            }
        }
        LOG.info("Миксин {} применён к {}", className, targets);
    }

    private record Handler(Object mixin, Method method) {}

    /** Runs a host method with the mixins' HEAD and TAIL handlers around it. */
    private void call(Object target, String method) throws Exception {
        String key = target.getClass().getName() + "#" + method;
        inject(key + "@HEAD", method);
        target.getClass().getMethod(method).invoke(target);
        inject(key + "@TAIL", method);
    }

    private void inject(String key, String method) throws Exception {
        for (Handler handler : injects.getOrDefault(key, List.of())) {
            handler.method().invoke(handler.mixin(), new CallbackInfo(method, false));
        }
    }

    public void connect() {
        connected = true;
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(connection, client);
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, client);
        client.runTasks();
        logGlErrors();
    }

    private static void logGlErrors() {
        for (int error; (error = GL11.glGetError()) != GL11.GL_NO_ERROR; ) LOG.error("Ошибка GL 0x{}", Integer.toHexString(error));
    }

    /**
     * A packet from the server, as the game takes it: one that fails to decode drops the connection.
     * @return whether it was decoded and handed to a receiver
     */
    public boolean deliver(byte[] bytes) {
        if (!connected) return false;
        try {
            if (ClientPlayNetworking.deliver(CHANNEL, bytes, client)) return true;
            LOG.warn("Нет приёмника для канала {}", CHANNEL);
        } catch (RuntimeException e) {
            LOG.error("Пакет {} не декодирован: {} — соединение разорвано", CHANNEL, e.toString());
            disconnect();
        }
        return false;
    }

    /** One client tick: the packets due at it, the queued tasks, then END_CLIENT_TICK. */
    public void tick() throws IOException {
        for (Path file : packets.getOrDefault(tick, List.of())) {
            LOG.info("Тик {}: пакет {}", tick, file);
            deliver(Files.readAllBytes(file));
        }
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        tick++;
    }

    /** One frame: the world, its events, the pack's finalize, the game renderer's post phase, the tasks; shown in the window. */
    public void frame() throws Exception {
        class_276 main = client.method_1522();
        class_276 target = pack != null ? pack.framebuffer() : main;
        target.method_1235(true);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(true);
        GL11.glClearColor(0.55f, 0.7f, 0.9f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL20.glUseProgram(groundProgram);
        GL30.glBindVertexArray(groundVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
        if (pack != null) pack.copyPreTranslucentDepth();

        WorldRenderContext context = new WorldRenderContext(projection, view, new class_4587(), client.field_1773.method_19418());
        // Only these two world render events are fired. Fabric's world rendering also fires its
        // other stages, such as START, LAST and END.
        WorldRenderEvents.BEFORE_ENTITIES.invoker().beforeEntities(context);
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        IrisRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        if (pipeline != null) call(pipeline, "finalizeLevelRendering");
        main.method_1235(true);
        call(client.field_1773, "method_3188");
        client.runTasks();

        logGlErrors();
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(window, w, h);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.fbo());
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, WIDTH, HEIGHT, 0, 0, w[0], h[0], GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }

    /** Frames as fast as they come, ticks at 20 a second, until --ticks N ticks or the window closes; then disconnects. */
    public void run() throws Exception {
        long next = System.nanoTime();
        while (!GLFW.glfwWindowShouldClose(window) && ticksLeft()) {
            frame();
            for (int n = 0; System.nanoTime() >= next && n < 10 && ticksLeft(); n++) {
                tick();
                next += 50_000_000L;
            }
        }
        LOG.info("Выход после {} тиков", tick);
        disconnect();
    }

    private boolean ticksLeft() {
        return maxTicks == 0 || tick < maxTicks;
    }

    public void close() {
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    /** The flat grey ground at y=64, in camera-relative positions, with depth. */
    private void buildGround() {
        groundProgram = GL20.glCreateProgram();
        shader(GL20.GL_VERTEX_SHADER, "#version 150 core\nin vec3 in_pos;\nuniform mat4 uVP;\n"
                + "void main() { gl_Position = uVP * vec4(in_pos, 1.0); }\n");
        shader(GL20.GL_FRAGMENT_SHADER, "#version 150 core\nout vec4 color;\n"
                + "void main() { color = vec4(0.42, 0.42, 0.42, 1.0); }\n");
        GL20.glBindAttribLocation(groundProgram, 0, "in_pos");
        GL20.glLinkProgram(groundProgram);
        if (GL20.glGetProgrami(groundProgram, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(groundProgram));
        }
        GL20.glUseProgram(groundProgram);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(groundProgram, "uVP"), false, viewProjection.get(stack.mallocFloat(16)));
        }
        GL20.glUseProgram(0);
        float y = (float) -EYE_HEIGHT, r = 600f;
        groundVao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(groundVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, GL15.glGenBuffers());
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[] {-r, y, -r, r, y, -r, -r, y, r, r, y, r}, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0L);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    private void shader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
        GL20.glAttachShader(groundProgram, shader);
    }

    private static JsonObject json(String name) throws IOException {
        try (InputStream in = resource(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException("not on the classpath: " + name);
        return in;
    }
}
