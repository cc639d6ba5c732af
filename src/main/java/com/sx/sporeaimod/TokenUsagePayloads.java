/*
 * Moves token usage ledger records from the server to a client on request. The client calls
 * beginClientRequest for a fresh id and sends it in a Request. The server replies with a Snapshot
 * carrying the same id. That Snapshot holds the ledger entries and a label for each mind, or empty
 * lists if the player is not authorized. The client handler keeps a reply only if its id matches
 * pendingRequest. The static fields are client-side state that the screen reads through
 * clientSnapshot and resets through clearClientSnapshot.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Permission-gated client/server request for token usage records.
 */
public final class TokenUsagePayloads {
    /**
     * Holds the id whose reply will be accepted. When it is null, no reply matches, because
     * equals(null) is false.
     */
    private static UUID pendingRequest;
    /**
     * Holds the last accepted reply, or null while a reply is awaited or after the state is
     * cleared.
     */
    private static Snapshot clientSnapshot;

    private TokenUsagePayloads() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (Request request, IPayloadContext context) -> context.enqueueWork(() -> {
            // A request whose sender is not a ServerPlayer gets no reply.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The profile is null when there is no singleplayer owner, so only the permission
            // level check can authorize the player.
            GameProfile owner = player.server.getSingleplayerProfile();
            boolean authorized = player.hasPermissions(2)
                || (owner != null && owner.getId().equals(player.getUUID()));
            // Unauthorized players still get a reply, with authorized set to false and empty
            // lists, so the client can show a denial instead of waiting.
            List<TokenUsageLedger.Entry> entries = authorized ? TokenUsageLedger.SERVER.snapshot() : List.<TokenUsageLedger.Entry>of();
            // Labels are made only for distinct, non-null mind ids, in sorted order. Entries with
            // a null mind get no label.
            List<MindLabel> minds = entries.stream().map(TokenUsageLedger.Entry::mindId)
                .filter(Objects::nonNull).distinct().sorted()
                .map(id -> {
                    String name = HiveWorldData.get(player.server.overworld()).getMindName(id);
                    // A missing or blank name falls back to the first 8 characters of the UUID
                    // string.
                    if (name == null || name.isBlank()) name = id.toString().substring(0, 8);
                    // Names are cut to 128 characters, which matches the 128 limit that the codec
                    // uses with writeUtf and readUtf.
                    return new MindLabel(id, name.substring(0, Math.min(128, name.length())));
                })
                .toList();
            PacketDistributor.sendToPlayer(player, new Snapshot(request.requestId(), authorized, entries, minds));
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (Snapshot snapshot, IPayloadContext context) -> context.enqueueWork(() -> {
            // A reply is stored only if its id matches the current request, so replies to earlier
            // or cleared requests are dropped.
            if (snapshot.requestId().equals(pendingRequest)) clientSnapshot = snapshot;
        }));
    }

    /** Starts a fresh request; any older response cannot repopulate the open screen. */
    public static UUID beginClientRequest() {
        // A new id replaces the previous one before the snapshot is cleared, so a reply to the
        // older request can no longer match.
        pendingRequest = UUID.randomUUID();
        clientSnapshot = null;
        return pendingRequest;
    }

    public static Snapshot clientSnapshot() {
        return clientSnapshot;
    }

    public static void clearClientSnapshot() {
        pendingRequest = null;
        clientSnapshot = null;
    }

    public record Request(UUID requestId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("spore_ai", "token_usage_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
            CustomPacketPayload.codec((Request request, FriendlyByteBuf buffer) -> buffer.writeUUID(request.requestId()),
                (FriendlyByteBuf buffer) -> new Request(buffer.readUUID()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record MindLabel(UUID id, String name) {}

    public record Snapshot(UUID requestId, boolean authorized, List<TokenUsageLedger.Entry> entries,
                            List<MindLabel> minds) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("spore_ai", "token_usage_snapshot"));
        /**
         * The wire layout is: request id, authorized flag, entry count, then each entry as time,
         * route, input, output, hit, miss and a nullable mind id. After that come the mind count
         * and each label's UUID and name of at most 128 characters.
         */
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
            CustomPacketPayload.codec((Snapshot snapshot, FriendlyByteBuf buffer) -> {
                buffer.writeUUID(snapshot.requestId());
                buffer.writeBoolean(snapshot.authorized());
                buffer.writeVarInt(snapshot.entries().size());
                for (TokenUsageLedger.Entry entry : snapshot.entries()) {
                    buffer.writeLong(entry.time());
                    buffer.writeEnum(entry.route());
                    buffer.writeLong(entry.input());
                    buffer.writeLong(entry.output());
                    buffer.writeLong(entry.hit());
                    buffer.writeLong(entry.miss());
                    buffer.writeNullable(entry.mindId(), (FriendlyByteBuf b, UUID id) -> b.writeUUID(id));
                }
                buffer.writeVarInt(snapshot.minds().size());
                for (MindLabel mind : snapshot.minds()) {
                    buffer.writeUUID(mind.id());
                    buffer.writeUtf(mind.name(), 128);
                }
            }, (FriendlyByteBuf buffer) -> {
                UUID requestId = buffer.readUUID();
                boolean authorized = buffer.readBoolean();
                int count = buffer.readVarInt();
                // The counts are checked before any list is allocated, using the same 256 cap as
                // the constructor.
                if (count < 0 || count > 256) throw new IllegalArgumentException("invalid entry count");
                List<TokenUsageLedger.Entry> entries = new ArrayList<>(count);
                for (int i = 0; i < count; i++)
                    entries.add(new TokenUsageLedger.Entry(buffer.readLong(),
                        buffer.readEnum(AIRequestRoute.class), buffer.readLong(), buffer.readLong(),
                        buffer.readLong(), buffer.readLong(),
                        buffer.readNullable((FriendlyByteBuf b) -> b.readUUID())));
                int mindCount = buffer.readVarInt();
                if (mindCount < 0 || mindCount > 256) throw new IllegalArgumentException("invalid mind count");
                List<MindLabel> minds = new ArrayList<>(mindCount);
                for (int i = 0; i < mindCount; i++) minds.add(new MindLabel(buffer.readUUID(), buffer.readUtf(128)));
                // If the flag says unauthorized, any entries or minds that were decoded are
                // discarded.
                return new Snapshot(requestId, authorized, authorized ? entries : List.of(), authorized ? minds : List.of());
            });

        /**
         * Both lists are replaced by immutable copies. A list with more than 256 items throws, so
         * every Snapshot holds at most 256 entries and 256 labels.
         */
        public Snapshot {
            entries = List.copyOf(entries);
            minds = List.copyOf(minds);
            if (entries.size() > 256 || minds.size() > 256) throw new IllegalArgumentException("too many entries");
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
