// Stand-in for the Spore mod: its entity types (spore:*), registered as plain hostile mobs so that the mod's summons produce entities.
package dev.sporeai.host;

import java.util.List;
import java.util.Map;

import com.Harbinger.Spore.Sentities.EvolvedInfected.Brute;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Knight;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Naiad;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Stalker;
import com.Harbinger.Spore.Sentities.Hyper.Hvindicator;
import com.Harbinger.Spore.Sentities.Hyper.Inquisitor;
import com.Harbinger.Spore.Sentities.Hyper.Ogre;
import com.Harbinger.Spore.Sentities.Hyper.Wendigo;
import com.Harbinger.Spore.Sentities.Organoids.Proto;
import com.Harbinger.Spore.Sentities.Organoids.Vigil;
import com.Harbinger.Spore.Sentities.Organoids.Womb;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

public final class SporeEntities {
    /** Every spore:* entity id the mod's sources name (its own aliases such as spore:bioblob left out). */
    public static final List<String> IDS = List.of(
            "axtwerfer", "bairn", "berserker", "biobloob", "bloater", "braiomil", "braurei", "brot", "brotkatze", "brute",
            "busser", "challenge_watcher", "charger", "chemist", "clicker", "conductor", "delusioner", "gargoyle", "gastgaber",
            "gazenbreacher", "goliath", "gorgon", "grakensenker", "griefer", "grober", "groberfub", "hevoker", "hexenmeister",
            "hindenburg", "hindrac", "hivetumor", "hohlfresser", "hohlfresser_seg", "hollen", "hollenhund", "howitzer",
            "howitzer_arm", "howler", "hvindicator", "illager_sieger", "inebriater", "inf_adventurer", "inf_contruct",
            "inf_diseased_villager", "inf_drowned", "inf_evoker", "inf_hazmat", "inf_human", "inf_husk", "inf_pillager",
            "inf_player", "inf_scientist", "inf_villager", "inf_vindicator", "inf_wanderer", "inf_wandering_trader", "inf_witch",
            "inquisitor", "jagd", "jagdhund", "knight", "kraken", "lacerator", "leaper", "leviathan", "leviathan_seg", "licker",
            "mephitic", "mound", "naiad", "nuckelavee", "nuclea", "ogre", "phayres", "plagued", "protector", "proto",
            "proto_hivemind", "reaper", "reconstructor", "saugling", "scamper", "scavenger", "scent", "sieger", "sieger_tail",
            "slasher", "specter", "spitter", "stahl", "stahlmorder", "stahlmorder_arm", "stalker", "thorn", "umagi", "umarmer",
            "usurper", "vanguard", "verdathorn", "verfall", "verfall_head", "verfalldrache", "verva", "verwahrung", "vigil",
            "volatile", "wendigo");

    private SporeEntities() {}

    /** The combat units the mod recognises by their Spore class (SporeUnitCatalog.raidCombatClass). */
    private static final Map<String, EntityType.EntityFactory<SporeMob>> CLASSES = Map.of(
            "knight", Knight::new, "stalker", Stalker::new, "brute", Brute::new, "naiad", Naiad::new,
            "wendigo", Wendigo::new, "ogre", Ogre::new, "inquisitor", Inquisitor::new, "hvindicator", Hvindicator::new);

    /** The calamities whose mounted skill is their ranged attack (SporeRideManager.skillRange). */
    private static final List<String> RANGED = List.of(
            "howitzer", "hindenburg", "verfall", "sieger", "leviathan", "hohlfresser", "gazenbreacher", "kraken");

    /** The organoids whose Spore classes the mod's mixins hook. */
    private static final Map<String, EntityType.EntityFactory<SporeMob>> ORGANOIDS = Map.of(
            "proto", Proto::new, "vigil", Vigil::new, "reconstructor", Womb::new);

    static void register() {
        for (String path : IDS) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("spore", path);
            if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) continue;
            // Every type keeps the builder's default size here; Spore gives each creature its own.
            Registry.register(BuiltInRegistries.ENTITY_TYPE, id, EntityType.Builder.<SporeMob>of(
                    RANGED.contains(path) ? RangedCalamity::new
                    : ORGANOIDS.getOrDefault(path, CLASSES.getOrDefault(path, SporeMob::new)), MobCategory.MONSTER).build(id.toString()));
        }
    }

    /** A Spore creature without its own behaviour. */
    public static class SporeMob extends PathfinderMob implements Enemy {
        public SporeMob(EntityType<? extends SporeMob> type, Level level) {
            super(type, level);
        }
    }

    /** A calamity that attacks from afar: its ranged attack hurts the target as a mob attack, by its attack damage. */
    public static class RangedCalamity extends SporeMob implements RangedAttackMob {
        public RangedCalamity(EntityType<? extends SporeMob> type, Level level) {
            super(type, level);
        }

        @Override
        public void performRangedAttack(LivingEntity target, float velocity) {
            target.hurt(new DamageSource("mob", this, this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }
}
