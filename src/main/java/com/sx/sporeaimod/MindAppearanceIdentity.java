/*
 * When a player starts tracking a HumanoidMindEntity, sends that entity's UUID together with its
 * Mind id and a contextual display name. The client hands the payload to MindAppearanceSelections
 * on its main thread. The channel is registered as optional and a send happens only when the
 * player's connection reports the channel, so clients without it still connect and receive
 * nothing.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends a tracked Mind entity's Mind id and display name to clients that have the channel. */
@EventBusSubscriber(modid = "spore_ai")
public final class MindAppearanceIdentity {
    public record Identity(UUID entity, UUID mind, String name)
            implements CustomPacketPayload {
        public static final Type<Identity> TYPE = new Type<>(ResourceLocation
                .fromNamespaceAndPath("spore_ai", "appearance_identity"));
        public static final StreamCodec<FriendlyByteBuf, Identity> CODEC =
                CustomPacketPayload.codec((value, buf) -> value.write(buf),
                        Identity::new);
        /**
         * The read order must match write: entity, mind, then name, with the name capped at 128 on
         * both sides.
         */
        public Identity(FriendlyByteBuf b) { this(b.readUUID(), b.readUUID(), b.readUtf(128)); }
        public void write(FriendlyByteBuf b) { b.writeUUID(entity); b.writeUUID(mind); b.writeUtf(name, 128); }
        @Override public Type<Identity> type() { return TYPE; }
    }

    @EventBusSubscriber(modid = "spore_ai", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
            // Optional registration under version appearance-1 lets peers that lack the channel
            // connect.
            event.registrar("appearance-1").optional()
                    .playToClient(Identity.TYPE, Identity.CODEC, (Identity payload, IPayloadContext context) ->
                            context.enqueueWork(() -> MindAppearanceSelections.identity(payload)));
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof HumanoidMindEntity mind)
                || !player.connection.hasChannel(Identity.TYPE)) return;
        // The id is only peeked, never created, so a Mind entity without an id yet gets no packet.
        UUID id = MindIdentityManager.peekMindId(mind);
        if (id == null) return;
        String name = MindIdentityManager.getContextualDisplayName(
                player.server, id, true);
        // Truncating to 128 characters keeps the name within the writeUtf limit used by the codec,
        // which would otherwise fail to encode.
        if (name.length() > 128) name = name.substring(0, 128);
        PacketDistributor.sendToPlayer(player, new Identity(
                mind.getUUID(), id, name));
    }
}
