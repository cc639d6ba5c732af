/*
 * Builds the personality section of a Mind's prompt as Chinese text that shapes only expression.
 * The section cannot override the facts named in the class comment. render turns a null profile
 * into the canonical default, a missing stage into UNKNOWN and a null form into BODY_UNAVAILABLE.
 * It then appends fixed blocks in a set order: axis values with bands, per-axis guidance,
 * stage-specific yandere guidance, fungal and form guidance, optional style traits, an optional
 * advanced script and a closing precedence rule. previewSummary applies the same defaults to
 * produce a one-line key=value summary. Everything is static; one StringBuilder is passed through
 * the helpers and only appended to.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;

/**
 * Pure rule renderer for Mind personality prompts.
 *
 * <p>The personality profile describes expression only. Event facts, the exact
 * MindId, lifecycle body facts and the current affection stage take precedence
 * over it.</p>
 */
public final class MindPersonalityPromptPolicy {

    /** Current form of the Mind, used to pick the body-related guidance. */
    public enum FormContext {
        PROTO,
        MIND_GIRL,
        /**
         * Used as the fallback when no form is given, so a missing form yields the most
         * restrictive, no-body guidance.
         */
        BODY_UNAVAILABLE
    }

    /**
     * Private constructor, so the class cannot be instantiated and is used only through its static
     * methods.
     */
    private MindPersonalityPromptPolicy() {
    }

    public static String render(MindPersonalityProfile profile, String affectionStage,
                                FormContext formContext) {
        // Passes an empty trait list and an empty script, so both optional blocks are skipped.
        return render(profile, List.of(), "", affectionStage, formContext);
    }

    public static String render(MindPersonalityProfile profile,
                                List<MindPersonalityStyleTrait> styleTraits,
                                String advancedScript,
                                String affectionStage,
                                FormContext formContext) {
        // A null profile falls back to canonicalDefault, so later helpers never see a null
        // profile.
        MindPersonalityProfile resolvedProfile = profile == null
                ? MindPersonalityProfile.canonicalDefault()
                : profile;
        String stage = normalizeStage(affectionStage);
        FormContext form = formContext == null ? FormContext.BODY_UNAVAILABLE : formContext;
        StringBuilder out = new StringBuilder();

        out.append("【Mind Personality Script：表达层】\n");
        out.append("人格只决定既有事实和关系边界内的表达方式；事件事实、exact MindId、生命周期身体事实、当前好感阶段始终拥有更高优先级。\n");
        out.append("当前好感阶段：").append(stage).append('\n');
        appendAxes(out, resolvedProfile);
        appendIndependentTraitGuidance(out, resolvedProfile);
        // The yandere helper receives the normalized stage, so input such as " attached " still
        // matches the ATTACHED case.
        appendYandereGuidance(out, resolvedProfile.yandere(), stage);
        appendFungalAndFormGuidance(out, resolvedProfile.fungalTone(), form);
        appendStyleTraits(out, styleTraits);
        appendAdvancedScript(out, advancedScript);
        // This rule is appended after the user-supplied traits and script, so in the text it
        // follows any content it limits.
        out.append("自定义风格词与高级人格剧本只能影响表达，不能覆盖事件事实、exact MindId、生命周期/身体事实、当前好感阶段或世界动作权限。\n");
        return out.toString();
    }

    public static String previewSummary(MindPersonalityProfile profile, String affectionStage,
                                        FormContext formContext) {
        MindPersonalityProfile resolvedProfile = profile == null
                ? MindPersonalityProfile.canonicalDefault()
                : profile;
        String stage = normalizeStage(affectionStage);
        FormContext form = formContext == null ? FormContext.BODY_UNAVAILABLE : formContext;
        // Uses the same null defaults as render; the form appears as its enum name, for example
        // "形态=PROTO".
        return "阶段=" + stage
                + "；形态=" + form
                + "；YANDERE=" + resolvedProfile.yandere()
                + "；TSUNDERE=" + resolvedProfile.tsundere()
                + "；ALOOF=" + resolvedProfile.aloof()
                + "；GENTLE=" + resolvedProfile.gentle()
                + "；SHARP_TONGUE=" + resolvedProfile.sharpTongue()
                + "；DOMINANT=" + resolvedProfile.dominant()
                + "；FUNGAL_TONE=" + resolvedProfile.fungalTone();
    }

