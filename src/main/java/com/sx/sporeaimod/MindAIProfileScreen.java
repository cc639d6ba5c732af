/*
 * Lets the player view and change which provider profile and request profile one mind, identified
 * by its UUID, is bound to on the server. initForm builds the buttons, shows any cached snapshot
 * and asks the server for a fresh one, and tick then polls SporeaiClient.ClientData for new sync
 * snapshots and save results. applySnapshot resets the local choices and selection from each
 * snapshot, the cycle buttons change the selection only locally, and saveSelection sends it with
 * the snapshot revision. The State field, shared by every handler, decides through
 * updateButtonState which buttons are active.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Per-mind AI profile binding screen. */
public final class MindAIProfileScreen extends MindResponsiveFormScreen {
    /**
     * Screen lifecycle: LOADING until a snapshot arrives, READY_* once one is applied, SAVING
     * while a save is in flight, STALE after a revision conflict, ERROR after a failed save or an
     * invalid mind id.
     */
    private enum State { LOADING, READY_READ_ONLY, READY_EDITABLE, SAVING, STALE, ERROR }
    private final String mindUuid;
    private final String fallbackMindName;
    private State state = State.LOADING;
    private MindAIProfilePayloads.SyncMindAIProfilePayload currentSnapshot;
    /**
     * Last snapshot object applied; tick compares by reference, so only a newly stored payload
     * object triggers applySnapshot again.
     */
    private MindAIProfilePayloads.SyncMindAIProfilePayload observedSnapshot;
    private List<ProfileChoice> providerChoices = List.of();
    private List<ProfileChoice> requestChoices = List.of();
    private String selectedProviderProfileId = "";
    private String selectedRequestProfileId = "";
    /**
     * Revision sent with a save; the server answers STALE_REVISION when it no longer matches,
     * which moves the screen to STALE.
     */
    private long expectedRevision = 0L;
    private String statusMessage = "正在读取服务端配置…";
    private ProfileButton providerButton;
    private ProfileButton requestButton;
    private ProfileButton manageButton;
    private ProfileButton saveButton;
    private ProfileButton reloadButton;
    private ProfileButton backButton;

    /**
     * A null UUID becomes empty so the blank check in requestSnapshot can turn it into ERROR, and
     * a null or blank name falls back to a generic label.
     */
    public MindAIProfileScreen(String mindUuid, String mindName) { super(Component.literal("心智 AI 配置")); this.mindUuid = mindUuid == null ? "" : mindUuid; this.fallbackMindName = mindName == null || mindName.isBlank() ? "心智" : mindName; }
    @Override protected int formWidth() { return 396; }
    @Override protected int formHeight() { return 346; }

    @Override protected void initForm() {
        // Same geometry as renderForm: a 380-pixel panel centred horizontally, with top clamped to
        // 6, so a 300-pixel-high window gives 150 - 165 = -15, clamped to 6.
        int left = width / 2 - 190, top = Math.max(6, height / 2 - 165);
        providerButton = addRenderableWidget(new ProfileButton(left + 26, top + 96, 328, 22, Component.literal("AI 来源：读取中…"), () -> cycleProvider(1), false));
        requestButton = addRenderableWidget(new ProfileButton(left + 26, top + 130, 328, 22, Component.literal("请求策略：读取中…"), () -> cycleRequest(1), false));
        manageButton = addRenderableWidget(new ProfileButton(left + 26, top + 226, 156, 22, Component.translatable("spore_ai.tokens.manage_profiles"), this::openProviderManager, false));
        addRenderableWidget(new ProfileButton(left + 198, top + 226, 156, 22, Component.translatable("spore_ai.tokens.title"), () -> Minecraft.getInstance().setScreen(new TokenUsageScreen(this, mindUuid)), false));
        saveButton = addRenderableWidget(new ProfileButton(left + 26, top + 260, 154, 24, Component.literal("保存此心智 AI 选择"), this::saveSelection, true));
        reloadButton = addRenderableWidget(new ProfileButton(left + 190, top + 260, 76, 24, Component.literal("刷新"), this::reloadSnapshot, false));
        backButton = addRenderableWidget(new ProfileButton(left + 276, top + 260, 78, 24, Component.literal("返回"), this::onClose, false));
        // Drops any result left from an earlier save so the first tick does not act on a reply
        // that belongs to another session.
        SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
        MindAIProfilePayloads.SyncMindAIProfilePayload cached = SporeaiClient.ClientData.mindAIProfile(mindUuid);
        // Showing the cached snapshot fills the labels at once, but requestSnapshot(false) below
        // resets the state to LOADING, so editing stays disabled until a newer snapshot object
        // arrives.
        if (cached != null) applySnapshot(cached);
        requestSnapshot(false); updateButtonState();
    }

