// Stand-in for Iris (host), written from what VotiveRitesFx reaches by reflection: only those members.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() { return INSTANCE; }

    /** A shader pack is in use exactly when there is a pipeline. */
    public boolean isShaderPackInUse() {
        return Iris.getPipelineManager().getPipelineNullable() != null;
    }
}
