/*
 * Lets a player browse the client's list of minds, bind editing to one exact mind UUID, and edit
 * that mind's personality. The base page holds seven 0–100 axis sliders and a reply color; the
 * custom page holds style traits and an advanced script. commitCandidateMind resets the controls,
 * applies any cached snapshot and asks the server for the record. tick then consumes server
 * results and new snapshots, and applySnapshot makes the snapshot the authoritative baseline.
 * Save, reset, import and dismiss send payloads that carry expectedRevision and enter SAVING. A
 * State field, recomputed by updateButtonState after every change and every tick, decides which
 * widgets are shown and usable, and isDirty guards local edits from being overwritten.
 */
package com.sx.sporeaimod;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 心智人格剧本编辑界面。
 *
 * <p>浏览候选心智不会改变编辑目标；只有显式“选择此心智”（或确认切换）才会把目标绑定到精确 MindId。</p>
 */
public final class MindPersonalityScreen extends MindResponsiveFormScreen {
    /**
     * Strength given to each newly added style trait, whether preset or custom, until the user
     * drags its slider.
     */
    private static final int DEFAULT_STYLE_STRENGTH = 70;

    /**
     * Mind that every request and save is bound to. Empty means no target, and only
     * commitCandidateMind assigns it.
     */
    private String targetMindUuid = "";
    /**
     * Mind the user asked to switch to while edits were unsaved. It is held only while waiting in
     * DIRTY_CONFIRM.
     */
    private String pendingTargetMindUuid = "";
    /**
     * Set by saveAndSwitch. handleServerResult commits this mind after a successful result, and
     * every failure path clears it so the switch is abandoned.
     */
    private String switchAfterSaveUuid = "";
    /**
     * Browsing position in SporeaiClient.ClientData.minds, with -1 meaning no candidate. Moving it
     * never changes targetMindUuid.
     */
    private int candidateMindIndex = -1;
    private State state = State.NO_TARGET;
    private Page page = Page.BASE;
    private int presetIndex = 0;
    /**
     * Last server snapshot accepted for the target. isDirty compares against it, and
     * restoreAuthoritativeValues copies it back into the controls.
     */
    private MindPersonalityPayloads.SyncMindPersonalityPayload authoritativeSnapshot;
    /**
     * Compared by reference in tick to notice a snapshot object not yet applied. Both snapshot
     * fields are nulled on every target switch.
     */
    private MindPersonalityPayloads.SyncMindPersonalityPayload observedSnapshot;
    /**
     * Revision of the authoritative snapshot. Every write carries it so the server can answer
     * STALE_REVISION instead of overwriting a newer version.
     */
    private long expectedRevision = 0L;
    private String statusMessage = "先浏览并显式选择一个心智；浏览本身不会改变当前对话心智。";

    private PersonalityButton candidateButton;
    private PersonalityButton selectButton;
    private PersonalityButton pageButton;
    private IntSlider yandereSlider;
    private IntSlider tsundereSlider;
    private IntSlider aloofSlider;
    private IntSlider gentleSlider;
    private IntSlider sharpTongueSlider;
    private IntSlider dominantSlider;
    private IntSlider fungalToneSlider;
    private PersonalityButton replyColorButton;
    private int replyColorIndex;
    private PersonalityButton presetButton;
    private PersonalityButton addPresetButton;
    private EditBox customStyleEdit;
    private PersonalityButton addCustomButton;
    /**
     * Parallel to the strength sliders and remove buttons below. A blank name marks an unused row,
     * and isBlank checks on it decide which rows exist.
     */
    private final String[] styleNames = new String[MindPersonalityCustomizationRules.MAX_STYLE_TRAITS];
    private final IntSlider[] styleStrengthSliders = new IntSlider[MindPersonalityCustomizationRules.MAX_STYLE_TRAITS];
    private final PersonalityButton[] styleRemoveButtons = new PersonalityButton[MindPersonalityCustomizationRules.MAX_STYLE_TRAITS];
    private EditBox advancedScriptEdit;
    private PersonalityButton importLegacyButton;
    private PersonalityButton dismissLegacyButton;
    private PersonalityButton saveButton;
    private PersonalityButton resetButton;
    private PersonalityButton backButton;
    private PersonalityButton saveSwitchButton;
    private PersonalityButton discardSwitchButton;
    private PersonalityButton cancelSwitchButton;

    /**
     * Filling with empty strings lets every later isBlank check run before any snapshot or control
     * exists.
     */
    public MindPersonalityScreen() {
        super(Component.literal("心智人格剧本"));
        Arrays.fill(styleNames, "");
    }

    @Override
    protected int formWidth() {
        return 476;
    }

    @Override
    protected int formHeight() {
        return 422;
    }

