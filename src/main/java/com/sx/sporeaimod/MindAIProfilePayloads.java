/*
 * Defines the network payloads for viewing and changing a mind's AI profile, along with the option
 * records they carry: a request by mind UUID, a sync of the current profile and its choices, a set
 * request with an expected revision, and a result with a reason code. Each payload writes its
 * fields in a fixed order with length caps, and its buffer constructor must read them back in that
 * same order. The compact constructors turn null strings into empty ones, clamp some numbers to
 * zero, and trim option lists to MAX_OPTIONS. fromSnapshot builds the sync payload from a snapshot
 * and sorts its options for display.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class MindAIProfilePayloads {
    /**
     * Writers send at most this many options per list, and readers reject a larger count, so both
     * sides agree on the limit.
     */
    public static final int MAX_OPTIONS = 256;
    /**
     * Length caps passed to readUtf and writeUtf; the reader and the writer of a field must use
     * the same cap, or valid strings are rejected.
     */
    private static final int MAX_NAME = 128;
    private static final int MAX_MODE = 32;
    private static final int MAX_REASON = 32;

    private MindAIProfilePayloads() {
    }

    public record ProviderOption(String profileId, String displayName, String publicModelName) {
        /**
         * Runs for both decoded and locally built options, so write never sees a null string.
         */
        public ProviderOption {
            profileId = safe(profileId);
            displayName = safe(displayName);
            publicModelName = safe(publicModelName);
        }

        /**
         * Reads in the same order as write; profile ids are capped at 64 characters.
         */
        ProviderOption(FriendlyByteBuf buf) {
            this(buf.readUtf(64), buf.readUtf(MAX_NAME), buf.readUtf(MAX_NAME));
        }

        void write(FriendlyByteBuf buf) {
            buf.writeUtf(profileId, 64);
            buf.writeUtf(displayName, MAX_NAME);
            buf.writeUtf(publicModelName, MAX_NAME);
        }
    }

    public record RequestOption(String profileId, String displayName, int maxOutputTokensCap) {
        public RequestOption {
            profileId = safe(profileId);
            displayName = safe(displayName);
            // A negative cap is clamped to 0 before it is sent.
            maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
        }

        RequestOption(FriendlyByteBuf buf) {
            this(buf.readUtf(64), buf.readUtf(MAX_NAME), buf.readVarInt());
        }

        void write(FriendlyByteBuf buf) {
            buf.writeUtf(profileId, 64);
            buf.writeUtf(displayName, MAX_NAME);
            buf.writeVarInt(maxOutputTokensCap);
        }
    }

    /**
     * The mind is sent as text capped at 36 characters, the length of a standard UUID string.
     */
    public record RequestMindAIProfilePayload(String mindUuid) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestMindAIProfilePayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "request_mind_ai_profile")
        );

        /**
         * CustomPacketPayload.codec pairs the instance write method with the buffer constructor.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestMindAIProfilePayload> STREAM_CODEC = CustomPacketPayload.codec(
                RequestMindAIProfilePayload::write,
                RequestMindAIProfilePayload::new
        );

        public RequestMindAIProfilePayload {
            mindUuid = safe(mindUuid);
        }

        public RequestMindAIProfilePayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SyncMindAIProfilePayload(
            String mindUuid,
            String mindName,
            boolean archived,
            boolean editable,
            String permissionMode,
            long revision,
            String providerProfileId,
            String requestProfileId,
            String providerDisplayName,
            String providerPublicModelName,
            String requestDisplayName,
            int requestMaxOutputTokensCap,
            List<ProviderOption> providerOptions,
            List<RequestOption> requestOptions
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncMindAIProfilePayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "sync_mind_ai_profile")
        );

        public static final StreamCodec<FriendlyByteBuf, SyncMindAIProfilePayload> STREAM_CODEC = CustomPacketPayload.codec(
                SyncMindAIProfilePayload::write,
                SyncMindAIProfilePayload::new
        );

        public SyncMindAIProfilePayload {
            mindUuid = safe(mindUuid);
            mindName = safe(mindName);
            permissionMode = safe(permissionMode);
            // A negative revision is sent as 0.
            revision = Math.max(0L, revision);
            providerProfileId = safe(providerProfileId);
            requestProfileId = safe(requestProfileId);
            providerDisplayName = safe(providerDisplayName);
            providerPublicModelName = safe(providerPublicModelName);
            requestDisplayName = safe(requestDisplayName);
            requestMaxOutputTokensCap = Math.max(0, requestMaxOutputTokensCap);
            // boundedCopy keeps at most the first MAX_OPTIONS entries, so write never sends a
            // count the reader would reject, and the stored lists are immutable.
            providerOptions = boundedCopy(providerOptions);
            requestOptions = boundedCopy(requestOptions);
        }

        /**
         * Mirrors write field by field; each option list comes last, after its count.
         */
        public SyncMindAIProfilePayload(FriendlyByteBuf buf) {
            this(
                    buf.readUtf(36),
                    buf.readUtf(MAX_NAME),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readUtf(MAX_MODE),
                    buf.readVarLong(),
                    buf.readUtf(64),
                    buf.readUtf(64),
                    buf.readUtf(MAX_NAME),
                    buf.readUtf(MAX_NAME),
                    buf.readUtf(MAX_NAME),
                    buf.readVarInt(),
                    readProviderOptions(buf),
                    readRequestOptions(buf)
            );
        }

        /**
         * Field order and caps here must stay in step with the buffer constructor above.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeUtf(mindName, MAX_NAME);
            buf.writeBoolean(archived);
            buf.writeBoolean(editable);
            buf.writeUtf(permissionMode, MAX_MODE);
            buf.writeVarLong(revision);
            buf.writeUtf(providerProfileId, 64);
            buf.writeUtf(requestProfileId, 64);
            buf.writeUtf(providerDisplayName, MAX_NAME);
            buf.writeUtf(providerPublicModelName, MAX_NAME);
            buf.writeUtf(requestDisplayName, MAX_NAME);
            buf.writeVarInt(requestMaxOutputTokensCap);
            writeProviderOptions(buf, providerOptions);
            writeRequestOptions(buf, requestOptions);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * expectedRevision is passed through as given; unlike revision in the sync payload, it is not
     * clamped.
     */
    public record SetMindAIProfilePayload(
            String mindUuid,
            String providerProfileId,
            String requestProfileId,
            long expectedRevision
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetMindAIProfilePayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "set_mind_ai_profile")
        );

        public static final StreamCodec<FriendlyByteBuf, SetMindAIProfilePayload> STREAM_CODEC = CustomPacketPayload.codec(
                SetMindAIProfilePayload::write,
                SetMindAIProfilePayload::new
        );

        /**
         * Only the strings are normalized; the long is kept as it is.
         */
        public SetMindAIProfilePayload {
            mindUuid = safe(mindUuid);
            providerProfileId = safe(providerProfileId);
            requestProfileId = safe(requestProfileId);
        }

        public SetMindAIProfilePayload(FriendlyByteBuf buf) {
            this(
                    buf.readUtf(36),
                    buf.readUtf(64),
                    buf.readUtf(64),
                    buf.readVarLong()
            );
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeUtf(providerProfileId, 64);
            buf.writeUtf(requestProfileId, 64);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record MindAIProfileResultPayload(
            String mindUuid,
            boolean success,
            String reasonCode
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MindAIProfileResultPayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_ai_profile_result")
        );

        public static final StreamCodec<FriendlyByteBuf, MindAIProfileResultPayload> STREAM_CODEC = CustomPacketPayload.codec(
                MindAIProfileResultPayload::write,
                MindAIProfileResultPayload::new
        );

        public MindAIProfileResultPayload {
            mindUuid = safe(mindUuid);
            reasonCode = safe(reasonCode);
        }

        public MindAIProfileResultPayload(FriendlyByteBuf buf) {
            // The reason code is capped at MAX_REASON characters on both sides.
            this(buf.readUtf(36), buf.readBoolean(), buf.readUtf(MAX_REASON));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeBoolean(success);
            buf.writeUtf(reasonCode, MAX_REASON);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Returns null for a null snapshot. Options come from maps keyed by profile id. They are
     * sorted by display name ignoring case, then by id: "beta" and "Alpha" come out as Alpha,
     * beta, and two entries named "Main" with ids p2 and p1 come out as p1, p2. Because the
     * payload keeps only the first MAX_OPTIONS entries, any options cut off are the last in this
     * order.
     */
    public static SyncMindAIProfilePayload fromSnapshot(MindAIProfileSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        List<ProviderOption> providers = new ArrayList<>();
        for (Map.Entry<String, MindAIProviderProfilePublicInfo> entry : snapshot.providerOptions().entrySet()) {
            MindAIProviderProfilePublicInfo info = entry.getValue();
            providers.add(new ProviderOption(entry.getKey(), info.displayName(), info.publicModelName()));
        }
        providers.sort(Comparator.comparing(ProviderOption::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ProviderOption::profileId));

        List<RequestOption> requests = new ArrayList<>();
        for (Map.Entry<String, MindAIRequestProfilePublicInfo> entry : snapshot.requestOptions().entrySet()) {
            MindAIRequestProfilePublicInfo info = entry.getValue();
            requests.add(new RequestOption(entry.getKey(), info.displayName(), info.maxOutputTokensCap()));
        }
        requests.sort(Comparator.comparing(RequestOption::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(RequestOption::profileId));

        return new SyncMindAIProfilePayload(
                snapshot.mindId() == null ? "" : snapshot.mindId().toString(),
                snapshot.mindName(),
                snapshot.archived(),
                snapshot.editable(),
                snapshot.permissionMode().name(),
                snapshot.revision(),
                snapshot.providerProfileId(),
                snapshot.requestProfileId(),
                snapshot.providerInfo().displayName(),
                snapshot.providerInfo().publicModelName(),
                snapshot.requestInfo().displayName(),
                snapshot.requestInfo().maxOutputTokensCap(),
                providers,
                requests
        );
    }

    private static List<ProviderOption> readProviderOptions(FriendlyByteBuf buf) {
        // readOptionCount throws for counts outside 0 to MAX_OPTIONS before the list is allocated.
        int count = readOptionCount(buf);
        List<ProviderOption> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new ProviderOption(buf));
        }
        // The returned list is immutable, matching what boundedCopy gives for locally built
        // payloads.
        return List.copyOf(result);
    }

    private static List<RequestOption> readRequestOptions(FriendlyByteBuf buf) {
        int count = readOptionCount(buf);
        List<RequestOption> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new RequestOption(buf));
        }
        return List.copyOf(result);
    }

    private static void writeProviderOptions(FriendlyByteBuf buf, List<ProviderOption> options) {
        // Clamps again here, so the count written never exceeds what readOptionCount accepts.
        int count = Math.min(MAX_OPTIONS, options.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            options.get(i).write(buf);
        }
    }

    private static void writeRequestOptions(FriendlyByteBuf buf, List<RequestOption> options) {
        int count = Math.min(MAX_OPTIONS, options.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            options.get(i).write(buf);
        }
    }

    private static int readOptionCount(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Rejects negative or oversized counts from the wire with an IllegalArgumentException.
        if (count < 0 || count > MAX_OPTIONS) {
            throw new IllegalArgumentException("AI profile option count out of range: " + count);
        }
        return count;
    }

    private static <T> List<T> boundedCopy(List<T> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        // Copies the first MAX_OPTIONS entries out of the subList view, so later changes to the
        // caller's list do not reach the payload; List.copyOf throws on null elements.
        return List.copyOf(values.subList(0, Math.min(MAX_OPTIONS, values.size())));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
