/*
 * Decides whether a model reply must be rewritten. requiresRewrite returns true when the trimmed
 * text contains any listed English claim phrase or Chinese jargon term, or when any regex pattern
 * finds a match in it. Every pattern is searched with find, so a single hit anywhere in a long
 * reply is enough.
 */
package com.sx.sporeaimod.ai;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Deterministic check for model-authored speech.  It flags text that claims resource amounts,
 * cooldowns, or summon/action outcomes, or that leaks implementation jargon.
 */
public final class AuthoritativeSpeechBoundary {
    /**
     * Matches a resource word and an amount or sufficiency word within 24 characters of each
     * other, in either order, so both 养分还剩30 and 30点养分 trigger it.
     */
    private static final Pattern RESOURCE_AMOUNT = Pattern.compile(
            "(养分|点数|余额).{0,24}(\\d|上限|足够|够用|还够|充足|富余|贫乏|短缺|还有|不够|不足|剩|扣|消耗|花|烧|退|返还|归还|白费|账)|(上限|足够|够用|还够|充足|富余|贫乏|短缺|还有|不够|不足|剩|扣|消耗|花|烧|退|返还|归还|白费|账|\\d+点?)"
                    + ".{0,24}(养分|点数|余额)");
    private static final Pattern DEBIT_OR_REFUND = Pattern.compile(
            "(扣款|退款|扣了|扣除|退给|退回|返还|归还)"
                    + ".{0,16}(\\d+点|养分|点数|你|我)|(养分|点数)"
                    + ".{0,16}(扣款|退款|扣了|扣除|退给|退回|返还|归还)");
    /**
     * Any mention of 冷却 matches on its own; the other forms need 秒 within eight characters of the
     * leading phrase.
     */
    private static final Pattern COOLDOWN = Pattern.compile("冷却|还需.{0,8}秒|恢复.{0,8}秒|再等.{0,8}秒");
    private static final Pattern SUMMON_OUTCOME = Pattern.compile(
            "(召唤|叫来|派遣|降下).{0,24}(成功|失败|没能|没有|无法|已经|已|完成|抵达|降临|来了)"
                    + "|(已经|已).{0,16}(召唤|叫来|抵达|降临|来了)"
                    + "|(它|他们|她们|子体).{0,12}(没来|未到|到了|抵达|降临)"
                    + "|破土而出|实际召唤");
    private static final Pattern OPERATIONAL_OUTCOME = Pattern.compile(
            "(这事|事情|请求|动作).{0,16}(没办成|办成了?|没搞定|搞定了?|完成|成功|失败)"
                    + "|(我|这边).{0,8}(这就|马上|已经|正在).{0,8}(去办|处理|执行)"
                    + "|(这事|事情).{0,16}(还没真的|没有真的|尚未).{0,12}(走到|发生|完成)");
    private static final Pattern OPERATIONAL_DEFLECTION = Pattern.compile(
            "(变不出来|做不到|不能.{0,10}(召唤|叫来|派来|降下))|(不由我定|自己.{0,10}(决定|说了算))"
                    + "|什么时候.{0,10}(落|来|到)|手里.{0,20}(现成|能给)");
    private static final Pattern PROMPT_ECHO = Pattern.compile("(子体)?名录|图鉴|候选(列表)?|内部(资料|规则|协议)|提示词|字段");
    /**
     * Word boundaries keep these terms from firing inside longer English words, such as id inside
     * idea; matching ignores case.
     */
    private static final Pattern IMPLEMENTATION_JARGON = Pattern.compile(
            "\\b(unit_?id|id|registry|json|schema|route|backend|parser|system|system prompt|whitelist|allowlist|api)\\b",
            Pattern.CASE_INSENSITIVE);

    private AuthoritativeSpeechBoundary() {
    }

    /**
     * Null or blank text never needs a rewrite.
     */
    public static boolean requiresRewrite(String response) {
        if (response == null || response.isBlank()) {
            return false;
        }
        String text = response.trim();
        // English phrases are compared after lower-casing with Locale.ROOT, so the result does not
        // depend on the default locale.
        String lower = text.toLowerCase(Locale.ROOT);
        boolean englishClaim = lower.contains("cooldown")
                || lower.contains("nutrient balance")
                // Only concrete claimed outcomes count; a bare "summon" is not a claim.
                || lower.contains("summon succeeded")
                || lower.contains("summon failed")
                || lower.contains("refunded")
                || lower.contains("deducted");
        // These are case-sensitive checks on the original text, so only upper-case ID matches
        // here; other casings of id are left to IMPLEMENTATION_JARGON.
        boolean chineseJargon = text.contains("系统")
                || text.contains("白名单")
                || text.contains("允许列表")
                || text.contains("候选列表")
                || text.contains("注册表")
                || text.contains("路由")
                || text.contains("ID")
                || text.contains("字段名")
                || text.contains("后端")
                || text.contains("解析器");
        return englishClaim
                || chineseJargon
                || RESOURCE_AMOUNT.matcher(text).find()
                || DEBIT_OR_REFUND.matcher(text).find()
                || COOLDOWN.matcher(text).find()
                || SUMMON_OUTCOME.matcher(text).find()
                || OPERATIONAL_OUTCOME.matcher(text).find()
                || OPERATIONAL_DEFLECTION.matcher(text).find()
                || PROMPT_ECHO.matcher(text).find()
                || IMPLEMENTATION_JARGON.matcher(text).find();
    }
}
