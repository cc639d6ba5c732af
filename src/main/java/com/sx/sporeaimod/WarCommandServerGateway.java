/*
 * Connects a player's war commands to the overworld's saved data. context() builds the sender's
 * authority and the candidate target minds for the coordinator. declareTransaction() checks both
 * minds again against live state, has WarCampaignService prepare a result, and commits it through
 * MultiMindWorldData. The grounded fact methods turn coordinator or order results into fixed
 * Chinese fact sentences for dialogue. activeCampaignId and orderNodeCandidates read campaign and
 * territory records for strategic orders. The class holds no state, and each call reads the world
 * data again.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * 战争命令的服务器侧适配层：构造命令上下文、提交宣战事务，
 * 并把服务器已确定的结果转成对话与命令使用的事实文本。
 */
public final class WarCommandServerGateway {

    private WarCommandServerGateway() {
    }

    public static WarCommandCoordinator.Context context(ServerPlayer sender) {
        // Without a sender or server there is no world to read, so the context has a null actor
        // and an empty candidate list.
        if (sender == null || sender.server == null) {
            return new WarCommandCoordinator.Context(null, List.of());
        }
        ServerLevel overworld = sender.server.overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        UUID sourceMind = MindIdentityManager.resolveActiveMind(sender);
        Set<UUID> known = hive.getKnownMindIds();
        List<WarTargetResolver.Candidate> candidates = new ArrayList<>();
        // Every known mind is kept, including archived minds and minds that cannot fight; the
        // participant and archived flags let the resolver tell them apart. Nulls are dropped
        // before sorting because comparing by toString would throw on them. Sorting by the UUID
        // string gives a repeatable candidate order whatever the set's iteration order is.
        known.stream()
            .filter(mindId -> mindId != null)
            .sorted(Comparator.comparing(UUID::toString))
            .forEach(mindId -> {
                boolean archived = multi.isArchived(mindId);
                boolean participant = canParticipateInWar(hive, multi, mindId);
                candidates.add(new WarTargetResolver.Candidate(
                    mindId,
                    MindIdentityManager.shortId(mindId),
                    hive.getMindName(mindId),
                    participant,
                    archived));
            });
        // Favor is resolved from the active mind, so a sender with no active mind has no favored
        // player.
        UUID favored = favoredPlayerId(hive, sourceMind);
        boolean sourceArchived = sourceMind != null && multi.isArchived(sourceMind);
        // The source counts as a participant only if the hive knows it and it passes the lifecycle
        // check; a null active mind makes both flags false.
        boolean participant = sourceMind != null
            && known.contains(sourceMind)
            && canParticipateInWar(hive, multi, sourceMind);
        // Operator status comes from permission level 2 on the sender's own command source and
        // does not depend on mind favor.
        boolean operator = sender.createCommandSourceStack().hasPermission(2);
        WarDeclarationService.Actor actor = new WarDeclarationService.Actor(
            sender.getUUID(), sourceMind, favored, operator, participant, sourceArchived);
        return new WarCommandCoordinator.Context(actor, candidates);
    }

    public static boolean declare(
        ServerPlayer sender, UUID sourceMindId, UUID targetMindId) {
        // Collapses the transaction into a flag that is true only when successful() holds.
        return declareTransaction(sender, sourceMindId, targetMindId).successful();
    }

    public static WarDeclarationService.TransactionResult declareTransaction(
        ServerPlayer sender, UUID sourceMindId, UUID targetMindId) {
        // A mind cannot declare war on itself, and this case fails before any world data is read.
        if (sender == null
            || sender.server == null
            || sourceMindId == null
            || targetMindId == null
            || sourceMindId.equals(targetMindId)) {
            return WarDeclarationService.TransactionResult.failed();
        }
        UUID active = MindIdentityManager.resolveActiveMind(sender);
        // The source must still be the sender's active mind at commit time. If the player switched
        // minds after the request, or has none now, the declaration fails.
        if (!sourceMindId.equals(active)) {
            return WarDeclarationService.TransactionResult.failed();
        }
        ServerLevel overworld = sender.server.overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        Set<UUID> known = hive.getKnownMindIds();
        boolean sourceArchived = multi.isArchived(sourceMindId);
        boolean targetArchived = multi.isArchived(targetMindId);
        // Both minds are checked against live state, so a target that became archived, died or
        // left the known set between request and confirmation is rejected here.
        if (!known.contains(sourceMindId)
            || !known.contains(targetMindId)
            || !canParticipateInWar(hive, multi, sourceMindId)
            || !canParticipateInWar(hive, multi, targetMindId)) {
            return WarDeclarationService.TransactionResult.failed();
        }
        // One game-time tick is used for both preparation and commit, so their timestamps match.
        long tick = overworld.getGameTime();
        MindConflictTuning conflictTuning = MindConflictTuning.fromConfig();
        WarTuning warTuning = WarTuning.fromConfig();
        // The current relation and campaign records are passed in with both archived flags. The
        // result is then handed to applyWarDeclarationTransaction, and the result that call
        // returns decides the outcome.
        WarCampaignService.Result prepared = WarCampaignService.declare(
            multi.getRelation(sourceMindId, targetMindId),
            multi.getWarCampaign(sourceMindId, targetMindId),
            sourceMindId,
            targetMindId,
            sender.getUUID(),
            tick,
            sourceArchived,
            targetArchived,
            conflictTuning,
            warTuning);
        WarCampaignService.Result committed = multi.applyWarDeclarationTransaction(
            sourceMindId, targetMindId, prepared, warTuning, tick);
        // The achievement hook receives the committed result whatever its status.
        MindRelationPositionAchievementManager.onTruceBrokenCampaignCommitted(overworld, committed);
        // Only DECLARED and TRUCE_BROKEN count as success; every other status becomes a failed
        // transaction.
        return switch (committed.status()) {
            case DECLARED -> WarDeclarationService.TransactionResult.declared();
            case TRUCE_BROKEN -> WarDeclarationService.TransactionResult.truceBroken();
            default -> WarDeclarationService.TransactionResult.failed();
        };
    }

