/*
 * Merges a fixed set of Spore unit profiles into a caller's profile list; each profile holds an
 * id, a display name, a slash-separated tier/role tag string and a description. mergeInto first
 * records the lowercased ids already in the list. It then calls add for the lower-tier, organoid
 * and limb units, and add only appends ids not yet present, so the caller's existing entries win
 * for those. The Calamity units go through replace instead, which deletes any existing entry with
 * that id and appends this class's version, so these entries win. The set of lowercase ids is the
 * shared state that keeps each id appended at most once per merge.
 */
package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Wiki 全量种群数据库补充：覆盖官方 wiki 中已被 AI 纳入的 tier/role 语义。 */
public final class SporeOfficialBestiary {
    /**
     * Private constructor; the class only offers the static merge and is never instantiated.
     */
    private SporeOfficialBestiary() {
    }

    /**
     * The target must support add and removeIf; an unmodifiable list would throw
     * UnsupportedOperationException at the first write. Null elements and profiles with a null id
     * are left in place and ignored for matching.
     */
    public static void mergeInto(List<SporeEntityCatalog.SporeUnitProfile> target) {
        // Ids are compared in lowercase form, so "Spore:Husk" and "spore:husk" count as the same
        // unit.
        Set<String> existing = new HashSet<String>();
        for (SporeEntityCatalog.SporeUnitProfile p : target) {
            // The set must be filled before any add call so that profiles already in the list keep
            // priority over the ones below.
            if (p != null && p.id != null) {
                existing.add(p.id.toLowerCase());
            }
        }

        // Layer 0: Infected / Base
        add(target, existing, "spore:inf_husk", "感染尸壳", "Infected/基础步兵", "官方 Wiki 的 Infected tier：由尸壳感染而成的基础感染单位，适合作为低成本填线、围堵与消耗。\n");
        // Each add does nothing if its id is already taken. For example, a list that already holds
        // "spore:inf_drowned" keeps its own name, tags and description, and this line appends
        // nothing.
        add(target, existing, "spore:inf_drowned", "感染溺尸", "Infected/水下步兵", "官方 Wiki 的 Infected tier：适合水域追击、堵截和近岸作战。\n");
        add(target, existing, "spore:inf_diseased_villager", "感染病村民", "Infected/基础步兵", "官方 Wiki 的 Infected tier：基础感染单位，主要承担数量优势与战线填补。\n");
        add(target, existing, "spore:inf_player", "感染冒险者", "Infected/进阶步兵", "官方 Wiki 的 Infected tier：保留更强冒险者战斗特性的感染体，适合作为普通战斗增援。\n");
        add(target, existing, "spore:inf_hazmat", "感染科学家", "Infected/特殊步兵", "官方 Wiki 的 Infected tier：特殊感染单位，适合作为针对性骚扰与功能性补位。\n");

        // Layer 1: Evolved / Core
        add(target, existing, "spore:griefer", "捣蛋者", "Evolved/骚扰", "官方 Wiki 的 Evolved tier：偏向骚扰与破坏节奏，适合打乱敌人的防线或追击撤退单位。\n");
        // The tags string starts with the tier and puts a role after the slash, matching the layer
        // comments in this method.
        add(target, existing, "spore:busser", "菲雷斯（Phayres）", "Evolved/空中机动", "官方 Wiki 的 Evolved tier：空中机动单位，适合侦察、追击和压制脆弱后排。\n");
        add(target, existing, "spore:thorn", "维达荆棘（Verdathorn）", "Evolved/区域控制", "官方 Wiki 的 Evolved tier：偏区域干扰与地形控制，适合封锁路线。\n");
        add(target, existing, "spore:jagd", "猎犬（Jagdhund）", "Evolved/追猎", "官方 Wiki 的 Evolved tier：高速追猎单位，适合追击逃跑目标、侦查与截杀。\n");
        add(target, existing, "spore:scavenger", "拾荒者", "Evolved/机动战", "官方 Wiki 的 Evolved tier：灵活的战斗单位，适合伴随主力追击和清场。\n");
        add(target, existing, "spore:naiad", "水妖", "Evolved/水域", "官方 Wiki 的 Evolved tier：水域专精单位，适合水战与跨河追击。\n");
        add(target, existing, "spore:slasher", "斩杀者", "Evolved/近战爆发", "官方 Wiki 的 Evolved tier：近距离高爆发战斗单位，适合处决已受伤目标。\n");
        add(target, existing, "spore:volatile", "挥发体", "Evolved/爆炸", "官方 Wiki 的 Evolved tier：高风险高收益的爆炸型单位，适合破阵与强制清场。\n");
        add(target, existing, "spore:mephitic", "瘴气体", "Evolved/毒雾", "官方 Wiki 的 Evolved tier：区域减益/毒雾型单位，适合压制密集敌群。\n");
        add(target, existing, "spore:gorgon", "戈尔贡", "Evolved/控制", "官方 Wiki 的 Evolved tier：偏控制与干扰的高阶单位，适合打断敌方推进。\n");
        add(target, existing, "spore:howler", "嚎叫者", "Evolved/区域压制", "官方 Wiki 的 Evolved tier：以范围性威慑与压制为主，适合驱散密集目标。\n");
        add(target, existing, "spore:nuclea", "无皮骑兽", "Evolved/重型猎杀", "官方 Wiki 的 Evolved tier：高威胁追猎型单位，适合追击重甲或高生命目标。\n");
        add(target, existing, "spore:protector", "保护者", "Evolved/护卫", "官方 Wiki 的 Evolved tier：适合充当前排护卫、保护远程和辅助单位。\n");
        add(target, existing, "spore:gargoyle", "石像鬼", "Evolved/空中突袭", "官方 Wiki 的 Evolved tier：空中战斗单位，适合袭击孤立目标。\n");
        add(target, existing, "spore:conductor", "导体", "Evolved/支援", "官方 Wiki 的 Evolved tier：特殊功能型感染体，适合支援与干扰战术。\n");
        add(target, existing, "spore:chemist", "化学家", "Evolved/药剂支援", "官方 Wiki 的 Evolved tier：偏向药剂/状态效果的支援型战斗单位。\n");
        add(target, existing, "spore:inebriater", "醉生体", "Evolved/异常状态", "官方 Wiki 的 Evolved tier：擅长异常状态干扰，适合制造混乱。\n");

        // Layer 2: Hyper Evolved / Heavy
        add(target, existing, "spore:hollen", "地狱猎犬", "Hyper Evolved/高速猎杀", "官方 Wiki 的 Hyper Evolved tier：高机动高威胁猎杀单位，适合迅速撕开薄弱点。\n");
        // Hyper Evolved entries follow the same skip-if-present rule as the layers above; only the
        // Calamity block below overrides existing entries.
        add(target, existing, "spore:grober", "粗蹄巨兽（Groberfub）", "Hyper Evolved/重型", "官方 Wiki 的 Hyper Evolved tier：高阶重型单位，适合顶住火力强行推进。\n");
        add(target, existing, "spore:hvindicator", "斧投手（Axtwerfer）", "Hyper Evolved/远程", "官方 Wiki 的 Hyper Evolved tier：远程投射型高阶战斗单位，适合从安全距离输出。\n");

        // Layer 3: Experiment / Extreme
        add(target, existing, "spore:plagued", "疫变体", "Experiment/异常实验体", "官方 Wiki 的 Experiment tier：实验性感染体，适合特殊场景与异常战术。\n");
        add(target, existing, "spore:lacerator", "撕裂者", "Experiment/高伤近战", "官方 Wiki 的 Experiment tier：实验型近战单位，偏高伤害与追猎。\n");
        add(target, existing, "spore:biobloob", "生物胶（Bioblob）", "Experiment/生化异常", "官方 Wiki 的 Experiment tier：实验性生物体，适合特殊地形与混战干扰。\n");
        add(target, existing, "spore:saugling", "幼体", "Experiment/低成本", "官方 Wiki 的 Experiment tier：实验型低成本单位，可承担侦查、诱饵或数量压制。\n");

        // Layer 4: Combat Abnormal / Utility
        add(target, existing, "spore:bairn", "幼魇", "Combat Abnormal/特殊战斗", "官方 Wiki 的 Combat Abnormal tier：特殊战斗异常体，适合在普通兵种之外承担高压突袭。\n");
        add(target, existing, "spore:gastgaber", "招待者（Gastgeber）", "Combat Abnormal/辅助战斗", "官方 Wiki 将其列为 Combat Abnormal；适合作为特殊功能战斗单位。\n");
        add(target, existing, "spore:specter", "幽灵", "Combat Abnormal/灵活战斗", "官方 Wiki 的 Combat Abnormal：适合穿插、骚扰与处理孤立目标。\n");
        add(target, existing, "spore:reaper", "收割者", "Combat Abnormal/近战远程", "官方 Wiki：同时具备近战和远程能力，近战可施加 Mycelium Infection II，适合持续追猎。\n");
        add(target, existing, "spore:inf_contruct", "感染构装体（Infested Construct）", "Combat Abnormal/构装战斗", "官方 Wiki 的 Combat Abnormal：偏重构装/正面作战，适合承担高压战线。\n");
        add(target, existing, "spore:scent", "气味体", "Utility Abnormal/战术支援", "官方 Wiki 的 Utility Abnormal：主要作为真菌作战体系的功能性支援单位，不应当当作常规炮灰。\n");
        add(target, existing, "spore:challenge_watcher", "挑战观察者", "Utility Abnormal/事件", "官方 Wiki 的 Utility Abnormal：更偏向事件/挑战机制，不是常规战斗兵种。\n");

        // Layer 5: Organoid / Structures
        add(target, existing, "spore:mound", "菌丘", "Organoid/据点", "官方 Wiki 的 Organoid：偏向菌落/据点与环境功能，不建议普通护卫任务直接调用。\n");
        add(target, existing, "spore:umarmer", "拥抱者", "Organoid/控制", "官方 Wiki 的 Organoid：功能型真菌器官，适合特殊控制/防御环境。\n");
        add(target, existing, "spore:usurper", "篡位者", "Organoid/特殊", "官方 Wiki 的 Organoid：特殊器官型实体，适合配合菌落系统使用。\n");
        add(target, existing, "spore:verwahrung", "收容体", "Organoid/防御", "官方 Wiki 的 Organoid：偏储存、防御和菌落功能，不是常规前线兵。\n");
        add(target, existing, "spore:reconstructor", "灾厄重构体", "Organoid/孵化", "官方 Wiki 的 Womb：积累生物量并孕育灾厄，属于战略设施而非普通士兵。\n");
        add(target, existing, "spore:proto_hivemind", "Proto蜂巢心智", "Organoid/核心", "官方 Wiki 的 Organoid：蜂巢心智核心实体，属于世界级战略目标，不应作为普通 AI 派兵单位。\n");
        add(target, existing, "spore:hivetumor", "蜂巢肿瘤", "Organoid/核心节点", "官方 Wiki 的 Organoid：菌落节点/核心器官，不适合作为普通战斗单位。\n");

        // Limb entities
        add(target, existing, "spore:sieger_tail", "攻城者尾部", "Calamity Limb/固定功能", "官方 Wiki：Sieger 的灾厄肢体，脱落后不可主动移动，主要执行菌丝增殖等功能。\n");
        add(target, existing, "spore:howitzer_arm", "加农炮体手臂", "Calamity Limb/肢体", "官方 Wiki：Howitzer 灾厄肢体，属于 Boss 肢体实体，不应单独作为普通兵种。\n");
        add(target, existing, "spore:stahlmorder_arm", "钢铁杀手手臂", "Calamity Limb/肢体", "官方 Wiki：Stahlmorder 灾厄肢体，不建议独立召唤。\n");
        add(target, existing, "spore:licker", "舔食者", "Calamity Limb/功能肢体", "官方 Wiki 的 Calamity Limb：属于灾厄肢体体系，不应当被普通护卫逻辑随意派出。\n");
        add(target, existing, "spore:verfall_head", "朽翼魔头部", "Calamity Limb/战斗肢体", "官方 Wiki：朽翼魔被切下的头部，仍可缓慢移动并独立攻击；建议只在特殊战术中使用。\n");

        // Calamity：覆盖已有的同 id 条目
        replace(target, existing, "spore:sieger",
                "Sieger（攻城者）",
                "Calamity/Omega/陆地/攻城/近战/远程",
                "官方 Wiki：陆地灾厄，兼具近战和远程攻击；远距可从尾部发射形成区域效果的肿瘤投射物，并拥有范围型 Spore Burst。适合正面攻城与陆地压制。\n");
        // The replace calls run in order. No earlier add in this method uses a Calamity id (the
        // limb ids such as "spore:howitzer_arm" differ), so removal only affects entries that came
        // from the caller's list.
        replace(target, existing, "spore:howitzer",
                "Howitzer（加农炮体）",
                "Calamity/Omega/陆地/超远程/炮击",
                "官方 Wiki：陆地灾厄，超重型远程火力与区域破坏单位。适合远距离轰击和清理阵地，不适合贴身护卫或狭窄空间。\n");
        replace(target, existing, "spore:stahl",
                "Stahl（钢铁杀手 / Stahlmorder）",
                "Calamity/Omega/陆地/重装/近战/处决",
                "官方 Wiki 分类中的陆地灾厄，重装高杀伤单位；适合正面突破、近战压制和高价值目标处决。\n");
        replace(target, existing, "spore:hohlfresser",
                "Hohlfresser（吞噬者）",
                "Calamity/Omega/地下/陆地/群体控制",
                "官方 Wiki 分类中的地下灾厄，适合地下机动、群体控制和清理密集目标，不应按水生单位选择。\n");
        replace(target, existing, "spore:gazenbreacher",
                "Gazenbreacher（破墙者）",
                "Calamity/Omega/水生/高速/声呐/远程/仅深水",
                "官方 Wiki：鲨鱼形水域灾厄，在水中高速移动，可使用胆汁投射物与声呐。为避免陆地异常，本联动仅允许其在附近深水中召唤与驻守。\n");
        replace(target, existing, "spore:kraken",
                "Kraken（沉渊魔 / Grakensenker）",
                "Calamity/Omega/水生/深水/触手/漩涡/仅深水",
                "官方 Wiki：水域灾厄，在水中机动迅速，能以触手、远程攻击和漩涡控制战场。适合深水封锁与海战；本联动仅允许深水召唤。\n");
        replace(target, existing, "spore:leviathan",
                "Leviathan（利维坦）",
                "Calamity/Omega/水生/深水/巨兽/酸液/仅深水",
                "官方 Wiki：水生巨兽，拥有高耐久，以近战为主；在液体中行动迅速，离开水后行动极慢。适合深水压制与大型目标作战，本联动仅允许深水召唤。\n");
        replace(target, existing, "spore:hindenburg",
                "兴登堡",
                "Calamity/Omega/空中/远程/轰炸",
                "官方 Wiki：飞艇型空中灾厄，主要远程输出，倾向保持高空和距离投掷 Tumoroid；战斗中可召唤 Scent，低血量时可召唤 Vigil。\n");
        replace(target, existing, "spore:verfall",
                "朽翼魔（腐败巨龙 / Verfalldrache）",
                "Calamity/Omega/空中/远程/机动",
                "官方 Wiki：尸焦油基的空中灾厄，三颗头分别使用焦油、电击和音波攻击；完整双翼时能飞行并围绕目标盘旋，索敌范围可达 128 格。\n");
    }

