/*
 * Every tenth tick, each server-side mob registered as "spore:stahl" reports whether it is
 * fighting. The mob counts as engaged when it is alive and has a living target in the same level.
 * The flag is sent with the entity id and UUID to every player tracking that mob. On the client,
 * the handler installed by register passes the three fields to
 * NativeYsmCalamityBridge.stahlCombat.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-sent Stahl combat state, handed to the client-side YSM bridge. */
@EventBusSubscriber(modid = "spore_ai")
public final class StahlCombatVisualPayloads {
    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        // The client-side and tick-rate checks come before the registry key string comparison, so
        // most entities exit cheaply. Because of the modulo, each Stahl sends at ticks 0, 10, 20
        // and so on of its own tickCount.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide
            || mob.tickCount % 10 != 0
            || !BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString().equals("spore:stahl")) return;
        LivingEntity target = mob.getTarget();
        var message = new Combat(mob.getId(), mob.getUUID(),
                mob.isAlive() && target != null && target.isAlive() && target.level() == mob.level());
        PacketDistributor.sendToPlayersTrackingEntity(mob, message);
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork moves the bridge call from the network thread onto the client main thread.
        registrar.playToClient(Combat.TYPE, Combat.CODEC, (Combat message, IPayloadContext context) -> context.enqueueWork(() ->
            NativeYsmCalamityBridge.stahlCombat(message.entityId(), message.uuid(), message.engaged())));
    }

    public record Combat(int entityId, java.util.UUID uuid, boolean engaged)
        implements CustomPacketPayload {
        public static final Type<Combat> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("spore_ai", "stahl_combat"));
        /**
         * The decoder must read fields in the same order the encoder writes them: a varint id,
         * then the UUID, then the boolean.
         */
        public static final StreamCodec<FriendlyByteBuf, Combat> CODEC = CustomPacketPayload.codec(
            (Combat value, FriendlyByteBuf buffer) -> {
                buffer.writeVarInt(value.entityId());
                buffer.writeUUID(value.uuid());
                buffer.writeBoolean(value.engaged());
            },
            (FriendlyByteBuf buffer) -> new Combat(buffer.readVarInt(), buffer.readUUID(), buffer.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
