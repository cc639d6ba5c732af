/*
 * Post-processes the HiveEvent that AdvancementAnalyzer.analyze returns. When the advancement's
 * id, title or description reads as an encounter or discovery, the description gets an appended
 * instruction saying the event records a sighting, not a summoning request, and must not set unit
 * or wish_calamity or spawn a second copy. Intensity is capped at 3 and the last flag is forced to
 * false. Null events and advancements without display info pass through untouched.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.AdvancementAnalyzer;
import com.sx.sporeaimod.HiveEvent;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AdvancementAnalyzer.class)
public abstract class AdvancementSemanticGuardMixin {

    @Inject(method = "analyze", at = @At("RETURN"), cancellable = true)
    private static void sporeai$guardEncounterAdvancement(AdvancementHolder holder,
                                                          long gameTime,
                                                          CallbackInfoReturnable<HiveEvent> cir) {
        HiveEvent event = cir.getReturnValue();
        if (event == null || holder == null || holder.value().display().isEmpty()) {
            return;
        }
        DisplayInfo display = holder.value().display().get();
        // Joins id, title and description into one lower-cased string so a single keyword scan
        // covers all three; lower-casing only matters for the English keywords.
        String lower = (holder.id().toString() + " "
                + display.getTitle().getString() + " "
                + display.getDescription().getString()).toLowerCase();
        boolean encounter = lower.contains("遭遇") || lower.contains("发现")
                || lower.contains("看见") || lower.contains("遇见")
                || lower.contains("encounter") || lower.contains("discover")
                || lower.contains("meet") || lower.contains("sighted");
        if (!encounter) {
            return;
        }
        String guarded = event.description()
                + "\n\n【AI语义硬约束】这是遭遇/发现事实，不是玩家愿望。玩家刚刚"
                + "看到、接触、攻击或遭遇目标，不代表他要求再次召唤目标。"
                + "除非玩家之后明确提出新的召唤请求，否则不得因此设置 unit 或"
                + " wish_calamity。如果附近已经存在该生物，更不能重复生成第二只。";
        cir.setReturnValue(new HiveEvent(
                event.type(),
                event.gameTime(),
                guarded,
                Math.min(event.intensity(), 3),
                false));
    }
}
