/*
 * Sets up the client side. Each circle payload goes to RiteCircleState.accept through the client's
 * task queue, and CircleRenderer captures depth before and after entities in every world frame.
 * Each client tick expires circles and updates the debug output. On disconnect the state is
 * cleared and the renderer is destroyed; when a connection starts, the state is cleared again.
 */
package ignis.ritesfx;

import ignis.ritesfx.client.RiteCircleState;
import ignis.ritesfx.client.debug.RiteDebug;
import ignis.ritesfx.client.render.CircleRenderer;
import ignis.ritesfx.net.RiteCirclePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

@Environment(EnvType.CLIENT)
public class VotiveRitesFxClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(
                RiteCirclePayload.ID,
                (payload, context) -> context.client().execute(() -> RiteCircleState.accept(payload))
        );

        WorldRenderEvents.BEFORE_ENTITIES.register(CircleRenderer::captureDepth);
        WorldRenderEvents.AFTER_ENTITIES.register(CircleRenderer::captureEntityDepth);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            RiteCircleState.tick();
            RiteDebug.tick(client);
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            RiteCircleState.clear();
            client.execute(CircleRenderer::destroy);
        });
        // Clearing on INIT as well drops circles left over from an earlier session before the new
        // session sends payloads.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> RiteCircleState.clear());

        VotiveRitesFx.LOGGER.info("[VotiveRitesFx] client init — приёмник кругов и снимок кадра подключены");
    }
}
