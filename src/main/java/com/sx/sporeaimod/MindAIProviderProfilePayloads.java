/*
 * Defines the five custom packet payloads for provider-profile management, plus
 * AdminProviderProfile, the per-profile view sent to clients. Each payload has a "spore_ai"
 * ResourceLocation TYPE and a StreamCodec built from its buffer constructor and write method.
 * Compact constructors trim strings and turn null into empty, so decoded payloads and locally
 * built ones hold the same form. Each string field is written and read with the same length cap,
 * in the same order. The profile list is limited to MAX_PROFILES when built, when written and when
 * decoded.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIEditableProviderProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class MindAIProviderProfilePayloads {
    /**
     * These caps are passed to writeUtf and readUtf as maximum string lengths, and the two sides
     * of a field must use the same one for encoding and decoding to agree.
     */
    private static final int MAX_PROFILES = 256;
    private static final int MAX_ID = 64;
    private static final int MAX_NAME = 128;
    private static final int MAX_PRESET = 64;
    private static final int MAX_URL = 512;
    private static final int MAX_MODEL = 256;
    private static final int MAX_KEY = 1024;
    private static final int MAX_MESSAGE = 256;

    private MindAIProviderProfilePayloads() {
    }

    /**
     * Nested only inside SyncProviderProfilesPayload, so it has no TYPE or codec of its own; it
     * exposes only a hasApiKey flag, never a key value.
     */
    public record AdminProviderProfile(
            String profileId,
            String displayName,
            String publicModelName,
            String providerPreset,
            String apiUrl,
            boolean hasApiKey,
            String model
    ) {
        /**
         * Trims every string field and maps null to empty; the boolean hasApiKey needs no
         * normalising.
         */
        public AdminProviderProfile {
            profileId = safe(profileId);
            displayName = safe(displayName);
            publicModelName = safe(publicModelName);
            providerPreset = safe(providerPreset);
            apiUrl = safe(apiUrl);
            model = safe(model);
        }

        public AdminProviderProfile(MindAIEditableProviderProfile profile) {
            this(
                    profile.profileId(),
                    profile.displayName(),
                    profile.publicModelName(),
                    profile.providerPreset(),
                    profile.apiUrl(),
                    profile.hasApiKey(),
                    profile.model()
            );
        }

        /**
         * Reads fields in exactly the order write emits them; publicModelName and model both use
         * the MAX_MODEL cap.
         */
        private AdminProviderProfile(FriendlyByteBuf buf) {
            this(
                    buf.readUtf(MAX_ID),
                    buf.readUtf(MAX_NAME),
                    buf.readUtf(MAX_MODEL),
                    buf.readUtf(MAX_PRESET),
                    buf.readUtf(MAX_URL),
                    buf.readBoolean(),
                    buf.readUtf(MAX_MODEL)
            );
        }

        /**
         * Private and called only from SyncProviderProfilesPayload.write, once per profile after
         * the count.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeUtf(profileId, MAX_ID);
            buf.writeUtf(displayName, MAX_NAME);
            buf.writeUtf(publicModelName, MAX_MODEL);
            buf.writeUtf(providerPreset, MAX_PRESET);
            buf.writeUtf(apiUrl, MAX_URL);
            buf.writeBoolean(hasApiKey);
            buf.writeUtf(model, MAX_MODEL);
        }
    }

    /**
     * Carries no data: write emits nothing and the buffer constructor reads nothing, so the packet
     * is a bare request signal.
     */
    public record RequestProviderProfilesPayload() implements CustomPacketPayload {
        public static final Type<RequestProviderProfilesPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "request_provider_profiles")
        );
        public static final StreamCodec<FriendlyByteBuf, RequestProviderProfilesPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                buf -> new RequestProviderProfilesPayload(buf)
        );

        public RequestProviderProfilesPayload(FriendlyByteBuf buf) {
            this();
        }

        public void write(FriendlyByteBuf buf) {
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SyncProviderProfilesPayload(
            boolean canManage,
            String message,
            List<AdminProviderProfile> profiles
    ) implements CustomPacketPayload {
        public static final Type<SyncProviderProfilesPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "sync_provider_profiles")
        );
        public static final StreamCodec<FriendlyByteBuf, SyncProviderProfilesPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                buf -> new SyncProviderProfilesPayload(buf)
        );

        /**
         * Keeps only the first MAX_PROFILES entries and makes an immutable copy; for example a
         * 300-entry list becomes its first 256. A null list becomes empty.
         */
        public SyncProviderProfilesPayload {
            message = safe(message);
            profiles = profiles == null ? List.of() : List.copyOf(profiles.subList(0, Math.min(MAX_PROFILES, profiles.size())));
        }

        /**
         * readProfiles validates the count before reading entries, so an out-of-range count aborts
         * decoding with an exception.
         */
        public SyncProviderProfilesPayload(FriendlyByteBuf buf) {
            this(
                    buf.readBoolean(),
                    buf.readUtf(MAX_MESSAGE),
                    readProfiles(buf)
            );
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeBoolean(canManage);
            buf.writeUtf(message, MAX_MESSAGE);
            // Clamps again to match the count actually written, so the varint prefix always equals
            // the number of entries that follow.
            int count = Math.min(MAX_PROFILES, profiles.size());
            buf.writeVarInt(count);
            for (int i = 0; i < count; i++) {
                profiles.get(i).write(buf);
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Unlike AdminProviderProfile, this client-to-server payload carries the key itself, as
     * replacementApiKey, up to MAX_KEY characters.
     */
    public record UpsertProviderProfilePayload(
            String profileId,
            String displayName,
            String publicModelName,
            String providerPreset,
            String apiUrl,
            String replacementApiKey,
            String model
    ) implements CustomPacketPayload {
        public static final Type<UpsertProviderProfilePayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "upsert_provider_profile")
        );
        public static final StreamCodec<FriendlyByteBuf, UpsertProviderProfilePayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                buf -> new UpsertProviderProfilePayload(buf)
        );

        public UpsertProviderProfilePayload {
            profileId = safe(profileId);
            displayName = safe(displayName);
            publicModelName = safe(publicModelName);
            providerPreset = safe(providerPreset);
            apiUrl = safe(apiUrl);
            replacementApiKey = safe(replacementApiKey);
            model = safe(model);
        }

        /**
         * Read order mirrors write field for field, including MAX_KEY for the key slot.
         */
        public UpsertProviderProfilePayload(FriendlyByteBuf buf) {
            this(
                    buf.readUtf(MAX_ID),
                    buf.readUtf(MAX_NAME),
                    buf.readUtf(MAX_MODEL),
                    buf.readUtf(MAX_PRESET),
                    buf.readUtf(MAX_URL),
                    buf.readUtf(MAX_KEY),
                    buf.readUtf(MAX_MODEL)
            );
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(profileId, MAX_ID);
            buf.writeUtf(displayName, MAX_NAME);
            buf.writeUtf(publicModelName, MAX_MODEL);
            buf.writeUtf(providerPreset, MAX_PRESET);
            buf.writeUtf(apiUrl, MAX_URL);
            buf.writeUtf(replacementApiKey, MAX_KEY);
            buf.writeUtf(model, MAX_MODEL);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Only the profile id travels; the server computes the referenced-profile set itself.
     */
    public record DeleteProviderProfilePayload(String profileId) implements CustomPacketPayload {
        public static final Type<DeleteProviderProfilePayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "delete_provider_profile")
        );
        public static final StreamCodec<FriendlyByteBuf, DeleteProviderProfilePayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                buf -> new DeleteProviderProfilePayload(buf)
        );

        public DeleteProviderProfilePayload {
            profileId = safe(profileId);
        }

        public DeleteProviderProfilePayload(FriendlyByteBuf buf) {
            this(buf.readUtf(MAX_ID));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(profileId, MAX_ID);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * reasonCode is written under the MAX_ID cap, so a reason name longer than that does not fit
     * this field.
     */
    public record ProviderProfileMutationResultPayload(
            boolean success,
            String reasonCode,
            String message
    ) implements CustomPacketPayload {
        public static final Type<ProviderProfileMutationResultPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "provider_profile_mutation_result")
        );
        public static final StreamCodec<FriendlyByteBuf, ProviderProfileMutationResultPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                buf -> new ProviderProfileMutationResultPayload(buf)
        );

        public ProviderProfileMutationResultPayload {
            reasonCode = safe(reasonCode);
            message = safe(message);
        }

        public ProviderProfileMutationResultPayload(FriendlyByteBuf buf) {
            this(buf.readBoolean(), buf.readUtf(MAX_ID), buf.readUtf(MAX_MESSAGE));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeBoolean(success);
            buf.writeUtf(reasonCode, MAX_ID);
            buf.writeUtf(message, MAX_MESSAGE);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Checks the varint count against 0 to MAX_PROFILES before allocating, so a bad count fails
     * fast instead of sizing an ArrayList from untrusted input.
     */
    private static List<AdminProviderProfile> readProfiles(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_PROFILES) {
            throw new IllegalArgumentException("Provider profile count out of range");
        }
        List<AdminProviderProfile> profiles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            profiles.add(new AdminProviderProfile(buf));
        }
        // Returns an immutable list; the record's compact constructor then copies it again.
        return List.copyOf(profiles);
    }

    /**
     * Maps null to "" and trims anything else; for example "  gpt  " becomes "gpt".
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
