/*
 * Prepares a prompt and its request options before an AI call, putting defaults in place of null
 * inputs. On the dialogue route, a player's short reply that continues a pending action can
 * promote the request to ACTION. Promotion swaps the last rendered dialogue schema for the action
 * schema, removes two dialogue-only rules, inserts follow-up rules before the final-output section
 * and may append catalog text from the caller's lookup. Every prompt then passes through
 * LegacyActionPromptRules.augment and then PromptCacheLayoutOptimizer.optimize.
 */
package com.sx.sporeaimod.ai;

public final class AIRequestPreparation {
    private static final String BACKGROUND_DIALOGUE_ONLY_MARKER = "【后台心智 dialogue-only 强制边界】";
    private static final String DIALOGUE_RULE_1 = "1. 当前请求只需要判断是否回应并生成简短自然的角色对话。\n";
    private static final String DIALOGUE_RULE_2 = "2. 不要承诺或描述任何未执行的世界动作；需要动作的字段不会提供。\n";
    private static final String FOLLOW_UP_RULES = "1. 【多轮动作续接】当前玩家的短回答是在补充上一轮尚未完成的动作参数，本轮已经升级为 ACTION；请结合最近对话补全对应字段。玩家可以使用自然描述、代称或外观/用途描述，不要求说出精确实体 ID 或官方名称。\n"
            + "2. 只有当前 schema 中实际提供的动作字段可以执行。缺少必要参数时继续追问，并保持对应字段为空/false；不要假装已经执行。\n";

    private AIRequestPreparation() {}

    @FunctionalInterface
    public interface CatalogLookup {
        CatalogResult lookup(String activeQueryText, int limit);
    }

    public record CatalogResult(String text, int count) {
        /**
         * Null text becomes "" and a negative count becomes 0, so callers can test
         * text().isBlank() without a null check.
         */
        public CatalogResult {
            text = text == null ? "" : text;
            count = Math.max(0, count);
        }
    }

    /**
     * followUpCapability is non-null only when the request was promoted and the decision had at
     * least one capability.
     */
    public record Prepared(String prompt, AIRequestOptions options,
                           AIActionCapability followUpCapability) {
    }

    public static Prepared prepare(String prompt, AIRequestOptions options,
                                   CatalogLookup catalogLookup) {
        String working = prompt == null ? "" : prompt;
        // The default options use the ACTION route, so a call with null options never enters the
        // promotion branch.
        AIRequestOptions safe = options == null
                ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0)
                : options;
        AIRequestOptions preparedOptions = safe;
        AIActionCapability followUp = null;

        // 对话路线下（后台心智的 dialogue-only 请求除外），若玩家的短回答是在续接未完成的动作，
        // 则把请求升级为 ACTION：替换 schema、调整指令并按需附加目录。
        if (safe.route() == AIRequestRoute.DIALOGUE
                && !working.contains(BACKGROUND_DIALOGUE_ONLY_MARKER)) {
            String playerText = ActionFollowUpPromptResolver.currentPlayerText(working);
            PendingActionRoutingCoordinator.Result resolved =
                    PendingActionRoutingCoordinator.resolve(
                            PromptRouteDecision.dialogue(),
                            null,
                            true,
                            !playerText.isBlank(),
                            0L,
                            playerText,
                            working
                    );
            // Promotion needs both a legacy-fallback result and an ACTION route; any other outcome
            // leaves prompt and options as they were before the final two passes.
            if (resolved.usedLegacyFallback()
                    && resolved.decision().route() == AIRequestRoute.ACTION) {
                followUp = resolved.decision().capabilities().stream()
                        .findFirst()
                        .orElse(null);
                working = replaceDialogueSchema(
                        working,
                        RouteJsonSchema.render(resolved.decision())
                );
                working = promoteDialogueInstructions(working);
                int catalogCount = 0;
                boolean needsCatalog = TokenRoutingIntegrationRules.requiresCatalog(
                        resolved.decision(),
                        playerText,
                        false
                );
                if (needsCatalog && catalogLookup != null) {
                    CatalogResult catalog = catalogLookup.lookup(playerText, TokenRoutingIntegrationRules.CATALOG_TOP_K);
                    if (catalog != null && !catalog.text().isBlank()) {
                        // Keeps a blank line before the catalog, so "...abc" becomes "...abc\n\n"
                        // followed by the trimmed catalog and "\n".
                        if (!working.endsWith("\n")) working = working + "\n";
                        working = working + "\n" + catalog.text().trim() + "\n";
                        // catalogCount stays 0 when the lookup is null, returns null or returns
                        // blank text, so the options count only catalog entries actually appended.
                        catalogCount = catalog.count();
                    }
                }
                // Keeps the token budget, memory counts and telemetry fields, and changes only the
                // route and the catalog count.
                preparedOptions = new AIRequestOptions(
                        AIRequestRoute.ACTION,
                        safe.maxOutputTokens(),
                        catalogCount,
                        safe.memoryCandidateCount(),
                        safe.memorySelectedCount(),
                        safe.telemetrySession(),
                        safe.telemetryMindId()
                );
            }
        }

        working = LegacyActionPromptRules.augment(working);
        working = PromptCacheLayoutOptimizer.optimize(working);
        return new Prepared(working, preparedOptions, followUp);
    }

    private static String replaceDialogueSchema(String prompt, String actionSchema) {
        String dialogueSchema = RouteJsonSchema.render(PromptRouteDecision.dialogue());
        // Only the last occurrence is replaced; if the dialogue schema is absent, the prompt keeps
        // its dialogue schema while the route still becomes ACTION.
        int schemaStart = prompt.lastIndexOf(dialogueSchema);
        if (schemaStart < 0) return prompt;
        return prompt.substring(0, schemaStart)
                + actionSchema
                + prompt.substring(schemaStart + dialogueSchema.length());
    }

    private static String promoteDialogueInstructions(String prompt) {
        if (prompt == null || prompt.isEmpty()) return prompt;
        // Matching is exact, including the trailing newline, so rules worded any other way stay in
        // the prompt.
        String promoted = prompt.replace(DIALOGUE_RULE_1, "").replace(DIALOGUE_RULE_2, "");
        int output = promoted.indexOf("【最终输出】");
        // Skips insertion when there is no final-output marker or when follow-up rules are already
        // present, so repeated promotion does not duplicate them.
        if (output < 0 || promoted.contains("【多轮动作续接】")) return promoted;
        return promoted.substring(0, output)
                + FOLLOW_UP_RULES
                + promoted.substring(output);
    }
}
