/*
 * Sends GAZEN animation actions from the server to every player tracking the entity, as a
 * spore_ai:gazen_action payload with network id, UUID and action number. Clients queue each
 * message onto the main thread and pass it to NativeYsmCalamityBridge.gazenAction. leap reads the
 * private gazenbrecher field of a goal object by reflection and sends action 3.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class GazenAnimationPayloads {

    public static void send(Entity gazen, int action) {
        // Only the server sends; on a client level the call does nothing.
        if (!gazen.level().isClientSide) {
            PacketDistributor.sendToPlayersTrackingEntity(
                    gazen,
                    new Action(gazen.getId(), gazen.getUUID(), action));
        }
    }

    public static void leap(Object gazOpenGoal) {
        Entity gazen;
        try {
            // getDeclaredField searches only the goal's own class, so a goal whose field is
            // inherited fails here and only logs a warning without sending anything.
            Field field = gazOpenGoal.getClass().getDeclaredField("gazenbrecher");
            field.setAccessible(true);
            gazen = (Entity) field.get(gazOpenGoal);
        } catch (ReflectiveOperationException ex) {
            LogUtils.getLogger().warn("GAZEN leap visual unavailable", ex);
            return;
        }
        send(gazen, 3);
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Action.TYPE, Action.CODEC, (message, context) -> context.enqueueWork(() ->
                NativeYsmCalamityBridge.gazenAction(message.entityId(), message.uuid(), message.action())));
    }

    public record Action(int entityId, UUID uuid, int action) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "gazen_action"));
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec(
                (message, buffer) -> {
                    buffer.writeVarInt(message.entityId());
                    buffer.writeUUID(message.uuid());
                    // The action is written as a varint after the UUID, which matches the order in
                    // the decoder below.
                    buffer.writeVarInt(message.action());
                },
                buffer -> new Action(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
