// Stand-in for Iris (host), written from what VotiveRitesFx reaches by reflection: only those members.
package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.PipelineManager;

public final class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    public static PipelineManager getPipelineManager() { return PIPELINE_MANAGER; }
}
