/*
 * Lets a server admin browse, create, update and delete the server's AI provider profiles through
 * a form whose state is driven by snapshots and mutation results held in
 * MindAIProviderProfileClientState. initForm builds the widgets, shows any cached snapshot at once
 * and asks the server for a fresh list. tick then polls that state's generation counter and
 * applies whatever changed. save and delete only send payloads; the form updates once the server's
 * reply bumps the generation. A profileIndex of -1 puts the form in new-profile mode.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderPresetDefaults;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Admin editor for the server's independent AI provider profiles. Existing API keys
 * are never shown; the client only learns whether a profile has one.
 */
public final class MindAIProviderProfileEditorScreen extends MindResponsiveFormScreen {
    /**
     * The order here is the cycle order used by cyclePreset, and each name lowercased is the key
     * passed to MindAIProviderPresetDefaults. A new entry also needs matching cases in
     * normalizePreset and presetLabel.
     */
    private static final List<String> PRESETS = List.of(
            "DEEPSEEK", "ZHIPU", "VOLCENGINE", "OPENAI", "GEMINI", "QWEN", "CUSTOM");

    private final Screen parent;
    private List<MindAIProviderProfilePayloads.AdminProviderProfile> profiles = List.of();
    /**
     * -1 means new-profile mode; any other value indexes into profiles, and loadSelection resets
     * an out-of-range value back to -1.
     */
    private int profileIndex = -1;
    private String preset = "DEEPSEEK";
    /**
     * Starts at -1, so the first tick sees a change unless the client state's generation is itself
     * -1.
     */
    private long observedGeneration = -1L;
    private String status = "正在读取服务器独立 AI 配置…";
    /**
     * Id of the profile just saved, so the next applied snapshot can reselect it by id;
     * applySnapshot clears it after one use.
     */
    private String desiredProfileId = "";
    /**
     * tick compares this by reference to skip re-applying a snapshot object it has already loaded.
     */
    private MindAIProviderProfilePayloads.SyncProviderProfilesPayload appliedSnapshot;

    private EditBox idBox, displayNameBox, publicModelBox, apiUrlBox, modelBox, keyBox;
    private Button profileButton, presetButton, saveButton, deleteButton;

    public MindAIProviderProfileEditorScreen(Screen parent) {
        super(Component.literal("管理独立 AI 配置"));
        this.parent = parent;
    }

    @Override protected int formWidth() { return 436; }
    @Override protected int formHeight() { return 416; }

