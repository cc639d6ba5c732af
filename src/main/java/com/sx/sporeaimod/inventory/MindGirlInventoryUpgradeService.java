/*
 * Handles server-side requests from the mind-girl inventory screen to switch page or unlock one
 * more page, and answers each with a Snapshot of the page state. Both handlers check, in the same
 * order, that the player's open menu matches the request, that the target body is alive with the
 * expected UUID and within 8 blocks, and that the player is the favored, active and bonded player
 * of the body's mind. Page counts live in the overworld's HiveWorldData, keyed by mind id. The
 * menu gets the authoritative page, page count and configured maximum before changes are
 * broadcast. Failures return success false with a result key.
 */
package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindGirlMenu;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.Sporeai;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindGirlInventoryUpgradeService {
    private MindGirlInventoryUpgradeService() {}

    /**
     * On success the requested page is clamped into the stored range before the menu is updated. A
     * rejected request still gets a snapshot, built from whatever validation managed to resolve.
     */
    public static MindGirlInventoryPayloads.Snapshot handlePage(
            ServerPlayer player,
            MindGirlInventoryPayloads.PageRequest request
    ) {
        Validation validation = validate(player, request.containerId(),
                request.entityId(), request.bodyUuid());
        if (validation.error != null) {
            return fallback(request.entityId(), request.bodyUuid(),
                    validation, validation.error);
        }
        MindGirlMenu menu = validation.menu;
        HumanoidMindEntity body = validation.entity;
        int pages = storedPages(player, body);
        int configured = MindGirlInventoryCapacity.configuredMaximumPages();
        // Clamp example: with 3 stored pages, a request for 7 becomes 2 and a request for -1
        // becomes 0. If pages were 0, min gives -1 and max lifts it to 0.
        int page = Math.max(0, Math.min(pages - 1, request.requestedPage()));
        menu.setAuthoritativePage(page, pages, configured);
        menu.broadcastChanges();
        return snapshot(menu, body, true, "page");
    }

    /**
     * Runs the same checks as validate, then requires a carried storage module, a client page
     * count that still matches the stored one, and room under the configured maximum.
     */
    public static MindGirlInventoryPayloads.Snapshot handleUpgrade(
            ServerPlayer player,
            MindGirlInventoryPayloads.UpgradeRequest request
    ) {
        if (!(player.containerMenu instanceof MindGirlMenu menu)) {
            return fallback(request.entityId(), request.bodyUuid(),
                    null, "invalid_menu");
        }
        if (!menu.matches(request.containerId(), request.entityId(),
                request.bodyUuid())) {
            return fallback(request.entityId(), request.bodyUuid(),
                    new Validation(menu, null, null), "invalid_menu");
        }
        if (!(player.level().getEntity(request.entityId())
                instanceof HumanoidMindEntity body)
                || !body.getUUID().equals(request.bodyUuid()) || !body.isAlive()) {
            return fallback(request.entityId(), request.bodyUuid(),
                    new Validation(menu, null, null), "invalid_target");
        }
        if (body.distanceTo(player) >= 8.0F || !menu.stillValid(player)) {
            return fallback(request.entityId(), request.bodyUuid(),
                    new Validation(menu, body, null), "too_far");
        }
        UUID mindId = MindIdentityManager.peekMindId(body);
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(
                player.serverLevel(), mindId);
        if (mindId == null || favored == null
                || !favored.getUUID().equals(player.getUUID())
                || !mindId.equals(MindIdentityManager.resolveActiveMind(player))
                || !HivemindAIController.hasProtectiveBond(player, mindId)) {
            return fallback(request.entityId(), request.bodyUuid(),
                    new Validation(menu, body, null), "unauthorized");
        }
        if (!menu.getCarried().is(Sporeai.MIND_STORAGE_MODULE.get())) {
            return snapshot(menu, body, false, "wrong_item");
        }
        HiveWorldData data = HiveWorldData.get(
                player.serverLevel().getServer().overworld());
        int currentPages = data.getMindGirlInventoryPages(mindId);
        int configured = MindGirlInventoryCapacity.configuredMaximumPages();
        // Rejects a click made against an out-of-date count, so a repeated click cannot unlock two
        // pages at once.
        if (request.expectedPages() != currentPages) {
            return snapshot(menu, body, false, "stale");
        }
        if (!MindGirlInventoryCapacity.canUpgrade(currentPages, configured)) {
            return snapshot(menu, body, false, "maximum");
        }
        // The stored count is passed as the expected value, so a change made between the read and
        // this call fails and is reported as stale.
        if (!data.tryUpgradeMindGirlInventory(
                mindId, currentPages, configured)) {
            return snapshot(menu, body, false, "stale");
        }
        // Players in instant-build (creative) mode keep the module.
        if (!player.getAbilities().instabuild) {
            menu.getCarried().shrink(1);
        }
        // Pending recovery is retried only after the page count has grown.
        body.getMindInventory().retryPendingRecovery();
        // Stays on the current page and sets the count to one more than before, matching what was
        // just stored.
        menu.setAuthoritativePage(
                menu.currentPage(), currentPages + 1, configured);
        menu.broadcastChanges();
        return snapshot(menu, body, true, "success");
    }

    /**
     * Returns the first failure key in check order, with menu and body filled in as far as the
     * checks got, so fallback can still build a full snapshot.
     */
    private static Validation validate(
            ServerPlayer player,
            int containerId,
            int entityId,
            UUID bodyUuid
    ) {
        if (!(player.containerMenu instanceof MindGirlMenu menu)
                || !menu.matches(containerId, entityId, bodyUuid)) {
            return new Validation(null, null, "invalid_menu");
        }
        if (!(player.level().getEntity(entityId)
                instanceof HumanoidMindEntity body)
                || !body.getUUID().equals(bodyUuid) || !body.isAlive()) {
            return new Validation(menu, null, "invalid_target");
        }
        if (body.distanceTo(player) >= 8.0F || !menu.stillValid(player)) {
            return new Validation(menu, body, "too_far");
        }
        UUID mindId = MindIdentityManager.peekMindId(body);
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(
                player.serverLevel(), mindId);
        if (mindId == null || favored == null
                || !favored.getUUID().equals(player.getUUID())
                || !mindId.equals(MindIdentityManager.resolveActiveMind(player))
                || !HivemindAIController.hasProtectiveBond(player, mindId)) {
            return new Validation(menu, body, "unauthorized");
        }
        return new Validation(menu, body, null);
    }

    /**
     * A body without a mind id counts as having one page.
     */
    private static int storedPages(ServerPlayer player, HumanoidMindEntity body) {
        UUID mindId = MindIdentityManager.peekMindId(body);
        return mindId == null ? 1 : HiveWorldData.get(
                player.serverLevel().getServer().overworld())
                .getMindGirlInventoryPages(mindId);
    }

    /**
     * Without both a menu and a body, it echoes the request ids with page 0 of 1. Otherwise it
     * delegates to snapshot.
     */
    private static MindGirlInventoryPayloads.Snapshot fallback(
            int entityId,
            UUID bodyUuid,
            Validation validation,
            String resultKey
    ) {
        if (validation == null || validation.menu == null
                || validation.entity == null) {
            return new MindGirlInventoryPayloads.Snapshot(
                    entityId, bodyUuid, 0, 1,
                    MindGirlInventoryCapacity.configuredMaximumPages(),
                    false, resultKey);
        }
        return snapshot(validation.menu, validation.entity, false, resultKey);
    }

    /**
     * Re-reads the stored count on every call, so failure replies also carry the current value.
     * The count is re-applied to the menu before the page is read back, letting the menu adjust
     * that page first.
     */
    private static MindGirlInventoryPayloads.Snapshot snapshot(
            MindGirlMenu menu,
            HumanoidMindEntity body,
            boolean success,
            String resultKey
    ) {
        UUID mindId = MindIdentityManager.peekMindId(body);
        int pages = mindId == null ? 1 : HiveWorldData.get(
                body.level().getServer().overworld())
                .getMindGirlInventoryPages(mindId);
        int configured = MindGirlInventoryCapacity.configuredMaximumPages();
        menu.setAuthoritativePage(menu.currentPage(), pages, configured);
        return new MindGirlInventoryPayloads.Snapshot(
                body.getId(), body.getUUID(), menu.currentPage(),
                pages, configured, success, resultKey);
    }

    private record Validation(
            MindGirlMenu menu,
            HumanoidMindEntity entity,
            String error
    ) {}
}
