/*
 * Builds prompt text stating who is speaking to whom and, for a hit, that the named player struck
 * the mind's body or core and how heavily. Every name passes through label first.
 */
package com.sx.sporeaimod;

/** 为单轮对话输入补充结构化身份与事件事实，避免旧台词或敌意假设覆盖本轮事实。 */
public final class MindDialogueIdentityFacts {
    private MindDialogueIdentityFacts() {}

    public static String participants(String mindName, String playerName) {
        return "\n【本轮对话参与者事实】"
                + "\n发言心智：" + label(mindName, "未命名心智") + "。"
                + "当前受话者：玩家 " + label(playerName, "未命名玩家") + "。"
                + "玩家不是其他心智或孢子生物，即使同名也不能混为一人。"
                + "关系记录中的其他心智是第三方，不是你正在称呼的玩家。"
                + "旧台词中的误称不能作为身份事实；本轮明确事件决定谁做了什么，"
                + "不从敌意推断攻击者。保持当前自定义人格的表达方式，不朗读这些说明。\n";
    }

    public static String playerHit(String playerName, boolean humanForm, boolean heavy) {
        return "【本次受击事实】攻击者：玩家 " + label(playerName, "未命名玩家")
                + "；受击者：当前发言心智的" + (humanForm ? "心智娘躯体" : "核心")
                + "。本次伤害" + (heavy ? "严重" : "较轻")
                + "；这是该玩家的行为，不得换成其他事件中的名字，也不代表已经死亡。";
    }

    private static String label(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        // Null or blank names take the fallback. Control and line/paragraph separators become
        // spaces, then the stripped text is cut to 80 characters, so a name cannot break the
        // one-line fact.
        String oneLine = value.replaceAll("[\\p{Cntrl}\\p{Zl}\\p{Zp}]", " ").strip();
        return oneLine.substring(0, Math.min(80, oneLine.length()));
    }
}
