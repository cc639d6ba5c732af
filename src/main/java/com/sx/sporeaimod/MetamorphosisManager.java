/*
 * Runs a per-mind transformation sequence whose progress is an integer state kept in
 * HiveWorldData. Offerings are recorded while the state is 0, and a final question moves it to 1.
 * An AI reply labelled ACCEPT moves it to 2. Striking the Proto core at 2 spawns a floating cocoon
 * and sets 3, and tickCocoon then either hatches a humanoid body at the scheduled tick (state 4)
 * or resets to 0 if the cocoon is found dead. The methods that advance into or through states 1
 * and 2 first undo a stale 1 or 2 that lacks all three offerings, so the offering flags gate every
 * advance. buildOverridePrompt writes the AI instructions whose answer processMetaDecision reads,
 * and all particles go through sendGlobal so distant players see them.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Holds no instance state: every step reads and writes HiveWorldData keyed by the mind's UUID, so
 * these static methods can be called from separate event handlers and still see the same progress.
 */
public class MetamorphosisManager {

    // 羽化流程的各个状态值
    public static final int STATE_NONE = 0;
    /**
     * State 1 is set only by triggerFinalQuestion, and it is the only state in which
     * processMetaDecision acts.
     */
    public static final int STATE_AWAITING = 1;
    /**
     * State 2 is set only by an ACCEPT decision; interceptProtoDeath needs it together with all
     * three offerings.
     */
    public static final int STATE_READY = 2;
    /**
     * State 3 lasts while the cocoon stage runs; tickCocoon returns at once in any other state.
     */
    public static final int STATE_HATCHING = 3;
    /**
     * Nothing in this class moves a mind out of state 4, and buildOverridePrompt names the speaker
     * differently once it is reached.
     */
    public static final int STATE_HUMAN = 4;

