package ignis.ritesfx.client.debug;

import ignis.ritesfx.VotiveRitesFx;
import ignis.ritesfx.client.RiteCircleState;
import ignis.ritesfx.net.RiteCirclePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_3675;
import net.minecraft.class_5819;

import org.lwjgl.glfw.GLFW;

/**
 * Отладочный режим обряда. Живёт только в клиенте и не трогает сервер.
 *
 * <p><b>Управление (только для разработчика РП):</b></p>
 * <ul>
 *   <li>{@code ]} — следующий ход сценария (короткое нажатие);</li>
 *   <li>{@code [} — снять весь обряд мгновенно;</li>
 *   <li>{@code '} — сменить узор;</li>
 *   <li>{@code ;} — сменить силу созвучия;</li>
 *   <li>{@code Shift+]} — прогнать всю сцену автоматически.</li>
 * </ul>
 *
 * <p>Сценарий: зов звучит сразу, круг чертится, замыкается, переходит ход
 * обряда, круг принимает приношение, стоит закреплённым и наконец гаснет.
 * Игровых значений эта сцена не трогает.</p>
 */
@Environment(EnvType.CLIENT)
public final class RiteDebug {
    private RiteDebug() {}

    /** Фиксированный id отладочного круга — чтобы можно было заменять и снимать. */
    private static final UUID DEBUG_ID = UUID.fromString("00000000-0000-0000-0000-00000000DBC1");

    private static final int KEY_NEXT = 93;      // ]
    private static final int KEY_STOP = 91;      // [
    private static final int KEY_FIGURE = 39;    // '
    private static final int KEY_RESONANCE = 59; // ;

    private static boolean prevNext;
    private static boolean prevStop;
    private static boolean prevFigure;
    private static boolean prevResonance;

    /** Номер последней сыгранной реплики сценария. */
    private static int cursor;
    /** Текущий узор. */
    private static int figure;
    /** Текущая сила созвучия. */
    private static float resonance = 0.15F;

    /** Точка, в которой обряд разыгран впервые. */
    private static double originX;
    private static double originY;
    private static double originZ;

    /** Что уже запланировано на будущее: короткие паузы между репликами и концовка. */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** Идёт ли сейчас авто-прогон сценария до конца. */
    private static boolean auto;

    /** Ступени созвучия, которые перебираются клавишей. */
    private static final float[] RESONANCE_STEPS = { 0.15F, 0.45F, 0.7F, 1.0F };

    /**
     * Одна реплика сценария.
     *
     * @param title    заголовок для сообщения
     * @param phase    фаза узора: -1 звучит без узора, -2 узор гаснет
     * @param sound    звук реплики или пустая строка
     * @param resonance сила созвучия в этой реплике
     * @param nextIn   тиков до следующей реплики в авто-прогоне, 0 — конец
     */
    @Environment(EnvType.CLIENT)
    private record Beat(String title, int phase, String sound, float resonance, int nextIn) {}

    /**
     * Beats run in array order. nextIn is the delay before the next beat in the auto run, and the
     * last beat must carry 0 to end it.
     */
    private static final Beat[] SCENE = new Beat[] {
            new Beat("Зов услышан", -1, "spell_dark_rune", 0.15F, 22),
            new Beat("Ваш запрос… ПРИНЯТ!", -1, "magicblink", 0.15F, 28),
            new Beat("Круг чертится", 0, "artur_magic_cast", 0.15F, 120),
            new Beat("Черта замкнулась", 1, "magic_artur_starting", 0.30F, 90),
            new Beat("Ход обряда: отклик мира", 2, "crystal_middle", 0.45F, 70),
            new Beat("Круг принял приношение", 2, "spell_dark_rune_two", 0.70F, 70),
            new Beat("Закрепка и исход", 3, "magic_artur_attack", 1.00F, 130),
            new Beat("Круг гаснет", -2, "", 1.00F, 0),
    };

    /** Отложенный вызов. */
    @Environment(EnvType.CLIENT)
    private static final class Pending {
        int ticksLeft;
        final Runnable body;

        Pending(int ticksLeft, Runnable body) {
            this.ticksLeft = ticksLeft;
            this.body = body;
        }
    }