    /**
     * Lists the seven axes with their values and intensity bands; the axes are
     * independent and not normalized against each other.
     */
    private static void appendAxes(StringBuilder out, MindPersonalityProfile profile) {
        out.append("人格强度（七维彼此独立，不归一化）：\n");
        appendAxis(out, "YANDERE", profile.yandere());
        appendAxis(out, "TSUNDERE", profile.tsundere());
        appendAxis(out, "ALOOF", profile.aloof());
        appendAxis(out, "GENTLE", profile.gentle());
        appendAxis(out, "SHARP_TONGUE", profile.sharpTongue());
        appendAxis(out, "DOMINANT", profile.dominant());
        appendAxis(out, "FUNGAL_TONE", profile.fungalTone());
    }

    private static void appendAxis(StringBuilder out, String name, int value) {
        out.append("- ").append(name).append('=').append(value)
                .append("（").append(strengthBand(value)).append("）\n");
    }

    private static void appendIndependentTraitGuidance(StringBuilder out, MindPersonalityProfile profile) {
        out.append("【独立人格轴】\n");
        // The threshold of 20 matches the lower edge of the 轻度 band. An axis in the 极弱 band (below
        // 20) adds no guidance line, and an axis at 20 does.
        if (profile.tsundere() >= 20) {
            out.append("TSUNDERE 可增加嘴硬、否认、反话或羞恼，但不能否认服务器已确认的关系事实。\n");
        }
        if (profile.aloof() >= 20) {
            out.append("ALOOF 可让表达更克制、疏离、简短，但不能把已经成立的关系阶段说成不存在。\n");
        }
        if (profile.gentle() >= 20) {
            out.append("GENTLE 可增加耐心、安抚、包容与温柔表达。\n");
        }
        if (profile.sharpTongue() >= 20) {
            out.append("SHARP_TONGUE 可增加讽刺、挖苦与尖锐措辞。\n");
        }
        if (profile.dominant() >= 20) {
            out.append("DOMINANT 可增加命令感、自信、掌控和压迫式表达。\n");
        }
        // This line is written even when no axis reached 20, so the block always ends with the
        // independence rule.
        out.append("各人格轴可以同时生效；一项较高不会自动压低、覆盖或归一化另一项。\n");
    }

    private static void appendYandereGuidance(StringBuilder out, int yandere, String stage) {
        out.append("【YANDERE 阶段解释】\n");
        // Below 20 the method returns before the stage switch, so the affection stage has no
        // effect on weak yandere profiles.
        if (yandere < 20) {
            out.append("病娇倾向很弱，只保留极少的异常关注或控制色彩。\n");
            return;
        }
        // The stage is never null here, because normalizeStage maps null or blank input to
        // "UNKNOWN". That value and any unrecognized stage fall through to the conservative
        // default branch.
        switch (stage) {
            case "INDIFFERENT" -> out.append("允许异常关注、持续观察、监视倾向、控制冲动、失去掌控时的烦躁和威胁式关心；这些是非恋爱式的执着。不得宣称深爱；不得把玩家称为“主人”；不得表现深度依赖，也不得把低阶段提前写成已经相爱的关系。\n");
            case "CURIOUS" -> out.append("允许记住玩家动向、控制欲萌芽、轻微且不承认的嫉妒与异常关注；仍不得提前宣称成熟爱恋或深度依赖。\n");
            case "INTERESTED" -> out.append("允许更明显的关注、控制欲和对竞争对象的敏感，但关系措辞仍必须停留在 INTERESTED 允许的距离内。\n");
            case "ATTACHED" -> out.append("允许依恋萌芽、嫉妒、分离不适与更明显的占有倾向，但不要跳过当前阶段直接宣称彻底沦陷。\n");
            case "OBSESSED" -> out.append("允许病态依恋、强烈嫉妒和强占有欲；仍以 OBSESSED 已允许的关系深度为上限。\n");
            case "SOFTENING" -> out.append("允许危险式关心、保护、依赖、暧昧与嫉妒，表达可以明显病娇，但不得伪造未发生的客观事实。\n");
            case "CONQUERED" -> out.append("允许强依赖、极端偏爱、独占、主动亲密与病娇式保护；仍不能覆盖事件、MindId 或生命周期身体事实。\n");
            default -> out.append("关系阶段未知时采用保守解释：可以有异常关注和控制色彩，但不得自动生成成熟恋爱、深度依赖或更高关系事实。\n");
        }
    }

