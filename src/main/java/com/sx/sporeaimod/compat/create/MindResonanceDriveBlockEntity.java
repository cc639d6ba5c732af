/*
 * Keeps the drive's binding to a mind id, a reversed flag and a per-mind balance of load not yet
 * paid for, and bills that load once per server tick. Each tick, after the parent's update,
 * settleActualLoad asks MindLoadBilling for the load share allocated to this drive and adds one
 * tick of it to the balance. It then pays whole nutrients through MindDrivePowerService and
 * revokes authorized output if the payment falls short. sampleAuthorizedOutput feeds the parent
 * from the same binding and flag, and write and read persist all three values.
 */
package com.sx.sporeaimod.compat.create;

import com.sx.sporeaimod.kinetics.MindDriveBindingTarget;
import com.sx.sporeaimod.kinetics.MindDrivePowerService;
import com.sx.sporeaimod.kinetics.MindGeneratorOutput;
import com.sx.sporeaimod.kinetics.MindLoadBilling;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 脑力共振驱动器方块实体。
 *
 * <p>营养消耗由本方块实体按实际分配负载累计的 SU·s 结算，
 * 每个绑定脑的未结清余额单独保存。
 */
public final class MindResonanceDriveBlockEntity extends MindGeneratingBlockEntity implements MindDriveBindingTarget {

    private static final String BOUND_MIND_ID_KEY = "boundMindId";
    private static final String REVERSED_KEY = "reversed";
    private static final String PENDING_LOAD_SU_SECONDS_KEY = "pendingLoadSuSeconds";

    private UUID boundMindId;
    private boolean reversed;
    /**
     * Balances are kept per mind id, and changing the binding does not clear them, so rebinding to
     * an earlier mind resumes its leftover balance. Only nonzero values are stored.
     */
    private final Map<UUID, Double> pendingLoadSuSeconds = new HashMap<>();

    public MindResonanceDriveBlockEntity(BlockPos pos, BlockState state) {
        super(CreateMindKineticsRegistration.MIND_RESONANCE_DRIVE_BE.get(), pos, state);
    }

    @Override
    public UUID getBoundMindId() {
        return boundMindId;
    }

    @Override
    public void setBoundMindId(UUID boundMindId) {
        // Equal values, including null to null, return early so the entity is not marked dirty.
        if (Objects.equals(this.boundMindId, boundMindId)) {
            return;
        }
        this.boundMindId = boundMindId;
        setChanged();
    }

    @Override
    public boolean isReversed() {
        return reversed;
    }

    @Override
    public void setReversed(boolean reversed) {
        if (this.reversed == reversed) {
            return;
        }
        this.reversed = reversed;
        setChanged();
    }

    @Override
    public void tick() {
        super.tick();
        // Billing only runs on the server; on the client the tick ends after the parent's work.
        if (level instanceof ServerLevel serverLevel) {
            settleActualLoad(serverLevel);
        }
    }

    private void settleActualLoad(ServerLevel serverLevel) {
        if (boundMindId == null) {
            // 未绑定时不结算负载。
            return;
        }
        // Passes the current stress, capacity and authorized capacity, plus whether the drive is
        // turning, taken from getSpeed being nonzero.
        double allocatedLoadSU = MindLoadBilling.allocatedLoadSU(
                stress, capacity, currentAuthorizedStressCapacitySU(), getSpeed() != 0.0f);
        double before = pendingLoadSuSeconds.getOrDefault(boundMindId, 0.0);
        double pending = MindLoadBilling.accrueOneTick(before, allocatedLoadSU);
        // No nutrients are charged while the allocated load is zero, so a leftover balance waits
        // instead of being billed while idle. The same 5120.0 figure goes to
        // remainingAfterPayment, so both calls use one conversion.
        int due = allocatedLoadSU > 0.0 ? MindLoadBilling.nutrientsDue(pending, 5120.0) : 0;
        if (due > 0) {
            int paid = MindDrivePowerService.consumeForLoad(serverLevel, worldPosition, boundMindId, due);
            pending = MindLoadBilling.remainingAfterPayment(
                    pending, paid, 5120.0);
            // A partial or failed payment revokes authorized output, and the unpaid remainder
            // stays in the balance.
            if (paid < due) {
                revokeAuthorizedOutput();
            }
        }
        // Zero balances are removed, so the map and the saved data hold only outstanding amounts.
        if (pending != 0.0) {
            pendingLoadSuSeconds.put(boundMindId, pending);
        } else {
            pendingLoadSuSeconds.remove(boundMindId);
        }
        // Marks the entity dirty only when the balance actually changed, which avoids a save
        // request on every tick.
        if (Double.compare(before, pending) != 0) {
            setChanged();
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (boundMindId != null) {
            tag.putUUID(BOUND_MIND_ID_KEY, boundMindId);
        }
        tag.putBoolean(REVERSED_KEY, reversed);
        // Balances go only into saved data, not into client packets. Non-finite and zero values
        // are dropped on the way out.
        if (!clientPacket && !pendingLoadSuSeconds.isEmpty()) {
            CompoundTag pendingTag = new CompoundTag();
            pendingLoadSuSeconds.forEach((mindId, pending) -> {
                if (mindId != null && pending != null && Double.isFinite(pending) && pending != 0.0) {
                    pendingTag.putDouble(mindId.toString(), pending);
                }
            });
            if (!pendingTag.isEmpty()) {
                tag.put(PENDING_LOAD_SU_SECONDS_KEY, pendingTag);
            }
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing key restores the unbound state, null.
        boundMindId = tag.hasUUID(BOUND_MIND_ID_KEY) ? tag.getUUID(BOUND_MIND_ID_KEY) : null;
        reversed = tag.getBoolean(REVERSED_KEY);
        // Client packets carry no balances, so on the client the map is left as it is rather than
        // cleared.
        if (!clientPacket) {
            pendingLoadSuSeconds.clear();
            CompoundTag pendingTag = tag.getCompound(PENDING_LOAD_SU_SECONDS_KEY);
            for (String key : pendingTag.getAllKeys()) {
                try {
                    UUID mindId = UUID.fromString(key);
                    double pending = pendingTag.getDouble(key);
                    // Non-finite or zero values are skipped, which matches what write omits.
                    if (Double.isFinite(pending) && pending != 0.0) {
                        pendingLoadSuSeconds.put(mindId, pending);
                    }
                } catch (IllegalArgumentException ignored) {
                    // 坏键只丢掉不可解析的数据，保留其它绑定的小数余额。
                }
            }
        }
    }

    @Override
    protected MindGeneratorOutput sampleAuthorizedOutput() {
        // Only the server samples real output; on the client the parent receives STOPPED.
        if (level instanceof ServerLevel serverLevel) {
            return MindDrivePowerService.sample(serverLevel, worldPosition, boundMindId, reversed);
        }
        return MindGeneratorOutput.STOPPED;
    }
}