    /**
     * Base-page and custom-page widgets occupy the same rows, and the switch-confirm buttons sit
     * on the save row. updateButtonState shows only one set at a time.
     */
    @Override
    protected void initForm() {
        // Same left and top formula as renderForm, so the drawn panel and the widgets line up. For
        // a 400-high window, top is max(4, 200 - 203) = 4.
        int left = this.width / 2 - 230;
        int top = Math.max(4, this.height / 2 - 203);

        candidateButton = addRenderableWidget(new PersonalityButton(left + 22, top + 36,
                312, 22, Component.literal("候选心智：无"), () -> browseCandidate(1), false));
        selectButton = addRenderableWidget(new PersonalityButton(left + 344, top + 36,
                94, 22, Component.literal("选择此心智"), this::selectCandidateMind, true));

        pageButton = addRenderableWidget(new PersonalityButton(left + 22, top + 136,
                416, 20, Component.literal("页面：基础七轴"), this::togglePage, false));

        // These starting values are replaced right away by applyProfileToControls with the
        // canonical default.
        yandereSlider = addRenderableWidget(new IntSlider(left + 22, top + 162, 200, 20,
                "病娇", 0, 100, 85, this::onLocalAxisChanged));
        tsundereSlider = addRenderableWidget(new IntSlider(left + 238, top + 162, 200, 20,
                "傲娇", 0, 100, 35, this::onLocalAxisChanged));
        aloofSlider = addRenderableWidget(new IntSlider(left + 22, top + 188, 200, 20,
                "高冷", 0, 100, 15, this::onLocalAxisChanged));
        gentleSlider = addRenderableWidget(new IntSlider(left + 238, top + 188, 200, 20,
                "温柔", 0, 100, 40, this::onLocalAxisChanged));
        sharpTongueSlider = addRenderableWidget(new IntSlider(left + 22, top + 214, 200, 20,
                "毒舌", 0, 100, 25, this::onLocalAxisChanged));
        dominantSlider = addRenderableWidget(new IntSlider(left + 238, top + 214, 200, 20,
                "强势", 0, 100, 20, this::onLocalAxisChanged));
        fungalToneSlider = addRenderableWidget(new IntSlider(left + 22, top + 240, 200, 20,
                "真菌语调", 0, 100, 60, this::onLocalAxisChanged));
        replyColorButton = addRenderableWidget(new PersonalityButton(left + 238, top + 240,
                200, 20, Component.literal("回复颜色：跟随全局默认"), this::cycleReplyColor, false));

        // Shares its row with the yandere slider. It is visible only on the CUSTOM page, while the
        // axis sliders are visible only on BASE.
        presetButton = addRenderableWidget(new PersonalityButton(left + 22, top + 162, 130, 20,
                Component.literal("预设：" + STYLE_PRESETS.get(0)), this::cyclePreset, false));
        addPresetButton = addRenderableWidget(new PersonalityButton(left + 158, top + 162,
                78, 20, Component.literal("加入预设"), this::addSelectedPreset, true));
        customStyleEdit = addRenderableWidget(new EditBox(this.font, left + 246, top + 162,
                120, 20, Component.literal("自定义风格短词")));
        customStyleEdit.setMaxLength(16);
        addCustomButton = addRenderableWidget(new PersonalityButton(left + 372, top + 162,
                66, 20, Component.literal("加入"), this::addCustomStyle, true));
        // One strength slider and one remove button per trait slot, 19 px apart, so slot 2 sits at
        // top + 228. Each lambda captures its own index copy, so every row acts on its own slot.
        for (int i = 0; i < MindPersonalityCustomizationRules.MAX_STYLE_TRAITS; i++) {
            final int index = i;
            int rowY = top + 190 + i * 19;
            styleStrengthSliders[i] = addRenderableWidget(new IntSlider(left + 22, rowY, 340, 17,
                    "风格", 0, 100, 0, () -> onStyleStrengthChanged(index)));
            styleRemoveButtons[i] = addRenderableWidget(new PersonalityButton(left + 370, rowY,
                    68, 17, Component.literal("移除"), () -> removeStyle(index), false));
        }
        advancedScriptEdit = addRenderableWidget(new EditBox(this.font, left + 22, top + 312,
                416, 20, Component.literal("高级人格描述")));
        advancedScriptEdit.setMaxLength(320);
        importLegacyButton = addRenderableWidget(new PersonalityButton(left + 22, top + 338,
                200, 20, Component.literal("导入旧 Personality 模板"), this::importLegacyPersonality, true));
        dismissLegacyButton = addRenderableWidget(new PersonalityButton(left + 238, top + 338,
                200, 20, Component.literal("不再提示旧模板"), this::dismissLegacyPersonality, false));

        saveButton = addRenderableWidget(new PersonalityButton(left + 22, top + 374,
                150, 22, Component.literal("保存完整人格"), this::savePersonality, true));
        resetButton = addRenderableWidget(new PersonalityButton(left + 180, top + 374,
                110, 22, Component.literal("恢复默认"), this::resetPersonality, false));
        backButton = addRenderableWidget(new PersonalityButton(left + 298, top + 374,
                140, 22, Component.literal("返回监控"), this::onClose, false));

        // Drawn over the save, reset and back buttons. Visibility is swapped in updateButtonState
        // while DIRTY_CONFIRM lasts.
        saveSwitchButton = addRenderableWidget(new PersonalityButton(left + 22, top + 374,
                128, 22, Component.literal("保存并切换"), this::saveAndSwitch, true));
        discardSwitchButton = addRenderableWidget(new PersonalityButton(left + 158, top + 374,
                170, 22, Component.literal("放弃修改并切换"), this::discardAndSwitch, false));
        cancelSwitchButton = addRenderableWidget(new PersonalityButton(left + 336, top + 374,
                102, 22, Component.literal("取消"), this::cancelTargetSwitch, false));

        // Controls start at defaults. restoreAuthoritativeValues then puts server values back only
        // when this screen already holds a snapshot; otherwise it returns without changes.
        refreshCandidateIndex();
        applyProfileToControls(MindPersonalityProfile.canonicalDefault());
        applyCustomizationToControls(java.util.List.of(), "");
        restoreAuthoritativeValues();
        // Asks the server for the mind list. Browsing reads candidates from
        // SporeaiClient.ClientData.minds.
        PacketDistributor.sendToServer(new Sporeai.RequestMindListPayload());
        updateButtonState();
    }

    /**
     * The pending result is handled first and then cleared, so each result is acted on once. A
     * success without a switch leaves SAVING, which lets the following snapshot through the guard
     * below.
     */
    @Override
    public void tick() {
        refreshCandidateIndex();
        if (!targetMindUuid.isBlank()) {
            MindPersonalityPayloads.MindPersonalityResultPayload result =
                    SporeaiClient.ClientData.mindPersonalityResult(targetMindUuid);
            if (result != null) {
                handleServerResult(result);
                SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
            }
            MindPersonalityPayloads.SyncMindPersonalityPayload snapshot =
                    SporeaiClient.ClientData.mindPersonality(targetMindUuid);
            // A new snapshot is applied only when no switch confirmation is open and there are no
            // unsaved editable changes. This way server pushes never erase local edits, while
            // LOADING, SAVING, STALE and ERROR states accept it.
            if (snapshot != null && snapshot != observedSnapshot && state != State.DIRTY_CONFIRM
                    && !(state == State.READY_EDITABLE && isDirty())) {
                applySnapshot(snapshot);
            }
        }
        updateButtonState();
    }

    private void togglePage() {
        // The page button is hidden during confirmation, so page toggling is refused there as
        // well.
        if (state == State.DIRTY_CONFIRM) return;
        page = page == Page.BASE ? Page.CUSTOM : Page.BASE;
        updateButtonState();
    }

    /**
     * delta is 1 from the candidate button. The first press from -1 selects 0; after that the
     * index wraps, so with 3 minds index 2 + 1 gives 0.
     */
    private void browseCandidate(int delta) {
        if (state == State.DIRTY_CONFIRM) return;
        List<Sporeai.MindListEntry> candidates = SporeaiClient.ClientData.minds;
        if (candidates.isEmpty()) {
            candidateMindIndex = -1;
            updateButtonState();
            return;
        }
        if (candidateMindIndex < 0) {
            candidateMindIndex = 0;
        } else {
            candidateMindIndex = Math.floorMod(candidateMindIndex + delta, candidates.size());
        }
        updateButtonState();
    }

