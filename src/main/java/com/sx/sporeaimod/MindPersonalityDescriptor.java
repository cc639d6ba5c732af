/*
 * Builds a short headline and a fixed-form summary from a personality profile and its style
 * traits. Profile axes scoring at least STRONG_THRESHOLD become labelled signals, and the
 * strongest three lead the headline. Up to two style traits at the same threshold follow them, and
 * nothing outside the arguments is read.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stateless presentation summary for a personality profile and its style traits. */
public final class MindPersonalityDescriptor {
    /**
     * Shared cut-off for the six axes, the fungal tone and style traits, and a score of exactly 60
     * qualifies.
     */
    private static final int STRONG_THRESHOLD = 60;

    private MindPersonalityDescriptor() {
    }

    public record Description(String headline, String summary) {
        public Description {
            headline = headline == null ? "" : headline;
            summary = summary == null ? "" : summary;
        }
    }

    /**
     * Example: yandere 90, gentle 70, dominant 70 and aloof 65 give yandere, gentle, dominant,
     * because ties fall back to axis order and only three axes are kept. With no axis at 60 or
     * more the balanced label takes their place, and strong traits are still appended after it.
     */
    public static Description describe(MindPersonalityProfile profile,
                                       List<MindPersonalityStyleTrait> traits,
                                       String affectionStage,
                                       MindPersonalityPromptPolicy.FormContext formContext) {
        MindPersonalityProfile resolved = profile == null ? MindPersonalityProfile.canonicalDefault() : profile;
        List<Signal> axes = new ArrayList<>();
        addAxis(axes, 0, "病娇", resolved.yandere());
        addAxis(axes, 1, "傲娇", resolved.tsundere());
        addAxis(axes, 2, "冷淡", resolved.aloof());
        addAxis(axes, 3, "温柔", resolved.gentle());
        addAxis(axes, 4, "毒舌", resolved.sharpTongue());
        addAxis(axes, 5, "强势", resolved.dominant());
        if (resolved.fungalTone() >= STRONG_THRESHOLD) {
            // A fungal tone of 80 or above gets the stronger label, and with order 6 it sorts
            // after the six axes on equal strength.
            String fungalLabel = resolved.fungalTone() >= 80 ? "重真菌感" : "明显真菌感";
            axes.add(new Signal(6, fungalLabel, resolved.fungalTone()));
        }
        axes.sort(Comparator.comparingInt(Signal::strength).reversed()
                .thenComparingInt(Signal::order));
        List<String> labels = new ArrayList<>();
        axes.stream().limit(3).map(Signal::label).forEach(labels::add);
        if (axes.isEmpty()) {
            labels.add("均衡 · 克制");
        }

        List<TraitSignal> traitSignals = new ArrayList<>();
        if (traits != null) {
            for (MindPersonalityStyleTrait trait : traits) {
                if (trait == null) {
                    continue;
                }
                // Names are normalized as in validation, but traits are not deduplicated here, so
                // two entries with one name can both appear.
                String name = MindPersonalityCustomizationRules.normalizeStyleName(trait.name());
                int strength = MindPersonalityProfile.clamp(trait.strength());
                if (!name.isBlank() && strength >= STRONG_THRESHOLD) {
                    traitSignals.add(new TraitSignal(name, strength));
                }
            }
        }
        traitSignals.sort(Comparator.comparingInt(TraitSignal::strength).reversed()
                .thenComparing(TraitSignal::name));
        traitSignals.stream().limit(2).map(TraitSignal::name).forEach(labels::add);

        // The affection stage and form context do not affect the description.
        String headline = String.join(" · ", labels);
        String summary = "整体画像：" + headline + "。仅描述表达倾向，不推断关系、身份、身体、事件事实或世界动作权限。";
        return new Description(headline, summary);
    }

    private static void addAxis(List<Signal> signals, int order, String label, int strength) {
        if (strength >= STRONG_THRESHOLD) {
            signals.add(new Signal(order, label, strength));
        }
    }

    private record Signal(int order, String label, int strength) {
    }

    private record TraitSignal(String name, int strength) {
    }
}