    public static String groundedDialogueFact(
        ServerPlayer sender,
        WarCommandCoordinator.Context context,
        WarCommandCoordinator.Result result) {
        // A null result, like the NONE outcome, produces an empty string, meaning there is no fact
        // to ground.
        if (result == null) {
            return "";
        }
        // The label is built before the switch, even for outcomes whose text does not use it.
        String target = targetLabel(sender, context, result.targetMindId());
        return switch (result.outcome()) {
            case DECLARED -> "【战争命令·服务器事实】玩家已完成最终确认；"
                + "服务器已正式向"
                + target
                + "宣战，关系已进入交战并建立新的动员阶段。你可以基于这个已经发生的事实回应。";
            case TRUCE_BROKEN -> "【战争命令·服务器事实】玩家已明确确认撕毁与"
                + target
                + "的停战；服务器已记录背叛与正式宣战，并以新的动员阶段重新开始战争。"
                + "你可以表达对此的态度，但不要虚构尚未发生的战果。";
            case PENDING_CONFIRMATION -> "【战争命令·服务器事实】玩家提出向"
                + target
                + "宣战。服务器尚未改变关系，正在等待玩家明确确认。请只回应态度，不要声称战争已经开始。";
            case AMBIGUOUS_TARGET -> "【战争命令·服务器事实】玩家提出战争请求，但目标名称对应多个可用心智。"
                + "服务器没有猜测目标、没有创建宣战授权。请让玩家用更精确的心智名称或短ID确认目标。";
            case TARGET_NOT_FOUND -> "【战争命令·服务器事实】玩家提出战争请求，但服务器没有解析到唯一且有效的目标心智。"
                + "没有创建宣战授权。请让玩家明确目标。";
            case UNAUTHORIZED -> "【战争命令·服务器事实】玩家提出战争请求，但服务器判定该玩家不是当前心智的 Favored Player"
                + "，且没有管理员权限。没有创建或执行宣战授权。可以回应，但不要声称已经宣战。";
            case INVALID_SOURCE -> "【战争命令·服务器事实】战争请求没有可用的当前 Active Mind，或来源心智已不可用。服务器没有宣战。";
            case INVALID_TARGET -> "【战争命令·服务器事实】战争目标在确认时已经无效、归档、死亡或与来源心智相同。服务器没有宣战。";
            case NO_PENDING_CONFIRMATION -> "【战争命令·服务器事实】玩家发送了确认式战争命令，但服务器没有找到仍有效的待确认宣战。服务器没有宣战，请让玩家重新提出目标。";
            case FAILED -> "【战争命令·服务器事实】玩家的宣战确认未能通过服务器事务。服务器没有确认战争开始。";
            case NONE -> "";
        };
    }

    /**
     * 返回来源心智参与的第一个战役的 ID；没有参与任何战役时返回 null。
     */
    public static UUID activeCampaignId(ServerPlayer sender, UUID sourceMindId) {
        if (sender == null || sender.server == null || sourceMindId == null) {
            return null;
        }
        MultiMindWorldData multi = MultiMindWorldData.get(sender.server.overworld());
        // Which campaign counts as first depends on the iteration order of getAllWarCampaigns. The
        // id returned is derived from the record's two mind ids with campaignIdFor.
        for (WarCampaignRecord campaign : multi.getAllWarCampaigns()) {
            if (campaign == null
                || (!sourceMindId.equals(campaign.firstMindId())
                    && !sourceMindId.equals(campaign.secondMindId()))) {
                continue;
            }
            return WarStrategyFactRules.campaignIdFor(
                campaign.firstMindId(), campaign.secondMindId());
        }
        return null;
    }