    /**
     * Does nothing for no candidate, a blank UUID or the current target. With unsaved edits it
     * parks the choice in DIRTY_CONFIRM instead of switching.
     */
    private void selectCandidateMind() {
        Sporeai.MindListEntry candidate = candidateMind();
        if (candidate == null) return;
        String nextUuid = candidate.mindUuid();
        if (nextUuid == null || nextUuid.isBlank() || nextUuid.equals(targetMindUuid)) return;
        if (!targetMindUuid.isBlank() && isDirty()) {
            pendingTargetMindUuid = nextUuid;
            state = State.DIRTY_CONFIRM;
            statusMessage = "当前人格有未保存修改；请选择保存、放弃或取消切换。";
            updateButtonState();
            return;
        }
        commitCandidateMind(nextUuid);
    }

    /**
     * Resets every field and control to defaults in LOADING before anything arrives, so values of
     * the previous mind can never be shown or saved under the new UUID.
     */
    private void commitCandidateMind(String nextUuid) {
        if (nextUuid == null || nextUuid.isBlank()) return;
        targetMindUuid = nextUuid;
        pendingTargetMindUuid = "";
        switchAfterSaveUuid = "";
        state = State.LOADING;
        statusMessage = "正在读取此 MindId 的服务端人格剧本…";
        authoritativeSnapshot = null;
        observedSnapshot = null;
        expectedRevision = 0L;
        applyProfileToControls(MindPersonalityProfile.canonicalDefault());
        applyCustomizationToControls(java.util.List.of(), "");
        // Drops any result left for this mind so tick does not read an old reply as a fresh one.
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);

