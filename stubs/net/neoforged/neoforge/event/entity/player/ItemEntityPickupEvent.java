// Stand-in for NeoForge 21.1: net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent, posted when a player touches an item entity.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;
    private final ItemEntity item;

    protected ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemEntity getItemEntity() {
        return item;
    }

    /**
     * Pre carries no pickup decision here, unlike NeoForge's Pre, which has setCanPickup.
     */
    public static class Pre extends ItemEntityPickupEvent {
        public Pre(Player player, ItemEntity item) {
            super(player, item);
        }
    }
}
