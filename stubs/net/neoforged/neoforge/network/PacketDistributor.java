// Stand-in for NeoForge 21.1: net.neoforged.neoforge.network.PacketDistributor, sends payloads; the stand-in delivers them in-process through their codec to the registered handler.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Host hook: the server-side player that client-to-server payloads come from. */
    public static Supplier<ServerPlayer> serverSender = () -> null;
    /** Host hook: the client-side player that receives a payload sent to this server player (null: none). */
    public static Function<ServerPlayer, Player> clientReceiver = player -> null;
    /** Host hook: the players tracking an entity (default: the players of its server level). */
    public static Function<Entity, Collection<ServerPlayer>> trackingPlayers =
            entity -> entity.level() instanceof ServerLevel level ? List.copyOf(level.players()) : List.of();
    /** Host hook: every connected player. */
    public static Supplier<Collection<ServerPlayer>> allPlayers = List::of;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = serverSender.get();
        for (CustomPacketPayload p : all(payload, payloads)) deliver(p, true, sender);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : all(payload, payloads)) deliver(p, false, clientReceiver.apply(player));
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : trackingPlayers.apply(entity)) {
            if (player != entity) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendToPlayersTrackingEntity(entity, payload, payloads);
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : allPlayers.get()) sendToPlayer(player, payload, payloads);
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> list = new ArrayList<>(1 + payloads.length);
        list.add(payload);
        list.addAll(List.of(payloads));
        return list;
    }

    /** Encodes then decodes the payload with its registered codec and hands the copy to its handler; unregistered payloads are dropped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, boolean toServer, Player receiver) {
        PayloadRegistrar.Registration registration = PayloadRegistrar.registration(payload.type().id());
        if (registration == null || !(toServer ? registration.toServer() : registration.toClient())) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), (RegistryAccess) null);
        registration.codec().encode(buffer, payload);
        Object copy = registration.codec().decode(buffer);
        registration.handler().handle(copy, () -> receiver);
    }
}
