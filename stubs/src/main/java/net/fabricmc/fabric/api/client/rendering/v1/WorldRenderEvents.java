// Stand-in for Fabric API (host), written from how VotiveRitesFx calls it: only those members.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<BeforeEntities> BEFORE_ENTITIES = new Event<>(listeners -> context -> {
        for (BeforeEntities l : listeners) l.beforeEntities(context);
    });

    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(listeners -> context -> {
        for (AfterEntities l : listeners) l.afterEntities(context);
    });

    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }
}
