// Stand-in for NeoForge 21.1: net.neoforged.neoforge.client.event.RenderNameTagEvent, asks whether an entity's name tag is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class RenderNameTagEvent extends EntityEvent {
    private TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Entity entity) {
        super(entity);
    }

    public TriState canRender() {
        return canRender;
    }

    public void setCanRender(TriState canRender) {
        this.canRender = canRender;
    }
}
