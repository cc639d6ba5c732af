/*
 * Checks a provider's one-line war bulletin against a fixed set of pattern filters and returns it
 * trimmed, or returns nothing. One match from any filter, or a rewrite demand from
 * AuthoritativeSpeechBoundary, drops the whole line; nothing is repaired.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AuthoritativeSpeechBoundary;

import java.util.Optional;
import java.util.regex.Pattern;

/** Accepts the provider's one-line war bulletin only when it keeps the rules of ai.WarBulletinSystemPrompt. */
public final class WarBulletinService {
    /**
     * Rejects markup characters (braces, brackets, backticks, #, *, |, angle brackets), list
     * markers at the start such as "- " or "1. ", and ** or __.
     */
    private static final Pattern MARKUP = Pattern.compile("[{}\\[\\]`#*|<>]|^\\s*(-|>|\\d+\\.)\\s|\\*\\*|__");
    /**
     * Rejects a reply that opens like a key/value field, for example `"target": ...` or
     * `plan=...`.
     */
    private static final Pattern FIELD = Pattern.compile("^\\s*\"?[A-Za-z_][A-Za-z0-9_]*\"?\\s*[:：=]");
    /**
     * Rejects wording that reports a plan as already carried out, including the English words
     * succeeded, executed, completed, accomplished, deployed and captured.
     */
    private static final Pattern EXECUTION_CLAIM = Pattern.compile(
            "(已经|已)(执行|完成|攻下|攻占|占领|拿下|摧毁|击溃|抵达|部署|出发|撤回|建成|建好)"
                    + "|(计划|行动|命令|部署|进攻|突袭).{0,8}(成功|完成|奏效|失败)"
                    + "|\\b(succeeded|executed|completed|accomplished|deployed|captured)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Rejects UUID-like fragments, hex runs of eight or more digits, namespaced ids such as a:b,
     * number triples like 10, 64, -20, and axis assignments like x=5.
     */
    private static final Pattern IDENTIFIER = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}|\\b[0-9a-fA-F]{8,}\\b|\\b[a-z0-9_]+:[a-z0-9_/]+\\b"
                    + "|-?\\d+\\s*[,，/ ]\\s*-?\\d+\\s*[,，/ ]\\s*-?\\d+|\\b[xyzXYZ]\\s*[=:：]\\s*-?\\d"
                    + "|坐标|编号|\\bID\\b");
    private static final Pattern SELF_AS_MACHINE = Pattern.compile(
            "模型|程序|提示词|AI助手|人工智能|\\b(model|prompt|assistant|program)\\b",
            Pattern.CASE_INSENSITIVE);

    private WarBulletinService() {
    }

    public static Optional<String> bulletin(WarTheaterReportRules.Report report, String providerBulletin) {
        if (report == null || report.plan() == null || providerBulletin == null) {
            return Optional.empty();
        }
        // Bulletins are only written for the PROPOSED and EXECUTED report stages.
        if (report.stage() != WarTheaterReportRules.Stage.PROPOSED
                && report.stage() != WarTheaterReportRules.Stage.EXECUTED) {
            return Optional.empty();
        }
        String text = providerBulletin.trim();
        // An empty reply means the mind chose silence.
        if (text.isEmpty() || text.length() > WarRolePlayBulletinRules.MAX_TEXT_LENGTH) {
            return Optional.empty();
        }
        // Checked after trim, so only inner line breaks reject the reply.
        if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            return Optional.empty();
        }
        if (MARKUP.matcher(text).find() || FIELD.matcher(text).find()
                || EXECUTION_CLAIM.matcher(text).find()
                || IDENTIFIER.matcher(text).find()
                || SELF_AS_MACHINE.matcher(text).find()
                || AuthoritativeSpeechBoundary.requiresRewrite(text)) {
            return Optional.empty();
        }
        return Optional.of(text);
    }
}
