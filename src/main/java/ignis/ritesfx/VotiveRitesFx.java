/*
 * Common-side setup that registers RiteCirclePayload, with its ID and codec, as a server-to-client
 * play payload and logs the channel; id() pairs MOD_ID with a given path.
 */
package ignis.ritesfx;

import ignis.ritesfx.net.RiteCirclePayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VotiveRitesFx implements ModInitializer {

    public static final String MOD_ID = "votiveritesfx";
    public static final Logger LOGGER = LoggerFactory.getLogger("VotiveRitesFx");

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // This runs at startup, before the client receiver that uses the same ID is registered.
        PayloadTypeRegistry.playS2C().register(
                RiteCirclePayload.ID,
                RiteCirclePayload.CODEC
        );
        LOGGER.info("[VotiveRitesFx] common init — канал {} зарегистрирован", RiteCirclePayload.ID.comp_2242());
    }
}
