// Stand-in for Iris (host), written from what VotiveRitesFx reaches by reflection: only those members.
package net.irisshaders.iris.pipeline;

/** Holds the shader pack's pipeline; none while no pack is in use. */
public final class PipelineManager {
    private IrisRenderingPipeline pipeline;

    public IrisRenderingPipeline getPipelineNullable() { return pipeline; }

    /** The launcher's --iris: a pack is in use with this pipeline. */
    public void use(IrisRenderingPipeline pipeline) {
        this.pipeline = pipeline;
    }
}