        MindPersonalityPayloads.SyncMindPersonalityPayload cached =
                SporeaiClient.ClientData.mindPersonality(targetMindUuid);
        // A cached snapshot can make the screen ready at once, but a fresh copy is still requested
        // from the server.
        if (cached != null) applySnapshot(cached);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.RequestMindPersonalityPayload(targetMindUuid));
        updateButtonState();
    }

    /**
     * Snapshots for any mind other than the current target are ignored. The snapshot's revision
     * becomes the one sent with the next write.
     */
    private void applySnapshot(MindPersonalityPayloads.SyncMindPersonalityPayload snapshot) {
        if (snapshot == null || targetMindUuid.isBlank() || !targetMindUuid.equals(snapshot.mindUuid())) {
            return;
        }
        observedSnapshot = snapshot;
        authoritativeSnapshot = snapshot;
        expectedRevision = snapshot.revision();
        yandereSlider.setIntValue(snapshot.yandere());
        tsundereSlider.setIntValue(snapshot.tsundere());
        aloofSlider.setIntValue(snapshot.aloof());
        gentleSlider.setIntValue(snapshot.gentle());
        sharpTongueSlider.setIntValue(snapshot.sharpTongue());
        dominantSlider.setIntValue(snapshot.dominant());
        fungalToneSlider.setIntValue(snapshot.fungalTone());
        setReplyColor(snapshot.replyColor());
        applyCustomizationToControls(snapshot.styleTraits(), snapshot.advancedScript());
        // Clears any parked switch target, since the screen is no longer waiting on a confirmation
        // for it.
        pendingTargetMindUuid = "";
        // An archived mind is read-only even when editable is true; the archived message takes
        // priority.
        if (snapshot.archived() || !snapshot.editable()) {
            state = State.READY_READ_ONLY;
            statusMessage = snapshot.archived()
                    ? "该心智已归档；人格剧本仅可查看。"
                    : "当前账号只有此心智人格剧本的查看权限。";
        } else {
            state = State.READY_EDITABLE;
            statusMessage = "已同步服务端版本；七轴、自定义风格与高级描述可作为一次完整修改保存。";
        }
        updateButtonState();
    }

    /**
     * Validates traits and script locally first. On failure it clears switchAfterSaveUuid, so a
     * save-and-switch stops here, and the state stays READY_EDITABLE.
     */
    private void savePersonality() {
        if (targetMindUuid.isBlank() || state != State.READY_EDITABLE) return;
        MindPersonalityCustomizationRules.Validation validation = MindPersonalityCustomizationRules.validate(
                currentStyleTraits(), advancedScriptEdit.getValue());
        if (!validation.valid()) {
            switchAfterSaveUuid = "";
            statusMessage = validationMessage(validation.error());
            updateButtonState();
            return;
        }
        state = State.SAVING;
        statusMessage = "正在保存完整人格…";
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
        // Sends the validated trait list and script from the Validation rather than the raw
        // control values. An empty reply-color name stands for following the global default.
        PacketDistributor.sendToServer(new MindPersonalityPayloads.SetMindPersonalityPayload(
                targetMindUuid,
                yandereSlider.intValue(),
                tsundereSlider.intValue(),
                aloofSlider.intValue(),
                gentleSlider.intValue(),
                sharpTongueSlider.intValue(),
                dominantSlider.intValue(),
                fungalToneSlider.intValue(),
                validation.styleTraits(),
                validation.advancedScript(),
                currentReplyColor() == null ? "" : currentReplyColor().name(),
                expectedRevision));
        updateButtonState();
    }

    /**
     * Local controls are left as they are; defaults arrive only through the server's result and
     * snapshot.
     */
    private void resetPersonality() {
        if (targetMindUuid.isBlank() || state != State.READY_EDITABLE) return;
        state = State.SAVING;
        statusMessage = "正在请求恢复服务端默认人格剧本…";
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.ResetMindPersonalityPayload(
                targetMindUuid, expectedRevision));
        updateButtonState();
    }

    /**
     * Allowed only with no unsaved edits and a snapshot that offers legacy import. These are the
     * same conditions that migrationReady uses to enable the button.
     */
    private void importLegacyPersonality() {
        if (targetMindUuid.isBlank() || state != State.READY_EDITABLE || isDirty()
                || authoritativeSnapshot == null || !authoritativeSnapshot.legacyImportAvailable()) return;
        state = State.SAVING;
        statusMessage = "正在请求服务端安全导入旧 Personality 模板…";
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.ImportLegacyPersonalityPayload(
                targetMindUuid, expectedRevision));
        updateButtonState();
    }

    /**
     * Guarded exactly like importLegacyPersonality. It sends a separate dismiss payload carrying
     * the current revision.
     */
    private void dismissLegacyPersonality() {
        if (targetMindUuid.isBlank() || state != State.READY_EDITABLE || isDirty()
                || authoritativeSnapshot == null || !authoritativeSnapshot.legacyImportAvailable()) return;
        state = State.SAVING;
        statusMessage = "正在记录：不再为此 MindId 提示旧 Personality 模板…";
        SporeaiClient.ClientData.clearMindPersonalityResult(targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.DismissLegacyPersonalityPayload(
                targetMindUuid, expectedRevision));
        updateButtonState();
    }

    /**
     * restoreReadyState must run before savePersonality, which returns early unless the state is
     * READY_EDITABLE. The switch itself happens later, in handleServerResult.
     */
    private void saveAndSwitch() {
        if (state != State.DIRTY_CONFIRM || pendingTargetMindUuid.isBlank()) return;
        switchAfterSaveUuid = pendingTargetMindUuid;
        pendingTargetMindUuid = "";
        restoreReadyState();
        savePersonality();
    }

    /**
     * commitCandidateMind resets the controls to defaults, which is what drops the unsaved edits.
     */
    private void discardAndSwitch() {
        if (state != State.DIRTY_CONFIRM || pendingTargetMindUuid.isBlank()) return;
        String next = pendingTargetMindUuid;
        pendingTargetMindUuid = "";
        switchAfterSaveUuid = "";
        commitCandidateMind(next);
    }

    /**
     * Only leaves the confirmation; the slider and text values are untouched, so the edits
     * survive.
     */
    private void cancelTargetSwitch() {
        if (state != State.DIRTY_CONFIRM) return;
        pendingTargetMindUuid = "";
        switchAfterSaveUuid = "";
        restoreReadyState();
        statusMessage = "已取消切换；当前未保存修改仍保留。";
        updateButtonState();
    }

    /**
     * On success with a queued switch, the new mind is committed at once without waiting for the
     * saved snapshot. Otherwise the state stays SAVING until tick applies the next snapshot.
     */
    private void handleServerResult(MindPersonalityPayloads.MindPersonalityResultPayload result) {
        if (result == null || targetMindUuid.isBlank() || !targetMindUuid.equals(result.mindUuid())) return;
        if (result.success()) {
            if (!switchAfterSaveUuid.isBlank()) {
                String next = switchAfterSaveUuid;
                switchAfterSaveUuid = "";
                commitCandidateMind(next);
                return;
            }
            state = State.SAVING;
            statusMessage = "服务端已接受，正在等待权威快照…";
            return;
        }

        // Local edits are replaced by the last authoritative values and a fresh copy is requested.
        // This way nothing built on the old revision is resent.
        if ("STALE_REVISION".equals(result.reasonCode())) {
            switchAfterSaveUuid = "";
            pendingTargetMindUuid = "";
            restoreAuthoritativeValues();
            state = State.STALE;
            statusMessage = "人格剧本版本已变化，正在重新读取；不会覆盖更新版本。";
            PacketDistributor.sendToServer(new MindPersonalityPayloads.RequestMindPersonalityPayload(targetMindUuid));
            return;
        }
        // Permission or archive changes alter editable and archived, so the record is reloaded in
        // LOADING and applySnapshot picks read-only or editable again.
        if ("NO_PERMISSION".equals(result.reasonCode()) || "ARCHIVED_MIND".equals(result.reasonCode())) {
            switchAfterSaveUuid = "";
            pendingTargetMindUuid = "";
            restoreAuthoritativeValues();
            state = State.LOADING;
            statusMessage = "服务端权限或生命周期状态已变化，正在重新读取…";
            PacketDistributor.sendToServer(new MindPersonalityPayloads.RequestMindPersonalityPayload(targetMindUuid));
            return;
        }

        // Any other failure reverts the controls and stays in ERROR until a later snapshot for
        // this mind is applied by tick.
        switchAfterSaveUuid = "";
        pendingTargetMindUuid = "";
        restoreAuthoritativeValues();
        state = State.ERROR;
        statusMessage = switch (result.reasonCode()) {
            case "MIND_NOT_FOUND" -> "该心智已不存在或不可见。";
            case "INVALID_REQUEST" -> "服务端拒绝了无效的人格剧本请求。";
            case "INVALID_STYLE_TRAIT" -> "服务端拒绝了不安全的风格短词。";
            case "TOO_MANY_STYLE_TRAITS" -> "最多只能保存 6 条自定义风格。";
            case "DUPLICATE_STYLE_TRAIT" -> "自定义风格不能重名。";
            case "INVALID_ADVANCED_SCRIPT" -> "高级描述包含不允许的格式或超过 160 字。";
            default -> "保存失败：" + result.reasonCode();
        };
    }

    /**
     * Derives the state from the snapshot's flags. With no snapshot the state is NO_TARGET even
     * when a target UUID is set.
     */
    private void restoreReadyState() {
        if (targetMindUuid.isBlank() || authoritativeSnapshot == null) {
            state = State.NO_TARGET;
        } else if (authoritativeSnapshot.archived() || !authoritativeSnapshot.editable()) {
            state = State.READY_READ_ONLY;
        } else {
            state = State.READY_EDITABLE;
        }
    }

    /**
     * Also resets expectedRevision, so the next write is based on the snapshot these values came
     * from.
     */
    private void restoreAuthoritativeValues() {
        if (authoritativeSnapshot == null) return;
        yandereSlider.setIntValue(authoritativeSnapshot.yandere());
        tsundereSlider.setIntValue(authoritativeSnapshot.tsundere());
        aloofSlider.setIntValue(authoritativeSnapshot.aloof());
        gentleSlider.setIntValue(authoritativeSnapshot.gentle());
        sharpTongueSlider.setIntValue(authoritativeSnapshot.sharpTongue());
        dominantSlider.setIntValue(authoritativeSnapshot.dominant());
        fungalToneSlider.setIntValue(authoritativeSnapshot.fungalTone());
        setReplyColor(authoritativeSnapshot.replyColor());
        applyCustomizationToControls(authoritativeSnapshot.styleTraits(), authoritativeSnapshot.advancedScript());
        expectedRevision = authoritativeSnapshot.revision();
    }

    /**
     * Returns false before any snapshot or before the controls exist, so LOADING never counts as
     * dirty. Traits compare as ordered lists, so the same traits in another order count as a
     * change.
     */
    private boolean isDirty() {
        if (authoritativeSnapshot == null || yandereSlider == null || advancedScriptEdit == null) return false;
        java.util.List<MindPersonalityStyleTrait> localTraits = currentStyleTraits();
        String localScript = advancedScriptEdit.getValue();
        return yandereSlider.intValue() != authoritativeSnapshot.yandere()
                || tsundereSlider.intValue() != authoritativeSnapshot.tsundere()
                || aloofSlider.intValue() != authoritativeSnapshot.aloof()
                || gentleSlider.intValue() != authoritativeSnapshot.gentle()
                || sharpTongueSlider.intValue() != authoritativeSnapshot.sharpTongue()
                || dominantSlider.intValue() != authoritativeSnapshot.dominant()
                || fungalToneSlider.intValue() != authoritativeSnapshot.fungalTone()
                || currentReplyColor() != MindReplyColorRules.parseOverride(authoritativeSnapshot.replyColor())
                || !localTraits.equals(authoritativeSnapshot.styleTraits())
                || !localScript.equals(authoritativeSnapshot.advancedScript());
    }

    private void onLocalAxisChanged() {
        markLocalChanged();
    }

    private void cycleReplyColor() {
        if (state != State.READY_EDITABLE) return;
        // Index range is 0 to colors, wrapping back. With 4 colors, index 4 + 1 becomes 0, the
        // global default.
        int colors = HiveConfig.MindReplyColor.values().length;
        // 索引 0 表示跟随全局默认，其余依次对应各颜色
        replyColorIndex = Math.floorMod(replyColorIndex + 1, colors + 1);
        updateReplyColorLabel();
        markLocalChanged();
    }

    private HiveConfig.MindReplyColor currentReplyColor() {
        if (replyColorIndex == 0) return null;
        // Index 1 maps to the enum's first constant, so the index is always ordinal + 1.
        return HiveConfig.MindReplyColor.values()[replyColorIndex - 1];
    }

    /**
     * Inverse of currentReplyColor. A raw value that parses to null selects index 0.
     */
    private void setReplyColor(String raw) {
        HiveConfig.MindReplyColor color = MindReplyColorRules.parseOverride(raw);
        replyColorIndex = color == null ? 0 : color.ordinal() + 1;
        updateReplyColorLabel();
    }

    private void updateReplyColorLabel() {
        if (replyColorButton == null) return;
        HiveConfig.MindReplyColor color = currentReplyColor();
        replyColorButton.setMessage(Component.literal("回复颜色："
                + (color == null ? "跟随全局默认" : color.name())));
    }

    /**
     * Reached only from a user drag through IntSlider.applyValue, because setIntValue never calls
     * onChanged. Rows without a name are ignored.
     */
    private void onStyleStrengthChanged(int index) {
        if (index < 0 || index >= styleNames.length || styleNames[index].isBlank()) return;
        markLocalChanged();
    }

    /**
     * The message is rewritten only in READY_EDITABLE, so messages for loading, error or
     * confirmation remain visible.
     */
    private void markLocalChanged() {
        if (state == State.READY_EDITABLE) {
            statusMessage = isDirty()
                    ? "有未保存修改。"
                    : "当前值与服务端一致。";
        }
        updateButtonState();
    }

    /**
     * Only moves through the list and relabels the button. It is allowed even when read-only,
     * because presetButton.active follows visibility alone.
     */
    private void cyclePreset() {
        if (STYLE_PRESETS.isEmpty()) return;
        presetIndex = Math.floorMod(presetIndex + 1, STYLE_PRESETS.size());
        if (presetButton != null) {
            presetButton.setMessage(Component.literal("预设：" + STYLE_PRESETS.get(presetIndex)));
        }
    }

    private void addSelectedPreset() {
        if (STYLE_PRESETS.isEmpty()) return;
        addStyle(STYLE_PRESETS.get(presetIndex));
    }

    private void addCustomStyle() {
        if (customStyleEdit == null) return;
        // The text is cleared only on success, so a rejected entry can be corrected in place.
        String value = customStyleEdit.getValue();
        if (addStyle(value)) {
            customStyleEdit.setValue("");
        }
    }

    /**
     * Validates the whole list with the new trait added and an empty script, so only trait rules
     * decide. On success the rows are redrawn from the validated list.
     */
    private boolean addStyle(String raw) {
        if (state != State.READY_EDITABLE) return false;
        String name = MindPersonalityCustomizationRules.normalizeStyleName(raw);
        java.util.List<MindPersonalityStyleTrait> next = new java.util.ArrayList<>(currentStyleTraits());
        next.add(new MindPersonalityStyleTrait(name, DEFAULT_STYLE_STRENGTH));
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(next, "");
        if (!validation.valid()) {
            statusMessage = validationMessage(validation.error());
            updateButtonState();
            return false;
        }
        applyStyleTraitsToControls(validation.styleTraits());
        markLocalChanged();
        return true;
    }

    /**
     * Shifts later rows up one slot with their strengths. With names A, B, C, removing index 1
     * leaves A, C, and C keeps its strength in row 1.
     */
    private void removeStyle(int index) {
        if (state != State.READY_EDITABLE || index < 0 || index >= styleNames.length) return;
        // 后续行依次上移，最后一行清空
        for (int i = index; i < styleNames.length - 1; i++) {
            styleNames[i] = styleNames[i + 1];
            int strength = styleStrengthSliders[i + 1] == null ? 0 : styleStrengthSliders[i + 1].intValue();
            if (styleStrengthSliders[i] != null) {
                styleStrengthSliders[i].setLabel(styleNames[i].isBlank() ? "风格" : styleNames[i]);
                styleStrengthSliders[i].setIntValue(strength);
            }
        }
        int last = styleNames.length - 1;
        styleNames[last] = "";
        if (styleStrengthSliders[last] != null) {
            styleStrengthSliders[last].setLabel("风格");
            styleStrengthSliders[last].setIntValue(0);
        }
        markLocalChanged();
    }

    /**
     * Blank rows are skipped, so the result holds only named traits, in row order, as an
     * unmodifiable copy.
     */
    private java.util.List<MindPersonalityStyleTrait> currentStyleTraits() {
        java.util.List<MindPersonalityStyleTrait> result = new java.util.ArrayList<>();
        for (int i = 0; i < styleNames.length; i++) {
            String name = styleNames[i] == null ? "" : styleNames[i];
            if (!name.isBlank() && styleStrengthSliders[i] != null) {
                result.add(new MindPersonalityStyleTrait(name, styleStrengthSliders[i].intValue()));
            }
        }
        return java.util.List.copyOf(result);
    }

    private void applyCustomizationToControls(java.util.List<MindPersonalityStyleTrait> traits, String script) {
        applyStyleTraitsToControls(traits);
        if (advancedScriptEdit != null) {
            advancedScriptEdit.setValue(script == null ? "" : script);
        }
    }

    /**
     * Every row is cleared first, so traits from a previous mind never linger. At most
     * MAX_STYLE_TRAITS entries are placed, and a null entry leaves its row blank.
     */
    private void applyStyleTraitsToControls(java.util.List<MindPersonalityStyleTrait> traits) {
        Arrays.fill(styleNames, "");
        for (int i = 0; i < styleStrengthSliders.length; i++) {
            if (styleStrengthSliders[i] != null) {
                styleStrengthSliders[i].setLabel("风格");
                styleStrengthSliders[i].setIntValue(0);
            }
        }
        if (traits == null) return;
        // If the server list is longer than the row count, entries past the last row are not
        // shown.
        int count = Math.min(MindPersonalityCustomizationRules.MAX_STYLE_TRAITS, traits.size());
        for (int i = 0; i < count; i++) {
            MindPersonalityStyleTrait trait = traits.get(i);
            if (trait == null) continue;
            String name = MindPersonalityCustomizationRules.normalizeStyleName(trait.name());
            styleNames[i] = name;
            if (styleStrengthSliders[i] != null) {
                styleStrengthSliders[i].setLabel(name.isBlank() ? "风格" : name);
                styleStrengthSliders[i].setIntValue(trait.strength());
            }
        }
    }

    /**
     * The switch covers every Error constant, so each validation outcome has a message.
     */
    private String validationMessage(MindPersonalityCustomizationRules.Error error) {
        return switch (error) {
            case NONE -> "当前自定义内容有效。";
            case INVALID_STYLE_TRAIT -> "风格短词需为 1～8 个安全文字字符。";
            case TOO_MANY_STYLE_TRAITS -> "最多只能添加 6 条风格。";
            case DUPLICATE_STYLE_TRAIT -> "同名风格只能出现一次。";
            case INVALID_ADVANCED_SCRIPT -> "高级描述需为单行安全文本且最多 160 字。";
        };
    }

    /**
     * Before the sliders exist this returns the canonical default, so descriptions can be built at
     * any time.
     */
    private MindPersonalityProfile currentProfile() {
        if (yandereSlider == null) return MindPersonalityProfile.canonicalDefault();
        return new MindPersonalityProfile(
                yandereSlider.intValue(), tsundereSlider.intValue(), aloofSlider.intValue(),
                gentleSlider.intValue(), sharpTongueSlider.intValue(), dominantSlider.intValue(),
                fungalToneSlider.intValue());
    }

    private void applyProfileToControls(MindPersonalityProfile profile) {
        if (profile == null || yandereSlider == null) return;
        yandereSlider.setIntValue(profile.yandere());
        tsundereSlider.setIntValue(profile.tsundere());
        aloofSlider.setIntValue(profile.aloof());
        gentleSlider.setIntValue(profile.gentle());
        sharpTongueSlider.setIntValue(profile.sharpTongue());
        dominantSlider.setIntValue(profile.dominant());
        fungalToneSlider.setIntValue(profile.fungalTone());
    }

    /**
     * Combines the local slider values with the server's affection stage, so the preview shows
     * unsaved edits.
     */
    private String previewSummary() {
        if (targetMindUuid.isBlank()) return "预览：请先显式选择一个心智。";
        if (authoritativeSnapshot == null) return "预览：正在等待服务端关系与形态信息…";
        return MindPersonalityPromptPolicy.previewSummary(
                currentProfile(), authoritativeSnapshot.affectionStage(), formContext());
    }

    private MindPersonalityDescriptor.Description currentDescription() {
        String affectionStage = authoritativeSnapshot == null ? "" : authoritativeSnapshot.affectionStage();
        return MindPersonalityDescriptor.describe(
                currentProfile(), currentStyleTraits(), affectionStage, formContext());
    }

    /**
     * No snapshot or an archived mind gives BODY_UNAVAILABLE, and human form wins next. Otherwise
     * the body stage is upper-cased with Locale.ROOT and searched for substrings, so "Dormant"
     * gives BODY_UNAVAILABLE and anything else gives PROTO.
     */
    private MindPersonalityPromptPolicy.FormContext formContext() {
        if (authoritativeSnapshot == null || authoritativeSnapshot.archived()) {
            return MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        }
        if (authoritativeSnapshot.humanForm()) return MindPersonalityPromptPolicy.FormContext.MIND_GIRL;
        String body = authoritativeSnapshot.bodyStage().toUpperCase(java.util.Locale.ROOT);
        if (body.contains("DORMANT") || body.contains("DEAD") || body.contains("REMNANT")
                || body.contains("RECOVERY") || body.contains("UNLOADED")) {
            return MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        }
        return MindPersonalityPromptPolicy.FormContext.PROTO;
    }

    /**
     * First use starts at the monitor's viewed index clamped into range; with viewedMindIndex 5
     * and 3 minds that gives 2. A shrunken list clamps to the last entry.
     */
    private void refreshCandidateIndex() {
        List<Sporeai.MindListEntry> candidates = SporeaiClient.ClientData.minds;
        if (candidates.isEmpty()) {
            candidateMindIndex = -1;
        } else if (candidateMindIndex < 0) {
            candidateMindIndex = Math.min(Math.max(0, SporeaiClient.ClientData.viewedMindIndex),
                    candidates.size() - 1);
        } else if (candidateMindIndex >= candidates.size()) {
            candidateMindIndex = candidates.size() - 1;
        }
    }

    private Sporeai.MindListEntry candidateMind() {
        List<Sporeai.MindListEntry> candidates = SporeaiClient.ClientData.minds;
        if (candidateMindIndex < 0 || candidateMindIndex >= candidates.size()) return null;
        return candidates.get(candidateMindIndex);
    }

    /**
     * During DIRTY_CONFIRM every editing control is hidden and only the three confirm buttons
     * work. The candidate and select buttons stay visible but inactive.
     */
    private void updateButtonState() {
        Sporeai.MindListEntry candidate = candidateMind();
        boolean dirtySwitch = state == State.DIRTY_CONFIRM;
        boolean editable = state == State.READY_EDITABLE;
        boolean base = page == Page.BASE;
        boolean custom = page == Page.CUSTOM;

        if (candidateButton != null) {
            candidateButton.active = !dirtySwitch && !SporeaiClient.ClientData.minds.isEmpty();
            candidateButton.setMessage(Component.literal(candidateLabel(candidate)));
        }
        // A candidate that is already the target cannot be selected again.
        if (selectButton != null) {
            selectButton.active = !dirtySwitch && candidate != null && !candidate.mindUuid().isBlank()
                    && !candidate.mindUuid().equals(targetMindUuid);
        }
        if (pageButton != null) {
            pageButton.visible = !dirtySwitch;
            pageButton.active = !dirtySwitch;
            pageButton.setMessage(Component.literal(base ? "页面：基础七轴 → 自定义表达" : "页面：自定义表达 → 基础七轴"));
        }
        setAxisState(base && !dirtySwitch, editable && base && !dirtySwitch);
        setCustomState(custom && !dirtySwitch, editable && custom && !dirtySwitch);

        if (saveButton != null) {
            saveButton.visible = !dirtySwitch;
            // Save needs both an editable state and a real difference from the server snapshot.
            saveButton.active = editable && isDirty();
        }
        if (resetButton != null) {
            resetButton.visible = !dirtySwitch;
            resetButton.active = editable;
        }
        if (backButton != null) {
            backButton.visible = !dirtySwitch;
            backButton.active = !dirtySwitch;
        }

        if (saveSwitchButton != null) { saveSwitchButton.visible = dirtySwitch; saveSwitchButton.active = dirtySwitch; }
        if (discardSwitchButton != null) { discardSwitchButton.visible = dirtySwitch; discardSwitchButton.active = dirtySwitch; }
        if (cancelSwitchButton != null) { cancelSwitchButton.visible = dirtySwitch; cancelSwitchButton.active = dirtySwitch; }
    }

    /**
     * The first flag shows the seven sliders and the color button; the second lets them respond.
     */
    private void setAxisState(boolean visible, boolean active) {
        for (IntSlider slider : new IntSlider[] {
                yandereSlider, tsundereSlider, aloofSlider, gentleSlider,
                sharpTongueSlider, dominantSlider, fungalToneSlider }) {
            if (slider == null) continue;
            slider.visible = visible;
            slider.active = active;
        }
        if (replyColorButton != null) {
            replyColorButton.visible = visible;
            replyColorButton.active = active;
        }
    }

    /**
     * Preset cycling works whenever the page is visible, but adding, removing, typing and legacy
     * actions also need an editable state. Trait rows appear only when their slot has a name.
     */
    private void setCustomState(boolean visible, boolean editable) {
        if (presetButton != null) {
            presetButton.visible = visible;
            presetButton.active = visible;
        }
        if (addPresetButton != null) {
            addPresetButton.visible = visible;
            addPresetButton.active = visible && editable;
        }
        if (customStyleEdit != null) {
            customStyleEdit.visible = visible;
            customStyleEdit.setEditable(visible && editable);
        }
        if (addCustomButton != null) {
            addCustomButton.visible = visible;
            addCustomButton.active = visible && editable;
        }
        for (int i = 0; i < styleNames.length; i++) {
            boolean rowVisible = visible && styleNames[i] != null && !styleNames[i].isBlank();
            if (styleStrengthSliders[i] != null) {
                styleStrengthSliders[i].visible = rowVisible;
                styleStrengthSliders[i].active = rowVisible && editable;
            }
            if (styleRemoveButtons[i] != null) {
                styleRemoveButtons[i].visible = rowVisible;
                styleRemoveButtons[i].active = rowVisible && editable;
            }
        }
        if (advancedScriptEdit != null) {
            advancedScriptEdit.visible = visible;
            advancedScriptEdit.setEditable(visible && editable);
        }
        // Legacy buttons are shown on the custom page but become usable only with no unsaved edits
        // and a snapshot offering import.
        boolean migrationReady = visible && editable && authoritativeSnapshot != null
                && authoritativeSnapshot.legacyImportAvailable() && !isDirty();
        if (importLegacyButton != null) {
            importLegacyButton.visible = visible;
            importLegacyButton.active = migrationReady;
        }
        if (dismissLegacyButton != null) {
            dismissLegacyButton.visible = visible;
            dismissLegacyButton.active = migrationReady;
        }
    }

    /**
     * Falls back to the first 8 characters of the UUID when the entry has no short id. The label
     * also tells whether the candidate is already the target.
     */
    private String candidateLabel(Sporeai.MindListEntry candidate) {
        if (candidate == null) return "候选心智：无可用心智";
        String shortId = candidate.shortId().isBlank() ? shortUuid(candidate.mindUuid()) : candidate.shortId();
        String selected = candidate.mindUuid().equals(targetMindUuid) ? " · 已选择" : " · 点击此栏浏览";
        return "候选心智：" + candidate.name() + " #" + shortId + selected;
    }

    /**
     * Uses the snapshot's name when it has one; otherwise it shows a shortened UUID.
     */
    private String targetLabel() {
        if (targetMindUuid.isBlank()) return "未选择目标";
        if (authoritativeSnapshot != null && !authoritativeSnapshot.mindName().isBlank()) {
            return authoritativeSnapshot.mindName() + " #" + authoritativeSnapshot.shortId();
        }
        return "Mind #" + shortUuid(targetMindUuid);
    }

    /**
     * Returns at most 8 leading characters, with null giving an empty string.
     */
    private static String shortUuid(String uuid) {
        if (uuid == null) return "";
        return uuid.length() <= 8 ? uuid : uuid.substring(0, 8);
    }

    private String stateText() {
        return switch (state) {
            case NO_TARGET -> "未选择目标";
            case LOADING -> "读取中";
            case READY_READ_ONLY -> "只读";
            case READY_EDITABLE -> "可编辑";
            case SAVING -> "保存中";
            case STALE -> "版本已变化";
            case DIRTY_CONFIRM -> "等待切换确认";
            case ERROR -> "错误";
        };
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 不渲染原版背景。
    }

    /**
     * Uses the same left and top as initForm and draws a 460×406 panel. The shaded strip from top
     * + 60 to top + 132 holds the target, status and description lines.
     */
    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = this.width / 2 - 230;
        int top = Math.max(4, this.height / 2 - 203);
        int right = left + 460;
        int bottom = top + 406;

        graphics.fill(left, top, right, bottom, 0xE0141712);
        graphics.fill(left, top, right, top + 3, 0xFF8C3D2E);
        graphics.fill(left, bottom - 3, right, bottom, 0xFF4C542E);
        graphics.fill(left + 12, top + 60, right - 12, top + 132, 0xB625211A);

        graphics.drawCenteredString(font, title, this.width / 2, top + 9, 0xFFE7D8B8);
        graphics.drawCenteredString(font, Component.literal("候选浏览 ≠ 目标选择 ≠ ActiveMind；编辑永远绑定精确 MindId"), this.width / 2, top + 22, 0xFF9DA57A);

        graphics.drawString(font, Component.literal("编辑目标：" + targetLabel()), left + 22, top + 64, 0xFFD98B73, false);
        graphics.drawString(font, Component.literal("状态：" + stateText()), left + 334, top + 64,
                state == State.ERROR || state == State.STALE ? 0xFFE38A78 : 0xFFBFC58F, false);
        MindPersonalityDescriptor.Description description = currentDescription();
        graphics.drawString(font, Component.literal("整体：" + description.headline()), left + 22, top + 80, 0xFFC0C88D, false);
        // Text is clipped to 406 px so it stays inside the panel.
        String summary = font.plainSubstrByWidth(description.summary(), 406);
        graphics.drawString(font, Component.literal(summary), left + 22, top + 94, 0xFF9DA57A, false);
        boolean advancedEnabled = advancedScriptEdit != null && !advancedScriptEdit.getValue().isBlank();
        String migrationStatus = authoritativeSnapshot == null
                ? "-" : authoritativeSnapshot.legacyImportState().name();
        graphics.drawString(font, Component.literal("高级剧本："
                        + (advancedEnabled ? "已启用" : "未启用") + " · 旧模板：" + migrationStatus),
                left + 22, top + 108, 0xFF8F9870, false);
        graphics.drawCenteredString(font, Component.literal(statusMessage), this.width / 2, top + 122,
                state == State.ERROR || state == State.STALE ? 0xFFE38A78 : 0xFFB8AE96);

        if (page == Page.BASE) {
            String preview = font.plainSubstrByWidth(previewSummary(), 406);
            graphics.drawString(font, Component.literal("本地预览：" + preview), left + 22, top + 274, 0xFFB8AE96, false);
            if (authoritativeSnapshot != null) {
                graphics.drawString(font, Component.literal("好感阶段："
                                + authoritativeSnapshot.affectionStage()
                                + " · 形态：" + authoritativeSnapshot.bodyStage()
                                + " · revision " + expectedRevision),
                        left + 22, top + 290, 0xFF8F9870, false);
            }
        } else {
            graphics.drawString(font, Component.literal("高级描述（单行安全文本）："),
                    left + 22, top + 300, 0xFFBFC58F, false);
            String script = advancedScriptEdit == null ? "" : advancedScriptEdit.getValue();
            // Counts code points, so a character outside the Basic Multilingual Plane counts once.
            // The counter turns red above the advanced-script limit.
            int count = script.codePointCount(0, script.length());
            int color = count > MindPersonalityCustomizationRules.MAX_ADVANCED_SCRIPT_CODE_POINTS ? 0xFFE38A78 : 0xFF8F9870;
            graphics.drawString(font, Component.literal(count + "/" + MindPersonalityCustomizationRules.MAX_ADVANCED_SCRIPT_CODE_POINTS), right - 62, top + 300, color, false);
        }

        graphics.drawCenteredString(font, Component.literal(
                "人格只控制表达；关系、生命周期、身体事实与世界动作权限仍由服务端权威决定。"),
                this.width / 2, top + 362, 0xFF6F775E);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Closing, including through the back button, opens MindMonitorScreen instead of returning
        // to the game.
        Minecraft.getInstance().setScreen(new MindMonitorScreen());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Maps the vanilla slider's 0–1 value onto an integer range. It notifies its callback only
     * when the integer changes through user input.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private String label;
        private final int min;
        private final int max;
        private final Runnable onChanged;
        private int integerValue;

        private IntSlider(int x, int y, int width, int height, String label, int min, int max,
                          int initial, Runnable onChanged) {
            // After super, the integer and normalized value are set again from the clamped
            // initial, and the label is built with the fields in place.
            super(x, y, width, height, Component.empty(), normalize(initial, min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.onChanged = onChanged;
            this.integerValue = clamp(initial, min, max);
            this.value = normalize(integerValue, min, max);
            updateMessage();
        }

        int intValue() {
            return integerValue;
        }

        /**
         * Program updates never run onChanged, so loading snapshots or defaults cannot mark the
         * form as changed.
         */
        void setIntValue(int value) {
            integerValue = clamp(value, min, max);
            this.value = normalize(integerValue, min, max);
            updateMessage();
        }

        void setLabel(String label) {
            this.label = label == null ? "" : label;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            String safeLabel = label == null ? "" : label;
            setMessage(Component.literal(safeLabel + "：" + integerValue));
        }

        @Override
        protected void applyValue() {
            // For 0–100 and value 0.734, round(73.4) gives 73. Clamping guards against rounding
            // past either end.
            int next = clamp((int) Math.round(min + (max - min) * value), min, max);
            // An unchanged integer still refreshes the label but fires no callback, so small drags
            // within one step are quiet.
            if (next == integerValue) {
                updateMessage();
                return;
            }
            integerValue = next;
            updateMessage();
            if (onChanged != null) onChanged.run();
        }

        private static double normalize(int value, int min, int max) {
            // An empty or inverted range maps to 0 rather than dividing by zero.
            if (max <= min) return 0.0D;
            return (clamp(value, min, max) - min) / (double) (max - min);
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Button that runs its action only while active. primary selects the warmer fill and border
     * colors.
     */
    private static final class PersonalityButton extends AbstractButton {
        private final Runnable onPress;
        private final boolean primary;

        private PersonalityButton(int x, int y, int width, int height, Component message,
                                  Runnable onPress, boolean primary) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            this.primary = primary;
        }

        @Override
        public void onPress() {
            if (active) onPress.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hover = isHoveredOrFocused() && active;
            // Inactive buttons get one dim fill. Otherwise hover or focus brightens the fill of
            // either palette.
            int fill = !active ? 0xAA24251F : hover
                    ? (primary ? 0xEE6E352A : 0xDD555E35)
                    : (primary ? 0xDD4D2922 : 0xCC343923);
            int border = !active ? 0xFF56564B : hover ? 0xFFE0A174 : primary ? 0xFF9B4E3B : 0xFF747F49;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, fill);
            graphics.fill(getX(), getY(), getX() + width, getY() + 1, border);
            graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, border);
            graphics.fill(getX(), getY(), getX() + 1, getY() + height, border);
            graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, border);
            // (height - 8) / 2 centers the roughly 8 px glyph row vertically; for height 22 the
            // text sits 7 px down.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    getX() + width / 2, getY() + (height - 8) / 2,
                    active ? 0xFFE8DCC2 : 0xFF858578);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    private enum Page { BASE, CUSTOM }

    /**
     * DIRTY_CONFIRM is entered only from selectCandidateMind and left through save-and-switch,
     * discard-and-switch or cancel.
     */
    private enum State {
        NO_TARGET, LOADING, READY_READ_ONLY, READY_EDITABLE, SAVING, STALE, DIRTY_CONFIRM, ERROR
    }

    /**
     * cyclePreset walks this list starting at index 0, and addSelectedPreset adds the entry at
     * presetIndex.
     */
    private static final java.util.List<String> STYLE_PRESETS = java.util.List.of(
            "粘人", "腹黑", "元气", "慵懒", "天然呆", "爱撒娇", "大小姐", "阴郁",
            "害羞", "活泼", "成熟", "依赖", "克制", "偏执", "戏谑", "认真");
}
