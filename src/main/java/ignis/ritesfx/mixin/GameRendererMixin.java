package ignis.ritesfx.mixin;

import ignis.ritesfx.client.render.CircleRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Пост-фаза GameRenderer: в конце отрисовки мира рисует свет и туман над кругами,
 * а узор на земле, если он не попал внутрь конвейера пака.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public class GameRendererMixin {

    @Inject(method = "method_3188", at = @At("TAIL"))
    private void votiveritesfx$afterWorld(CallbackInfo ci) {
        CircleRenderer.renderPostIris();
    }
}
