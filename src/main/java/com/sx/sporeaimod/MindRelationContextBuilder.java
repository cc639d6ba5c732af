/*
 * Picks the one relation that matters most to a subject mind and turns it into a short text block.
 * The block gives the relation state, the subject's attitude and jealousy, and up to three
 * numbered reasons. Relations are first filtered: the subject must be in the pair, the opponent
 * must not be archived, and the relation must be active enough. The remaining relations are ranked
 * by a salience score. Reasons are filled in a fixed order: recent serious events, then any event
 * newest first, then pressure metrics. If nothing qualifies, the result is an empty string.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public final class MindRelationContextBuilder {
    /**
     * Cap on listed reasons; every filling loop in reasonsFor checks it, and the final stream
     * limit enforces it again.
     */
    private static final int MAX_REASONS = 3;
    /**
     * Window, in game-time units, for an event to count as current; with now=5000 an event at 3200
     * qualifies (difference 1800) but one at 3199 does not.
     */
    private static final long CURRENT_SERIOUS_EVENT_TICKS = 1_800L;

    private MindRelationContextBuilder() {
    }

    public static String build(UUID subjectMindId, Collection<MindRelationRecord> relations,
                               Set<UUID> archivedMindIds, Function<UUID, String> displayName, long now) {
        // Missing or empty input yields "" rather than a partial block, so an empty result means
        // "no relation context".
        if (subjectMindId == null || relations == null || relations.isEmpty()) return "";
        Set<UUID> archived = archivedMindIds == null ? Set.of() : archivedMindIds;
        Function<UUID, String> names = displayName == null ? MindRelationContextBuilder::fallbackName : displayName;
        Candidate best = null;
        for (MindRelationRecord relation : relations) {
            if (relation == null) continue;
            UUID opponent = opponentOf(relation, subjectMindId);
            // opponentOf returns null when the subject is in neither slot, so relations the
            // subject is not part of drop out here.
            if (opponent == null || archived.contains(opponent) || !isMeaningfullyActive(relation, subjectMindId, opponent)) {
                continue;
            }
            Candidate candidate = new Candidate(relation, opponent, salience(relation, subjectMindId, opponent));
            // On an exact score tie the opponent whose UUID string sorts lower wins, so the pick
            // does not depend on the collection's iteration order.
            if (best == null || candidate.score() > best.score() || (candidate.score() == best.score()
                    && candidate.opponent().toString().compareTo(best.opponent().toString()) < 0)) {
                best = candidate;
            }
        }
        if (best == null) return "";

        MindRelationRecord relation = best.relation();
        UUID opponent = best.opponent();
        // The name is resolved only for the winning opponent; a null or blank name falls back to
        // the short ID form.
        String opponentName = safeName(names.apply(opponent), opponent);
        double attitude = relation.attitudeToward(subjectMindId, opponent);
        double jealousy = relation.jealousyToward(subjectMindId, opponent);
        List<String> reasons = reasonsFor(relation, subjectMindId, opponent, opponentName, now);
        StringBuilder out = new StringBuilder()
                .append("与 ").append(opponentName).append(" 的关系：").append(relation.state()).append('\n')
                .append("你的态度：").append(formatNumber(attitude)).append('\n')
                .append("你的嫉妒：").append(formatNumber(jealousy));
        if (!reasons.isEmpty()) {
            out.append("\n主要原因：");
            for (int i = 0; i < reasons.size(); i++) {
                // Reasons are numbered from 1, giving lines like "1. ...".
                out.append('\n').append(i + 1).append('.').append(' ').append(reasons.get(i));
            }
        }
        return out.toString();
    }

    /**
     * Any non-NEUTRAL state counts as active. A NEUTRAL relation passes only if one metric reaches
     * its threshold: attitude -15 passes on magnitude, but attitude -14.9 with jealousy, tension
     * and pressure all under 10 is filtered out.
     */
    private static boolean isMeaningfullyActive(MindRelationRecord relation, UUID subject, UUID opponent) {
        if (relation.state() != MindRelationState.NEUTRAL) return true;
        return Math.abs(relation.attitudeToward(subject, opponent)) >= 15.0D
                || relation.jealousyToward(subject, opponent) >= 10.0D
                || relation.tension() >= 10.0D
                || relation.territorialPressure() >= 10.0D;
    }

    /**
     * The state's base value is summed with doubled tension, territorial pressure, jealousy, and
     * only the negative part of attitude. Example: HOSTILE with tension 10, pressure 5, jealousy 0
     * and attitude -20 gives 400+20+5+0+20=445, while a positive attitude adds nothing.
     */
    private static double salience(MindRelationRecord relation, UUID subject, UUID opponent) {
        double stateScore = switch (relation.state()) {
            case CONFLICT -> 500.0D;
            case HOSTILE -> 400.0D;
            case TRUCE -> 350.0D;
            case UNEASY -> 300.0D;
            case NEUTRAL -> 0.0D;
        };
        double attitude = relation.attitudeToward(subject, opponent);
        return stateScore
                + relation.tension() * 2.0D
                + relation.territorialPressure()
                + relation.jealousyToward(subject, opponent)
                + Math.max(0.0D, -attitude);
    }

    private static List<String> reasonsFor(MindRelationRecord relation, UUID subject, UUID opponent,
                                            String opponentName, long now) {
        // Insertion order sets the output order, and identical sentences produced by different
        // events collapse into one entry.
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        // The sort works on a copy, so the list returned by majorEvents is left in its own order.
        List<MajorRelationEvent> events = new ArrayList<>(relation.majorEvents());
        events.sort(Comparator.comparingLong(MajorRelationEvent::gameTime).reversed());

        // The first pass only lets serious events inside the window lead; events stamped after now
        // are skipped as not yet current.
        for (MajorRelationEvent event : events) {
            if (reasons.size() >= MAX_REASONS) break;
            if (!isSerious(event.reason()) || now < event.gameTime() || now - event.gameTime() > CURRENT_SERIOUS_EVENT_TICKS) continue;
            addEventReason(reasons, event, subject, opponent, opponentName);
        }
        // The second pass revisits every event newest first, including those from the first pass;
        // their repeated sentences are absorbed by the set, so the pass only adds new texts.
        for (MajorRelationEvent event : events) {
            if (reasons.size() >= MAX_REASONS) break;
            addEventReason(reasons, event, subject, opponent, opponentName);
        }

        // Pressure reasons only fill the slots that event reasons left open.
        if (reasons.size() < MAX_REASONS) {
            List<PressureReason> pressure = new ArrayList<>();
            double jealousy = relation.jealousyToward(subject, opponent);
            double attitude = relation.attitudeToward(subject, opponent);
            if (jealousy >= 20.0D) {
                pressure.add(new PressureReason(jealousy, "你明显在意玩家给予 " + opponentName + " 的关注"));
            }
            if (relation.territorialPressure() >= 20.0D) {
                pressure.add(new PressureReason(relation.territorialPressure(), "你们的核心活动范围持续发生摩擦"));
            }
            if (relation.tension() >= 20.0D) {
                pressure.add(new PressureReason(relation.tension(), "你们之间的紧张程度正在升高"));
            }
            // A worsened attitude is ranked by its magnitude, so attitude -30 competes as score 30
            // against tension or jealousy values.
            if (attitude <= -15.0D) {
                pressure.add(new PressureReason(-attitude, "你对 " + opponentName + " 的长期态度已经明显恶化"));
            }
            // The strongest pressure comes first, and equal scores are ordered by text so the
            // output is deterministic.
            pressure.sort(Comparator.comparingDouble(PressureReason::score).reversed()
                    .thenComparing(PressureReason::text));
            for (PressureReason candidate : pressure) {
                if (reasons.size() >= MAX_REASONS) break;
                reasons.add(candidate.text());
            }
        }
        return reasons.stream().limit(MAX_REASONS).toList();
    }

    /**
     * The event counts only if the subject and the opponent each appear as source or target. Its
     * reason code is trimmed and upper-cased before matching.
     */
    private static void addEventReason(LinkedHashSet<String> reasons, MajorRelationEvent event,
                                       UUID subject, UUID opponent, String opponentName) {
        if (event == null || event.reason() == null || event.reason().isBlank()) return;
        String reason = event.reason().trim().toUpperCase(java.util.Locale.ROOT);
        boolean subjectWasSource = subject.equals(event.sourceMindId());
        boolean subjectWasTarget = subject.equals(event.targetMindId());
        boolean opponentWasSource = opponent.equals(event.sourceMindId());
        boolean opponentWasTarget = opponent.equals(event.targetMindId());
        if (!(subjectWasSource || subjectWasTarget) || !(opponentWasSource || opponentWasTarget)) return;

        String text = switch (reason) {
            // In the directional cases, a subject that is not the source is treated as the target,
            // and the sentence is phrased from the opponent's side.
            case "UNIT_ATTACK" -> subjectWasSource
                    ? "你最近攻击了 " + opponentName + " 的子体"
                    : opponentName + " 最近攻击了你的子体";
            case "UNIT_KILL" -> subjectWasSource
                    ? "你最近杀死了 " + opponentName + " 的单位"
                    : opponentName + " 最近杀死了你的单位";
            case "MIND_GIRL_ATTACK" -> subjectWasSource
                    ? "你最近直接袭击了 " + opponentName + " 的心智本体"
                    : opponentName + " 最近直接袭击了你的心智本体";
            case "CORE_ATTACK" -> subjectWasSource
                    ? "你最近攻击了 " + opponentName + " 的核心"
                    : opponentName + " 最近攻击了你的核心";
            case "CORE_DESTROYED" -> subjectWasSource
                    ? "你最近摧毁了 " + opponentName + " 的核心"
                    : opponentName + " 最近摧毁了你的核心";
            case "BREAK_TRUCE" -> subjectWasSource
                    ? "你最近打破了与 " + opponentName + " 的停战"
                    : opponentName + " 最近打破了与你的停战";
            case "MUTUAL_CEASEFIRE" -> "你和 " + opponentName + " 最近共同同意停手";
            case "NEGOTIATED_TRUCE" -> "你和 " + opponentName + " 最近通过协商停战";
            case "STALEMATE_TRUCE" -> "你和 " + opponentName + " 最近因战线僵持而停战";
            case "EXHAUSTION_SURRENDER" -> "你和 " + opponentName + " 最近因一方耗尽战力而停战";
            case "TERRITORIAL_SURRENDER" -> "你和 " + opponentName + " 最近因领地失守而停战";
            case "PLAYER_SIDED" -> "玩家最近在你和 " + opponentName + " 的冲突中明确站队";
            // INTRUSION is keyed on the opponent being the source, unlike the other directional
            // cases, which test the subject.
            case "INTRUSION" -> opponentWasSource
                    ? opponentName + " 的单位最近进入了你的活动范围"
                    : "你的单位最近进入了 " + opponentName + " 的活动范围";
            case "ADMIN_OVERRIDE" -> "这段关系最近被管理员明确调整";
            case "LEGACY_CONFLICT_MIGRATION" -> "旧世界中的冲突历史仍在影响你们";
            // An unrecognised reason code produces null and adds no reason.
            default -> null;
        };
        if (text != null && !text.isBlank()) reasons.add(text);
    }

    /**
     * Normalises the code the same way addEventReason does; only the six hostile-action codes
     * count as serious.
     */
    private static boolean isSerious(String reason) {
        if (reason == null) return false;
        return switch (reason.trim().toUpperCase(java.util.Locale.ROOT)) {
            case "UNIT_ATTACK", "UNIT_KILL", "MIND_GIRL_ATTACK", "CORE_ATTACK", "CORE_DESTROYED", "BREAK_TRUCE" -> true;
            default -> false;
        };
    }

    private static UUID opponentOf(MindRelationRecord relation, UUID subject) {
        if (relation.firstMindId().equals(subject)) return relation.secondMindId();
        if (relation.secondMindId().equals(subject)) return relation.firstMindId();
        return null;
    }

    private static String safeName(String value, UUID id) {
        return value == null || value.isBlank() ? fallbackName(id) : value.trim();
    }

    /**
     * Uses the first four characters of the UUID string, upper-cased; for example, an ID starting
     * "abcd1234" becomes the prefix followed by "ABCD".
     */
    private static String fallbackName(UUID id) {
        if (id == null) return "未知心智";
        String raw = id.toString();
        return "心智-" + raw.substring(0, Math.min(4, raw.length())).toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Whole values print without decimals, so 12.0 becomes "12". Other values get one decimal with
     * Locale.ROOT, so the separator is always ".": 7.46 becomes "7.5".
     */
    private static String formatNumber(double value) {
        if (Math.rint(value) == value) return Long.toString(Math.round(value));
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Holds a relation together with its resolved opponent and salience, so the winner does not
     * need to be recomputed.
     */
    private record Candidate(MindRelationRecord relation, UUID opponent, double score) {
    }

    private record PressureReason(double score, String text) {
    }
}
