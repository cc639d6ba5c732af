/*
 * Defines the network messages for viewing and editing a mind's personality: a request, a full
 * sync of one mind's state, set, reset, import and dismiss commands that carry an expected
 * revision, and a success or failure result. Each message is a record. Its compact constructor
 * turns null strings into empty ones, its buffer constructor reads fields in exactly the order its
 * write method emits them, and its STREAM_CODEC joins the two for the network layer. Private
 * helpers shared by the sync and set messages encode the style trait list and the legacy import
 * state. fromSnapshot builds a sync message from a MindPersonalitySnapshot.
 */
package com.sx.sporeaimod;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class MindPersonalityPayloads {
    /**
     * Length caps handed to readUtf and writeUtf; each field uses the same cap on both sides, so
     * any string that can be written can also be read back.
     */
    private static final int MAX_NAME = 128;
    private static final int MAX_SHORT_ID = 16;
    private static final int MAX_STAGE = 32;
    private static final int MAX_REASON = 32;
    /**
     * Caps the style trait list on both read and write, so a count above it fails before any trait
     * is encoded or decoded.
     */
    private static final int MAX_STYLE_TRAITS = 6;
    private static final int MAX_STYLE_NAME = 32;
    /**
     * Shared by the sync and set messages so a script that arrives in a sync can be sent back
     * unchanged in a set.
     */
    private static final int MAX_ADVANCED_SCRIPT = 512;

    /**
     * Only a holder for the nested records and helpers; never instantiated.
     */
    private MindPersonalityPayloads() {
    }

    /**
     * Carries only the mind UUID as text; the cap of 36 matches the canonical 8-4-4-4-12
     * hyphenated UUID form.
     */
    public record RequestMindPersonalityPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RequestMindPersonalityPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "request_mind_personality"));
        /**
         * Pairs the instance write method with the buffer constructor, so encoding and decoding
         * stay in one place per record.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(RequestMindPersonalityPayload::write, RequestMindPersonalityPayload::new);

        /**
         * Null becomes "", because writeUtf cannot encode a null string.
         */
        public RequestMindPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public RequestMindPersonalityPayload(FriendlyByteBuf buf) {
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

    /**
     * Full view state of one mind: identity, status flags, body and affection info, the seven
     * trait scores, style traits, script, reply colour, legacy import status and revision.
     */
    public record SyncMindPersonalityPayload(
            String mindUuid,
            String mindName,
            String shortId,
            boolean archived,
            boolean active,
            boolean editable,
            String bodyStage,
            boolean humanForm,
            double affection,
            String affectionStage,
            int yandere,
            int tsundere,
            int aloof,
            int gentle,
            int sharpTongue,
            int dominant,
            int fungalTone,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            String replyColor,
            LegacyPersonalityImportState legacyImportState,
            boolean legacyImportAvailable,
            long revision
    ) implements CustomPacketPayload {
        public static final Type<SyncMindPersonalityPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "sync_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, SyncMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncMindPersonalityPayload::write, SyncMindPersonalityPayload::new);

        /**
         * Normalises input so write never meets null: strings become "", the trait list becomes an
         * immutable copy (List.copyOf rejects null elements), the import state defaults to
         * NOT_DECIDED and a negative revision becomes 0, for example -5 gives 0. Trait scores are
         * passed through without clamping.
         */
        public SyncMindPersonalityPayload {
            mindUuid = safe(mindUuid);
            mindName = safe(mindName);
            shortId = safe(shortId);
            bodyStage = safe(bodyStage);
            affectionStage = safe(affectionStage);
            styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
            advancedScript = safe(advancedScript);
            replyColor = safe(replyColor);
            legacyImportState = legacyImportState == null ? LegacyPersonalityImportState.NOT_DECIDED : legacyImportState;
            revision = Math.max(0L, revision);
        }

        /**
         * Reads fields in exactly the order write emits them; moving one read shifts every later
         * field and corrupts the decode.
         */
        public SyncMindPersonalityPayload(FriendlyByteBuf buf) {
            this(
                    buf.readUtf(36),
                    buf.readUtf(MAX_NAME),
                    buf.readUtf(MAX_SHORT_ID),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readUtf(MAX_STAGE),
                    buf.readBoolean(),
                    buf.readDouble(),
                    buf.readUtf(MAX_STAGE),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    readStyleTraits(buf),
                    buf.readUtf(MAX_ADVANCED_SCRIPT),
                    buf.readUtf(24),
                    readLegacyImportState(buf),
                    buf.readBoolean(),
                    buf.readVarLong()
            );
        }

        /**
         * The 24-character cap on replyColor must match the read side; fromSnapshot fills it with
         * an enum constant name.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeUtf(mindName, MAX_NAME);
            buf.writeUtf(shortId, MAX_SHORT_ID);
            buf.writeBoolean(archived);
            buf.writeBoolean(active);
            buf.writeBoolean(editable);
            buf.writeUtf(bodyStage, MAX_STAGE);
            buf.writeBoolean(humanForm);
            buf.writeDouble(affection);
            buf.writeUtf(affectionStage, MAX_STAGE);
            buf.writeVarInt(yandere);
            buf.writeVarInt(tsundere);
            buf.writeVarInt(aloof);
            buf.writeVarInt(gentle);
            buf.writeVarInt(sharpTongue);
            buf.writeVarInt(dominant);
            buf.writeVarInt(fungalTone);
            writeStyleTraits(buf, styleTraits);
            buf.writeUtf(advancedScript, MAX_ADVANCED_SCRIPT);
            buf.writeUtf(replyColor, 24);
            writeLegacyImportState(buf, legacyImportState);
            buf.writeBoolean(legacyImportAvailable);
            buf.writeVarLong(revision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Edited personality values sent together with the revision the sender last saw, in
     * expectedRevision.
     */
    public record SetMindPersonalityPayload(
            String mindUuid,
            int yandere,
            int tsundere,
            int aloof,
            int gentle,
            int sharpTongue,
            int dominant,
            int fungalTone,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            String replyColor,
            long expectedRevision
    ) implements CustomPacketPayload {
        public static final Type<SetMindPersonalityPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "set_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, SetMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SetMindPersonalityPayload::write, SetMindPersonalityPayload::new);

        /**
         * Unlike the sync message, this does not clamp expectedRevision, so a negative value is
         * kept as it is.
         */
        public SetMindPersonalityPayload {
            mindUuid = safe(mindUuid);
            styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
            advancedScript = safe(advancedScript);
            replyColor = safe(replyColor);
        }

        /**
         * Convenience form for edits that set only the seven scores: no style traits, and an empty
         * script and reply colour.
         */
        public SetMindPersonalityPayload(
                String mindUuid,
                int yandere,
                int tsundere,
                int aloof,
                int gentle,
                int sharpTongue,
                int dominant,
                int fungalTone,
                long expectedRevision
        ) {
            this(mindUuid, yandere, tsundere, aloof, gentle, sharpTongue, dominant, fungalTone, List.of(), "", "", expectedRevision);
        }

        /**
         * Mirrors write field by field; traits are read through readStyleTraits, which rejects a
         * count above MAX_STYLE_TRAITS.
         */
        public SetMindPersonalityPayload(FriendlyByteBuf buf) {
            this(
                    buf.readUtf(36),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    readStyleTraits(buf),
                    buf.readUtf(MAX_ADVANCED_SCRIPT),
                    buf.readUtf(24),
                    buf.readVarLong()
            );
        }

        /**
         * expectedRevision goes last as a VarLong, matching the final read in the buffer
         * constructor.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeVarInt(yandere);
            buf.writeVarInt(tsundere);
            buf.writeVarInt(aloof);
            buf.writeVarInt(gentle);
            buf.writeVarInt(sharpTongue);
            buf.writeVarInt(dominant);
            buf.writeVarInt(fungalTone);
            writeStyleTraits(buf, styleTraits);
            buf.writeUtf(advancedScript, MAX_ADVANCED_SCRIPT);
            buf.writeUtf(replyColor, 24);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Identifies the mind and the revision the reset is based on; no profile data is sent.
     */
    public record ResetMindPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<ResetMindPersonalityPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "reset_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, ResetMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(ResetMindPersonalityPayload::write, ResetMindPersonalityPayload::new);

        public ResetMindPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public ResetMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readVarLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same wire layout as the reset message, a UUID string then a VarLong revision, told apart
     * only by its TYPE id.
     */
    public record ImportLegacyPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<ImportLegacyPersonalityPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "import_legacy_personality"));
        public static final StreamCodec<FriendlyByteBuf, ImportLegacyPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(ImportLegacyPersonalityPayload::write, ImportLegacyPersonalityPayload::new);

        public ImportLegacyPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public ImportLegacyPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readVarLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same layout as the import message; only the TYPE id differs.
     */
    public record DismissLegacyPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<DismissLegacyPersonalityPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "dismiss_legacy_personality"));
        public static final StreamCodec<FriendlyByteBuf, DismissLegacyPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(DismissLegacyPersonalityPayload::write, DismissLegacyPersonalityPayload::new);

        public DismissLegacyPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public DismissLegacyPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readVarLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Reply naming the mind, whether the operation succeeded, and a reason code of up to
     * MAX_REASON characters.
     */
    public record MindPersonalityResultPayload(String mindUuid, boolean success, String reasonCode) implements CustomPacketPayload {
        public static final Type<MindPersonalityResultPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_personality_result"));
        public static final StreamCodec<FriendlyByteBuf, MindPersonalityResultPayload> STREAM_CODEC =
                CustomPacketPayload.codec(MindPersonalityResultPayload::write, MindPersonalityResultPayload::new);

        /**
         * Null reasonCode becomes "", so a success with no reason still encodes.
         */
        public MindPersonalityResultPayload {
            mindUuid = safe(mindUuid);
            reasonCode = safe(reasonCode);
        }

        public MindPersonalityResultPayload(FriendlyByteBuf buf) {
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
     * Returns null for a null snapshot. A null mindId becomes "", and replyColor is sent as its
     * enum name or "". snapshot.profile() is used without a null check, so it must be non-null.
     * The seven scores are taken from the profile, not the snapshot.
     */
    public static SyncMindPersonalityPayload fromSnapshot(MindPersonalitySnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        MindPersonalityProfile profile = snapshot.profile();
        return new SyncMindPersonalityPayload(
                snapshot.mindId() == null ? "" : snapshot.mindId().toString(),
                snapshot.mindName(),
                snapshot.shortId(),
                snapshot.archived(),
                snapshot.active(),
                snapshot.editable(),
                snapshot.bodyStage(),
                snapshot.humanForm(),
                snapshot.affection(),
                snapshot.affectionStage(),
                profile.yandere(),
                profile.tsundere(),
                profile.aloof(),
                profile.gentle(),
                profile.sharpTongue(),
                profile.dominant(),
                profile.fungalTone(),
                snapshot.styleTraits(),
                snapshot.advancedScript(),
                snapshot.replyColor() == null ? "" : snapshot.replyColor().name(),
                snapshot.legacyImportState(),
                snapshot.legacyImportAvailable(),
                snapshot.revision()
        );
    }

    /**
     * The count is checked against 0..MAX_STYLE_TRAITS before the list is allocated, so a count of
     * 7 or a negative value throws DecoderException without reading any further. Each trait is a
     * name of up to MAX_STYLE_NAME characters followed by a VarInt strength. The result is
     * immutable.
     */
    private static List<MindPersonalityStyleTrait> readStyleTraits(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_STYLE_TRAITS) {
            throw new DecoderException("Invalid personality style trait count: " + count);
        }
        List<MindPersonalityStyleTrait> traits = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            traits.add(new MindPersonalityStyleTrait(buf.readUtf(MAX_STYLE_NAME), buf.readVarInt()));
        }
        return List.copyOf(traits);
    }

    /**
     * A null list is written as a count of 0. The size check throws before anything is written.
     * The per-trait null check runs inside the loop, after the count and any earlier traits are
     * already in the buffer.
     */
    private static void writeStyleTraits(FriendlyByteBuf buf, List<MindPersonalityStyleTrait> styleTraits) {
        List<MindPersonalityStyleTrait> traits = styleTraits == null ? List.of() : styleTraits;
        if (traits.size() > MAX_STYLE_TRAITS) {
            throw new IllegalArgumentException("Too many personality style traits: " + traits.size());
        }
        buf.writeVarInt(traits.size());
        for (MindPersonalityStyleTrait trait : traits) {
            if (trait == null || trait.name() == null) {
                throw new IllegalArgumentException("Personality style trait and name must be non-null");
            }
            buf.writeUtf(trait.name(), MAX_STYLE_NAME);
            buf.writeVarInt(trait.strength());
        }
    }

    /**
     * The state travels as its enum constant name. An unknown name makes valueOf throw
     * IllegalArgumentException, which is caught here so it decodes as NOT_DECIDED instead of
     * failing the whole message.
     */
    private static LegacyPersonalityImportState readLegacyImportState(FriendlyByteBuf buf) {
        String raw = buf.readUtf(MAX_STAGE);
        try {
            return LegacyPersonalityImportState.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return LegacyPersonalityImportState.NOT_DECIDED;
        }
    }

    /**
     * Null is sent as NOT_DECIDED, so the reader always receives a valid constant name.
     */
    private static void writeLegacyImportState(FriendlyByteBuf buf, LegacyPersonalityImportState state) {
        LegacyPersonalityImportState safeState = state == null ? LegacyPersonalityImportState.NOT_DECIDED : state;
        buf.writeUtf(safeState.name(), MAX_STAGE);
    }

    /**
     * Used by every compact constructor so string fields are never null when written.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
