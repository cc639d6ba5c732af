/*
 * Builds the text prompts that ask a language model to choose a war strategy for one Mind.
 * renderCompact reads a prepared compact bundle (request, snapshot, alias table, player order,
 * observations, diplomacy) and writes terse key=value lines, with ids swapped for aliases and most
 * numbers reduced to 0-3 bands. The render overloads all chain into the seven-argument method,
 * which writes a long Chinese-language prompt with raw UUIDs, two-decimal doctrine values and an
 * optional conversation section. Both forms fall back to the canonical default profile when none
 * is given. Both end with a JSON reply template whose revision is the request's enqueued tick. The
 * private helpers handle the shared joining, banding, truncation and number formatting.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class WarStrategyPrompt {
    private WarStrategyPrompt() {
    }

    /**
     * Renders the compact prompt: Mind-scoped rules, style, banded situation facts and opaque aliases.
     * The recent conversation is not replayed.
     */
    public static String renderCompact(
            WarStrategyCompactProtocol.Prepared compact,
            MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            String ignoredRecentConversation) {
        // The personality line is printed in full even when no profile is passed, because the
        // canonical default fills in for null.
        MindPersonalityProfile authority = profile == null
                ? MindPersonalityProfile.canonicalDefault()
                : profile;
        // When compact is null, these three stay null. Later steps then print "?" placeholders, an
        // empty LEGAL list and ORDER=none instead of reading the bundle.
        WarStrategyRequest request = compact == null ? null : compact.request();
        WarSituationSnapshot snapshot = compact == null ? null : compact.snapshot();
        WarStrategyCompactProtocol.AliasTable aliases = compact == null ? null : compact.aliases();
        // The revision is the tick at which the request was enqueued, or 0 with no request. It is
        // written into both the FACTS line and the JSON template so a reply can be matched to this
        // prompt.
        long revision = request == null ? 0L : request.enqueuedAtTick();
        StringBuilder out = new StringBuilder(2048);
        out.append("WAR_STRATEGY_V2\n");
        out.append("BULLETIN: optional <=160 chars, in-character; ")
                .append("no ids/aliases/coords/dimensions/protocol/system/resource/cooldown/outcome claims.\n");
        out.append("YANDERE=").append(authority.yandere())
                .append(" TSUNDERE=").append(authority.tsundere())
                .append(" ALOOF=").append(authority.aloof())
                .append(" GENTLE=").append(authority.gentle())
                .append(" SHARP_TONGUE=").append(authority.sharpTongue())
                .append(" DOMINANT=").append(authority.dominant())
                .append(" FUNGAL_TONE=").append(authority.fungalTone()).append('\n');
        out.append("STYLE=").append(renderTraits(styleTraits)).append('\n');
        out.append("SCRIPT=")
                .append(advancedScript == null || advancedScript.isBlank()
                        ? "（无）" : advancedScript.strip())
                .append("\n\n");

        // Snapshot ids take precedence, and the request supplies the campaign and mind only when
        // there is no snapshot. Without an alias table the value prints as "?".
        out.append("FACTS campaign=")
                .append(aliases == null ? "?" : aliases.campaignAlias(
                        snapshot != null ? snapshot.campaignId()
                                : request == null ? null : request.campaignId()));
        out.append(" self=")
                .append(aliases == null ? "?" : aliases.mindAlias(
                        snapshot != null ? snapshot.mindId()
                                : request == null ? null : request.mindId()));
        out.append(" trigger=").append(request == null
                ? WarStrategyRequest.DEFAULT_TRIGGER : request.trigger());
        out.append(" revision=").append(revision).append('\n');
        List<WarStrategyAction> legal = snapshot == null ? List.of() : snapshot.legalActions();
        out.append("LEGAL=");
        appendJoined(out, legal);
        out.append('\n');
        // The CORE_RAID hint is added only when that action is in the legal list, so the prompt
        // never describes a raid the model cannot pick.
        if (legal.contains(WarStrategyAction.CORE_RAID)) {
            out.append("CORE_RAID=paid scout; detect before squad; targetIds=[]\n");
        }
        out.append("TARGETS=");
        // Only alias values are joined here, never the underlying ids. With no alias table the
        // TARGETS line stays empty.
        if (aliases != null) {
            appendJoined(out, aliases.targetAliases().values());
        }
        out.append('\n');
        if (snapshot != null) {
            // The numbers are banded. For example, pressure 0.6 gives floor(2.4) = 2, and
            // committed strength 7 falls in the 5-12 range, so it becomes band 2.
            out.append("STATE phase=").append(snapshot.phase())
                    .append(" p=").append(unitBand(snapshot.pressure()))
                    .append(" e=").append(unitBand(snapshot.exhaustion()))
                    .append(" c=").append(strengthBand(snapshot.committedStrength()))
                    .append(" r=").append(strengthBand(snapshot.reserveStrength()))
                    .append(" n=").append(snapshot.nutrientBand())
                    .append(" cached=").append(snapshot.cachedPlanAction())
                    .append('\n');
            out.append("SUPPLY=");
            // The supply and enemy lists come from the compact bundle, not from the snapshot. With
            // no alias table each id still prints as "?", so the count of entries stays visible.
            appendJoined(out, compact.suppliedNodeIds().stream()
                    .map(id -> aliases == null ? "?" : aliases.nodeAlias(id)).toList());
            out.append(" ENEMIES=");
            appendJoined(out, compact.visibleEnemyMindIds().stream()
                    .map(id -> aliases == null ? "?" : aliases.mindAlias(id)).toList());
            out.append('\n');
        }
        // The order's revision is its own issued tick, not the request revision. Its target prints
        // as "none" when the order has no target or there is no alias table.
        WarPlayerOrderRules.Order order = compact == null ? null : compact.playerOrder();
        if (order == null) {
            out.append("ORDER=none\n");
        } else {
            out.append("ORDER=mandatory action=").append(order.action())
                    .append(" target=")
                    .append(order.targetId() == null || aliases == null
                            ? "none" : aliases.nodeAlias(order.targetId()))
                    .append(" revision=").append(order.issuedAtTick()).append('\n');
        }
        out.append("OBS=");
        if (compact != null && !compact.observations().isEmpty()) {
            // Entries are separated by ';' and fields by ','. Confidence is prefixed with "c" and
            // age with "a". Age is nowTick minus lastSeenTick, so something last seen 1,500 ticks
            // ago lands in band 2.
            for (int index = 0; index < compact.observations().size(); index++) {
                var observation = compact.observations().get(index);
                if (index > 0) {
                    out.append(';');
                }
                out.append(observation.kind()).append(',')
                        .append(aliases.mindAlias(observation.subjectMindId())).append(',')
                        .append(observation.dimension()).append(',')
                        .append(observation.packedPosition()).append(",c")
                        .append(unitBand(observation.confidence())).append(",a")
                        .append(ageBand(snapshot.nowTick() - observation.lastSeenTick()));
            }
        }
        out.append('\n');
        // WarDiplomaticContext.none() stands in when the bundle is missing, so the relation and
        // truce fields always print.
        WarDiplomaticContext diplomacy = compact == null
                ? WarDiplomaticContext.none() : compact.diplomacy();
        out.append("DIPLOMACY relation=").append(diplomacy.relationState())
                .append(" truce=").append(diplomacy.truceUntilTick())
                .append(" events=");
        if (compact != null) {
            for (int index = 0; index < compact.diplomaticEvents().size(); index++) {
                var event = compact.diplomaticEvents().get(index);
                if (index > 0) {
                    out.append(';');
                }
                // Each reason goes through bounded(), which removes line breaks and caps it at 64
                // characters. The source and target aliases are then joined as "source>target".
                out.append(bounded(event.reason(), 64)).append(',')
                        .append(aliases.mindAlias(event.sourceMindId())).append('>')
                        .append(aliases.mindAlias(event.targetMindId()));
            }
        }
        out.append("\n\n");
        // The doctrine zeros and the <LEGAL>/<TARGET alias> markers are placeholders for the model
        // to replace. The revision is written in literally.
        out.append("JSON={\"revision\":").append(revision)
                .append(",\"action\":\"<LEGAL>\",\"targetIds\":[\"<TARGET alias>\"],")
                .append("\"doctrine\":{\"aggression\":0,\"caution\":0,\"deception\":0,")
                .append("\"territoriality\":0,\"casualtyTolerance\":0,\"calamityWillingness\":0},")
                .append("\"bulletin\":\"<optional>\"}\n");
        return out.toString();
    }

    /**
     * Writes the non-null values separated by commas and writes nothing for a null iterable. For
     * example, [A, null, B] becomes "A,B", because the separator is only added before the second
     * and later written values.
     */
    private static void appendJoined(
            StringBuilder out,
            Iterable<?> values
    ) {
        boolean first = true;
        if (values == null) {
            return;
        }
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            if (!first) {
                out.append(',');
            }
            out.append(value);
            first = false;
        }
    }

    /**
     * Maps a fraction onto quarters, floored and clamped to 0..3. For example, 0.25 gives 1, 0.99
     * gives 3, 1.0 gives 4 clamped to 3, and any negative value gives 0.
     */
    private static int unitBand(double value) {
        return Math.min(3, Math.max(0, (int) Math.floor(value * 4.0)));
    }

    /**
     * Bands a strength count: 0 or below is 0, 1-4 is 1, 5-12 is 2, and anything above 12 is 3.
     */
    private static int strengthBand(int value) {
        if (value <= 0) {
            return 0;
        }
        if (value <= 4) {
            return 1;
        }
        if (value <= 12) {
            return 2;
        }
        return 3;
    }

    /**
     * Bands an age in ticks: up to 200 is 0, up to 1,200 is 1, up to 3,600 is 2, and older is 3. A
     * negative age also lands in band 0.
     */
    private static int ageBand(long age) {
        if (age <= 200L) {
            return 0;
        }
        if (age <= 1_200L) {
            return 1;
        }
        if (age <= 3_600L) {
            return 2;
        }
        return 3;
    }

    /**
     * Turns CR and LF into spaces and trims before cutting. A null text yields an empty string,
     * and a 70-character reason keeps only its first 64 characters.
     */
    private static String bounded(String text, int limit) {
        String safe = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
        return safe.length() <= limit ? safe : safe.substring(0, limit);
    }

    /**
     * Uses WarDiplomaticContext.none() as the diplomatic context and otherwise delegates
     * unchanged.
     */
    public static String render(
            WarStrategyRequest request,
            WarSituationSnapshot snapshot,
            MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript
    ) {
        return render(
                request,
                snapshot,
                profile,
                styleTraits,
                advancedScript,
                WarDiplomaticContext.none()
        );
    }

    /**
     * Passes an empty conversation string. Because that string is blank, the full render omits the
     * conversation section.
     */
    public static String render(
            WarStrategyRequest request,
            WarSituationSnapshot snapshot,
            MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            WarDiplomaticContext diplomaticContext
    ) {
        return render(
                request,
                snapshot,
                profile,
                styleTraits,
                advancedScript,
                diplomaticContext,
                ""
        );
    }

    /**
     * Unlike the compact form, this writes raw UUIDs, unbanded pressure and strength figures,
     * doctrine values, a list of every action, and an optional conversation block. The reply
     * template here also asks for a rationale field.
     */
    public static String render(
            WarStrategyRequest request,
            WarSituationSnapshot snapshot,
            MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            WarDiplomaticContext diplomaticContext,
            String recentConversation
    ) {
        MindPersonalityProfile authority = profile == null
                ? MindPersonalityProfile.canonicalDefault()
                : profile;
        // Doctrine is derived from the effective profile and printed as two-decimal fractions,
        // while the reply template asks for 0-100 values.
        WarStrategyDoctrine doctrine = WarSituationSnapshotRules.doctrineFor(authority);
        UUID campaignId = snapshot != null ? snapshot.campaignId() : request == null ? null : request.campaignId();
        UUID mindId = snapshot != null ? snapshot.mindId() : request == null ? null : request.mindId();
        long revision = request == null ? 0L : request.enqueuedAtTick();
        // Candidate targets come straight from the request as raw UUIDs. An empty list produces a
        // line telling the model that targetIds must be an empty array.
        List<UUID> candidates = request == null ? List.of() : request.targetIds();
        List<WarStrategyAction> legal = snapshot == null ? List.of() : snapshot.legalActions();

        StringBuilder out = new StringBuilder(6_144);
        out.append("【黏液心智战争剧场 · 战略请求】\n");
        out.append("你是这个心智唯一的战略决策者。下面是你被允许知道的全部事实，以及你必须从中选择的全部合法行动。\n\n");

        out.append("【不可逾越的边界】\n");
        out.append("- 你的回复只是一个建议：服务器会重新校验它，并永远保留最终决定权。\n");
        out.append("- 行为必须来自下面的\"封闭行动集合\"，并且只能选择被标记为当前合法的行动。\n");
        out.append("- 你不能指定方块坐标、维度、实体注册名、数量、资源消耗或伤害，也不能发明任何目标。\n");
        out.append("- 目标只能使用\"候选目标\"一节给出的 ID；没有合适的就留空。\n");
        out.append("- bulletin 可省略且不得超过 160 字；必须符合当前人格。不得透露 ID、别名、坐标、维度、协议、系统、资源、冷却或执行结果。\n");
        out.append("- 只输出一个 JSON 对象：不要输出解释文字、思考过程或代码块标记。\n\n");

        out.append("【封闭行动集合（action 只能取下列名称之一）】\n");
        // Every WarStrategyAction is listed here as the closed vocabulary. The currently legal
        // subset is printed separately further down, so the model sees both.
        for (WarStrategyAction action : WarStrategyAction.values()) {
            out.append("- ").append(action.name()).append('\n');
        }
        out.append('\n');

        out.append("【你的人格（exact-Mind 权威；只影响合法行动中的取舍）】\n");
        out.append("- YANDERE=").append(authority.yandere())
                .append(" TSUNDERE=").append(authority.tsundere())
                .append(" ALOOF=").append(authority.aloof())
                .append(" GENTLE=").append(authority.gentle())
                .append(" SHARP_TONGUE=").append(authority.sharpTongue())
                .append(" DOMINANT=").append(authority.dominant())
                .append(" FUNGAL_TONE=").append(authority.fungalTone()).append('\n');
        out.append("- 风格词：").append(renderTraits(styleTraits)).append('\n');
        out.append("- 高级人格剧本：").append(advancedScript == null || advancedScript.isBlank()
                ? "（无）" : advancedScript.strip()).append('\n');
        out.append("- 战略倾向：")
                .append("aggression=").append(fixed(doctrine.aggression()))
                .append(" caution=").append(fixed(doctrine.caution()))
                .append(" deception=").append(fixed(doctrine.deception()))
                .append(" territoriality=").append(fixed(doctrine.territoriality()))
                .append(" casualtyTolerance=").append(fixed(doctrine.casualtyTolerance()))
                .append(" calamityWillingness=").append(fixed(doctrine.calamityWillingness()))
                .append("（均为 0.00-1.00）\n\n");

        out.append("【本次请求】\n");
        out.append("- 战役 ID（campaignId）：").append(renderId(campaignId)).append('\n');
        out.append("- 你的心智 ID（mindId）：").append(renderId(mindId)).append('\n');
        // Uses name() rather than toString(). It falls back to DEFAULT_TRIGGER when either the
        // request or its trigger is null.
        out.append("- 触发原因：").append(request == null || request.trigger() == null
                ? WarStrategyRequest.DEFAULT_TRIGGER.name() : request.trigger().name()).append('\n');
        out.append("- 修订号（revision，必须原样回传）：").append(revision).append('\n');
        out.append("- 候选目标 ID（targetIds 只能使用这些）：\n");
        if (candidates.isEmpty()) {
            out.append("  - （无候选目标：targetIds 必须为空数组）\n");
        } else {
            for (UUID candidate : candidates) {
                out.append("  - ").append(candidate).append('\n');
            }
        }
        out.append('\n');

        out.append("【局势快照（只包含你已知的事实）】\n");
        // Without a snapshot, a single placeholder line replaces the whole section, including
        // observations and the cached action.
        if (snapshot == null) {
            out.append("- （服务器未提供快照：请按最保守的合法行动处理）\n");
        } else {
            out.append("- 阶段：").append(snapshot.phase()).append('\n');
            out.append("- 压力：").append(fixed(snapshot.pressure()))
                    .append("；疲惫：").append(fixed(snapshot.exhaustion())).append('\n');
            out.append("- 你自己的补给节点：").append(renderIds(snapshot.suppliedNodeIds())).append('\n');
            out.append("- 已投入兵力：").append(snapshot.committedStrength())
                    .append("；预备兵力：").append(snapshot.reserveStrength()).append('\n');
            out.append("- 营养档位：").append(snapshot.nutrientBand()).append('\n');
            out.append("- 已发现的敌对心智：").append(renderIds(snapshot.visibleEnemyMindIds())).append('\n');
            out.append("- 你亲自获得的观察（含置信度与新鲜度）：\n");
            // Only observations made by this Mind are shown. Each age is clamped at 0, so a
            // lastSeenTick ahead of nowTick prints as age 0.
            List<WarObservationRecord> observations = ownObservations(snapshot);
            if (observations.isEmpty()) {
                out.append("  - （暂无）\n");
            } else {
                for (WarObservationRecord observation : observations) {
                    out.append("  - kind=").append(observation.kind())
                            .append(" subject=").append(observation.subjectMindId())
                            .append(" dimension=").append(observation.dimension())
                            .append(" position=").append(observation.packedPosition())
                            .append(" confidence=").append(fixed(observation.confidence()))
                            .append(" age=").append(Math.max(0L, snapshot.nowTick() - observation.lastSeenTick()))
                            .append('\n');
                }
            }
            out.append("- 当前缓存的行动：").append(snapshot.cachedPlanAction()).append('\n');
        }
        out.append('\n');

        // The conversation block appears only for non-blank input and is trimmed. The overloads
        // that pass "" therefore never produce it.
        if (recentConversation != null && !recentConversation.isBlank()) {
            out.append("【你与 Favored Player 的近期对话记忆】\n");
            out.append(recentConversation.trim()).append("\n\n");
        }

        out.append("【外交与近期记忆（关系权威；只影响取舍，不扩大合法集合）】\n");
        // A null context or a null relation state gives a single "no record" line. Otherwise the
        // events are printed in the order the list returns them, each tagged with its game time.
        if (diplomaticContext == null || diplomaticContext.relationState() == null) {
            out.append("- （无关系记录）\n\n");
        } else {
            out.append("- 与对手的关系状态：").append(diplomaticContext.relationState()).append('\n');
            out.append("- 生效中的停战到期 tick：").append(diplomaticContext.truceUntilTick()).append('\n');
            List<MajorRelationEvent> events = diplomaticContext.recentEvents();
            if (events.isEmpty()) {
                out.append("- 近期重大事件：（无）\n");
            } else {
                out.append("- 近期重大事件（新→旧）：\n");
                for (MajorRelationEvent event : events) {
                    out.append("  - [tick ")
                            .append(event.gameTime())
                            .append("] ")
                            .append(event.reason())
                            .append('\n');
                }
            }
        }
        out.append('\n');

        out.append("【本轮服务器允许的行动】\n");
        // An empty legal list still gets a placeholder line, so the section is never silently
        // blank.
        if (legal.isEmpty()) {
            out.append("- （无；不要自行扩大合法集合）\n\n");
        } else {
            for (WarStrategyAction action : legal) {
                out.append("- ").append(action.name()).append('\n');
            }
            out.append('\n');
        }

        out.append("【回复格式：只输出一个 JSON 对象，不要任何其他内容】\n");
        out.append("{")
                .append("\"revision\": ").append(revision).append(", ")
                .append("\"action\": \"<封闭行动集合中的行动名>\", ")
                .append("\"targetIds\": [\"<候选目标 ID>\"...], ")
                .append("\"doctrine\": {\"aggression\": <0-100>, \"caution\": <0-100>, ")
                .append("\"deception\": <0-100>, \"territoriality\": <0-100>, ")
                .append("\"casualtyTolerance\": <0-100>, \"calamityWillingness\": <0-100>}, ")
                .append("\"rationale\": \"<不超过 200 字的简短内部理由>\", ")
                .append("\"bulletin\": \"<可省略的角色内短句>\"}")
                .append('\n');
        // Repeats the revision value after the template so it appears twice near the end of the
        // prompt.
        out.append("revision 必须等于 ").append(revision).append("，否则整个回复会被丢弃。\n");
        return out.toString();
    }

    /**
     * Keeps only the non-null observations whose observer is the snapshot's own Mind. The result
     * is an immutable empty list when there is nothing to filter.
     */
    private static List<WarObservationRecord> ownObservations(WarSituationSnapshot snapshot) {
        List<WarObservationRecord> observations = snapshot.observations();
        if (observations == null || observations.isEmpty()) {
            return List.of();
        }
        ArrayList<WarObservationRecord> own = new ArrayList<>(observations.size());
        for (WarObservationRecord observation : observations) {
            if (observation != null && snapshot.mindId().equals(observation.observerMindId())) {
                own.add(observation);
            }
        }
        return own;
    }

    /**
     * Joins name=strength pairs with "、" and skips null traits. If every entry is null, nothing is
     * appended and the "（无）" placeholder is returned, the same as for a null or empty list.
     */
    private static String renderTraits(List<MindPersonalityStyleTrait> traits) {
        if (traits == null || traits.isEmpty()) {
            return "（无）";
        }
        StringBuilder rendered = new StringBuilder();
        for (MindPersonalityStyleTrait trait : traits) {
            if (trait == null) {
                continue;
            }
            if (rendered.length() > 0) {
                rendered.append("、");
            }
            rendered.append(trait.name()).append('=').append(trait.strength());
        }
        return rendered.length() == 0 ? "（无）" : rendered.toString();
    }

    /**
     * Same joining rule as renderTraits, but for UUIDs. Null ids are skipped, and an all-null list
     * falls back to the placeholder.
     */
    private static String renderIds(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return "（无）";
        }
        StringBuilder rendered = new StringBuilder();
        for (UUID id : ids) {
            if (id == null) {
                continue;
            }
            if (rendered.length() > 0) {
                rendered.append('、');
            }
            rendered.append(id);
        }
        return rendered.length() == 0 ? "（无）" : rendered.toString();
    }

    /**
     * Prints a placeholder for an unknown id, so the request section always has a value on each
     * line.
     */
    private static String renderId(UUID id) {
        return id == null ? "（未知）" : id.toString();
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale is. For example,
     * 0.5 always renders as "0.50".
     */
    private static String fixed(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