    /**
     * Вызывается каждый клиентский тик.
     *
     * @param client клиент Minecraft
     */
    public static void tick(class_310 client) {
        // Timers drain before the world and screen checks, so a queued beat or sound still fires
        // while a screen is open.
        runPending();

        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        // Пока открыт экран, клавиши не обрабатываются.
        if (client.field_1755 != null) {
            // Clearing the edge flags means a key still held when the screen closes counts as a
            // fresh press.
            prevNext = prevStop = prevFigure = prevResonance = false;
            return;
        }
        if (!allowed(client)) {
            return;
        }

        long window = client.method_22683().method_4490();

        // A key counts as pressed only when it is down now and was up on the previous tick. Each
        // flag is refreshed right after its check, so holding a key fires once.
        if (pressed(window, KEY_STOP, prevStop)) {
            stop(client);
        }
        prevStop = class_3675.method_15987(window, KEY_STOP);

        if (pressed(window, KEY_FIGURE, prevFigure)) {
            cycleFigure(client);
        }
        prevFigure = class_3675.method_15987(window, KEY_FIGURE);

        if (pressed(window, KEY_RESONANCE, prevResonance)) {
            cycleResonance(client);
        }
        prevResonance = class_3675.method_15987(window, KEY_RESONANCE);

        if (pressed(window, KEY_NEXT, prevNext)) {
            // Shift+] always restarts the auto run from the first beat. A plain ] is ignored while
            // an auto run is going.
            boolean shift = class_3675.method_15987(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                    || class_3675.method_15987(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
            if (shift) {
                startAuto(client);
            } else if (!auto) {
                advance(client);
            }
        }
        prevNext = class_3675.method_15987(window, KEY_NEXT);
    }

    private static boolean pressed(long window, int key, boolean prev) {
        return class_3675.method_15987(window, key) && !prev;
    }

    /**
     * Допущен ли персонаж к отладочному режиму. Проверяется по нику
     * сессии клиента или профиля игрока.
     *
     * @param client клиент Minecraft
     * @return true, если отладка разрешена
     */
    private static boolean allowed(class_310 client) {
        if (client.field_1724 == null) {
            return false;
        }
        String session = client.method_1548() != null ? client.method_1548().method_1676() : null;
        String profile = client.field_1724.method_7334().getName();
        boolean ok = matches(session) || matches(profile);
        // The refusal is logged once per client run, because the flag is never reset.
        if (!ok && !loggedDenied) {
            loggedDenied = true;
            VotiveRitesFx.LOGGER.info("[RiteDebug] отладка не для этого игрока: сессия «{}», профиль «{}»", session, profile);
        }
        return ok;
    }

    private static boolean matches(String name) {
        // Trimmed and lower-cased with Locale.ROOT, so case and surrounding spaces do not matter.
        return name != null && ALLOWED.contains(name.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean loggedDenied = false;

    /**
     * Ники игроков, которым открыт отладочный режим. Сравнение идёт и
     * по нику сессии, и по профилю игрока.
     */
    private static final Set<String> ALLOWED = Set.of("ritemaster");

    private static void runPending() {
        if (PENDING.isEmpty()) {
            return;
        }
        // Walks the list backwards so removing an entry never skips the next one. The upper bound
        // is read once, so anything a body schedules lands past it and first counts down on the
        // next tick.
        for (int i = PENDING.size() - 1; i >= 0; i--) {
            Pending p = PENDING.get(i);
            // Decrements first, so a delay of 1 fires on the very next tick and a delay of 22
            // fires after 22 ticks. The entry is removed before its body runs, so it can never
            // fire twice.
            if (--p.ticksLeft <= 0) {
                PENDING.remove(i);
                p.body.run();
            }
        }
    }

    private static void advance(class_310 client) {
        // One press after the last beat resets the scene, and the press after that starts it
        // again.
        if (cursor >= SCENE.length) {
            reset(client);
            return;
        }
        // The origin is captured only on the first beat. Later beats, sounds and refreshes all use
        // that point even if the player moves.
        if (cursor == 0) {
            placeOrigin(client);
        }
        play(client, SCENE[cursor], cursor + 1, SCENE.length);
        cursor++;
    }

    /**
     * Прогоняет всю сцену сама, держа паузы между репликами.
     *
     * @param client клиент Minecraft
     */
    private static void startAuto(class_310 client) {
        PENDING.clear();
        cursor = 0;
        auto = true;
        placeOrigin(client);
        say(client, "Прогон сцены целиком");
        scheduleAuto(client, 0);
    }

    private static void scheduleAuto(class_310 client, int index) {
        if (index >= SCENE.length) {
            auto = false;
            cursor = SCENE.length;
            return;
        }
        Beat beat = SCENE[index];
        play(client, beat, index + 1, SCENE.length);
        cursor = index + 1;
        // When nextIn is 0 the chain ends here, and cursor is already SCENE.length.
        if (beat.nextIn() > 0) {
            PENDING.add(new Pending(beat.nextIn(), () -> scheduleAuto(client, index + 1)));
        } else {
            auto = false;
        }
    }

    /**
     * Разыгрывает одну реплику: круг, звук и заголовок для ведущего.
     *
     * @param client клиент Minecraft
     * @param beat   реплика
     * @param number порядковый номер
     * @param total  всего реплик
     */
    private static void play(class_310 client, Beat beat, int number, int total) {
        resonance = beat.resonance();
        switch (beat.phase()) {
            // Fading is sent as an inactive payload at phase 3. Phase -1 leaves whatever circle is
            // already shown.
            case -2 -> RiteCircleState.accept(payload(false, 3));
            case -1 -> {
                // круга нет
            }
            default -> RiteCircleState.accept(payload(true, beat.phase()));
        }

        if (!beat.sound().isEmpty()) {
            sound(client, beat.sound(), 0.9F);
        }

        // These two sounds sit in PENDING, so stop or reset cancels them along with the auto run.
        if (beat.phase() == 3) {
            // спустя паузу звучит концовка и колокольчики
            PENDING.add(new Pending(60, () -> sound(client, "magic_angel_end", 0.8F)));
            PENDING.add(new Pending(120, () -> sound(client, "windchimes", 0.5F)));
        }

        say(client, number + "/" + total + "  " + beat.title());
    }

    private static void placeOrigin(class_310 client) {
        if (client.field_1724 == null) {
            return;
        }
        originX = client.field_1724.method_23317();
        originY = client.field_1724.method_23318();
        originZ = client.field_1724.method_23321();
    }

    /**
     * Every payload carries the same DEBUG_ID, so each one replaces the debug circle instead of
     * adding another.
     */
    private static RiteCirclePayload payload(boolean active, int phase) {
        float[] rings = { 1.6F, 2.8F, 4.0F };
        return new RiteCirclePayload(DEBUG_ID, active, originX, originY, originZ,
                rings, 0x00A878FF, figure, resonance, phase, System.currentTimeMillis(), runes(rings[rings.length - 1]));
    }

    /**
     * Условные значки по наружному кольцу.
     *
     * @param radius радиус наружного кольца
     * @return плоский массив из четырёх float на значок
     */
    private static float[] runes(float radius) {
        int count = 24;
        float[] out = new float[count * RiteCirclePayload.STRIDE];
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2.0 * i / count;
            int o = i * RiteCirclePayload.STRIDE;
            out[o] = (float) (Math.cos(a) * radius);
            out[o + 1] = (float) (Math.sin(a) * radius);
            // The glyph index cycles from 0 to 8, and the last value is the angle scaled to
            // 0..255. With 24 glyphs, i=6 is a quarter turn and gives 64.
            out[o + 2] = i % 9;
            out[o + 3] = (int) (a / (Math.PI * 2.0) * 256.0) & 0xFF;
        }
        return out;
    }

    private static void cycleFigure(class_310 client) {
        figure = (figure + 1) % 5;
        String[] names = { "розетка", "плетение", "солнце", "звёздная сеть", "пентаграмма" };
        say(client, "Узор: " + names[figure]);
        if (cursor > 0) {
            refresh();
        }
    }

    private static void cycleResonance(class_310 client) {
        int i = 0;
        // The 0.001 margin absorbs float error, so the current step itself is skipped. For
        // example, 0.15 gives i=1, so the next value is 0.45. A beat's 0.30 also moves on to 0.45.
        while (i < RESONANCE_STEPS.length && RESONANCE_STEPS[i] <= resonance + 0.001F) {
            i++;
        }
        // After the last step i equals the array length, so 1.0 wraps back to 0.15.
        resonance = RESONANCE_STEPS[i % RESONANCE_STEPS.length];
        say(client, String.format("Созвучие: %.2f", resonance));
        if (cursor > 0) {
            refresh();
        }
    }

    /** Перерисовывает отладочный круг, чтобы правка узора или силы была видна сразу. */
    private static void refresh() {
        // Redraws at the phase of the last played beat that has a figure. Beats with phase -1
        // are passed over. With cursor 3, beats 0 and 1 are skipped and beat 2 gives phase 0.
        // With nothing found, phase 1 is used. Once the fading beat (-2) has played, the payload
        // stays inactive, as play sent it, so a fading or faded circle does not come back.
        int phase = 1;
        boolean active = true;
        for (int i = 0; i < cursor && i < SCENE.length; i++) {
            if (SCENE[i].phase() >= 0) {
                phase = SCENE[i].phase();
            } else if (SCENE[i].phase() == -2) {
                active = false;
            }
        }
        RiteCircleState.accept(payload(active, phase));
    }

    private static void stop(class_310 client) {
        PENDING.clear();
        auto = false;
        if (cursor == 0) {
            say(client, "Отладочного круга нет");
            return;
        }
        // Stop keeps the circle's entry and marks it inactive. Figure and resonance stay as they
        // were, while reset removes the entry and restores the first resonance step.
        RiteCircleState.accept(payload(false, 3));
        cursor = 0;
        say(client, "Круг снят");
    }

    private static void reset(class_310 client) {
        PENDING.clear();
        auto = false;
        cursor = 0;
        resonance = RESONANCE_STEPS[0];
        RiteCircleState.remove(DEBUG_ID);
        say(client, "Сцена сброшена — жми ещё раз");
    }

    private static void sound(class_310 client, String name, float volume) {
        if (client.method_1483() == null) {
            return;
        }
        // The sound plays at the scene origin, not at the player.
        client.method_1483().method_4873(new class_1109(class_2960.method_60655("minecraft", name),
                class_3419.field_15256, volume, 1.0F, class_5819.method_43047(), false, 0,
                class_1113.class_1114.field_5476, originX, originY, originZ, false));
    }

    private static void say(class_310 client, String text) {
        if (client.field_1724 == null) {
            return;
        }
        client.field_1724.method_7353(class_2561.method_43470("§d[обряд] §f" + text), true);
        VotiveRitesFx.LOGGER.info("[RiteDebug] {}", text);
    }
}
