/*
 * Carries the war overview between client and server as three custom payloads, using the shared
 * state in MultiMindWorldData. A client sends a Request for a mind and, optionally, a campaign.
 * The server works out which campaigns that player may see and answers with a Snapshot of display
 * lines, tracking targets and campaign choices, which the client keeps per mind in a concurrent
 * map. An Order asks the server to apply a player action to a campaign. The server recomputes the
 * campaign and the player's authority itself instead of trusting the ids sent by the client.
 * register must run before any of these payloads can be sent or received.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class WarOverviewPayloads {
    /**
     * Client-side cache of the latest Snapshot per mind id, filled from the network handler and
     * read by clientSnapshot. It is concurrent so that writes and reads from different threads do
     * not race.
     */
    private static final Map<UUID, Snapshot> CLIENT_SNAPSHOTS = new ConcurrentHashMap<>();

    private WarOverviewPayloads() {
    }

    public static void register(PayloadRegistrar registrar) {
        // The handler body runs inside enqueueWork, so world data is read on the main server
        // thread and not on the network thread.
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            WarCommandCoordinator.Context commandContext = WarCommandServerGateway.context(player);
            WarDeclarationService.Actor actor = commandContext.actor();
            // Authority stays null when the player has no actor, and it is passed as null into the
            // authorization and view rules.
            WarPlayerOrderRules.Authority authority = actor == null ? null : new WarPlayerOrderRules.Authority(
                    actor.sourceMindId(),
                    actor.favoredPlayerId(),
                    actor.operator(),
                    actor.sourceLive(),
                    actor.sourceArchived()
            );
            MultiMindWorldData state = MultiMindWorldData.get(player.server.overworld());
            // Only campaigns between minds whose relation is CONFLICT are considered, narrowed to
            // those this player and authority may access.
            List<UUID> authorized = WarOverviewCampaignRules.authorizedCampaignIds(
                    activeCampaigns(state),
                    request.mindId(),
                    authority,
                    player.getUUID()
            );
            // The requested campaign id is only a preference: a null result means no authorized
            // campaign could be chosen for it.
            UUID campaignId = WarOverviewCampaignRules.selectCampaign(authorized, request.campaignId());
            // The choices list the whole authorized set, so the client can switch campaigns even
            // when the selection is empty.
            List<CampaignChoice> campaignChoices = campaignChoices(player, state, authorized);
            boolean own = WarOverviewRules.mayView(authority, request.mindId(), player.getUUID());
            if (campaignId == null) {
                // Only a player who may view the mind gets explanatory lines: a mode line, then
                // "not_at_war" if no campaign was asked for, or "campaign.unavailable" if a
                // specific one was. Anyone else gets no lines.
                List<WarOverviewLine> empty = own
                        ? List.of(WarOverviewRules.modeLine(HiveConfig.ENABLE_WAR_AI_STRATEGY.get()),
                        new WarOverviewLine(request.campaignId() == null
                                ? "spore_ai.war_overview.not_at_war"
                                : "spore_ai.war_overview.campaign.unavailable", List.of()))
                        : List.of();
                // The reply echoes the requested campaign id, so the client can tell which request
                // produced an empty answer.
                PacketDistributor.sendToPlayer(player, new Snapshot(
                        null,
                        request.mindId(),
                        empty,
                        List.of(),
                        campaignChoices,
                        request.campaignId()
                ));
                return;
            }
            WarCampaignRecord campaign = state.getWarCampaignById(campaignId);
            // There are three levels of access. A viewer of the mind gets the full lines. A
            // permitted observer of the opposing side gets opponent lines. Everyone else gets
            // nothing.
            List<WarOverviewLine> lines = own
                    ? WarOverviewService.lines(player, campaignId, request.mindId())
                    : WarOverviewRules.mayObserveOpponent(authority, request.mindId(), player.getUUID(), campaign)
                    ? WarOverviewService.opponentLines(player, campaign, request.mindId())
                    : List.of();
            // Tracking targets are sent only to a player who may view the mind, and are empty for
            // opponent observers.
            PacketDistributor.sendToPlayer(player, new Snapshot(
                    campaignId,
                    request.mindId(),
                    lines,
                    own ? WarOverviewTrackingService.selectableTargets(player, campaignId, request.mindId()) : List.of(),
                    campaignChoices,
                    request.campaignId()
            ));
        }));
        registrar.playToServer(Order.TYPE, Order.CODEC, (order, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            WarCommandCoordinator.Context commandContext = WarCommandServerGateway.context(player);
            WarDeclarationService.Actor actor = commandContext.actor();
            // Orders are dropped without a reply unless the sender has an actor whose source mind
            // is the ordered mind.
            if (actor == null || !order.mindId().equals(actor.sourceMindId())) {
                return;
            }
            // The mind id from the order equals actor.sourceMindId after the check above, so this
            // authority matches the one the Request handler would build.
            WarPlayerOrderRules.Authority authority = new WarPlayerOrderRules.Authority(
                    order.mindId(),
                    actor.favoredPlayerId(),
                    actor.operator(),
                    actor.sourceLive(),
                    actor.sourceArchived()
            );
            MultiMindWorldData state = MultiMindWorldData.get(player.server.overworld());
            // The campaign is re-derived through the same authorization path as in Request, so a
            // campaign id the player may not access falls through to null and the order is
            // ignored.
            UUID campaignId = WarOverviewCampaignRules.selectCampaign(
                    WarOverviewCampaignRules.authorizedCampaignIds(
                            activeCampaigns(state),
                            order.mindId(),
                            authority,
                            player.getUUID()
                    ),
                    order.campaignId()
            );
            if (campaignId == null) {
                return;
            }
            // The same game-time tick is passed to accept and to notifyPlayerOrder, so both see
            // one consistent time.
            long now = player.serverLevel().getGameTime();
            // Valid targets are limited to the ids of the current order node candidates for this
            // campaign and mind.
            WarPlayerOrderRules.Result result = WarPlayerOrderService.accept(
                    state,
                    order.action(),
                    campaignId,
                    order.mindId(),
                    player.getUUID(),
                    order.targetId(),
                    WarPlayerOrderTargetResolver.candidateIds(WarOverviewService.orderNodeCandidates(player, campaignId, order.mindId())),
                    authority,
                    now
            );
            // The strategy layer is told only about accepted orders; other outcomes are discarded
            // without feedback to the client.
            if (result.outcome() == WarPlayerOrderRules.Outcome.ACCEPTED) {
                WarStrategyService.notifyPlayerOrder(player.server, state, WarTheaterConfig.snapshot(), campaignId, order.mindId(), now);
            }
        }));
        // Incoming snapshots replace any earlier one for the same mind.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) -> context.enqueueWork(() -> acceptClientSnapshot(snapshot)));
    }

    private static List<WarCampaignRecord> activeCampaigns(MultiMindWorldData state) {
        return state.getAllWarCampaigns().stream()
                .filter(campaign -> {
                    MindRelationRecord relation = state.getRelation(campaign.firstMindId(), campaign.secondMindId());
                    // A campaign whose relation record is missing is dropped, just like one whose
                    // relation is not in CONFLICT.
                    return relation != null && relation.state() == MindRelationState.CONFLICT;
                })
                .toList();
    }

    /**
     * Keeps the order of the authorized list. Each id is looked up again in state to fetch both
     * mind names from HiveWorldData.
     */
    private static List<CampaignChoice> campaignChoices(ServerPlayer player, MultiMindWorldData state, List<UUID> authorized) {
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        return authorized.stream()
                .map(id -> {
                    WarCampaignRecord campaign = state.getWarCampaignById(id);
                    return new CampaignChoice(
                            id,
                            hive.getMindName(campaign.firstMindId()),
                            hive.getMindName(campaign.secondMindId())
                    );
                })
                .toList();
    }

    static void acceptClientSnapshot(Snapshot snapshot) {
        // Snapshots without a mind id are ignored because the mind id is the map key.
        if (snapshot != null && snapshot.mindId() != null) {
            CLIENT_SNAPSHOTS.put(snapshot.mindId(), snapshot);
        }
    }

    /**
     * Returns null until a snapshot for this mind has arrived, or after clearClientSnapshots.
     */
    public static Snapshot clientSnapshot(UUID mindId) {
        return CLIENT_SNAPSHOTS.get(mindId);
    }

    /**
     * Empties the whole cache, so later lookups return null until new snapshots arrive.
     */
    public static void clearClientSnapshots() {
        CLIENT_SNAPSHOTS.clear();
    }

    /**
     * Every payload type here is registered under the "spore_ai" namespace with its own path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", path));
    }

    public record Request(UUID mindId, UUID campaignId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = WarOverviewPayloads.type("war_overview_request");
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (value, buf) -> {
                    buf.writeUUID(value.mindId());
                    // writeNullable writes a presence flag first, so a null campaign id costs only
                    // that flag and reads back as null.
                    buf.writeNullable(value.campaignId(), (b, id) -> b.writeUUID(id));
                },
                buf -> new Request(
                        buf.readUUID(),
                        buf.readNullable(b -> b.readUUID())
                )
        );

        /**
         * A request without a campaign leaves the choice of campaign to the server's
         * selectCampaign.
         */
        public Request(UUID mindId) {
            this(mindId, null);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Order(UUID campaignId, UUID mindId, WarPlayerAction action, UUID targetId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Order> TYPE = WarOverviewPayloads.type("war_overview_order");
        public static final StreamCodec<FriendlyByteBuf, Order> CODEC = CustomPacketPayload.codec(
                (value, buf) -> {
                    buf.writeUUID(value.campaignId());
                    buf.writeUUID(value.mindId());
                    // writeEnum sends the ordinal, so client and server need the same
                    // WarPlayerAction constant order.
                    buf.writeEnum(value.action());
                    // The target is optional; the campaign and mind ids are written as plain UUIDs
                    // and must not be null.
                    buf.writeNullable(value.targetId(), (b, id) -> b.writeUUID(id));
                },
                buf -> new Order(
                        buf.readUUID(),
                        buf.readUUID(),
                        buf.readEnum(WarPlayerAction.class),
                        buf.readNullable(b -> b.readUUID())
                )
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CampaignChoice(UUID campaignId, String firstName, String secondName) {}

    /**
     * The reader must consume the fields in exactly the order the writer emits them. That order is
     * campaign id, mind id, lines with their args, tracking targets, campaign choices and
     * requested id.
     */
    public record Snapshot(UUID campaignId, UUID mindId, List<WarOverviewLine> lines,
                           List<WarOverviewTrackingRules.Selectable> trackingTargets,
                           List<CampaignChoice> campaignChoices, UUID requestedCampaignId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE = WarOverviewPayloads.type("war_overview_snapshot");
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(
                (value, buf) -> {
                    buf.writeNullable(value.campaignId(), (b, id) -> b.writeUUID(id));
                    buf.writeUUID(value.mindId());
                    buf.writeCollection(value.lines(), (b, line) -> {
                        b.writeUtf(line.key());
                        b.writeCollection(line.args(), (bb, arg) -> {
                            bb.writeUtf(arg.raw());
                            // Each argument carries its raw text and an optional translation key,
                            // flagged for presence.
                            bb.writeNullable(arg.translatableKey(), (bc, s) -> bc.writeUtf(s));
                        });
                    });
                    buf.writeCollection(value.trackingTargets(), (b, target) -> {
                        b.writeNullable(target.frontId(), (bb, id) -> bb.writeUUID(id));
                        b.writeNullable(target.nodeId(), (bb, id) -> bb.writeUUID(id));
                        b.writeUtf(target.dimension());
                        b.writeDouble(target.x());
                        b.writeDouble(target.y());
                        b.writeDouble(target.z());
                        b.writeBoolean(target.loaded());
                    });
                    buf.writeCollection(value.campaignChoices(), (b, choice) -> {
                        b.writeUUID(choice.campaignId());
                        // Mind names are capped at 128 characters on both write and read. A longer
                        // name fails to encode instead of being truncated.
                        b.writeUtf(choice.firstName(), 128);
                        b.writeUtf(choice.secondName(), 128);
                    });
                    buf.writeNullable(value.requestedCampaignId(), (b, id) -> b.writeUUID(id));
                },
                buf -> new Snapshot(
                        buf.readNullable(b -> b.readUUID()),
                        buf.readUUID(),
                        buf.readList(b -> new WarOverviewLine(b.readUtf(), b.readList(bb -> new WarOverviewLine.Arg(bb.readUtf(), bb.readNullable(s -> s.readUtf()))))),
                        buf.readList(b -> new WarOverviewTrackingRules.Selectable(
                                b.readNullable(bb -> bb.readUUID()),
                                b.readNullable(bb -> bb.readUUID()),
                                b.readUtf(),
                                b.readDouble(),
                                b.readDouble(),
                                b.readDouble(),
                                b.readBoolean()
                        )),
                        buf.readList(b -> new CampaignChoice(b.readUUID(), b.readUtf(128), b.readUtf(128))),
                        buf.readNullable(b -> b.readUUID())
                )
        );

        /**
         * A shorter form with no campaign choices, which treats the shown campaign as the
         * requested one.
         */
        public Snapshot(UUID campaignId, UUID mindId, List<WarOverviewLine> lines, List<WarOverviewTrackingRules.Selectable> trackingTargets) {
            this(campaignId, mindId, lines, trackingTargets, List.of(), campaignId);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