    /**
     * Appends a new profile only when the lowercased id is new. The boolean that Set.add returns
     * serves both as the membership test and as the record of the insertion.
     */
    private static void add(List<SporeEntityCatalog.SporeUnitProfile> target, Set<String> existing, String id, String name,
                            String tags, String description) {
        // Requires a non-null id; every call here passes a string literal.
        String key = id.toLowerCase();
        // Example: if "spore:thorn" is absent, add returns true and the profile is appended; a
        // second call for "SPORE:THORN" returns false and appends nothing.
        if (existing.add(key)) {
            target.add(new SporeEntityCatalog.SporeUnitProfile(id, name, tags, description));
        }
    }

    /**
     * Gives this class's data precedence for one id, whatever the list held before.
     */
    private static void replace(List<SporeEntityCatalog.SporeUnitProfile> target, Set<String> existing, String id, String name,
                                String tags, String description) {
        // Removes every matching profile, not just the first, so duplicates that differ only in
        // case are also removed; null entries survive because of the null check.
        target.removeIf(profile -> profile != null && id.equalsIgnoreCase(profile.id));
        // This must come before the add call; otherwise add would see the id as taken, and the
        // entry would be removed without a replacement.
        existing.remove(id.toLowerCase());
        // The replacement is appended at the end of the list, so a replaced unit changes position.
        // For example, if "spore:kraken" sat at index 3, it now follows every entry present at
        // this point.
        add(target, existing, id, name, tags, description);
    }
}
