/*
 * Holds one relationship score, clamped to a configured minimum and maximum (0 to 200 when those
 * settings are absent), and turns game happenings into fixed score changes through the on*
 * methods. A lock setting, when present and on, stops all decreases: add ignores negative amounts
 * and remove ignores everything. Read-side methods map the current score to a stage name, a signed
 * tracking offset, and multipliers for thinking interval and summoning. toPrompt renders the score
 * and stage into a Chinese prompt block and appends tone text chosen from that stage.
 */
package com.sx.sporeaimod;

public final class HiveAffection {
    private double value;

    /**
     * Starts at 50, the score where trackingModifier is exactly zero and the stage is INTERESTED.
     */
    public HiveAffection() {
        this.value = 50.0;
    }

    public HiveAffection(double initialValue) {
        this.value = clamp(initialValue);
    }

    public double get() {
        return value;
    }

    public void set(double newValue) {
        this.value = clamp(newValue);
    }

    public void add(double amount) {
        // Only negative amounts are blocked by the lock, so positive gains still apply while it is
        // on.
        if (amount < 0 && HiveConfig.LOCK_AFFECTION != null && HiveConfig.LOCK_AFFECTION.get()) {
            return;
        }
        this.value = clamp(this.value + amount);
    }

    public void remove(double amount) {
        // Unlike add, the lock blocks remove for any amount.
        if (HiveConfig.LOCK_AFFECTION != null && HiveConfig.LOCK_AFFECTION.get()) {
            return;
        }
        this.value = clamp(this.value - amount);
    }

    public void onChat() {
        add(0.5);
    }

    public void onImportantChat() {
        add(1.0);
    }

    public void onExplicitLocation() {
        add(2.0);
    }

    public void onRecipeUnlocked(boolean important) {
        add(important ? 0.5 : 0.2);
    }

    public void onNormalAdvancement() {
        add(2.0);
    }

    public void onImportantAdvancement() {
        add(5.0);
    }

    public void onMajorAdvancement() {
        add(8.0);
    }

    public void onItemObtained(int rarity, int count) {
        // Rarity is pinned into 0..3 before the switch, so anything above 3 pays like 3 and
        // anything below 0 like 0.
        double base = switch (Math.max(0, Math.min(3, rarity))) {
            case 0 -> 0.05;
            case 1 -> 0.15;
            case 2 -> 0.5;
            default -> 1.0;
        };
        // Count is capped at 3 and the total at 2.0: rarity 1 with count 2 gives 0.15*2 = 0.3,
        // while rarity 3 with count 5 gives 1.0*3 = 3.0, cut to 2.0.
        double contribution = base * Math.min(count, 3);
        add(Math.min(2.0, contribution));
    }

    public void onMobKill(boolean powerful) {
        add(powerful ? 1.5 : 0.35);
    }

    public void onSporeKill(boolean powerful) {
        add(powerful ? 1.0 : 0.25);
    }

    public void onRunningSample() {
        remove(0.15);
    }

    public void onIgnoringHive() {
        remove(0.35);
    }

    public void onStayingNearby() {
        add(0.1);
    }

    public void onPlayerReturns() {
        add(1.0);
    }

    public void onProtoAttacked() {
        add(1.5);
    }

    /**
     * Stages are checked from low to high with exclusive upper bounds, so exactly 20.0 is CURIOUS
     * and exactly 150.0 is CONQUERED.
     */
    public String stage() {
        if (value < 20.0) return "INDIFFERENT";
        if (value < 40.0) return "CURIOUS";
        if (value < 60.0) return "INTERESTED";
        if (value < 80.0) return "ATTACHED";
        if (value < 100.0) return "OBSESSED";
        if (value < 150.0) return "SOFTENING";
        return "CONQUERED";
    }

    /**
     * Linear around 50: a score of 0 gives -15, 50 gives 0, 100 gives 15 and 200 gives 45.
     */
    public double trackingModifier() {
        return ((value - 50.0) / 50.0) * 15.0;
    }

    /**
     * High bands are tested first, then low bands with inclusive upper edges, so scores above 40
     * and below 60 fall through to 1.0; for example, 35 fails the ≤30 test and returns 1.15.
     */
    public double thinkingIntervalMultiplier() {
        if (value >= 150.0) return 0.4;
        if (value >= 95.0) return 0.6;
        if (value >= 85.0) return 0.72;
        if (value >= 75.0) return 0.82;
        if (value >= 60.0) return 0.92;
        if (value <= 15.0) return 1.6;
        if (value <= 30.0) return 1.35;
        if (value <= 40.0) return 1.15;
        return 1.0;
    }

    /**
     * Scores above 30 and below 75 keep the neutral 1.0; for example, 20 returns 0.65 and 90
     * returns 1.2.
     */
    public double summonMultiplier() {
        if (value >= 150.0) return 1.5;
        if (value >= 95.0) return 1.3;
        if (value >= 85.0) return 1.2;
        if (value >= 75.0) return 1.1;
        if (value <= 15.0) return 0.45;
        if (value <= 30.0) return 0.65;
        return 1.0;
    }

    public String toPrompt() {
        // Uses the same 200 fallback as clamp, so the printed maximum matches the real upper bound
        // when the setting is absent.
        double maxAffection = HiveConfig.MAX_AFFECTION != null ? HiveConfig.MAX_AFFECTION.get() : 200.0;
        String affectionPrompt = """
                【当前独立心智对玩家的关系阶段】

                好感度：
                %.1f/%.1f

                当前阶段：
                %s

                关系阶段只规定当前允许的关系距离与亲密上限；它不指定高冷、傲娇、毒舌、病娇、温柔等人格强度。
                具体表达方式由当前 MindId 的独立人格配置决定，并且不得越过当前关系阶段。

                0-19 (INDIFFERENT)：
                尚未建立亲密关系。允许警惕、异常关注、观察或控制冲动，但不得把它扩写成成熟恋爱或深度依赖。

                20-39 (CURIOUS)：
                允许出现兴趣、试探和更持续的关注；仍不得提前宣称已经形成亲密依恋。

                40-59 (INTERESTED)：
                允许明确关注与在意，但关系措辞仍停留在 INTERESTED 的距离内。

                60-79 (ATTACHED)：
                允许形成依恋、分离不适与更明显的保护倾向，但不能跳过当前阶段。

                80-99 (OBSESSED)：
                允许强烈依恋、嫉妒和占有倾向；具体强度仍由人格配置决定。

                100-149 (SOFTENING)：
                允许更高程度的保护、依赖、暧昧和亲密表达；服务器既有行为规则仍拥有最终权限。

                150+ (CONQUERED)：
                当前关系达到最深阶段，允许最深层的偏爱、保护、依赖和亲密；仍不得覆盖客观事件、MindId、生命周期或动作权限事实。
                """.formatted(value, maxAffection, stage());
        // The stage name is computed again here so that the tone text comes from the same band as
        // the stage printed above.
        return affectionPrompt + MindDialogueTonePolicy.renderForCurrentForm(stage());
    }

    private double clamp(double value) {
        double maxAffection = HiveConfig.MAX_AFFECTION != null ? HiveConfig.MAX_AFFECTION.get() : 200.0;
        double minAffection = HiveConfig.MIN_AFFECTION != null ? HiveConfig.MIN_AFFECTION.get() : 0.0;
        return Math.max(minAffection, Math.min(maxAffection, value));
    }
}
