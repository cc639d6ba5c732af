/*
 * Turns a newly earned advancement into a PLAYER_GOT_ADVANCEMENT HiveEvent whose text and
 * intensity depend on the advancement type, or returns null when there is nothing to report.
 */
package com.sx.sporeaimod;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;

/** 把玩家刚获得的进度转成交给心智的客观事件；没有展示信息的进度（配方、隐藏根节点）不算事件。 */
public final class AdvancementAnalyzer {
    /**
     * Intensity by type: CHALLENGE gets 6, GOAL 4, any other type 2.
     */
    static final int NORMAL_INTENSITY = 2;
    static final int IMPORTANT_INTENSITY = 4;
    static final int MAJOR_INTENSITY = 6;

    private AdvancementAnalyzer() {
    }

    public static HiveEvent analyze(AdvancementHolder holder, long gameTime) {
        // Null for a missing holder or value, no display info, any id under recipes/, or a title
        // that is blank after stripping.
        if (holder == null || holder.value() == null || holder.value().display().isEmpty()) {
            return null;
        }
        if (holder.id().getPath().startsWith("recipes/")) {
            return null;
        }
        DisplayInfo display = holder.value().display().get();
        String title = display.getTitle() == null ? "" : display.getTitle().getString().strip();
        if (title.isEmpty()) {
            return null;
        }
        String description = display.getDescription() == null ? "" : display.getDescription().getString().strip();
        AdvancementType type = display.getType();
        int intensity = type == AdvancementType.CHALLENGE ? MAJOR_INTENSITY
                : type == AdvancementType.GOAL ? IMPORTANT_INTENSITY
                : NORMAL_INTENSITY;
        String kind = type == AdvancementType.CHALLENGE ? "挑战"
                : type == AdvancementType.GOAL ? "目标"
                : "进度";
        // A goal titled X without a description reads 玩家刚刚完成了目标「X」 followed by the fixed closing
        // sentence; only challenges set the last constructor flag to true.
        String text = "玩家刚刚完成了" + kind + "「" + title + "」"
                + (description.isEmpty() ? "" : "（" + description + "）")
                + "。这是已经发生的事实，可以据此评价玩家，但不要把它当成玩家的请求。";
        return new HiveEvent(HiveEvent.Type.PLAYER_GOT_ADVANCEMENT, gameTime, text, intensity,
                type == AdvancementType.CHALLENGE);
    }
}