    /**
     * 命令可指向的领地节点：来源心智自己的节点，以及与其处于冲突关系的心智的节点。
     */
    public static List<TerritoryNodeRecord> orderNodeCandidates(
        ServerPlayer sender, UUID sourceMindId) {
        if (sender == null || sender.server == null || sourceMindId == null) {
            return List.of();
        }
        MultiMindWorldData multi = MultiMindWorldData.get(sender.server.overworld());
        List<TerritoryNodeRecord> candidates = new ArrayList<>();
        // A node is offered only if the source mind owns it, or if its owner is in CONFLICT with
        // the source. Nodes with no id or no owner are never offered, and the list keeps the order
        // of getTerritoryNodes.
        for (TerritoryNodeRecord node : multi.getTerritoryNodes()) {
            if (node == null || node.nodeId() == null) {
                continue;
            }
            if (sourceMindId.equals(node.ownerMindId())) {
                candidates.add(node);
            } else if (node.ownerMindId() != null
                && isEnemy(multi, sourceMindId, node.ownerMindId())) {
                candidates.add(node);
            }
        }
        return candidates;
    }

    public static String groundedOrderFact(
        ServerPlayer sender,
        WarCommandCoordinator.Context context,
        WarPlayerOrderRules.Result result) {
        // A null result produces an empty string; no outcome text names the target.
        if (result == null) {
            return "";
        }
        return switch (result.outcome()) {
            case ACCEPTED -> "【战争命令·服务器事实】玩家的战略命令已被服务器接受为当前强制目标，由心智按自身人格执行。";
            case UNAUTHORIZED -> "【战争命令·服务器事实】服务器判定该玩家不是当前心智的 Favored Player，且没有管理员权限；命令被拒绝。";
            case INVALID_SOURCE -> "【战争命令·服务器事实】当前没有可用的 Active Mind，或来源心智已不可用；命令被拒绝。";
            case IDENTITY_MISMATCH -> "【战争命令·服务器事实】命令指向的心智与当前 Active Mind 不一致；命令被拒绝。";
            case NEEDS_CLARIFICATION -> "【战争命令·服务器事实】命令目标对应多个可用目标，服务器没有猜测；请玩家用更精确的名称指定。";
            case UNKNOWN_TARGET -> "【战争命令·服务器事实】服务器没有解析到唯一且有效的目标；命令被拒绝。";
        };
    }

    private static boolean isEnemy(
        MultiMindWorldData multi, UUID sourceMindId, UUID ownerMindId) {
        // A missing relation record counts as not hostile; only the CONFLICT state makes a mind an
        // enemy.
        MindRelationRecord relation = multi.getRelation(sourceMindId, ownerMindId);
        return relation != null && relation.state() == MindRelationState.CONFLICT;
    }

    private static boolean canParticipateInWar(
        HiveWorldData hive, MultiMindWorldData multi, UUID mindId) {
        // Any missing input means the mind cannot take part. Otherwise the decision is delegated
        // using five lifecycle facts read from the hive and multi-mind data.
        if (hive == null || multi == null || mindId == null) {
            return false;
        }
        // 元状态 4 表示人形
        boolean humanForm = hive.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN;
        return MindLifecycleRules.canParticipateInWar(
            multi.isArchived(mindId),
            hive.isPermanentlyDead(mindId),
            humanForm,
            hive.isMindGirlDormant(mindId),
            hive.hasTrackedProto(mindId));
    }

    /**
     * Returns null when neither the mind nor, for a primary mind, the global data names a favored
     * player.
     */
    private static UUID favoredPlayerId(HiveWorldData hive, UUID sourceMindId) {
        if (hive == null || sourceMindId == null) {
            return null;
        }
        UUID own = hive.getFavoredPlayer(sourceMindId);
        if (own != null) {
            return own;
        }
        // 只有主心智才回退到全局的宠爱玩家或第一位主人。
        if (!hive.isPrimaryMind(sourceMindId)) {
            return null;
        }
        return hive.getCurrentFavored() != null
            ? hive.getCurrentFavored()
            : hive.getFirstMaster();
    }

    /**
     * First looks for a context candidate with this id and a non-blank display name. Failing that,
     * it reads the name from the hive; that name has no blank check.
     */
    private static String targetLabel(
        ServerPlayer sender,
        WarCommandCoordinator.Context context,
        UUID targetMindId) {
        if (targetMindId == null) {
            return "目标心智";
        }
        if (context != null) {
            for (WarTargetResolver.Candidate candidate : context.candidates()) {
                if (candidate != null && targetMindId.equals(candidate.mindId())) {
                    String name = candidate.displayName();
                    if (name != null && !name.isBlank()) {
                        return name + "（#" + candidate.shortId() + "）";
                    }
                }
            }
        }
        if (sender != null && sender.server != null) {
            HiveWorldData hive = HiveWorldData.get(sender.server.overworld());
            return hive.getMindName(targetMindId)
                + "（#" + MindIdentityManager.shortId(targetMindId) + "）";
        }
        // With no server available, only the short id can be shown.
        return "#" + MindIdentityManager.shortId(targetMindId);
    }
}
