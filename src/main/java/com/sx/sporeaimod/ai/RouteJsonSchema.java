/*
 * Builds the JSON reply template that goes into a routed prompt, as a pretty-printed string of
 * default values. Every template carries the six dialogue fields. A META route adds meta_decision,
 * and an ACTION route adds blocks picked by the decision's capability set. The output depends only
 * on the route and the capabilities, so equal decisions give equal text.
 */
package com.sx.sporeaimod.ai;

import java.util.Set;

public final class RouteJsonSchema {
    private RouteJsonSchema() {}

    public static String render(PromptRouteDecision decision) {
        // A null decision is treated as dialogue and gets only the base fields. The memory line
        // has no trailing comma, so every later append must begin with ",\n" to keep the JSON
        // valid.
        PromptRouteDecision safe = decision == null ? PromptRouteDecision.dialogue() : decision;
        StringBuilder json = new StringBuilder("{\n")
            .append("  \"respond\": false,\n")
            .append("  \"response\": \"\",\n")
            .append("  \"mood\": \"CALM\",\n")
            .append("  \"emotion_intensity\": 20,\n")
            .append("  \"provocation\": false,\n")
            .append("  \"memory\": \"\"");
        if (safe.route() == AIRequestRoute.META) {
            json.append(",\n  \"meta_decision\": \"NONE\"");
        } else if (safe.route() == AIRequestRoute.ACTION) {
            appendActionFields(json, safe.capabilities());
        }
        return json.append("\n}").toString();
    }

    private static void appendActionFields(StringBuilder json, Set<AIActionCapability> capabilities) {
        // A set holding only CEASEFIRE adds nothing, so the template equals the dialogue one. An
        // empty set also adds nothing, because none of the checks below match it.
        if (capabilities.size() == 1 && capabilities.contains(AIActionCapability.CEASEFIRE)) {
            return;
        }
        // MECHANICAL is the one block that GENERAL does not switch on. It needs its own
        // capability.
        if (capabilities.contains(AIActionCapability.MECHANICAL)) {
            json.append(",\n  \"operate_hand_crank\": true").append(",\n  \"crank_backwards\": false");
        }
        // GENERAL works as a superset for every block below. For example, {GENERAL} yields action
        // through recall_helpers plus ask and meta_decision, but no hand-crank fields, while
        // {ITEM} yields only wish_item and wish_item_count.
        boolean general = capabilities.contains(AIActionCapability.GENERAL);
        if (general || capabilities.contains(AIActionCapability.SUMMON)) {
            json.append(",\n  \"action\": \"OBSERVE\"").append(",\n  \"role\": \"any\"")
                .append(",\n  \"unit\": \"\"").append(",\n  \"count\": 0")
                .append(",\n  \"distance\": 0").append(",\n  \"target_pos\": null")
                .append(",\n  \"wish_summon_enchanter\": false").append(",\n  \"wish_summon_sacrificer\": false");
        }
        if (general || capabilities.contains(AIActionCapability.ITEM)) {
            json.append(",\n  \"wish_item\": \"\"").append(",\n  \"wish_item_count\": 0");
        }
        if (general || capabilities.contains(AIActionCapability.BUFF)) {
            json.append(",\n  \"wish_buff\": \"\"").append(",\n  \"wish_buff_level\": 0");
        }
        if (general || capabilities.contains(AIActionCapability.ENCHANT)) {
            json.append(",\n  \"wish_enchant_id\": \"\"").append(",\n  \"wish_enchant_level\": 0");
        }
        if (general || capabilities.contains(AIActionCapability.CALAMITY)) {
            json.append(",\n  \"wish_calamity\": \"\"");
        }
        if (general || capabilities.contains(AIActionCapability.ASSASSINATE)) {
            json.append(",\n  \"wish_assassinate\": \"\"");
        }
        if (general || capabilities.contains(AIActionCapability.CATCH_ANIMAL)) {
            json.append(",\n  \"wish_catch_animal\": \"\"");
        }
        if (general || capabilities.contains(AIActionCapability.RECALL)) {
            json.append(",\n  \"recall_helpers\": false");
        }
        // ask and meta_decision appear in an ACTION template only under GENERAL. No single narrow
        // capability unlocks them.
        if (general) {
            json.append(",\n  \"ask\": \"\"").append(",\n  \"meta_decision\": \"NONE\"");
        }
    }
}
