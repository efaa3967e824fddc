// Stand-in for Fabric API (host), written from how VotiveRitesFx calls it: only those members.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/** What a world-render event sees of the frame; positions are relative to the camera. */
public record WorldRenderContext(Matrix4f projectionMatrix, Matrix4f positionMatrix, class_4587 matrixStack,
        class_4184 camera) {}
