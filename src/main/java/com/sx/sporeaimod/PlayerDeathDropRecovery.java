/*
 * Recovers a player's death drops when they die without keep-inventory, with recovery enabled in
 * config, and with a protective bond to their active mind. onLivingDrops stamps each dropped stack
 * with a custom-data marker holding the owner UUID and a fresh per-item token, targets each
 * ItemEntity at the player, and records the entity UUIDs, tokens, mind and dimension in PENDING
 * under the player's UUID. onPlayerClone must run after that for the same death: it consumes the
 * record, finds each recorded entity, checks its marker, strips it and moves the stack into the
 * new player's inventory. onItemPickup strips the marker when the owner picks up a marked drop
 * first.
 */
package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Death-drop recovery for a player who is protectively bonded to their active mind.
 *
 * <p>Vanilla's keep-inventory rule remains authoritative. When enabled and not in
 * effect, this system marks each drop, redirects {@linkplain ItemEntity#setTarget(UUID)
 * drop attraction} to the player and returns the marked drops to the respawned player.</p>
 */
@EventBusSubscriber(modid = "spore_ai")
public final class PlayerDeathDropRecovery {
    /**
     * Key of the custom-data compound holding the marker; the owner and token are stored inside it
     * as UUID entries.
     */
    private static final String PROVENANCE_KEY = "spore_ai:death_drop_recovery";
    private static final String OWNER_KEY = "owner";
    private static final String ITEM_TOKEN_KEY = "item_token";
    /**
     * One record per player UUID, written by onLivingDrops and removed by onPlayerClone; every
     * drop path that does not store a new record removes the old one, so a stale record is never
     * applied to a later death.
     */
    private static final Map<UUID, PendingDeath> PENDING = new LinkedHashMap<>();

    private PlayerDeathDropRecovery() {}

    /**
     * Lowest priority lets this handler see the final drop list and cancellation state left by
     * other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Keep-inventory death has no ItemEntity corpse to attract.
        if (event.isCanceled() || level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            PENDING.remove(player.getUUID());
            return;
        }

        if (!HiveConfig.ENABLE_PLAYER_DEATH_DROP_RECOVERY.get()) {
            // Clear any stale prior-death record.
            PENDING.remove(player.getUUID());
            return;
        }

        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // Recovery needs both an active mind and a protective bond with it; failing either clears
        // the record.
        if (mindId == null || !HivemindAIController.hasProtectiveBond(player, mindId)) {
            PENDING.remove(player.getUUID());
            // Only sent when a mind exists; the arguments are the rounded affection and the
            // configured threshold, so an affection of 42.6 is shown as 43.
            if (mindId != null) {
                sendMindReply(player, mindId,
                        "message.spore_ai.death_drop_recovery.insufficient_affection",
                        Math.round(HivemindAIController.getAffection(player, mindId)),
                        HiveConfig.YANDERE_AFFECTION_THRESHOLD.get());
            }
            return;
        }

        // Keyed by ItemEntity UUID because onPlayerClone looks the entities up by that UUID in the
        // recorded level.
        Map<UUID, UUID> itemTokens = new LinkedHashMap<>();
        for (ItemEntity itemEntity : event.getDrops()) {
            if (itemEntity == null) {
                continue;
            }
            ItemStack drop = itemEntity.getItem();
            if (drop.isEmpty()) {
                continue;
            }

            // A new token per stack ties the marker to this one entity, so a marked stack that
            // ends up under a different recorded entity fails the token check on respawn.
            UUID itemToken = UUID.randomUUID();
            writeMarker(drop, player.getUUID(), itemToken);
            itemEntity.setTarget(player.getUUID());
            itemTokens.put(itemEntity.getUUID(), itemToken);
        }

        // No non-empty drops means nothing to recover, so no empty record is kept.
        if (itemTokens.isEmpty()) {
            PENDING.remove(player.getUUID());
            return;
        }

        // The dimension is stored because the respawned player may be in a different level from
        // the drops.
        PENDING.put(player.getUUID(), new PendingDeath(mindId, level.dimension(), Map.copyOf(itemTokens)));
    }

    /**
     * Only clones caused by death are handled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Removed before any other check so each record is used at most once, even when a later
        // check returns early.
        PendingDeath pending = PENDING.remove(player.getUUID());
        if (pending == null) {
            return;
        }

        // If keep-inventory was switched on between death and respawn, the record is dropped
        // without moving anything.
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }

        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        ServerLevel recoveryLevel = server.getLevel(pending.dimension());
        if (recoveryLevel == null) {
            return;
        }

        // Becomes true whenever any recorded drop is missing from the level, fails the marker
        // check, or does not fully fit, which selects the partial message.
        boolean remainingDrops = false;
        for (Map.Entry<UUID, UUID> entry : pending.itemTokens().entrySet()) {
            Entity worldEntity = recoveryLevel.getEntity(entry.getKey());
            if (!(worldEntity instanceof ItemEntity item) || item.isRemoved()) {
                remainingDrops = true;
                continue;
            }

            ItemStack stack = item.getItem();
            DropMarker marker = readMarker(stack);
            // A stack counts only if its marker names this player and carries the exact token
            // recorded for this entity.
            if (marker == null
                    || !marker.owner().equals(player.getUUID())
                    || !marker.itemToken().equals(entry.getValue())) {
                remainingDrops = true;
                continue;
            }

            // The marker and target are cleared before the stack moves, so neither the inventory
            // copy nor any leftover keeps them.
            stripMarker(stack);
            item.setTarget(null);
            // The add shrinks the stack by whatever fits: with 64 arrows and room for 40, 24 stay
            // in the world with their pickup delay cleared, and the message is partial.
            player.getInventory().add(stack);
            if (stack.isEmpty()) {
                item.discard();
            } else {
                remainingDrops = true;
                item.setNoPickUpDelay();
            }
        }

        // The mind name is filled in by sendMindReply as the first translation argument.
        sendMindReply(player, pending.mindId(), remainingDrops
                ? "message.spore_ai.death_drop_recovery.partial"
                : "message.spore_ai.death_drop_recovery.complete");
    }

    /**
     * Fires before pickup; only the owner named in the marker clears it, so a drop picked up by
     * anyone else keeps its marker.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onItemPickup(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        ItemEntity itemEntity = event.getItemEntity();
        ItemStack itemStack = itemEntity.getItem();
        DropMarker marker = readMarker(itemStack);
        if (marker == null || !marker.owner().equals(player.getUUID())) {
            return;
        }

        // Remove recovery provenance at the pickup boundary; surviving loot must never
        // retain player-specific retrieval metadata or an owner attraction target.
        stripMarker(itemStack);
        itemEntity.setTarget(null);
    }

    private static void writeMarker(ItemStack stack, UUID owner, UUID itemToken) {
        // Adds the marker compound alongside any custom data the stack already holds.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag marker = new CompoundTag();
            marker.putUUID(OWNER_KEY, owner);
            marker.putUUID(ITEM_TOKEN_KEY, itemToken);
            tag.put(PROVENANCE_KEY, marker);
        });
    }

    /**
     * Returns null if the stack has no custom data, no compound under the key, or lacks either
     * UUID; it reads from a copied tag, so the stack is unchanged.
     */
    private static DropMarker readMarker(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return null;
        }

