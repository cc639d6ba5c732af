/*
 * Sorts a free-form Chinese chat message into a manual dispatch order, a cancel request, a request
 * for more details, or nothing. parse normalizes the text and applies keyword gates in a fixed
 * order. It then requires exactly one count, one x y z point and one attack target. parseCount
 * turns plain digits, or Chinese numerals up to 999, into an int.
 */
package com.sx.sporeaimod;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ManualDispatchChatRules {
    private ManualDispatchChatRules() {}
    public enum Kind { NONE, DETAILS, ORDER, CANCEL }
    public record Result(Kind kind, String mode, int count, int x, int y, int z, String target) {}
    private static Result result(Kind kind) { return new Result(kind, "", 0, 0, 0, 0, ""); }

    private static final Pattern COUNT = Pattern.compile(
        "([0-9零一二两三四五六七八九十百]+)\\s*(?:名|只|个|支)?\\s*(?:(?:现有|已有|新的)的?)?(?:新兵|士兵|单位|部队|生物)");
    private static final Pattern POINT = Pattern.compile(
        "(?<![0-9.])([+-]?[0-9]+)(?:\\s*[,，]\\s*|\\s+)([+-]?[0-9]+)(?:\\s*[,，]\\s*|\\s+)([+-]?[0-9]+)(?![0-9.])");
    private static final Pattern ATTACK = Pattern.compile(
        "(?:进攻|攻击|攻打|突袭|打击)\\s*([^,，。；;]+)");

    public static Result parse(String text) {
        if (text == null) return result(Kind.NONE);
        String s = Normalizer.normalize(text, Normalizer.Form.NFKC).strip();
        // Whitespace is removed and a leading polite prefix is dropped, so the cancel pattern has
        // to match the entire message.
        String compact = s.replaceAll("\\s+", "").replaceFirst("^(请你|请)", "");
        if (compact.matches("(?:取消|停止|撤销)(?:手动)?派遣[。！!]?"))
            return result(Kind.CANCEL);
        if (!contains(s, "派", "调动", "调遣", "运输", "运送", "运到", "投放", "召集", "召唤")
            || !contains(s, "新兵", "士兵", "单位", "部队", "生物"))
            return result(Kind.NONE);
        // Messages over 512 characters are not parsed further and get a details prompt.
        if (s.length() > 512)
            return result(Kind.DETAILS);
        // Negations, conditionals, past-tense markers, questions, examples and quotation marks
        // mean the text may not be a direct order, so it is treated as needing details.
        if (contains(s, "不要", "不许", "禁止", "别", "不能", "不允许", "取消", "停止", "撤销",
            "如果", "假如", "要是", "上次", "之前", "刚刚", "听说", "已经", "正在", "吗",
            "？", "?", "怎么", "如何", "是否", "能不能", "可不可以", "例如", "比如", "举例",
            "假设", "提到", "说过", "“", "”", "\""))
            return result(Kind.DETAILS);
        boolean existing = contains(s, "现有", "已有", "运输", "运送", "调动");
        boolean fresh = contains(s, "新兵", "新单位", "新部队", "新的单位", "新生物", "召唤")
            || (!existing && s.contains("召集"));
        // The mode must be unambiguous: a message with both existing and fresh markers, or with
        // neither, gets a details prompt.
        if (existing == fresh) return result(Kind.DETAILS);
        Matcher count = COUNT.matcher(s), point = POINT.matcher(s), attack = ATTACK.matcher(s);
        if (!count.find() || !point.find() || !attack.find()) return result(Kind.DETAILS);
        try {
            int number = parseCount(count.group(1));
            int x = Integer.parseInt(point.group(1)), y = Integer.parseInt(point.group(2)),
                z = Integer.parseInt(point.group(3));
            String target = attack.group(1).strip();
            target = target.replaceFirst("\\s*(?:坐标|到坐标).*$", "").strip();
            // The second find calls reject a message that repeats a count, point or attack phrase.
            // Casting to long before Math.abs keeps Integer.MIN_VALUE from overflowing past the
            // ±30,000,000 check.
            if (number < 1 || number > 256 || Math.abs((long) x) > 30_000_000
                || Math.abs((long) z) > 30_000_000 || target.isBlank()
                || count.find() || point.find() || attack.find())
                return result(Kind.DETAILS);
            return new Result(Kind.ORDER, existing ? "existing" : "new", number, x, y, z, target);
        } catch (NumberFormatException invalid) { return result(Kind.DETAILS); }
    }

    private static int parseCount(String count) {
        if (count.matches("[0-9]+")) return Integer.parseInt(count);
        String s = count.replace('两', '二');
        if (!s.matches("[一二三四五六七八九]|[一二三四五六七八九]?十[一二三四五六七八九]?"
            + "|[一二三四五六七八九]百(?:零[一二三四五六七八九]|[一二三四五六七八九]十[一二三四五六七八九]?)?"))
            throw new NumberFormatException("invalid count");
        // Example: 三百零五 sets digit 3, 百 adds 300, 零 sets 0 and 五 sets 5, giving 305. For 十二, 十
        // adds an implied 1×10 and the result is 12.
        int total = 0, digit = 0;
        for (char c : s.toCharArray()) {
            if (c == '百') { total += digit * 100; digit = 0; }
            else if (c == '十') { total += (digit == 0 ? 1 : digit) * 10; digit = 0; }
            else digit = "零一二三四五六七八九".indexOf(c);
        }
        return total + digit;
    }

    private static boolean contains(String text, String... words) {
        for (String word : words) if (text.contains(word)) return true;
        return false;
    }
}
