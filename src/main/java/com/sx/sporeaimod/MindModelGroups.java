/*
 * Sorts model ids into a "mind" group and an "other" group, hides some ids from selection, and
 * turns ids into display labels. Each method strips an optional "ysm:" prefix before matching, so
 * prefixed and bare ids behave the same.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Set;

final class MindModelGroups {
    /**
     * Membership here alone decides the group; some members, such as "mind_sample", are still
     * hidden by selectable.
     */
    private static final Set<String> MIND = Set.of(
            "mind_sample", "mind_symbiosis", "mind_visible_neck", "mind_symbiosis_wine_v1",
            "mind_symbiosis_wine_v2", "mind_symbiosis_reborn", "mind_symbiosis_wine_spring",
            "mind_symbiosis_wine_cape", "mind_symbiosis_wine_night", "mind_symbiosis_wine_kimono",
            "mind_symbiosis_wine_academy", "mind_symbiosis_wine_ranger", "mind_symbiosis_spore_mooncap",
            "mind_symbiosis_spore_dew", "mind_symbiosis_spore_rosette", "mind_symbiosis_umbrella_study",
            "mind_symbiosis_academy_study"
    );
    /**
     * A null id throws here, since startsWith is called on it.
     */
    static boolean isMind(String id) { return MIND.contains(id.startsWith("ysm:") ? id.substring(4) : id); }
    static boolean selectable(String id) {
        String name = id.startsWith("ysm:") ? id.substring(4) : id;
        // Hides any "calamity_" id and four base mind ids, prefixed or not.
        return !name.startsWith("calamity_") && !Set.of("mind_sample", "mind_symbiosis",
                "mind_visible_neck", "mind_symbiosis_reborn").contains(name);
    }
    static List<String> filter(List<String> all, boolean mind) {
        // Ids keep their prefix: for ["ysm:mind_symbiosis_wine_v1", "calamity_x", "steve"], true
        // gives the first id and false gives "steve".
        return all.stream().filter(MindModelGroups::selectable).filter(id -> isMind(id) == mind).toList();
    }
    static String label(String id) {
        String name = id.startsWith("ysm:") ? id.substring(4) : id;
        // Ids without a case, such as "mind_symbiosis", fall to default and show their stripped
        // name.
        return switch (name) {
            case "mind_sample" -> "心智娘 · 基础样板";
            case "mind_symbiosis_wine_v1" -> "温柔共生 · 酒狐改版 v1"; case "mind_symbiosis_wine_v2" -> "温柔共生 · 发饰版 v2";
            case "mind_symbiosis_wine_spring" -> "春日共生 · 轻裙"; case "mind_symbiosis_wine_cape" -> "菌花巡游 · 短披肩";
            case "mind_symbiosis_wine_night" -> "暮色守望 · 贝雷帽"; case "mind_symbiosis_wine_kimono" -> "绯樱和风 · 振袖";
            case "mind_symbiosis_wine_academy" -> "晨光学园 · 水手领"; case "mind_symbiosis_wine_ranger" -> "林间旅装 · 短外套";
            case "mind_symbiosis_spore_mooncap" -> "月绒菌伞 · 圆蓬裙"; case "mind_symbiosis_spore_dew" -> "露光孢囊 · 长铃裙";
            case "mind_symbiosis_spore_rosette" -> "绯菌花舞 · 花瓣裙"; case "mind_symbiosis_umbrella_study" -> "菌伞轻裙 · 测试版";
            case "mind_symbiosis_academy_study" -> "孢子学院裙 · 测试版"; default -> name;
        };
    }
}