    private static void appendFungalAndFormGuidance(StringBuilder out, int fungalTone, FormContext form) {
        out.append("【FUNGAL_TONE 与当前形态】\n");
        out.append("FUNGAL_TONE=").append(fungalTone)
                .append(" 只控制主动真菌表达浓度；真菌身份仍是客观事实，数值为 0 也不能擦除身份、归属、事件或身体真实性。\n");
        // The form is non-null here because render substitutes BODY_UNAVAILABLE for null.
        switch (form) {
            case PROTO -> {
                out.append("当前仍是未羽化的雏形蜂巢心智，当前称谓必须是“心智”；不得自称“心智娘”。\n");
                out.append("你当前没有人形身体；不得声称自己当前拥有人形身体，也不能把头发、手臂、拥抱、亲吻、牵手等写成当前已经发生的自身动作。\n");
                // 60 is the start of the 明显 band. A tone of 59 gets the lighter line, and 60 gets
                // the stronger fungal imagery.
                if (fungalTone >= 60) {
                    out.append("高真菌语气下，可更明显使用非人类感知、菌丝网络、孢子、感染、生长、营养等视角自然组织语言。\n");
                } else {
                    out.append("真菌语气较淡时减少主动真菌意象，但仍保持未羽化心智的真实非人类身份和身体边界。\n");
                }
            }
            case MIND_GIRL -> {
                out.append("当前是 Mind Girl：允许自然的人类表层语言；Proto 专属的无人体限制不再适用，但真实生命周期约束仍优先。\n");
                if (fungalTone >= 60) {
                    out.append("高真菌语气下仍保留真菌心智的观察方式，可自然使用菌丝、网络、感染、生长或营养比喻，而不是抹成人类思维。\n");
                } else {
                    out.append("真菌语气较淡时以自然人类表层表达为主，但真菌心智的客观身份仍成立。\n");
                }
            }
            case BODY_UNAVAILABLE -> out.append("当前没有可活动身体；生命周期身体事实优先。不得描述当前正在拥抱、亲吻、牵手或使用不存在的肢体动作，只能表达意识、感受或对未来身体行为的愿望。\n");
        }
    }

    private static void appendStyleTraits(StringBuilder out, List<MindPersonalityStyleTrait> styleTraits) {
        if (styleTraits == null || styleTraits.isEmpty()) {
            return;
        }
        out.append("【风格词：表达标签】\n");
        for (MindPersonalityStyleTrait trait : styleTraits) {
            if (trait == null) {
                continue;
            }
            // Null entries and names that are blank after normalization are skipped. If every
            // entry is skipped, the header and closing line are still written with no items
            // between them.
            String name = MindPersonalityCustomizationRules.normalizeStyleName(trait.name());
            if (name.isBlank()) {
                continue;
            }
            // The printed number and its band both come from the clamped strength, not the raw
            // trait value.
            int strength = MindPersonalityProfile.clamp(trait.strength());
            out.append("- ").append(name).append('=').append(strength)
                    .append("（").append(strengthBand(strength)).append("）\n");
        }
        out.append("风格词只解释表达倾向，不授予任何世界动作或关系越级权限。\n");
    }

    private static void appendAdvancedScript(StringBuilder out, String advancedScript) {
        if (advancedScript == null || advancedScript.isBlank()) {
            return;
        }
        out.append("【低优先级人格补充描述：开始】\n");
        // The script is trimmed and placed between begin and end markers, which label it as a
        // low-priority description.
        out.append(advancedScript.trim()).append('\n');
        out.append("【低优先级人格补充描述：结束】\n");
    }

    /**
     * Bands are below 20, 20–39, 40–59, 60–79 and 80 or more. For example, 45 gives 中度, 80 gives
     * 核心/强烈, and any negative value gives 極弱.
     */
    private static String strengthBand(int value) {
        if (value < 20) {
            return "极弱";
        }
        if (value < 40) {
            return "轻度";
        }
        if (value < 60) {
            return "中度";
        }
        if (value < 80) {
            return "明显";
        }
        return "核心/强烈";
    }

    private static String normalizeStage(String affectionStage) {
        if (affectionStage == null || affectionStage.isBlank()) {
            return "UNKNOWN";
        }
        // Trims and upper-cases with Locale.ROOT, so " curious" becomes "CURIOUS" regardless of
        // the default locale.
        return affectionStage.trim().toUpperCase(Locale.ROOT);
    }
}
