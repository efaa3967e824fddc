// Stand-in for Fabric API (host), written from how VotiveRitesFx calls it: only those members.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayConnectionEvents {
    public static final Event<Init> INIT = new Event<>(listeners -> (handler, client) -> {
        for (Init l : listeners) l.onPlayInit(handler, client);
    });

    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, client) -> {
        for (Disconnect l : listeners) l.onPlayDisconnect(handler, client);
    });

    public interface Init {
        void onPlayInit(class_634 handler, class_310 client);
    }

    public interface Disconnect {
        void onPlayDisconnect(class_634 handler, class_310 client);
    }
}
