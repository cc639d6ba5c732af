/*
 * Defines the Sieger melee animation payload and sends it from the server to players tracking an
 * entity. It also registers this payload together with other payload groups on one registrar.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** 向跟踪实体的客户端广播 Sieger 近战动画，并注册相关动画与视觉载荷。 */
public final class SiegerAnimationPayloads {
    /**
     * Carries the entity's network id as a VarInt, followed by its UUID; the reader must use the
     * same order as the writer.
     */
    public record Melee(int entityId, UUID uuid) implements CustomPacketPayload { public static final Type<Melee> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "sieger_melee")); public static final StreamCodec<FriendlyByteBuf, Melee> CODEC = CustomPacketPayload.codec((value, buf) -> { buf.writeVarInt(value.entityId); buf.writeUUID(value.uuid); }, buf -> new Melee(buf.readVarInt(), buf.readUUID())); public Type<? extends CustomPacketPayload> type() { return TYPE; } }

    /**
     * Calls on the client side do nothing, so only the server broadcasts.
     */
    public static void send(Entity entity) { if (!entity.level().isClientSide) PacketDistributor.sendToPlayersTrackingEntity(entity, new Melee(entity.getId(), entity.getUUID())); }
    public static void register(PayloadRegistrar registrar) {
        StahlCombatVisualPayloads.register(registrar);
        HohlfresserVisualPayloads.register(registrar);
        GazenAnimationPayloads.register(registrar);
        HindenburgAnimationPayloads.register(registrar);
        VerfallAnimationPayloads.register(registrar);
        CalamitySeatPayloads.register(registrar);
        // Handling is queued with enqueueWork so the bridge call runs on the client's main thread
        // rather than the network thread.
        registrar.playToClient(Melee.TYPE, Melee.CODEC, (payload, context) -> context.enqueueWork(() -> NativeYsmCalamityBridge.melee(payload.entityId(), payload.uuid())));
    }
}
