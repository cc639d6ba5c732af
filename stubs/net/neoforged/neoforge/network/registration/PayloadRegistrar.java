// Stand-in for NeoForge 21.1: net.neoforged.neoforge.network.registration.PayloadRegistrar, records payload types with their codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Records each payload type, with its codec, handler, directions, version and optional flag, in
 * one static map that all registrar instances share and that nothing in this class clears, so a
 * payload id can be registered only once per process. optional() and versioned() return new
 * registrars that write to the same map, and the static lookups let the in-process distributor
 * find a payload's codec and handler by id.
 */
public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new ConcurrentHashMap<>();
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, true, false, version, optional));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, false, true, version, optional));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, true, true, version, optional));
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version, optional);
    }

    private PayloadRegistrar add(Registration<?> registration) {
        if (REGISTERED.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        }
        return this;
    }

    /** Host lookup: the registration of a payload id, or null. */
    public static Registration<?> registration(ResourceLocation id) {
        return REGISTERED.get(id);
    }

    public static Collection<Registration<?>> registrations() {
        return List.copyOf(REGISTERED.values());
    }

    /** One registered payload: its codec, handler, allowed directions, version and whether the other side may lack it. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toServer, boolean toClient, String version, boolean optional) {
    }
}
