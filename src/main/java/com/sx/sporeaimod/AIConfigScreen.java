/*
 * Edits the global AI connection values in HiveConfig and writes them back on save. initForm
 * builds the widgets, load copies the config into fields once, showEndpoint fills the URL and
 * model boxes, and refreshWidgets sets labels and which controls work. AUTO and CUSTOM take an
 * editable endpoint remembered in customUrl and customModel; named presets show fixed defaults.
 * Nothing reaches the config until save, which validates, sets every value, saves SPEC and returns
 * to the parent.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderPresetDefaults;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Editor for the global AI connection in {@link HiveConfig} (the "DeepSeek" config section).
 * The stored API key is never shown; an empty key box keeps it unchanged.
 */
public final class AIConfigScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    /**
     * True only after load read every value; while false, every editing control is disabled and
     * save returns at once, so the field defaults below are never written.
     */
    private boolean loaded;
    private boolean enabled = true;
    private boolean hasKey;
    /**
     * Pending erase of the stored key; it beats any typed key, and while set the key box is
     * emptied and locked.
     */
    private boolean clearKey;
    private HiveConfig.AIProviderPreset preset = HiveConfig.AIProviderPreset.DEEPSEEK;
    /**
     * Manual endpoint kept while a named preset fills the boxes; save writes these fields for
     * every preset, so saving under a named preset keeps them.
     */
    private String customUrl = "";
    private String customModel = "";
    private String status = "";

    private EditBox apiUrlBox, modelBox, keyBox;
    private Button enableButton, presetButton, clearKeyButton, saveButton;

    public AIConfigScreen(Screen parent) {
        super(Component.literal("全局 AI 连接设置"));
        this.parent = parent;
    }

    @Override protected int formWidth() { return 436; }
    @Override protected int formHeight() { return 300; }

    /**
     * Layout offsets come from a panel 210 left of centre and 140 above centre, never above y = 6;
     * renderForm repeats these numbers, so both must change together. Widgets exist before load
     * and showEndpoint because showEndpoint writes into the boxes.
     */
    @Override
    protected void initForm() {
        int left = this.width / 2 - 210;
        int top = Math.max(6, this.height / 2 - 140);
        int valueX = left + 132, valueW = 252;
        enableButton = addRenderableWidget(Button.builder(Component.empty(), button -> { enabled = !enabled; refreshWidgets(); })
                .bounds(valueX, top + 58, valueW, 22).build());
        presetButton = addRenderableWidget(Button.builder(Component.empty(), button -> cyclePreset())
                .bounds(valueX, top + 86, valueW, 22).build());
        apiUrlBox = edit(valueX, top + 114, valueW, 512, "自动识别或自定义时使用的 API 地址");
        modelBox = edit(valueX, top + 142, valueW, 256, "自动识别或自定义时使用的模型名称");
        keyBox = edit(valueX, top + 170, 186, 1024, "新的 API 密钥（Key）");
        clearKeyButton = addRenderableWidget(Button.builder(Component.empty(), button -> { clearKey = !clearKey; refreshWidgets(); })
                .bounds(valueX + 192, top + 169, 60, 22).build());

        saveButton = addRenderableWidget(Button.builder(Component.literal("保存并返回"), button -> save())
                .bounds(left + 26, top + 214, 162, 24).build());
        addRenderableWidget(Button.builder(Component.literal("返回"), button -> onClose())
                .bounds(left + 314, top + 214, 70, 24).build());

        // Only the first init loads, so a later init keeps unsaved choices held in the fields; the
        // URL and model boxes are then refilled from those fields or the preset defaults.
        if (!loaded) load();
        showEndpoint();
        refreshWidgets();
    }

    private EditBox edit(int x, int y, int width, int max, String hint) {
        EditBox box = new EditBox(this.font, x, y, width, 20, Component.literal(hint));
        box.setMaxLength(max);
        box.setHint(Component.literal(hint));
        addRenderableWidget(box);
        return box;
    }

    /**
     * An IllegalStateException or NullPointerException from any read leaves loaded false, the
     * controls disabled, and a status saying the config is not loaded yet.
     */
    private void load() {
        try {
            enabled = HiveConfig.ENABLE_AI.get();
            preset = HiveConfig.AI_PROVIDER_PRESET.get();
            customUrl = HiveConfig.API_URL.get();
            customModel = HiveConfig.MODEL.get();
            hasKey = !HiveConfig.API_KEY.get().isBlank();
            loaded = true;
            status = "修改后点击“保存并返回”写入配置文件";
        } catch (IllegalStateException | NullPointerException e) {
            status = "配置尚未加载，暂时无法编辑全局 AI 设置。";
        }
    }

    private void cyclePreset() {
        // Box text is copied into the fields before a named preset overwrites the boxes, and comes
        // back when the cycle reaches AUTO or CUSTOM again.
        if (manualEndpoint(preset)) { customUrl = apiUrlBox.getValue(); customModel = modelBox.getValue(); }
        HiveConfig.AIProviderPreset[] presets = HiveConfig.AIProviderPreset.values();
        // Wraps in declaration order: from ALIBABA_QWEN, ordinal 7 of 8, floorMod(8, 8) is 0,
        // giving AUTO.
        preset = presets[Math.floorMod(preset.ordinal() + 1, presets.length)];
        showEndpoint();
        refreshWidgets();
    }

    private void showEndpoint() {
        boolean manual = manualEndpoint(preset);
        apiUrlBox.setValue(manual ? customUrl : MindAIProviderPresetDefaults.apiUrl(preset.name()));
        modelBox.setValue(manual ? customModel : MindAIProviderPresetDefaults.model(preset.name()));
    }

    private void refreshWidgets() {
        // Returns until initForm has created the widgets this method dereferences.
        if (presetButton == null) return;
        enableButton.setMessage(Component.literal("AI 对话：" + (enabled ? "已启用" : "已关闭") + "  （点击切换）"));
        presetButton.setMessage(Component.literal("供应商：" + presetLabel(preset) + "  （点击切换）"));
        boolean manual = manualEndpoint(preset);
        apiUrlBox.setEditable(loaded && manual);
        modelBox.setEditable(loaded && manual);
        keyBox.setEditable(loaded && !clearKey);
        // Clearing drops typed text so it cannot be saved alongside the clear; undoing the clear
        // does not restore it.
        if (clearKey) keyBox.setValue("");
        keyBox.setHint(Component.literal(clearKey ? "保存时将清除已保存的密钥"
                : hasKey ? "API 密钥已配置；留空表示保持原密钥不变" : "当前没有 API 密钥，请输入新的 Key"));
        clearKeyButton.setMessage(Component.literal(clearKey ? "撤销清除" : "清除密钥"));
        // Usable when there is a stored key to clear or a pending clear to undo.
        clearKeyButton.active = loaded && (hasKey || clearKey);
        enableButton.active = loaded;
        presetButton.active = loaded;
        saveButton.active = loaded;
    }

    private void save() {
        if (!loaded) return;
        boolean manual = manualEndpoint(preset);
        // Manual presets take trimmed box text and refuse a blank URL or model, leaving the screen
        // open; named presets write the remembered fields back unchanged.
        if (manual) { customUrl = apiUrlBox.getValue().trim(); customModel = modelBox.getValue().trim(); }
        if (manual && (customUrl.isBlank() || customModel.isBlank())) { status = "自动识别或自定义模式必须填写 API 地址和模型。"; return; }
        // An empty key box keeps the stored key; a typed key is stored trimmed.
        String newKey = keyBox.getValue().trim();
        try {
            HiveConfig.ENABLE_AI.set(enabled);
            HiveConfig.AI_PROVIDER_PRESET.set(preset);
            HiveConfig.API_URL.set(customUrl);
            HiveConfig.MODEL.set(customModel);
            if (clearKey) HiveConfig.API_KEY.set("");
            else if (!newKey.isEmpty()) HiveConfig.API_KEY.set(newKey);
            HiveConfig.SPEC.save();
        } catch (IllegalStateException | NullPointerException e) {
            status = "保存失败：配置尚未加载。";
            return;
        }
        onClose();
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = this.width / 2 - 210, top = Math.max(6, this.height / 2 - 140);
        int right = left + 420, bottom = top + 290;
        graphics.fill(left, top, right, bottom, 0xF01A1713); graphics.fill(left, top, right, top + 3, 0xFF8C3D2E); graphics.fill(left, bottom - 3, right, bottom, 0xFF4C542E);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, top + 10, 0xFFE7D8B8);
        graphics.drawCenteredString(this.font, Component.literal("未绑定独立 AI 配置的心智都使用这里的供应商、地址、密钥和模型"), this.width / 2, top + 25, 0xFFD19B86);
        graphics.drawCenteredString(this.font, Component.literal(manualEndpoint(preset) ? "当前模式使用下方填写的 API 地址和模型" : "命名供应商使用预设的 API 地址和模型（仅供查看）"), this.width / 2, top + 38, 0xFF9DA57A);
        drawLabel(graphics, "AI 对话", left + 26, top + 64); drawLabel(graphics, "供应商", left + 26, top + 92); drawLabel(graphics, "API 地址", left + 26, top + 120); drawLabel(graphics, "模型", left + 26, top + 148); drawLabel(graphics, "API 密钥（Key）", left + 26, top + 176);
        // Red when the status contains 失败, 必须 or 无法, the words used in the error messages from
        // load and save; green otherwise.
        graphics.drawCenteredString(this.font, Component.literal(status), this.width / 2, top + 250, status.contains("失败") || status.contains("必须") || status.contains("无法") ? 0xFFE38A78 : 0xFFBFC58F);
        graphics.drawCenteredString(this.font, Component.literal("密钥保存在本地配置文件中，不会显示在此界面"), this.width / 2, top + 265, 0xFF6F775E);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void drawLabel(GuiGraphics graphics, String text, int x, int y) { graphics.drawString(this.font, Component.literal(text), x, y, 0xFFC8BFA5, false); }

    private static boolean manualEndpoint(HiveConfig.AIProviderPreset value) {
        return value == HiveConfig.AIProviderPreset.AUTO || value == HiveConfig.AIProviderPreset.CUSTOM;
    }

    private static String presetLabel(HiveConfig.AIProviderPreset value) {
        // A switch expression over the enum with no default must cover every constant, so a new
        // preset will not compile without a label here.
        return switch (value) {
            case AUTO -> "自动识别（按 API 地址）";
            case CUSTOM -> "自定义 OpenAI 兼容接口";
            case DEEPSEEK -> "DeepSeek";
            case ZHIPU_GLM -> "智谱 GLM";
            case VOLCENGINE_DOUBAO -> "火山引擎 / 豆包";
            case OPENAI -> "OpenAI";
            case GOOGLE_GEMINI -> "Google Gemini";
            case ALIBABA_QWEN -> "阿里云通义千问";
        };
    }

    /**
     * Leaving never saves. isPauseScreen returning false keeps a single-player game running while
     * this screen is open.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
