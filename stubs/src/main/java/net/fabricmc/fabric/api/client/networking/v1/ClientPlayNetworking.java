// Stand-in for Fabric API (host), written from how VotiveRitesFx calls it: only those members.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

/** Keeps each receiver and hands it the payload decoded from the bytes with its type's codec. */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playS2C().codec(type.comp_2242()) == null) {
            throw new IllegalArgumentException("payload type not registered: " + type.comp_2242());
        }
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    /**
     * Decodes a packet's bytes with the channel's codec and hands the payload to its receiver, on
     * the network thread as the game does. Decoding errors reach the caller.
     * @return false when the channel has no receiver
     */
    @SuppressWarnings("unchecked")
    public static boolean deliver(class_2960 channel, byte[] bytes, class_310 client) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
        if (handler == null) return false;
        class_8710 payload = PayloadTypeRegistry.playS2C().codec(channel).decode(new class_2540(Unpooled.wrappedBuffer(bytes)));
        handler.receive(payload, () -> client);
        return true;
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