    @Override
    protected void initForm() {
        // These offsets must match the ones in renderForm so the drawn labels line up with the
        // boxes.
        int left = this.width / 2 - 210;
        int top = Math.max(6, this.height / 2 - 200);
        int labelX = left + 26, valueX = left + 132, valueW = 252;
        profileButton = addRenderableWidget(Button.builder(Component.literal("独立 AI 配置：新建配置"), button -> cycleProfile())
                .bounds(labelX, top + 58, 358, 22).build());

        idBox = edit(valueX, top + 91, valueW, 64, "例如：mind_deepseek（保存后不可修改）");
        displayNameBox = edit(valueX, top + 119, valueW, 128, "例如：DeepSeek 独立配置");
        publicModelBox = edit(valueX, top + 147, valueW, 256, "玩家可见的模型名称");
        presetButton = addRenderableWidget(Button.builder(Component.empty(), button -> cyclePreset())
                .bounds(valueX, top + 175, valueW, 22).build());
        apiUrlBox = edit(valueX, top + 203, valueW, 512, "该独立 AI 自己的 API 地址");
        modelBox = edit(valueX, top + 231, valueW, 256, "该独立 AI 自己的模型名称");
        keyBox = edit(valueX, top + 259, valueW, 1024, "新的 API 密钥（Key）");

        saveButton = addRenderableWidget(Button.builder(Component.literal("保存独立 AI 配置"), button -> save())
                .bounds(left + 26, top + 308, 162, 24).build());
        deleteButton = addRenderableWidget(Button.builder(Component.literal("删除独立 AI 配置"), button -> delete())
                .bounds(left + 196, top + 308, 110, 24).build());
        addRenderableWidget(Button.builder(Component.literal("返回"), button -> onClose())
                .bounds(left + 314, top + 308, 70, 24).build());

        // Dropping any leftover result means the first tick applies the snapshot instead of
        // showing an old save or delete message.
        MindAIProviderProfileClientState.clearResult();
        // Shows the cached list right away; the reply to the request below arrives later through
        // tick.
        applySnapshot(MindAIProviderProfileClientState.snapshot());
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.RequestProviderProfilesPayload());
        // Still needed when the snapshot was null, so the profile and preset buttons get their
        // labels.
        refreshWidgets();
    }

    /**
     * max is the character limit, and the hint doubles as the box's narration message.
     */
    private EditBox edit(int x, int y, int width, int max, String hint) {
        EditBox box = new EditBox(this.font, x, y, width, 20, Component.literal(hint));
        box.setMaxLength(max);
        box.setHint(Component.literal(hint));
        addRenderableWidget(box);
        return box;
    }

    @Override public void tick() {
        long generation = MindAIProviderProfileClientState.generation();
        if (generation != observedGeneration) {
            observedGeneration = generation;
            MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload result = MindAIProviderProfileClientState.result();
            // A blank message falls back to the reason code. Clearing the result stops it from
            // being shown again on a later generation.
            if (result != null) { status = result.message().isBlank() ? result.reasonCode() : result.message(); MindAIProviderProfileClientState.clearResult(); }
            MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot = MindAIProviderProfileClientState.snapshot();
            // A result with no new snapshot object leaves the form alone, so the user's unsaved
            // edits stay in the boxes.
            if (result == null || snapshot != appliedSnapshot) applySnapshot(snapshot);
        }
    }

    /**
     * A null snapshot is ignored. A snapshot that denies management shows its message (or a
     * default one), locks every control and stops before loading any selection.
     */
    private void applySnapshot(MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot) {
        if (snapshot == null) return;
        appliedSnapshot = snapshot;
        profiles = snapshot.profiles() == null ? List.of() : List.copyOf(snapshot.profiles());
        if (!snapshot.canManage()) { status = snapshot.message().isBlank() ? "只有服务器管理员可以管理独立 AI 配置。" : snapshot.message(); setEditable(false); return; }
        // The server message replaces the status only while the initial loading text is still
        // shown, so it cannot hide a save or delete result.
        if (!snapshot.message().isBlank() && status.startsWith("正在读取")) status = snapshot.message();
        // If the saved id is missing from the new list, the current index is kept. Otherwise a
        // stale index is clamped; for example, index 2 with the list shrunk to two profiles
        // becomes 0.
        if (!desiredProfileId.isBlank()) { int found = indexOf(desiredProfileId); if (found >= 0) profileIndex = found; desiredProfileId = ""; }
        else if (profileIndex >= profiles.size()) profileIndex = profiles.isEmpty() ? -1 : 0;
        loadSelection();
        setEditable(true);
    }

    /**
     * Cycles through new-profile mode and then each profile. With two profiles the sequence is -1,
     * 0, 1, -1.
     */
    private void cycleProfile() {
        if (profiles.isEmpty()) profileIndex = -1;
        else if (profileIndex < 0) profileIndex = 0;
        else if (profileIndex + 1 >= profiles.size()) profileIndex = -1;
        else profileIndex++;
        loadSelection();
    }

    private void loadSelection() {
        // Returns early until initForm has created the boxes.
        if (idBox == null) return;
        if (profileIndex >= 0 && profileIndex < profiles.size()) {
            MindAIProviderProfilePayloads.AdminProviderProfile profile = profiles.get(profileIndex);
            // A saved profile's id cannot be edited, so the id box is locked whenever an existing
            // profile is shown.
            idBox.setValue(profile.profileId()); idBox.setEditable(false);
            displayNameBox.setValue(profile.displayName()); publicModelBox.setValue(profile.publicModelName());
            preset = normalizePreset(profile.providerPreset()); apiUrlBox.setValue(profile.apiUrl()); modelBox.setValue(profile.model());
            // The key box is emptied rather than filled, and only the hint tells whether the
            // server holds a key.
            keyBox.setValue(""); keyBox.setHint(Component.literal(profile.hasApiKey() ? "API 密钥已配置；留空表示保持原密钥不变" : "当前没有 API 密钥，请输入新的 Key"));
        } else {
            profileIndex = -1; idBox.setEditable(true); idBox.setValue(""); displayNameBox.setValue(""); publicModelBox.setValue("");
            // New profiles start on the DeepSeek preset with its default URL and model filled in.
            preset = "DEEPSEEK"; apiUrlBox.setValue(MindAIProviderPresetDefaults.apiUrl("deepseek")); modelBox.setValue(MindAIProviderPresetDefaults.model("deepseek"));
            keyBox.setValue(""); keyBox.setHint(Component.literal("新建配置必须填写 API 密钥（Key）"));
        }
        refreshWidgets();
    }

    private void cyclePreset() {
        // floorMod wraps the last preset back to the first: CUSTOM at index 6 gives 7 mod 7 = 0,
        // which is DEEPSEEK. An unknown preset gives indexOf -1 and also lands on DEEPSEEK.
        int i = PRESETS.indexOf(preset); preset = PRESETS.get(Math.floorMod(i + 1, PRESETS.size()));
        // CUSTOM keeps whatever URL and model the user typed. The other presets overwrite both
        // fields, and fill the public model name only when it is blank.
        if (!"CUSTOM".equals(preset)) {
            String key = preset.toLowerCase(java.util.Locale.ROOT);
            apiUrlBox.setValue(MindAIProviderPresetDefaults.apiUrl(key));
            modelBox.setValue(MindAIProviderPresetDefaults.model(key));
            if (publicModelBox.getValue().isBlank()) publicModelBox.setValue(modelBox.getValue());
        }
        refreshWidgets();
    }

    private void save() {
        String id = idBox.getValue().trim();
        // Only the id is sent trimmed; the other fields go to the server exactly as typed.
        if (id.isBlank() || displayNameBox.getValue().trim().isBlank() || apiUrlBox.getValue().trim().isBlank() || modelBox.getValue().trim().isBlank()) { status = "请完整填写配置标识、显示名称、API 地址和模型。"; return; }
        // An existing profile may be saved with a blank key, which the hint describes as keeping
        // the stored key.
        if (profileIndex < 0 && keyBox.getValue().trim().isBlank()) { status = "新建独立 AI 配置必须填写自己的 API 密钥（Key）。"; return; }
        // Remembering the id lets the next snapshot reselect this profile even if it is new.
        desiredProfileId = id; status = "正在保存独立 AI 配置…";
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.UpsertProviderProfilePayload(
                id, displayNameBox.getValue(), publicModelBox.getValue(), preset, apiUrlBox.getValue(), keyBox.getValue(), modelBox.getValue()));
    }

    /**
     * Switching to new-profile mode before the reply arrives makes the next applied snapshot load
     * an empty form.
     */
    private void delete() { if (profileIndex < 0 || profileIndex >= profiles.size()) { status = "当前是新建配置，没有可删除的项目。"; return; }
        String id = profiles.get(profileIndex).profileId(); status = "正在删除独立 AI 配置…";
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.DeleteProviderProfilePayload(id));
        profileIndex = -1; desiredProfileId = ""; }

    /**
     * The id box is editable only in new-profile mode, and delete needs both edit rights and a
     * selected profile.
     */
    private void setEditable(boolean editable) { if (idBox == null) return; idBox.setEditable(editable && profileIndex < 0); displayNameBox.setEditable(editable); publicModelBox.setEditable(editable); apiUrlBox.setEditable(editable); modelBox.setEditable(editable); keyBox.setEditable(editable); if (profileButton != null) profileButton.active = editable; if (presetButton != null) presetButton.active = editable; if (saveButton != null) saveButton.active = editable; if (deleteButton != null) deleteButton.active = editable && profileIndex >= 0; }

    private void refreshWidgets() {
        if (profileButton == null) return;
        // The profile label falls back to the id when the display name is blank.
        String name = profileIndex < 0 || profileIndex >= profiles.size() ? "新建配置" : (profiles.get(profileIndex).displayName().isBlank() ? profiles.get(profileIndex).profileId() : profiles.get(profileIndex).displayName());
        profileButton.setMessage(Component.literal("独立 AI 配置：" + name + "  （点击切换）"));
        presetButton.setMessage(Component.literal("供应商：" + presetLabel(preset) + "  （点击切换）"));
        deleteButton.active = profileIndex >= 0;
    }

    private int indexOf(String id) { for (int i = 0; i < profiles.size(); i++) if (profiles.get(i).profileId().equals(id)) return i; return -1; }

    /**
     * Draws nothing here, so the panel fill in renderForm is the only backdrop this class paints.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Same origin as initForm; the panel is 420 by 372 pixels.
        int left = this.width / 2 - 210, top = Math.max(6, this.height / 2 - 200);
        int right = left + 420, bottom = top + 372;
        graphics.fill(left, top, right, bottom, 0xF01A1713); graphics.fill(left, top, right, top + 3, 0xFF8C3D2E); graphics.fill(left, bottom - 3, right, bottom, 0xFF4C542E);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, top + 10, 0xFFE7D8B8);
        graphics.drawCenteredString(this.font, Component.literal("此处创建的是服务器侧独立 AI 配置；绑定后不再继承全局供应商、地址、密钥或模型"), this.width / 2, top + 25, 0xFFD19B86);
        graphics.drawCenteredString(this.font, Component.literal("仅服务器管理员可修改；旧 API 密钥永远不会回传到客户端"), this.width / 2, top + 38, 0xFF9DA57A);
        drawLabel(graphics, "配置标识", left + 26, top + 97); drawLabel(graphics, "显示名称", left + 26, top + 125); drawLabel(graphics, "公开模型名", left + 26, top + 153); drawLabel(graphics, "供应商", left + 26, top + 181); drawLabel(graphics, "API 地址", left + 26, top + 209); drawLabel(graphics, "模型", left + 26, top + 237); drawLabel(graphics, "API 密钥（Key）", left + 26, top + 265);
        // Any status containing 失败, 必须 or 只有 is drawn in the warning colour; all other text uses
        // the normal colour.
        graphics.drawCenteredString(this.font, Component.literal(status), this.width / 2, top + 342, status.contains("失败") || status.contains("必须") || status.contains("只有") ? 0xFFE38A78 : 0xFFBFC58F);
        graphics.drawCenteredString(this.font, Component.literal("已有配置编辑时可将密钥留空表示保持原密钥不变；密钥仅保存在服务器侧"), this.width / 2, top + 357, 0xFF6F775E);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void drawLabel(GuiGraphics graphics, String text, int x, int y) { graphics.drawString(this.font, Component.literal(text), x, y, 0xFFC8BFA5, false); }

    /**
     * Null becomes DEEPSEEK, and the input is trimmed and uppercased before matching. Known
     * aliases map onto PRESETS names, so " doubao " becomes VOLCENGINE, and any unrecognised value
     * becomes CUSTOM.
     */
    private static String normalizePreset(String value) { String v=value==null?"DEEPSEEK":value.trim().toUpperCase(java.util.Locale.ROOT); return switch(v){case "ZHIPU_GLM"->"ZHIPU";case "VOLCENGINE_DOUBAO","DOUBAO"->"VOLCENGINE";case "GOOGLE_GEMINI"->"GEMINI";case "ALIBABA_QWEN"->"QWEN";case "DEEPSEEK","ZHIPU","VOLCENGINE","OPENAI","GEMINI","QWEN","CUSTOM"->v;default->"CUSTOM";}; }
    /**
     * Any value not matched, DEEPSEEK included, gets the DeepSeek label.
     */
    private static String presetLabel(String value) { return switch(value){case "ZHIPU"->"智谱 GLM";case "VOLCENGINE"->"火山引擎 / 豆包";case "OPENAI"->"OpenAI";case "GEMINI"->"Google Gemini";case "QWEN"->"阿里云通义千问";case "CUSTOM"->"自定义 OpenAI 兼容接口";default->"DeepSeek";}; }

    /**
     * Returns to the screen that opened this editor instead of closing to the game.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