    @Override public void tick() {
        MindAIProfilePayloads.MindAIProfileResultPayload result = SporeaiClient.ClientData.mindAIProfileResult(mindUuid);
        // On STALE the tick stops here; the re-requested snapshot is picked up on a later tick,
        // where applySnapshot reports the refresh.
        if (result != null) { handleServerResult(result); SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid); if (state == State.STALE) { updateButtonState(); return; } }
        MindAIProfilePayloads.SyncMindAIProfilePayload snapshot = SporeaiClient.ClientData.mindAIProfile(mindUuid);
        // Only applySnapshot is guarded by the if; updateButtonState runs on every tick so labels
        // and active flags follow the current state.
        if (snapshot != null && snapshot != observedSnapshot) applySnapshot(snapshot); updateButtonState();
    }

    private void requestSnapshot(boolean preserveStaleState) {
        // A blank id sends no packet and leaves the screen in ERROR, where only reload and back
        // stay active.
        if (mindUuid.isBlank()) { state = State.ERROR; statusMessage = "无效的心智标识"; return; }
        // When preserveStaleState is true the current state and message are kept, so a STALE
        // notice stays visible while the request is pending.
        if (!preserveStaleState) { state = State.LOADING; statusMessage = "正在读取服务端配置…"; }
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid), new CustomPacketPayload[0]);
    }
    private void reloadSnapshot() { requestSnapshot(false); }
    private void openProviderManager() { Minecraft.getInstance().setScreen(new MindAIProviderProfileEditorScreen(this)); }

    /**
     * Ignores snapshots for other minds, then overwrites any unsaved local selection with the
     * server values and rebuilds both choice lists.
     */
    private void applySnapshot(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        if (snapshot == null || !mindUuid.equals(snapshot.mindUuid())) return;
        State previous = state; observedSnapshot = snapshot; currentSnapshot = snapshot;
        expectedRevision = snapshot.revision(); selectedProviderProfileId = snapshot.providerProfileId(); selectedRequestProfileId = snapshot.requestProfileId();
        providerChoices = providerChoices(snapshot); requestChoices = requestChoices(snapshot);
        // The message depends on the state before this snapshot: after SAVING it reports success,
        // and after STALE it reports the refresh.
        if (!snapshot.archived() && snapshot.editable()) { state = State.READY_EDITABLE; statusMessage = previous == State.SAVING ? "保存成功" : previous == State.STALE ? "已刷新为服务端最新版本" : "可修改并保存"; }
        else { state = State.READY_READ_ONLY; statusMessage = snapshot.archived() ? "该心智已永久死亡并归档；生前 AI 记录仅供查看，运行时已停用" : "当前账号只有查看权限"; }
    }

    private void saveSelection() {
        if (state != State.READY_EDITABLE || currentSnapshot == null) return;
        // Clears the old result first so tick reacts only to the reply for this save; the revision
        // sent is the one the selection was based on.
        state = State.SAVING; statusMessage = "正在保存…"; expectedRevision = currentSnapshot.revision(); SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
        PacketDistributor.sendToServer(new MindAIProfilePayloads.SetMindAIProfilePayload(mindUuid, selectedProviderProfileId, selectedRequestProfileId, expectedRevision), new CustomPacketPayload[0]); updateButtonState();
    }

    private void handleServerResult(MindAIProfilePayloads.MindAIProfileResultPayload result) {
        if (result == null || !mindUuid.equals(result.mindUuid())) return;
        // Success keeps the state at SAVING, because the new values are shown only when the
        // following sync snapshot is applied.
        if (result.success()) { state = State.SAVING; statusMessage = "服务端已接受，正在同步…"; return; }
        // A stale revision fetches the latest snapshot right away instead of showing an error.
        if ("STALE_REVISION".equals(result.reasonCode())) { state = State.STALE; statusMessage = "配置已被其他操作更新，正在重新读取…"; PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid), new CustomPacketPayload[0]); return; }
        // Unknown reason codes are shown raw after a generic failure prefix.
        state = State.ERROR; statusMessage = switch (result.reasonCode()) { case "NO_PERMISSION" -> "你没有修改此心智 AI 配置的权限"; case "ARCHIVED_MIND" -> "该心智已归档，只能查看"; case "PROFILE_NOT_FOUND" -> "所选独立 AI 配置不存在或不完整，请管理员修复后刷新"; case "MIND_NOT_FOUND" -> "该心智已不存在或不可见"; default -> "保存失败：" + result.reasonCode(); };
    }

    /**
     * Cycles with wraparound: with 3 choices and index 2, floorMod(3, 3) gives 0; an id not found
     * (-1) is treated as 0, so the next step selects index 1. With only the inherit entry there is
     * nothing to cycle.
     */
    private void cycleProvider(int direction) { if (state != State.READY_EDITABLE || providerChoices.size() <= 1) return; int index = indexOf(providerChoices, selectedProviderProfileId); index = Math.floorMod((index < 0 ? 0 : index) + direction, providerChoices.size()); selectedProviderProfileId = providerChoices.get(index).profileId(); updateButtonState(); }
    private void cycleRequest(int direction) { if (state != State.READY_EDITABLE || requestChoices.size() <= 1) return; int index = indexOf(requestChoices, selectedRequestProfileId); index = Math.floorMod((index < 0 ? 0 : index) + direction, requestChoices.size()); selectedRequestProfileId = requestChoices.get(index).profileId(); updateButtonState(); }

    /**
     * Central gate for every button; it also refreshes the two selector labels so they show the
     * current selection.
     */
    private void updateButtonState() {
        boolean editable = state == State.READY_EDITABLE;
        if (providerButton != null) { providerButton.active = editable && providerChoices.size() > 1; providerButton.setMessage(Component.literal("AI 来源：" + compact(providerLabel()))); }
        if (requestButton != null) { requestButton.active = editable && requestChoices.size() > 1; requestButton.setMessage(Component.literal("请求策略：" + compact(requestLabel()))); }
        if (manageButton != null) manageButton.active = editable;
        // Save needs both an editable state and a selection that differs from the last applied
        // snapshot.
        if (saveButton != null) saveButton.active = editable && isDirty();
        // Reload is blocked only while saving, so it also works as recovery from ERROR.
        if (reloadButton != null) reloadButton.active = state != State.SAVING;
        if (backButton != null) backButton.active = true;
    }
    /**
     * False with no snapshot, so nothing can be saved before the first sync.
     */
    private boolean isDirty() { return currentSnapshot != null && (!selectedProviderProfileId.equals(currentSnapshot.providerProfileId()) || !selectedRequestProfileId.equals(currentSnapshot.requestProfileId())); }

    /**
     * The inherit entry with an empty id always comes first, then the server options, with the
     * profile id as label when the display name is blank.
     */
    private List<ProfileChoice> providerChoices(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        List<ProfileChoice> result = new ArrayList<>(); result.add(new ProfileChoice("", "继承服务器全局 AI", ""));
        for (MindAIProfilePayloads.ProviderOption option : snapshot.providerOptions()) { String label = option.displayName().isBlank() ? option.profileId() : option.displayName(); result.add(new ProfileChoice(option.profileId(), label, option.publicModelName())); }
        // A bound profile missing from the server options is appended so the current binding can
        // still be shown and cycled back to.
        if (!snapshot.providerProfileId().isBlank() && indexOf(result, snapshot.providerProfileId()) < 0) { String label = snapshot.providerDisplayName().isBlank() ? "当前独立 AI（服务器已移除或配置不完整）" : snapshot.providerDisplayName(); result.add(new ProfileChoice(snapshot.providerProfileId(), label, snapshot.providerPublicModelName())); }
        return List.copyOf(result);
    }
    private List<ProfileChoice> requestChoices(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        List<ProfileChoice> result = new ArrayList<>(); result.add(new ProfileChoice("", "继承服务器全局请求策略", ""));
        // The detail text shows the output token cap only when it is positive.
        for (MindAIProfilePayloads.RequestOption option : snapshot.requestOptions()) { String label = option.displayName().isBlank() ? option.profileId() : option.displayName(); String detail = option.maxOutputTokensCap() > 0 ? "上限 " + option.maxOutputTokensCap() : ""; result.add(new ProfileChoice(option.profileId(), label, detail)); }
        if (!snapshot.requestProfileId().isBlank() && indexOf(result, snapshot.requestProfileId()) < 0) { String label = snapshot.requestDisplayName().isBlank() ? "当前策略（服务器已移除）" : snapshot.requestDisplayName(); result.add(new ProfileChoice(snapshot.requestProfileId(), label, "")); }
        return List.copyOf(result);
    }
    /**
     * When the selected id is in no choice, it falls back to the snapshot display fields, or to a
     * loading text before any snapshot.
     */
    private String providerLabel() { ProfileChoice selected = choice(providerChoices, selectedProviderProfileId); if (selected != null) return selected.detail().isBlank() ? selected.label() : selected.label() + " · " + selected.detail(); if (currentSnapshot == null) return "读取中…"; if (!currentSnapshot.providerPublicModelName().isBlank()) return currentSnapshot.providerDisplayName() + " · " + currentSnapshot.providerPublicModelName(); return currentSnapshot.providerDisplayName().isBlank() ? "继承服务器全局 AI" : currentSnapshot.providerDisplayName(); }
    private String requestLabel() { ProfileChoice selected = choice(requestChoices, selectedRequestProfileId); if (selected != null) return selected.detail().isBlank() ? selected.label() : selected.label() + " · " + selected.detail(); if (currentSnapshot == null) return "读取中…"; return currentSnapshot.requestDisplayName().isBlank() ? "继承服务器全局请求策略" : currentSnapshot.requestDisplayName(); }
    /**
     * Archived minds get a notice that depends on whether any provider name or model remains;
     * otherwise the text follows the local selection, so it changes before saving.
     */
    private String modeNotice() { if (currentSnapshot == null) return "正在确认此心智的 AI 来源…"; if (currentSnapshot.archived()) { if (currentSnapshot.providerDisplayName().isBlank() && currentSnapshot.providerPublicModelName().isBlank()) return "该心智已归档：当前没有可运行的独立 AI，后续世界心智使用服务器全局 AI。"; return "该心智已归档：生前独立 AI 记录仍保留，但运行时已经停止生效。"; } if (selectedProviderProfileId.isBlank()) return "当前心智正在继承服务器全局 AI。启用独立 AI 后，全局供应商、API 地址、API 密钥与模型不再影响它。"; return "独立 AI 已启用：服务器全局 AI 不再影响此心智。选择“继承服务器全局 AI”可恢复继承。"; }
    /**
     * A list size of 1 or less means only the inherit entry exists.
     */
    private String profileAvailabilityNotice() { if (currentSnapshot == null) return ""; if (providerChoices.size() <= 1) return "服务器尚未创建独立 AI 配置；管理员可点击“管理独立 AI 配置（仅管理员）”创建。"; return "点击 AI 来源可循环安全选项；管理员可在下方创建或编辑独立配置。"; }
    private String lifecycleNoticePrimary() { return "普通死亡或同 MindId 复活会继续保留该心智的独立 AI。"; }
    private String lifecycleNoticePermanent() { return "永久死亡后，该心智的独立 AI 将停止生效；新生成的世界心智默认继承服务器全局 AI。"; }
    /**
     * Truncates to 336 pixels so each line fits inside the panel.
     */
    private String compact(String text) { return Minecraft.getInstance().font.plainSubstrByWidth(text == null ? "" : text, 336); }
    /**
     * Linear search by profile id; a null id returns -1, like a missing one.
     */
    private static int indexOf(List<ProfileChoice> choices, String profileId) { if (profileId == null) return -1; for (int i = 0; i < choices.size(); i++) if (profileId.equals(choices.get(i).profileId())) return i; return -1; }
    private static ProfileChoice choice(List<ProfileChoice> choices, String profileId) { int index = indexOf(choices, profileId); return index < 0 ? null : choices.get(index); }

    /**
     * The empty body skips the default background; renderForm draws its own panel.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    @Override protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Must match the left and top computed in initForm, or the text will not line up with the
        // buttons.
        int left = width / 2 - 190, top = Math.max(6, height / 2 - 165), right = left + 380, bottom = top + 330;
        // Panel fill, a top and a bottom accent stripe, and the inner box behind the status and
        // notice lines.
        graphics.fill(left, top, right, bottom, 0xE0141712); graphics.fill(left, top, right, top + 3, 0xFF8C3D2E); graphics.fill(left, bottom - 3, right, bottom, 0xFF4C542E); graphics.fill(left + 14, top + 46, right - 14, top + 218, 0xB625211A);
        // Prefers the server mind name and falls back to the constructor name while no snapshot is
        // present or its name is blank.
        graphics.drawCenteredString(font, title, width / 2, top + 12, 0xFFE7D8B8); graphics.drawCenteredString(font, Component.literal((currentSnapshot == null || currentSnapshot.mindName().isBlank() ? fallbackMindName : currentSnapshot.mindName()) + "  ·  #" + shortUuid()), width / 2, top + 28, 0xFFD98B73);
        // ERROR and STALE share the warning colour.
        graphics.drawString(font, Component.literal("状态：" + stateText()), left + 26, top + 54, state == State.ERROR || state == State.STALE ? 0xFFE38A78 : 0xFFBFC58F, false); graphics.drawString(font, Component.literal("权限模式：" + permissionText()), left + 26, top + 70, 0xFF9DA57A, false); graphics.drawString(font, Component.literal("配置版本：" + (currentSnapshot == null ? "-" : currentSnapshot.revision())), left + 246, top + 70, 0xFF7F8769, false);
        graphics.drawCenteredString(font, Component.literal(compact(modeNotice())), width / 2, top + 160, selectedProviderProfileId.isBlank() ? 0xFFB8AE96 : 0xFFE0A174);
        graphics.drawCenteredString(font, Component.literal(compact(profileAvailabilityNotice())), width / 2, top + 178, providerChoices.size() <= 1 ? 0xFFD19B86 : 0xFF8F9870);
        graphics.drawCenteredString(font, Component.literal(compact(lifecycleNoticePrimary())), width / 2, top + 194, 0xFF8F9870);
        graphics.drawCenteredString(font, Component.literal(compact(lifecycleNoticePermanent())), width / 2, top + 210, 0xFFD19B86);
        // statusMessage is not compacted, so long messages may extend past the panel.
        graphics.drawCenteredString(font, Component.literal(statusMessage), width / 2, top + 294, state == State.ERROR || state == State.STALE ? 0xFFE38A78 : 0xFFB8AE96);
        graphics.drawCenteredString(font, Component.literal("此页面只修改该 MindId 的 AI 路由，不会切换当前对话心智"), width / 2, top + 312, 0xFF6F775E);
        // Widgets are drawn last so they appear above the panel fills.
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }
    private String stateText() { return switch (state) { case LOADING -> "读取中"; case READY_READ_ONLY -> "只读"; case READY_EDITABLE -> "可编辑"; case SAVING -> "保存中"; case STALE -> "版本已变化"; case ERROR -> "错误"; }; }
    /**
     * Permission mode strings not listed fall back to the generic admin-plus-authorised-players
     * text.
     */
    private String permissionText() { if (currentSnapshot == null) return "读取中"; return switch (currentSnapshot.permissionMode()) { case "OP_ONLY" -> "仅管理员"; case "GLOBAL_ALLOWLIST" -> "管理员 + 全局授权"; case "PER_MIND_ALLOWLIST" -> "管理员 + 此心智授权"; default -> "管理员 + 授权玩家"; }; }
    /**
     * Shows at most the first 8 characters of the id.
     */
    private String shortUuid() { return mindUuid.length() <= 8 ? mindUuid : mindUuid.substring(0, 8); }
    /**
     * Closing always opens a new monitor screen rather than returning to whatever screen opened
     * this one.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(new MindMonitorScreen()); }
    @Override public boolean isPauseScreen() { return false; }

    /**
     * One selectable entry; an empty profileId stands for inheriting the server's global setting.
     */
    private record ProfileChoice(String profileId, String label, String detail) { }
    /**
     * Custom flat button; primary marks the save action with its own colours.
     */
    private static final class ProfileButton extends AbstractButton {
        private final Runnable onPress; private final boolean primary;
        private ProfileButton(int x, int y, int width, int height, Component message, Runnable onPress, boolean primary) { super(x, y, width, height, message); this.onPress = onPress; this.primary = primary; }
        /**
         * Runs the action only while active, so disabled buttons ignore presses.
         */
        @Override public void onPress() { if (active) onPress.run(); }
        /**
         * Background and border colour are chosen in order: inactive first, then hovered or
         * focused, then primary versus normal; text is vertically centred for an 8-pixel font.
         */
        @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { boolean highlighted = isHoveredOrFocused() && active; int background = !active ? 0xAA24251F : highlighted ? primary ? 0xEE6E352A : 0xDD555E35 : primary ? 0xDD4D2922 : 0xCC343923; int border = !active ? 0xFF56654B : highlighted ? 0xFFE0A174 : primary ? 0xFF9B4E3B : 0xFF747F49; graphics.fill(getX(), getY(), getX() + width, getY() + height, background); graphics.fill(getX(), getY(), getX() + width, getY() + 1, border); graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, border); graphics.fill(getX(), getY(), getX() + 1, getY() + height, border); graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, border); graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFE8DCC2 : 0xFF858578); }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    }
}
