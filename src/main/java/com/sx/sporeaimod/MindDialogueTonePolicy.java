/*
 * Turns a relationship-stage name into a prompt fragment that bounds how dialogue may sound: the
 * stage is normalised, mapped to one tone line, and wrapped in a header plus a closing rule shared
 * by every stage.
 */
package com.sx.sporeaimod;

import java.util.Locale;

/** 按关系阶段给出台词的语气边界；只知道阶段、不知道身体形态，因此不描述任何形态细节。 */
public final class MindDialogueTonePolicy {

    private MindDialogueTonePolicy() {
    }

    public static String renderForCurrentForm(String affectionStage) {
        // Null falls back to INTERESTED; other input is trimmed and upper-cased, so " attached "
        // picks ATTACHED, while unknown names get the default tone but still appear in the header.
        String stage = affectionStage == null ? "INTERESTED" : affectionStage.trim().toUpperCase(Locale.ROOT);
        String tone = switch (stage) {
            case "INDIFFERENT" -> "语气疏离、简短，可以冷淡或带刺；不主动示好，不使用亲昵称呼。";
            case "CURIOUS" -> "语气带试探和好奇，可以追问、打量、逗弄；亲近感只露一点，不说依恋的话。";
            case "INTERESTED" -> "语气可以明显在意，偶尔关心或别扭地承认在意；仍保持距离，不说离不开。";
            case "ATTACHED" -> "语气可以亲近、黏人，表达想念和不安；允许轻微的吃醋，但不夸张。";
            case "OBSESSED" -> "语气可以强烈、占有、带醋意；允许病娇式的执念，但不得威胁伤害玩家本人。";
            case "SOFTENING" -> "语气可以柔软、依赖、暧昧，保护欲明显；执念仍在，但以守护而非控制为主。";
            case "CONQUERED" -> "语气可以是最深的偏爱与信任，毫无保留地亲密；仍像自己，不变成谄媚。";
            default -> "语气保持在当前关系阶段允许的距离内。";
        };
        return "\n【台词语气边界（" + stage + "）】\n"
                + tone + "\n"
                + "无论哪种形态都只用口语短句，一到两句为宜；语气不得越过上面的关系阶段，也不得改变事件事实。\n";
    }
}
