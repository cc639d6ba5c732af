/*
 * Registers the mod's provider-profile packets and runs their server side. Clients can ask for the
 * profile list or send an upsert or delete. The server answers each change with a mutation result
 * and, when the change succeeds, with a fresh profile list. Every server-bound handler runs its
 * work on the main thread through enqueueWork and ignores packets whose sender is not a
 * ServerPlayer. Changes are gated by canManagePermissions, and sendProfileList checks that
 * permission again. A delete also passes the set of profile ids that minds in the overworld's
 * HiveWorldData still route to.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderProfileDraft;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationResult;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationService;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Subscribes on the MOD bus because that is where RegisterPayloadHandlersEvent is posted, so
 * registerPayloads runs once during mod setup.
 */
@EventBusSubscriber(modid = "spore_ai", bus = EventBusSubscriber.Bus.MOD)
public final class MindAIProviderProfileNetworking {
    private MindAIProviderProfileNetworking() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar namespace matches the "spore_ai" namespace of every payload TYPE, so each
        // type id resolves under this registrar.
        PayloadRegistrar registrar = event.registrar("spore_ai");
        // Client-bound packets are only handed to MindAIProviderProfileClientState, queued onto
        // the client main thread rather than run on the network thread.
        registrar.playToClient(
                MindAIProviderProfilePayloads.SyncProviderProfilesPayload.TYPE,
                MindAIProviderProfilePayloads.SyncProviderProfilesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> MindAIProviderProfileClientState.apply(payload))
        );
        registrar.playToClient(
                MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload.TYPE,
                MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> MindAIProviderProfileClientState.applyResult(payload))
        );
        registrar.playToServer(
                MindAIProviderProfilePayloads.RequestProviderProfilesPayload.TYPE,
                MindAIProviderProfilePayloads.RequestProviderProfilesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // For server-bound packets the context player is the sender, and any packet
                    // without a ServerPlayer is dropped without a reply.
                    if (!(context.player() instanceof ServerPlayer player)) {
                        return;
                    }
                    sendProfileList(player);
                })
        );
        registrar.playToServer(
                MindAIProviderProfilePayloads.UpsertProviderProfilePayload.TYPE,
                MindAIProviderProfilePayloads.UpsertProviderProfilePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (!(context.player() instanceof ServerPlayer player)) {
                        return;
                    }
                    // The permission check comes before the draft is built, so a non-admin's
                    // values never reach the mutation service and the sender gets a NO_PERMISSION
                    // result echoing the profile id.
                    if (!MindAIProfilePermissionService.canManagePermissions(player)) {
                        sendMutation(player, new MindAIProviderProfileMutationResult(
                                MindAIProviderProfileMutationResult.Reason.NO_PERMISSION,
                                payload.profileId(),
                                "只有服务器管理员可以创建或修改独立 AI 的凭据配置。"
                        ));
                        return;
                    }
                    // Arguments follow the payload's field order, and every string has already
                    // been trimmed and null-mapped to empty by the payload's compact constructor.
                    MindAIProviderProfileDraft draft = new MindAIProviderProfileDraft(
                            payload.profileId(),
                            payload.displayName(),
                            payload.publicModelName(),
                            payload.providerPreset(),
                            payload.apiUrl(),
                            payload.replacementApiKey(),
                            payload.model()
                    );
                    MindAIProviderProfileMutationResult result = MindAIProviderProfileMutationService.upsert(draft);
                    sendMutation(player, result);
                    // The list is resent only after a successful change, so a failed result leaves
                    // the client's current list untouched.
                    if (result.success()) {
                        sendProfileList(player);
                    }
                })
        );
        registrar.playToServer(
                MindAIProviderProfilePayloads.DeleteProviderProfilePayload.TYPE,
                MindAIProviderProfilePayloads.DeleteProviderProfilePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (!(context.player() instanceof ServerPlayer player)) {
                        return;
                    }
                    if (!MindAIProfilePermissionService.canManagePermissions(player)) {
                        sendMutation(player, new MindAIProviderProfileMutationResult(
                                MindAIProviderProfileMutationResult.Reason.NO_PERMISSION,
                                payload.profileId(),
                                "只有服务器管理员可以删除独立 AI 配置。"
                        ));
                        return;
                    }
                    // The referenced set is recomputed on each delete from current hive data, so
                    // it reflects routing selections at the moment of the request.
                    MindAIProviderProfileMutationResult result = MindAIProviderProfileMutationService.delete(
                            payload.profileId(),
                            referencedProviderProfiles(player)
                    );
                    sendMutation(player, result);
                    if (result.success()) {
                        sendProfileList(player);
                    }
                })
        );
    }

    private static void sendProfileList(ServerPlayer player) {
        // The request handler does no permission check of its own, so this method is where
        // non-admins are filtered.
        boolean canManage = MindAIProfilePermissionService.canManagePermissions(player);
        if (!canManage) {
            // Non-admins get canManage false, an empty list and a message saying only server
            // admins may manage API addresses, API keys and models.
            PacketDistributor.sendToPlayer(player, new MindAIProviderProfilePayloads.SyncProviderProfilesPayload(
                    false,
                    "只有服务器管理员可以管理 API 地址、API Key 与模型。",
                    List.of()
            ));
            return;
        }
        ArrayList<MindAIProviderProfilePayloads.AdminProviderProfile> profiles = new ArrayList<>();
        // Profiles are sorted case-insensitively by display name, with a blank display name
        // falling back to the profile id. For example, names "beta" and "" (id "Alpha") sort as
        // Alpha, beta. Each entry becomes an AdminProviderProfile, which carries hasApiKey rather
        // than a key.
        MindAIProviderProfileMutationService.listSafe().values().stream()
                .sorted(Comparator.comparing(p -> p.displayName().isBlank() ? p.profileId() : p.displayName(), String.CASE_INSENSITIVE_ORDER))
                .map(MindAIProviderProfilePayloads.AdminProviderProfile::new)
                .forEach(profiles::add);
        // The message tells the admin either that no profile exists yet or that profiles can be
        // created or edited. The payload keeps at most 256 entries.
        PacketDistributor.sendToPlayer(player, new MindAIProviderProfilePayloads.SyncProviderProfilesPayload(
                true,
                profiles.isEmpty() ? "服务器尚未创建独立 AI 配置。" : "可创建或编辑服务器独立 AI 配置。",
                profiles
        ));
    }

    private static Set<String> referencedProviderProfiles(ServerPlayer player) {
        // Always reads the overworld's hive data, whatever dimension the player is in.
        HiveWorldData hive = HiveWorldData.get(player.serverLevel().getServer().overworld());
        Set<String> ids = new HashSet<>();
        for (UUID mindId : hive.getKnownMindIds()) {
            MindAIRoutingSelection selection = hive.getMindAIRoutingSelection(mindId);
            // Minds with no routing selection or a blank profile id are skipped, and the set
            // removes duplicates when several minds share a profile.
            if (selection != null && !selection.providerProfileId().isBlank()) {
                ids.add(selection.providerProfileId());
            }
        }
        return ids;
    }

    /**
     * The result's reason enum goes over the wire by its name() string, so the client receives it
     * as text.
     */
    private static void sendMutation(ServerPlayer player, MindAIProviderProfileMutationResult result) {
        PacketDistributor.sendToPlayer(player, new MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload(
                result.success(),
                result.reason().name(),
                result.message()
        ));
    }

}
