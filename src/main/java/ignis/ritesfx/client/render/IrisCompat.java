/*
 * Queries the Iris shader mod purely through reflection, so this class loads and answers false or
 * null when Iris is absent. isIrisLoaded probes one API class once and caches the answer;
 * areShadersActive builds on it and resolves two API methods lazily through resolveApi.
 * depthNoTranslucents requires active shaders, then walks from the pipeline manager to the render
 * targets for a depth texture and its size. Failures are logged and turned into false or null, and
 * all cached state is static and unsynchronized.
 */
package ignis.ritesfx.client.render;

import ignis.ritesfx.VotiveRitesFx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class IrisCompat {

    /**
     * Null means not probed yet; after the first call it holds the cached result.
     */
    private static Boolean irisLoaded = null;

    private static Method apiGetInstance;
    private static Method apiIsShaderPackInUse;

    private static Field renderTargetsField;

    private IrisCompat() {
    }

    /**
     * Set on the first failed depth lookup and never cleared, so later calls return null without
     * retrying or logging again.
     */
    private static boolean depthFailed = false;

    /**
     * Returns {textureId, width, height} for the pipeline's depth texture without translucents, or
     * null.
     */
    public static int[] depthNoTranslucents() {
        if (depthFailed || !areShadersActive()) return null;
        try {
            Object pm = Class.forName("net.irisshaders.iris.Iris").getMethod("getPipelineManager").invoke(null);
            Object pipe = pm.getClass().getMethod("getPipelineNullable").invoke(pm);
            Class<?> irp = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline");
            // A missing pipeline, or one of another class, returns null without setting
            // depthFailed, so the lookup runs again on the next call.
            if (pipe == null || !irp.isInstance(pipe)) return null;

            if (renderTargetsField == null) {
                renderTargetsField = irp.getDeclaredField("renderTargets");
                renderTargetsField.setAccessible(true);
            }
            Object rt = renderTargetsField.get(pipe);
            Object dt = rt.getClass().getMethod("getDepthTextureNoTranslucents").invoke(rt);
            int id = (Integer) dt.getClass().getMethod("getTextureId").invoke(dt);
            int w = (Integer) rt.getClass().getMethod("getCurrentWidth").invoke(rt);
            int h = (Integer) rt.getClass().getMethod("getCurrentHeight").invoke(rt);
            return new int[] {id, w, h};
        } catch (ReflectiveOperationException | RuntimeException e) {
            depthFailed = true;
            VotiveRitesFx.LOGGER.warn("[RitesFx] depthtex1 пака недоступен: {}", e.toString());
            return null;
        }
    }

    public static boolean isIrisLoaded() {
        if (irisLoaded == null) {
            try {
                Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisLoaded = true;
                VotiveRitesFx.LOGGER.info("[RitesFx] Обнаружен Iris.");
            } catch (ClassNotFoundException e) {
                irisLoaded = false;
            }
        }
        return irisLoaded;
    }

    public static boolean areShadersActive() {
        if (!isIrisLoaded()) return false;

        try {
            resolveApi();
            // Covers a half resolution where getInstance was found but isShaderPackInUse was not;
            // resolveApi's early return then keeps that state and this check keeps answering
            // false.
            if (apiGetInstance == null || apiIsShaderPackInUse == null) return false;

            Object instance = apiGetInstance.invoke(null);
            return (Boolean) apiIsShaderPackInUse.invoke(instance);
        } catch (Throwable t) {
            VotiveRitesFx.LOGGER.warn("[RitesFx] Вызов Iris API не удался: {}", t.getMessage());
            return false;
        }
    }

    private static void resolveApi() {
        // The guard checks only apiGetInstance, so if getInstance cannot be resolved the lookup
        // and its warning repeat on every areShadersActive call.
        if (apiGetInstance != null) return;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            apiGetInstance        = apiClass.getMethod("getInstance");
            apiIsShaderPackInUse  = apiClass.getMethod("isShaderPackInUse");
        } catch (Throwable t) {
            VotiveRitesFx.LOGGER.warn("[RitesFx] Не удалось разрешить Iris API: {}", t.getMessage());
        }
    }

}
