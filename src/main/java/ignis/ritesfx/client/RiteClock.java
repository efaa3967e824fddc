/*
 * Gives the circle code its time base: System.nanoTime and wall-clock millis by default. Once
 * film() sets a millisecond supplier, that value is used instead, scaled to nanos and offset by
 * FILM_EPOCH for millis; passing null restores system time.
 */
package ignis.ritesfx.client;

import java.util.function.LongSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class RiteClock {

    private RiteClock() {}

    public static final long FILM_EPOCH = 1_000_000_000_000L;

    private static volatile LongSupplier filmMs;

    public static void film(LongSupplier ms) {
        filmMs = ms;
    }

    public static long nanos() {
        LongSupplier f = filmMs;
        return f == null ? System.nanoTime() : f.getAsLong() * 1_000_000L;
    }

    public static long millis() {
        LongSupplier f = filmMs;
        return f == null ? System.currentTimeMillis() : FILM_EPOCH + f.getAsLong();
    }
}
