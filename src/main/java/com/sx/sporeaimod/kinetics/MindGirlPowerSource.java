/*
 * Wraps one HumanoidMindEntity as a power source backed by its hive nutrient balance. Each call
 * resolves the context again from the server's hive world data. The body must be in a server
 * level, have a mind id, not be dormant or permanently dead, and have a listed human-type body
 * stage, or it supplies nothing. sample converts the balance into stress capacity through
 * MindNutrientPower using config values, and consumeForLoad debits nutrients from the same
 * account.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindBodyStage;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Maps a Mind-Girl body to its nutrient-backed power source.
 *
 * <p>Dormant, permanently dead, or non-human-stage minds supply no power.</p>
 */
public final class MindGirlPowerSource {
    private MindGirlPowerSource(HumanoidMindEntity owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    private final HumanoidMindEntity owner;

    public static MindGirlPowerSource bind(HumanoidMindEntity owner) {
        return new MindGirlPowerSource(owner);
    }

    public MindPowerSnapshot sample() {
        PowerContext context = resolvePowerContext();
        if (context == null) {
            return MindPowerSnapshot.STOPPED;
        }
        UUID mindId = context.mindId();
        HiveMindNutrientAccount nutrientAccount = context.nutrientAccount();
        // This check is needed because capacitySU never goes below 256, so without it an empty
        // balance would still report power.
        if (nutrientAccount.points(mindId) <= 0) {
            return MindPowerSnapshot.STOPPED;
        }

        MindNutrientPower power = new MindNutrientPower(mindId, nutrientAccount);
        // Settings are rebuilt from config on every sample. The Settings constructor throws if the
        // configured ratio is negative or the maximum is below 256. Example: ratio 8 with 100
        // nutrients gives 800 SU, while 10 nutrients gives 80, raised to 256.
        MindNutrientPower.Settings settings = new MindNutrientPower.Settings(
                HiveConfig.MIND_DRIVE_STRESS_PER_NUTRIENT.get(),
                256.0,
                HiveConfig.MIND_DRIVE_MAX_STRESS_SU.get());
        return MindPowerSnapshot.ofStressCapacity(power.capacitySU(settings));
    }

    /**
     * Debits up to {@code requestedNutrients}, capped at the mind's balance.
     *
     * <p>Returns the amount debited, or 0 if nothing could be deducted.</p>
     */
    public int consumeForLoad(int requestedNutrients) {
        if (requestedNutrients <= 0) {
            return 0;
        }
        PowerContext context = resolvePowerContext();
        if (context == null) {
            return 0;
        }
        UUID mindId = context.mindId();
        HiveMindNutrientAccount nutrientAccount = context.nutrientAccount();
        // A negative balance is treated as 0, and the payment is capped at what is available.
        // Example: request 5 with balance 3 debits 3.
        int available = Math.max(0, nutrientAccount.points(mindId));
        int payable = Math.min(requestedNutrients, available);
        if (payable <= 0) {
            return 0;
        }
        MindNutrientPower power = new MindNutrientPower(mindId, nutrientAccount);
        // All or nothing: if the deduction fails, 0 is reported even though a partial amount was
        // computed.
        return power.tryConsume(payable) ? payable : 0;
    }

    private PowerContext resolvePowerContext() {
        if (!(owner.level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        // peekMindId is used here rather than ensureMindId as in the binding service.
        UUID mindId = MindIdentityManager.peekMindId(owner);
        if (mindId == null) {
            return null;
        }

        HiveWorldData hiveData = HiveWorldData.get(serverLevel.getServer().overworld());
        // Persisted hive state decides; a loaded body that is dormant or dead supplies nothing.
        if (hiveData.isMindGirlDormant(mindId) || hiveData.isPermanentlyDead(mindId)) {
            return null;
        }

        MindBodyStage bodyStage = hiveData.getBodyStage(mindId);
        if (!isHumanStage(bodyStage)) {
            return null;
        }

        return new PowerContext(mindId, new HiveMindNutrientAccount(hiveData));
    }

    private static boolean isHumanStage(MindBodyStage bodyStage) {
        if (bodyStage == null) {
            return false;
        }
        // Only these stages supply power; any other stage gives no context.
        return switch (bodyStage) {
            case INITIAL_FORM,
                    ADAPTING,
                    HUMANIZATION_READY,
                    HUMANIZING,
                    HUMANOID,
                    PRIMAL_FORM -> true;
            default -> false;
        };
    }

    private record PowerContext(UUID mindId, HiveMindNutrientAccount nutrientAccount) {
    }
}