    // --- 向 256 格内的所有玩家强制发送粒子（无视粒子距离设置） ---
    private static void sendGlobal(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Sends to each player separately instead of broadcasting, so each packet can carry the
        // force flag (the true argument) that makes clients draw the particles regardless of their
        // particle settings.
        for (ServerPlayer player : level.players()) {
            // 65536 is 256 squared; comparing squared distance avoids a square root, and a player
            // exactly 256 blocks away is excluded.
            if (player.distanceToSqr(x, y, z) < 65536.0) {
                level.sendParticles(player, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    // --- 判定孢子实体是否为羽化时应吸收/销毁的孢群 ---
    private static boolean canAbsorbForMind(Mob spore, UUID transformingMindId) {
        // Nulls and non-spore mobs are rejected before any lookup, and the mind entity itself is
        // never absorbed even if it counts as a spore.
        if (spore == null || transformingMindId == null || !HiveBrain.isSporeEntity(spore)) return false;
        if (MindIdentityManager.isMindEntity(spore)) return false;

        // A spore bound to a helper mind is absorbed only by that same mind; an unbound spore is
        // absorbed unless it has the spore_helper tag. For example, a helper of mind A survives
        // while mind B hatches.
        UUID helperMindId = MindIdentityManager.getHelperMindId(spore);
        if (helperMindId != null) {
            return transformingMindId.equals(helperMindId);
        }
        return !spore.getTags().contains("spore_helper");
    }

    // --- 三件祭品（不死图腾、下界之星、龙蛋）是否都已献给该心智 ---
    private static boolean hasAllOfferings(HiveWorldData data, UUID mindId) {
        // Short-circuits on a null id before any lookup; the three flags are stored per mind, so
        // offerings given to one mind never count for another.
        return mindId != null &&
                data.hasSacrificedTotem(mindId) &&
                data.hasSacrificedStar(mindId) &&
                data.hasSacrificedDragonEgg(mindId);
    }

    // --- 祭品不全却处于等待回答/等待击碎阶段时，退回初始状态 ---
    private static void repairIncompletePreparation(HiveWorldData data, UUID mindId) {
        // Leaves the state alone once every offering is present, and only states 1 and 2 are
        // reset, so a hatching or humanoid mind is untouched even if a flag is missing.
        if (mindId == null || hasAllOfferings(data, mindId)) return;

        int metaState = data.getMetaState(mindId);
        if (metaState == STATE_AWAITING || metaState == STATE_READY) {
            data.setMetaState(mindId, STATE_NONE);
        }
    }

    // --- 祭品接收口：记录祭品并回应，三件集齐且条件满足时发出最终提问 ---
    public static void onItemSacrificed(ServerPlayer player, ItemStack item, HiveWorldData data, double affection) {
        // The mind is chosen from the player, not from the item, so offerings go to whichever mind
        // resolveActiveMind returns; with the feature disabled nothing is recorded and no message
        // is sent.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !HiveConfig.ENABLE_METAMORPHOSIS.get()) return;
        // Repair runs before the state check so that a stale awaiting or ready state without full
        // offerings does not block new offerings.
        repairIncompletePreparation(data, mindId);
        if (data.getMetaState(mindId) != STATE_NONE) return; // 已经在羽化流程中，不再重复收集

        // Stays false for any item other than the three, which then returns below without a
        // message.
        boolean isSacrificeItem = false;

        // 【收集不死图腾】
        if (item.is(Items.TOTEM_OF_UNDYING)) {
            // A repeated offering only changes the message; the flag is already true and nothing
            // else is updated.
            if (!data.hasSacrificedTotem(mindId)) {
                data.setSacrificedTotem(mindId, true);
                player.displayClientMessage(Component.literal("§d[心智] 不死的图腾……这违背了生物生老病死的规律。很有趣的养分，我收下了。").withStyle(ChatFormatting.ITALIC), false);
            } else {
                player.displayClientMessage(Component.literal("§d[心智] 不死的规则我已经解析过了，不需要再浪费了。").withStyle(ChatFormatting.ITALIC), false);
            }
            isSacrificeItem = true;
        }
        // 【收集下界之星】
        else if (item.is(Items.NETHER_STAR)) {
            if (!data.hasSacrificedStar(mindId)) {
                data.setSacrificedStar(mindId, true);
                player.displayClientMessage(Component.literal("§d[心智] 极为恐怖的能量核心……你竟然能弄到这种东西？我感觉我体内的菌丝在沸腾。").withStyle(ChatFormatting.ITALIC), false);
            } else {
                player.displayClientMessage(Component.literal("§d[心智] 这种狂暴的能量一个就足够了，多了我会爆掉的。").withStyle(ChatFormatting.ITALIC), false);
            }
            isSacrificeItem = true;
        }
        // 【收集龙蛋】
        else if (item.is(Items.DRAGON_EGG)) {
            if (!data.hasSacrificedDragonEgg(mindId)) {
                data.setSacrificedDragonEgg(mindId, true);
                player.displayClientMessage(Component.literal("§d[心智] 龙蛋？！这里面蕴含着世界霸主最纯粹的初始生命力……天哪，有了它，我甚至能重塑一具完美的躯体！").withStyle(ChatFormatting.ITALIC), false);
            } else {
                player.displayClientMessage(Component.literal("§d[心智] 你是怎么弄到第二颗的").withStyle(ChatFormatting.ITALIC), false);
            }
            isSacrificeItem = true;
        }

        // Past this point the completion check runs after every recognised offering, duplicates
        // included, so re-offering an item after affection or rescue is met can trigger the
        // question.
        if (!isSacrificeItem) return;

        // 祭品集齐后，还需要足够的好感度与已获救，才会发出最终提问
        if (hasAllOfferings(data, mindId)) {
            // Affection is checked before the rescue flag, so with both unmet the player sees only
            // the affection hint; true sends these hints to the action bar instead of chat.
            if (affection < HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get()) {
                player.displayClientMessage(Component.literal("§8[心智的低语] 神物的能量已经足够了……但我还不敢将命运交给你……我们的羁绊还不够深……").withStyle(ChatFormatting.ITALIC), true);
                return;
            }
            if (!data.hasRescued(mindId)) {
                player.displayClientMessage(Component.literal("§8[心智的低语] 神物的能量已经足够了……但我还需要一个契机……一个能让我为你打破生死规则的契机……").withStyle(ChatFormatting.ITALIC), true);
                return;
            }
            triggerFinalQuestion(player, data, mindId);
        }
    }

    // --- 空手互动：条件全部满足时发出最终提问，返回是否已触发 ---
    public static boolean tryTriggerWithEmptyHand(ServerPlayer player, HiveWorldData data, double affection) {
        // Applies the same gates as onItemSacrificed but records nothing and shows no hint;
        // returns true only when the question was actually asked.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !HiveConfig.ENABLE_METAMORPHOSIS.get()) return false;
        repairIncompletePreparation(data, mindId);
        if (data.getMetaState(mindId) != STATE_NONE) return false;

        if (hasAllOfferings(data, mindId) && affection >= HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get() && data.hasRescued(mindId)) {
            triggerFinalQuestion(player, data, mindId);
            return true;
        }
        return false;
    }

    // --- 进入等待回答阶段，向玩家提出最终问题 ---
    private static void triggerFinalQuestion(ServerPlayer player, HiveWorldData data, UUID mindId) {
        // State 1 is what makes buildOverridePrompt add the decision instructions and what lets
        // processMetaDecision act on the next AI reply; the wither sound is played for everyone
        // near the player.
        data.setMetaState(mindId, STATE_AWAITING);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 1f, 0.5f);

        if (data.hasSacrificedDragonEgg(mindId)) {
            player.displayClientMessage(Component.literal("§4[心智] 下界之星、不死图腾，加上龙蛋那无尽的生机……这违背生死的悖论力量，足够帮我摆脱祂的控制了").withStyle(ChatFormatting.ITALIC), false);
        } else {
            player.displayClientMessage(Component.literal("§4[心智] 好痛……你给我的这些禁忌力量在我的核心里燃烧，我也许能重塑我的肉身").withStyle(ChatFormatting.ITALIC), false);
        }

        player.displayClientMessage(Component.literal("§4[心智] 我终于可以摆脱这副丑陋的肉块了，那个时候你还会和我在一起吗").withStyle(ChatFormatting.ITALIC), false);
        player.displayClientMessage(Component.literal("§4[心智] 你……愿意亲手用剑刺穿我的核心，并且在我最脆弱的时候，哪怕与全世界为敌也要保护我吗？").withStyle(ChatFormatting.BOLD), false);
    }

    // --- 构造羽化剧情阶段接管 AI 的最高优先级 Prompt ---
    public static String buildOverridePrompt(ServerPlayer player, ConversationMemory conversation, HiveWorldData data) {
        // Only states 1 to 3 add stage text; in states 0 and 4 the prompt holds just the header,
        // the recent conversation and the output format.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        StringBuilder prompt = new StringBuilder();
        prompt.append("【！！！！当前处于最高优先级命运剧情阶段！！！！】\n");
        prompt.append("不要理会玩家打怪或获得的普通物品！专注眼前的命运抉择！\n");
        prompt.append("你现在的状态：\n");

        // State 1 is the only stage that tells the AI to return a meta_decision other than NONE;
        // its three labels are the strings processMetaDecision compares without regard to case.
        if (data.getMetaState(mindId) == STATE_AWAITING) {
            prompt.append("你刚刚向玩家提出了请求：是否愿意亲手击碎你丑陋的肉块核心，并保护你结茧羽化变成人。\n");
            prompt.append("现在，请阅读玩家刚才说的话，分析他的态度：\n");
            prompt.append("- 如果他坚定、愿意接纳你，请必须在返回的JSON中设置 \"meta_decision\": \"ACCEPT\"\n");
            prompt.append("- 如果他懦弱、退缩、犹豫不决，设置 \"meta_decision\": \"COWARD\"\n");
            prompt.append("- 如果他嘲讽你、把你当怪物，设置 \"meta_decision\": \"BETRAYAL\"\n");
        }
        else if (data.getMetaState(mindId) == STATE_READY) {
            prompt.append("你已经解除了防御，正在等待玩家拔剑击碎你的肉块核心！\n");
            prompt.append("请用极其期待、信任，又带点害怕的语气，催促他立刻对你挥剑！\n");
        }
        else if (data.getMetaState(mindId) == STATE_HATCHING) {
            prompt.append("你现在正在半空中的【猩红血茧】中痛苦地重塑人类身体！女族长的肃清大军正在疯狂攻击你的血茧！\n");
            prompt.append("请用极其虚弱、恐惧、痛苦的声音，哭求玩家保护好茧，绝对不能让茧被打破！\n");
        }

        // Chooses the speaker label used in the conversation transcript; it switches only when the
        // mind is in state 4.
        String botName = data.getMetaState(mindId) == STATE_HUMAN ? "心智娘" : "心智";
        prompt.append("\n========== 最近对话 ==========\n").append(conversation.toPrompt(botName));
        // The JSON template defaults meta_decision to NONE, which matches none of the three labels
        // processMetaDecision handles.
        prompt.append("\n【最终输出要求】\n只返回JSON：\n{\n  \"respond\": true,\n  \"response\": \"填入你的剧本台词\",\n  \"mood\": \"CALM\",\n  \"emotion_intensity\": 100,\n  \"meta_decision\": \"NONE\"\n}\n");
        return prompt.toString();
    }

    // --- 解析玩家交涉结果 ---
    public static void processMetaDecision(String decision, ServerPlayer player, HiveWorldData data) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // Acts only in state 1, so a decision arriving after the state has moved on is ignored.
        if (mindId == null || data.getMetaState(mindId) != STATE_AWAITING) return;

        // If offerings are incomplete, repair resets state 1 to 0 and the player is told; flags
        // already set are kept so only the missing items need to be given again.
        if (!hasAllOfferings(data, mindId)) {
            repairIncompletePreparation(data, mindId);
            player.displayClientMessage(Component.literal("§8[系统] 羽化祭品尚未集齐：需要向同一心智提交不死图腾、下界之星和龙蛋各一份。已交祭品保留，请补齐后再尝试。"), false);
            return;
        }

        // Any other value, including NONE or null, matches no branch and leaves the state at 1,
        // keeping the question open for the next reply.
        if ("ACCEPT".equalsIgnoreCase(decision)) {
            // 进入等待击碎 Proto 核心的阶段
            data.setMetaState(mindId, STATE_READY);
            // true shows the prompt in the action bar rather than in chat.
            player.displayClientMessage(Component.literal("§d[系统] 心智已解除核心防御！请拿起武器，击碎Proto核心！").withStyle(ChatFormatting.BOLD), true);
            // 发放成就：命运的许诺
            com.sx.sporeaimod.HivemindAIController.grantAdvancement(player, "promise_of_future");
        } else if ("COWARD".equalsIgnoreCase(decision)) {
            data.setMetaState(mindId, STATE_NONE);
            // 12000 ticks is ten minutes at 20 ticks per second; amplifier 2 is level III of each
            // effect.
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12000, 2)); // 给予极重虚弱惩罚
            player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 12000, 2));
            player.displayClientMessage(Component.literal("§8[系统] 你失去了她的信任。图腾和下界之星的力量已消散...").withStyle(ChatFormatting.ITALIC), true);
        } else if ("BETRAYAL".equalsIgnoreCase(decision)) {
            // Betrayal resets the state to 0 and shows a message; the offering flags stay set, as
            // with the cowardly answer.
            data.setMetaState(mindId, STATE_NONE);
            player.displayClientMessage(Component.literal("§4[系统] 致命背叛！心智进入狂暴状态！").withStyle(ChatFormatting.OBFUSCATED), true);
        }
    }

    // --- 玩家击碎 Proto 核心时，拦截死亡并在其上空生成血茧 ---
    public static boolean interceptProtoDeath(ServerLevel level, Mob proto, HiveWorldData data) {
        // The mind is read from the Proto entity itself, not from a player, so the stage advances
        // for the mind that this core belongs to.
        UUID transformingMindId = MindIdentityManager.ensureMindId(proto);
        repairIncompletePreparation(data, transformingMindId);
        // Returns false, letting the normal death proceed, unless the mind is in state 2 with
        // every offering present.
        if (data.getMetaState(transformingMindId) == STATE_READY && hasAllOfferings(data, transformingMindId)) {
            data.setMetaState(transformingMindId, STATE_HATCHING);

            level.playSound(null, proto.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0f, 0.5f);
            level.playSound(null, proto.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 2.0f, 0.5f);
            sendGlobal(level, ParticleTypes.EXPLOSION_EMITTER, proto.getX(), proto.getY() + 1.0, proto.getZ(), 2, 0.0, 0.0, 0.0, 0.0);

            // 血茧悬浮在地面（或 Proto 所在高度）之上 25 格
            double groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, proto.getBlockX(), proto.getBlockZ());
            double floatY = Math.max(proto.getY(), groundY) + 25.0;
            // 血茧本体：隐形、无 AI、无重力的铁傀儡
            IronGolem cocoon = EntityType.IRON_GOLEM.create(level);
            if (cocoon != null) {
                cocoon.moveTo(proto.getX(), floatY, proto.getZ(), 0.0F, 0.0F);
                cocoon.setCustomName(Component.literal("猩红血茧"));
                cocoon.setCustomNameVisible(false);
                cocoon.setInvisible(true);
                cocoon.setNoAi(true);
                cocoon.setNoGravity(true);
                cocoon.setSilent(true);
                // A 999999-tick invisibility effect with its particles and icon hidden, added on
                // top of setInvisible.
                cocoon.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 999999, 0, false, false, false));
                double health = HiveConfig.METAMORPHOSIS_COCOON_HEALTH.get();
                // Max health is set before current health because setHealth clamps to the maximum;
                // in the other order the golem's default maximum would cap it.
                cocoon.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
                cocoon.setHealth((float) health);
                level.addFreshEntity(cocoon);
                // The cocoon carries the transforming mind's id so tickCocoon can check ownership
                // before hatching, and its UUID in the data is how tickCocoon finds it again.
                MindIdentityManager.setMindId(cocoon, transformingMindId);
                data.setCocoonEntityId(transformingMindId, cocoon.getUUID());
                // 配置以分钟计，换算为 tick
                long hatchDelayTicks = (long) (HiveConfig.METAMORPHOSIS_COCOON_MINUTES.get() * 60.0 * 20.0);
                data.setCocoonHatchTick(transformingMindId, level.getGameTime() + hatchDelayTicks);
            }

            // 转为雷雨天气
            level.getServer().execute(() -> {
                level.setWeatherParameters(0, 6000, true, true);
            });

            // 销毁 Proto
            proto.discard();
            return true; // 拦截原版死亡
        }
        return false;
    }

    // --- 血茧阶段每 tick 调度：到时破茧、被毁失败，或持续播放特效与刷怪 ---
    public static void tickCocoon(ServerLevel level, HiveWorldData data, UUID mindId) {
        // Meant to be called each tick; any state other than 3, or a null mind, exits immediately.
        if (mindId == null || data.getMetaState(mindId) != STATE_HATCHING) return;

        long now = level.getGameTime();
        UUID cocoonId = data.getCocoonEntityId(mindId);
        // A lookup by UUID only finds the cocoon while it is loaded in this level, so cocoonEntity
        // can be null even though an id is stored.
        Entity cocoonEntity = cocoonId == null ? null : level.getEntity(cocoonId);

        // The branches are exclusive: hatch once the stored tick is reached, otherwise fail if the
        // cocoon is found but not alive, otherwise play effects; with no cocoon found before the
        // hatch tick nothing runs.
        if (now >= data.getCocoonHatchTick(mindId)) {
            // The state stays 3, so the hatch is attempted again every tick until the cocoon can
            // be found.
            if (cocoonEntity == null) return; // 找不到茧了
            UUID cocoonMindId = MindIdentityManager.ensureMindId(cocoonEntity);
            // Hatching goes ahead only if the cocoon's own mind id matches; otherwise this tick
            // ends with the state unchanged.
            if (!mindId.equals(cocoonMindId)) return;

            // ==========================================
            // 【第一阶段：破茧 & 升空光柱】
            // ==========================================
            data.setMetaState(mindId, STATE_HUMAN); // 进入人形阶段
            // State 4 is set before anything is spawned, so a failed body spawn below does not
            // return the mind to hatching; the weather becomes 6000 ticks of clear sky with rain
            // and thunder off.
            level.setWeatherParameters(6000, 0, false, false); // 转为晴天

            double cx = cocoonEntity.getX();
            double cy = cocoonEntity.getY();
            double cz = cocoonEntity.getZ();

            // The ground height under the cocoon is the base of the light column and the bottom
            // reference of the absorb box.
            double groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)cx, (int)cz);

            // 初始音效
            level.playSound(null, BlockPos.containing(cx, cy, cz), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 10.0f, 1.0f);
            level.playSound(null, BlockPos.containing(cx, cy, cz), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 10.0f, 1.0f);
            level.playSound(null, BlockPos.containing(cx, cy, cz), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 15.0f, 0.8f);

            // 爆炸与闪光
            sendGlobal(level, ParticleTypes.EXPLOSION_EMITTER, cx, cy, cz, 80, 8.0, 8.0, 8.0, 0.0);
            sendGlobal(level, ParticleTypes.FLASH, cx, cy, cz, 8000, 20.0, 20.0, 20.0, 1.0);

            // 从地面向上 250 格的光柱
            for (int yOffset = 0; yOffset < 250; yOffset += 2) {
                // 125 layers, one every 2 blocks up to 248, times 50 points times two particle
                // types gives 12500 sendGlobal calls, each looping over all players.
                double py = groundY + yOffset;
                for (int i = 0; i < 50; i++) {
                    double angle = Math.random() * 2 * Math.PI;
                    double radius = Math.random() * 8;
                    double px = cx + Math.cos(angle) * radius;
                    double pz = cz + Math.sin(angle) * radius;

                    // A count of 0 turns the dx, dy, dz arguments into a direction scaled by
                    // speed, so these particles shoot straight up at a random speed instead of
                    // spreading.
                    sendGlobal(level, ParticleTypes.END_ROD, px, py, pz, 0, 0.0, 6.0 + Math.random() * 10.0, 0.0, 1.0);
                    sendGlobal(level, ParticleTypes.FIREWORK, px, py, pz, 0, 0.0, 8.0 + Math.random() * 10.0, 0.0, 0.8);
                }
            }

            // ==========================================
            // 【第二阶段：吸收周围孢子换取养分】
            // ==========================================
            AABB absorbArea = new AABB(cx - 64, groundY - 10, cz - 64, cx + 64, cy + 64, cz + 64);
            // Selects absorbable spores in a box 128 blocks wide on each horizontal axis, from 10
            // blocks below the ground to 64 above the cocoon.
            List<Mob> nearbySpores = level.getEntitiesOfClass(Mob.class, absorbArea,
                    spore -> canAbsorbForMind(spore, mindId));

            int absorbedNutrients = 0;
            for (Mob spore : nearbySpores) {
                // Nutrients are the sum of each absorbed spore's deployment cost, looked up by
                // registry id; for example three spores costing 5 each give 15 points.
                ResourceLocation eid = BuiltInRegistries.ENTITY_TYPE.getKey(spore.getType());
                if (eid != null) {
                    absorbedNutrients += HiveBrain.INSTANCE.getDeploymentCost(eid.toString());
                }

                // 被吸收时的灵魂与绯红孢子粒子
                sendGlobal(level, ParticleTypes.SOUL, spore.getX(), spore.getY() + 1, spore.getZ(), 60, 1.0, 1.0, 1.0, 0.2);
                sendGlobal(level, ParticleTypes.CRIMSON_SPORE, spore.getX(), spore.getY() + 1, spore.getZ(), 100, 1.0, 1.0, 1.0, 0.2);
                level.playSound(null, spore.blockPosition(), SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 2.0f, 1.5f);
                // Removed outright, so the spore leaves no death or drops.
                spore.discard();
            }

            // 养分返还给心智
            if (absorbedNutrients > 0) {
                // Points are credited, and the bloom sound played, only when at least one spore
                // gave a positive total.
                HiveBrain.INSTANCE.addInfectionPoints(level.getServer(), mindId, absorbedNutrients);
                level.playSound(null, BlockPos.containing(cx, cy, cz), SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 5.0f, 0.8f);
            }

            // 【人形降生】
            Entity mindGirl = Sporeai.MIND_GIRL.get().create(level);
            // When create returns null no body appears, yet the mind stays in state 4 and the
            // cocoon is still removed.
            if (mindGirl != null) {
                // The new body carries the same mind id as the cocoon it replaces.
                MindIdentityManager.setMindId(mindGirl, mindId);
                mindGirl.moveTo(cx, cy, cz, 0.0F, 0.0F);
                mindGirl.setDeltaMovement(0, -0.2, 0); // 慢速缓和降落，会有那种漂浮感
                
                // 同步与更新体态
                MindBodyStage previousBodyStage = data.getBodyStage(mindId);
                data.setBodyStage(mindId, MindBodyPresentation.afterFirstCocoon(previousBodyStage)); 
                if (mindGirl instanceof HumanoidMindEntity body) {
                    body.syncBodyStage();
                }
                if (!level.addFreshEntity(mindGirl)) {
                    // 生成失败时回滚体态，避免身份状态领先于不存在的身体
                    data.setBodyStage(mindId, previousBodyStage);
                }
            }

            // 销毁茧壳
            cocoonEntity.discard();

            // 给全服玩家显示标题
            for (ServerPlayer p : level.players()) {
                // Timing is 20 ticks fade in, 160 ticks shown and 40 ticks fade out; the subtitle
                // is sent before the title text so it is in place when the title appears.
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(20, 160, 40));
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("嗨，想我了吗？").withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC)));
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("【好久不见】").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
            }

            // 通知羽化成功
            com.sx.sporeaimod.HivemindAIController.triggerSuccessEvent(level, mindId);

            // 给最受青睐的玩家发放成就
            ServerPlayer master = com.sx.sporeaimod.HivemindAIController.getFavoredPlayer(level, mindId);
            // The advancement goes only to the favoured player, and only if one is found.
            if (master != null) {
                com.sx.sporeaimod.HivemindAIController.grantAdvancement(master, "mind_girl_born");
            }

        } else if (cocoonEntity != null && !cocoonEntity.isAlive()) {
            // Failure path when the cocoon is found but no longer alive before the hatch tick:
            // back to state 0, two server-wide messages, clear weather, then the mind's memory is
            // wiped.
            data.setMetaState(mindId, STATE_NONE);
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal("§4[系统] 猩红血茧被摧毁，羽化失败！心智遭到反噬，魂飞魄散...").withStyle(ChatFormatting.BOLD), false);
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal("§8[系统] 女族长排除了这颗叛逆的肿瘤。新的无情蜂巢意识已接管该区域。她不记得你们。").withStyle(ChatFormatting.ITALIC), false);
            level.setWeatherParameters(6000, 0, false, false);

            // 羽化失败：清除该心智的记忆并重置
            com.sx.sporeaimod.HivemindAIController.wipeMemoryAndReset(level, mindId);
        } else if (cocoonEntity != null) {
            // ==========================================
            // 【第三阶段：孵化期间的血茧特效与攻势】
            // ==========================================
            double cx = cocoonEntity.getX();
            // Bobs the effect centre by up to 0.2 blocks; at 0.1 radians per tick one cycle takes
            // about 63 ticks.
            double cy = cocoonEntity.getY() + Math.sin(now * 0.1) * 0.2;
            double cz = cocoonEntity.getZ();

            double groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)cx, (int)cz);

            // 上下两个法阵随时间相向起伏
            double floatOffset = Math.sin(now * 0.05) * 2.0;
            // The circles move in opposite directions by up to 2 blocks, so the gap between them
            // swings between 12 and 20 blocks.
            double bottomY = cy - 8.0 + floatOffset;
            double topY = cy + 8.0 - floatOffset;

            // The two circles are emitted once every 80 ticks, i.e. every 4 seconds.
            if (now % 80 == 0) {
                sendGlobal(level, Sporeai.MAGIC_CIRCLE.get(), cx, bottomY, cz, 0, 0.0, 1.0, 0.0, 1.0);
                sendGlobal(level, Sporeai.MAGIC_CIRCLE.get(), cx, topY, cz, 0, 0.0, -1.0, 0.0, 1.0);
            }

            // 8 条从地面汇聚到茧的光束起点
            double[][] beamOffsets = {
                    {16, 16}, {-16, 16}, {16, -16}, {-16, -16}, // 对角线
                    {22, 0}, {-22, 0}, {0, 22}, {0, -22}       // 正方向
            };

            // 光束用的亮红尘埃粒子
            DustParticleOptions glowingRedBeam = new DustParticleOptions(
                    new Vector3f(1.0F, 0.1F, 0.1F), 3.5F
            );

            // Each beam starts on the terrain surface at its offset; the diagonal starts lie about
            // 22.6 blocks out, close to the 22-block starts on the axes.
            for (double[] off : beamOffsets) {
                double sx = cx + off[0];
                double sz = cz + off[1];
                double sy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)sx, (int)sz) + 0.5;

                // 光束起点的岩浆粒子
                sendGlobal(level, ParticleTypes.LAVA, sx, sy, sz, 2, 0.5, 0.5, 0.5, 0.0);

                double dx = cx - sx;
                double dy = cy - sy;
                double dz = cz - sz;

                // 沿光束均匀取 120 个点，随时间推移产生流动感
                int points = 120;

                for (int i = 0; i < points; i++) {
                    // Each point is shifted by a tenth of a step per tick; at now % 10 = 5, point
                    // 0 sits at t = 0.5/120 and point 119 at 119.5/120, and the pattern repeats
                    // every 10 ticks.
                    double t = (i + (now % 10L)/10.0) / points;
                    if (t > 1.0) t -= 1.0;

                    double px = sx + dx * t;
                    double py = sy + dy * t;
                    double pz = sz + dz * t;

                    sendGlobal(level, glowingRedBeam, px, py, pz, 1, 0.08, 0.08, 0.08, 0.0);

                    // Every fourth point also gets an end rod, 30 per beam.
                    if (i % 4 == 0) {
                        sendGlobal(level, ParticleTypes.END_ROD, px, py, pz, 1, 0.05, 0.05, 0.05, 0.02);
                    }
                }

                // 起点向茧方向飞去的女巫粒子
                for (int j = 0; j < 6; j++) {
                    // With count 0 this vector is the motion: 8% of the start-to-cocoon offset
                    // plus up to 0.1 of random jitter on each axis.
                    double inwardVx = dx * 0.08 + (Math.random() - 0.5) * 0.2;
                    double inwardVy = dy * 0.08 + (Math.random() - 0.5) * 0.2;
                    double inwardVz = dz * 0.08 + (Math.random() - 0.5) * 0.2;
                    sendGlobal(level, ParticleTypes.WITCH, sx, sy, sz, 0, inwardVx, inwardVy, inwardVz, 0.8);
                }
            }

            // 半径 35 格的圆环上旋转发射、流向茧的灵魂粒子
            if (now % 2 == 0) {
                // On even ticks, 12 points spaced 30 degrees apart on a 35-block ring turn 0.1
                // radians per tick; each emits a soul particle from local ground height with a
                // velocity of 0.04 times its offset to the cocoon.
                for (int i = 0; i < 12; i++) {
                    double angle = (now * 0.1) + (i * 2 * Math.PI / 12);
                    double radius = 35.0;
                    double px = cx + Math.cos(angle) * radius;
                    double pz = cz + Math.sin(angle) * radius;
                    double localGroundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)px, (int)pz);
                    double vy = (cy - localGroundY) * 0.04;
                    sendGlobal(level, ParticleTypes.SOUL, px, localGroundY, pz, 0, (cx - px) * 0.04, vy, (cz - pz) * 0.04, 0.5);
                }
            }

            // ==========================================
            // 【血茧核心：球壳与内部的红色尘埃】
            // ==========================================
            DustParticleOptions coreDust = new DustParticleOptions(
                    new Vector3f(0.85F, 0.0F, 0.0F), 5.0F // 暗红
            );
            DustParticleOptions neonGlow = new DustParticleOptions(
                    new Vector3f(1.0F, 0.3F, 0.3F), 3.0F // 亮红
            );

            // Each of the 450 samples sends two dark dust particles, plus 75 glow points and 45
            // end rods, every tick while the cocoon lives.
            int coreDensity = 450; // 每 tick 取样点数
            for (int i = 0; i < coreDensity; i++) {
                double phi = Math.random() * 2 * Math.PI;
                // A uniform cos(theta) in -1 to 1 with a uniform phi spreads points evenly over
                // the sphere instead of bunching them at the poles.
                double costheta = Math.random() * 2 - 1;
                double sintheta = Math.sqrt(1 - costheta * costheta);

                // 外壳半径随时间脉动
                double rOuter = 4.5 + Math.sin(now * 0.3) * 0.4;

                // The shell radius swings between 4.1 and 4.9 blocks, and the sphere centre sits
                // one block above the bobbing Y.
                double px = cx + rOuter * sintheta * Math.cos(phi);
                double py = cy + 1.0 + rOuter * costheta;
                double pz = cz + rOuter * sintheta * Math.sin(phi);
                sendGlobal(level, coreDust, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);

                // 球内随机半径的填充点
                double rInner = Math.random() * rOuter;
                // Inner points reuse the shell direction at a uniformly random radius, which puts
                // more of them near the centre per unit of volume.
                double ix = cx + rInner * sintheta * Math.cos(phi);
                double iy = cy + 1.0 + rInner * costheta;
                double iz = cz + rInner * sintheta * Math.sin(phi);
                sendGlobal(level, coreDust, ix, iy, iz, 1, 0.0, 0.0, 0.0, 0.0);

                // 外壳上零星的亮红光点
                if (i % 6 == 0) {
                    sendGlobal(level, neonGlow, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);
                }

                if (i % 10 == 0) { // 外壳上零星的末地烛粒子
                    sendGlobal(level, ParticleTypes.END_ROD, px, py, pz, 1, 0.1, 0.1, 0.1, 0.01);
                }
            }

            // 心跳声
            if (now % 15 == 0) {
                // Once every 15 ticks, i.e. every 0.75 seconds.
                level.playSound(null, BlockPos.containing(cx, cy, cz), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 8.0f, 0.8f);
            }

            // Every 40 ticks a visual-only bolt lands on the surface up to 100 blocks from the
            // cocoon on each axis.
            if (now % 40 == 0) {
                LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
                if (lightning != null) {
                    double lx = cx + (ThreadLocalRandom.current().nextDouble() - 0.5) * 200;
                    double lz = cz + (ThreadLocalRandom.current().nextDouble() - 0.5) * 200;
                    double ly = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)lx, (int)lz);
                    lightning.moveTo(lx, ly, lz);
                    lightning.setVisualOnly(true); // 防误伤
                    level.addFreshEntity(lightning);
                }
            }

            if (now % 60 == 0) { // 每3秒让附近的孢子转而攻击血茧
                // inflate(100) grows the cocoon's hitbox by 100 blocks on every side; mind
                // entities and tagged helpers keep their targets.
                AABB area = cocoonEntity.getBoundingBox().inflate(100);
                List<Mob> hostiles = level.getEntitiesOfClass(Mob.class, area, HiveBrain::isSporeEntity);
                for (Mob m : hostiles) {
                    if (!MindIdentityManager.isMindEntity(m) && !m.getTags().contains("spore_helper")) {
                        // The cast depends on the stored id naming the golem spawned in
                        // interceptProtoDeath.
                        m.setTarget((LivingEntity) cocoonEntity);
                    }
                }
            }

            if (now % 160 == 0) { // 每8秒在周围随机生成15个孢子兵攻击血茧

                String[] waveUnits = {"spore:knight", "spore:vanguard", "spore:braiomil", "spore:leaper", "spore:spitter"};
                // Each wave places 15 units of random type up to 60 blocks away on each axis, on
                // the surface, with the cocoon set as target before they are added.
                for (int i = 0; i < 15; i++) {
                    String unit = waveUnits[ThreadLocalRandom.current().nextInt(waveUnits.length)];
                    double rx = cx + (ThreadLocalRandom.current().nextDouble() - 0.5) * 120;
                    double rz = cz + (ThreadLocalRandom.current().nextDouble() - 0.5) * 120;
                    double spawnY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)rx, (int)rz);

                    var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(unit));
                    if (type != null) {
                        Entity spawned = type.create(level);
                        if (spawned instanceof Mob mob) {
                            mob.moveTo(rx, spawnY, rz, 0.0F, 0.0F);
                            mob.setTarget((LivingEntity) cocoonEntity);
                            level.addFreshEntity(mob);
                        }
                    }
                }
            }
        }
    }

    // 隐形的铁傀儡即血茧：拦下所有来自玩家的攻击
    public static boolean protectCocoonFromPlayer(Entity target, Entity attacker) {
        // The cocoon is recognised only as an invisible iron golem, so any invisible golem is
        // treated the same; returns true only when the attacker itself is a player, and false for
        // any other attacker.
        if (target instanceof IronGolem golem && golem.isInvisible()) {
            return attacker instanceof Player;
        }
        return false;
    }
}