        CompoundTag tag = customData.copyTag();
        if (!tag.contains(PROVENANCE_KEY, Tag.TAG_COMPOUND)) {
            return null;
        }

        CompoundTag marker = tag.getCompound(PROVENANCE_KEY);
        if (!marker.hasUUID(OWNER_KEY) || !marker.hasUUID(ITEM_TOKEN_KEY)) {
            return null;
        }

        return new DropMarker(marker.getUUID(OWNER_KEY), marker.getUUID(ITEM_TOKEN_KEY));
    }

    /**
     * Edits a copy and writes it back; when the marker was the only entry the component is removed
     * outright rather than left empty.
     */
    private static void stripMarker(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return;
        }

        CompoundTag tag = customData.copyTag();
        if (!tag.contains(PROVENANCE_KEY)) {
            return;
        }

        tag.remove(PROVENANCE_KEY);
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /**
     * The mind name comes from the overworld's HiveWorldData whatever dimension the player is in,
     * and is prepended as argument 0, so each translation takes the mind name first and then the
     * caller's arguments.
     */
    private static void sendMindReply(ServerPlayer player, UUID mindId, String key, Object... args) {
        HiveWorldData hiveData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        Object[] translationArgs = new Object[args.length + 1];
        translationArgs[0] = hiveData.getMindName(mindId);
        System.arraycopy(args, 0, translationArgs, 1, args.length);
        player.sendSystemMessage(Component.translatable(key, translationArgs)
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    /**
     * Recovery record per dying player: item-entity UUID to token, plus the mind for the reply and
     * the dimension to search.
     */
    private record PendingDeath(
            UUID mindId,
            ResourceKey<Level> dimension,
            Map<UUID, UUID> itemTokens) {
    }

    /**
     * Parsed form of a stack's marker, compared against the pending record on respawn.
     */
    private record DropMarker(
            UUID owner,
            UUID itemToken) {
    }
}
