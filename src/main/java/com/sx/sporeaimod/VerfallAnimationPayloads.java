/*
 * Defines two server-to-client network messages for a unit: a beam effect aimed at a target, and a
 * numbered animation action. Server code calls electric or send. Each of these sends only when the
 * entity's level is not client-side, and only to players tracking that entity. register binds each
 * payload type to its codec and to a client handler. Both messages carry the entity's network id
 * and its UUID, so the receiving side gets both.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class VerfallAnimationPayloads {
    public static void electric(Entity entity, Entity target) {
        // The beam's end point is the vertical middle of the target's bounding box.
        if (!entity.level().isClientSide) PacketDistributor.sendToPlayersTrackingEntity(entity,
                new Effect(entity.getId(), entity.getUUID(), target.getId(), target.getUUID(),
                        target.getX(), target.getY() + target.getBbHeight() * .5, target.getZ()));
    }
    public static void send(Entity entity, int action) {
        if (!entity.level().isClientSide) PacketDistributor.sendToPlayersTrackingEntity(entity,
                new Action(entity.getId(), entity.getUUID(), action));
    }
    public static void register(PayloadRegistrar registrar) {
        // enqueueWork defers the visual call from the network thread to the client's main thread.
        registrar.playToClient(Effect.TYPE, Effect.CODEC, (Effect m, IPayloadContext c) -> c.enqueueWork(() ->
                VerfallEffectVisual.beam(m.entityId(), m.uuid(), m.targetId(), m.targetUuid(),
                        new Vec3(m.x(), m.y(), m.z()))));
        registrar.playToClient(Action.TYPE, Action.CODEC, (Action m, IPayloadContext c) -> c.enqueueWork(() ->
                NativeYsmCalamityBridge.verfallAction(m.entityId(), m.uuid(), m.action())));
    }
    public record Effect(int entityId, UUID uuid, int targetId, UUID targetUuid,
                         double x, double y, double z) implements CustomPacketPayload {
        /**
         * The channel id must be registered identically on client and server, or the payload
         * cannot be decoded.
         */
        public static final Type<Effect> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "verfall_effect"));
        /**
         * The writer and the reader must use the same field order: varint id, UUID, varint target
         * id, UUID, then x, y, z as doubles.
         */
        public static final StreamCodec<FriendlyByteBuf, Effect> CODEC = CustomPacketPayload.codec((v, b) -> {
            b.writeVarInt(v.entityId); b.writeUUID(v.uuid); b.writeVarInt(v.targetId); b.writeUUID(v.targetUuid);
            b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
        }, b -> new Effect(b.readVarInt(), b.readUUID(), b.readVarInt(), b.readUUID(),
                b.readDouble(), b.readDouble(), b.readDouble()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record Action(int entityId, UUID uuid, int action) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "verfall_action"));
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec((v, b) -> {
            // The field order is varint id, UUID, varint action, and the reader below mirrors it.
            b.writeVarInt(v.entityId); b.writeUUID(v.uuid); b.writeVarInt(v.action);
        }, b -> new Action(b.readVarInt(), b.readUUID(), b.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
