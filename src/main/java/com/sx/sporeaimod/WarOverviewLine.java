package com.sx.sporeaimod;

import java.util.List;

/** One localizable war-overview line: an i18n key and its formatting arguments. */
public record WarOverviewLine(String key, List<WarOverviewLine.Arg> args) {
    /** Localization namespaces for enum-valued arguments. */
    public static final String RELATION_STATE_NAMESPACE = "spore_ai.war_overview.relation_state.";
    public static final String PHASE_NAMESPACE = "spore_ai.war_overview.phase.";
    public static final String ADVANTAGE_NAMESPACE = "spore_ai.war_overview.advantage.";
    public static final String STRATEGY_ACTION_NAMESPACE = "spore_ai.war_overview.strategy_action.";
    public static final String COMMAND_NAMESPACE = "spore_ai.war_overview.command.";
    public static final String OUTCOME_STATE_NAMESPACE = "spore_ai.war_overview.outcome_state.";
    /** Em dash placeholder for an absent value. */
    public static final String ABSENT = "—";

    public WarOverviewLine {
        args = args == null ? List.of() : List.copyOf(args);
    }

    /**
     * One placeholder value: either a literal shown as-is, or an enum label that carries
     * the translation key built from its namespace and name.
     */
    public record Arg(String raw, String translatableKey) {
        public static Arg literal(String raw) {
            return new Arg(raw, null);
        }

        public static Arg enumLabel(String name, String namespace) {
            return new Arg(name, namespace + name);
        }
    }
}
