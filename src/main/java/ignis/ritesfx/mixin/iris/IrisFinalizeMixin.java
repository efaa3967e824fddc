package ignis.ritesfx.mixin.iris;

import ignis.ritesfx.client.render.CircleRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * В начале {@code finalizeLevelRendering} пайплайна Iris рисует наземный узор
 * внутри конвейера шейдерпака. Без Iris инъекция не применяется ({@code require = 0}).
 */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false )
public class IrisFinalizeMixin {

    /**
     * This runs at HEAD on every call, so the pattern is drawn before any of the pipeline's own
     * finalize work.
     */
    @Inject(method = "finalizeLevelRendering", at = @At("HEAD"), require = 0)
    private void votiveritesfx$beforeComposite(CallbackInfo ci) {
        CircleRenderer.renderGroundInsidePipeline();
    }
}
