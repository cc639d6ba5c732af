/*
 * A client screen that lets the player page through the minds held in SporeaiClient.ClientData,
 * inspect one at a time and send requests about the viewed entry to the server. Each button
 * callback reads the viewed entry, sends a payload or opens another screen, and then
 * updateButtonState recomputes visibility, enabled state and labels. It works from that entry and
 * from two pieces of local state: the UUID being renamed and the UUID waiting for a second delete
 * click. tick repeats that recomputation every tick and asks the server for a fresh mind list
 * every 20 ticks, while renderForm draws the viewed entry's details straight from client data.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Supplies the form size, widget setup and drawing through the formWidth, formHeight, initForm and
 * renderForm overrides of MindResponsiveFormScreen.
 */
public final class MindMonitorScreen extends MindResponsiveFormScreen {
    /**
     * Counted in client ticks, so at the game's usual 20 ticks per second the mind list is
     * re-requested about once a second.
     */
    private static final int MIND_LIST_REFRESH_INTERVAL_TICKS = 20;

    private FungalButton previousButton;
    private FungalButton nextButton;
    private FungalButton connectButton;
    private FungalButton recallMindGirlButton;
    private FungalButton aiButton;
    private FungalButton personalityButton;
    private FungalButton navigationButton;
    private FungalButton renameButton;
    private FungalButton cancelRenameButton;
    private FungalButton deleteButton;
    private FungalButton warOverviewButton;
    private EditBox nameEdit;
    /**
     * Empty means no rename is in progress; otherwise it holds the UUID whose name box is open,
     * and rename mode only counts while that UUID still matches the viewed, renameable entry.
     */
    private String editingMindUuid = "";
    /**
     * Empty means no delete is armed; otherwise it holds the UUID that got the first delete click,
     * so a second click on the same entry sends the delete.
     */
    private String pendingDeleteUuid = "";
    private int mindListRefreshTicks = 0;

    public MindMonitorScreen() {
        super(Component.translatable("spore_ai.mind_monitor.title"));
    }

    @Override
    protected int formWidth() {
        return 348;
    }

    @Override
    protected int formHeight() {
        return 272;
    }

    @Override
    protected void initForm() {
        // Same origin that renderForm computes, so the buttons line up with the drawn panel;
        // buttonY puts the first button row below the detail area and the second row 31 pixels
        // under it.
        int x = width / 2 - 166;
        int y = height / 2 - 128;
        int buttonY = y + 192;
        previousButton = addRenderableWidget(new FungalButton(x + 12, buttonY, 78, 24,
                Component.translatable("spore_ai.mind_monitor.previous"), () -> this.browse(-1), false));
        connectButton = addRenderableWidget(new FungalButton(x + 96, buttonY, 67, 24,
                Component.literal("连接此心智"), this::connectViewedMind, true));
        recallMindGirlButton = addRenderableWidget(new FungalButton(x + 169, buttonY, 67, 24,
                Component.translatable("spore_ai.mind_monitor.recall_mind_girl"), this::recallViewedMindGirl, true));
        nextButton = addRenderableWidget(new FungalButton(x + 242, buttonY, 78, 24,
                Component.translatable("spore_ai.mind_monitor.next"), () -> this.browse(1), false));
        aiButton = addRenderableWidget(new FungalButton(x + 12, buttonY + 31, 54, 22,
                Component.literal("AI 配置"), this::openMindAIProfile, false));
        personalityButton = addRenderableWidget(new FungalButton(x + 86, buttonY + 31, 72, 22,
                Component.literal("人格剧本"), this::openMindPersonality, false));
        warOverviewButton = addRenderableWidget(new FungalButton(x + 218, buttonY + 31, 50, 22,
                Component.translatable("spore_ai.mind_monitor.war_overview"), this::openWarOverview, false));
        // Some buttons share space: cancelRenameButton spans the AI and personality slots and is
        // only shown while editing, when those two are hidden. renameButton and deleteButton sit
        // at the same spot, and updateButtonState shows rename only for non-archived entries and
        // delete only for archived ones.
        cancelRenameButton = addRenderableWidget(new FungalButton(x + 12, buttonY + 31, 146, 22,
                Component.literal("取消改名"), this::cancelRename, false));
        navigationButton = addRenderableWidget(new FungalButton(x + 164, buttonY + 31, 50, 22,
                Component.literal("追踪位置"), this::toggleNavigationForViewedMind, false));
        renameButton = addRenderableWidget(new FungalButton(x + 272, buttonY + 31, 48, 22,
                Component.literal("修改名字"), this::renameViewedMind, false));
        deleteButton = addRenderableWidget(new FungalButton(x + 272, buttonY + 31, 48, 22,
                Component.literal("删除档案"), this::deleteViewedMind, false));
        // Placed over the name line of the detail panel and kept hidden until a rename starts.
        nameEdit = addRenderableWidget(new EditBox(font, x + 86, y + 43, 216, 20, Component.literal("心智名称")));
        nameEdit.setMaxLength(32);
        nameEdit.visible = false;
        // Requests go out before updateButtonState runs, so the first button state reflects
        // whatever client data already holds until the replies arrive.
        mindListRefreshTicks = 0;
        requestMindListSnapshot();
        requestViewedMindAIProfile();
        updateButtonState();
    }

    private void browse(int direction) {
        // Leaving an entry ends any rename and disarms a pending delete, so neither carries over
        // to the next mind; the new entry's AI profile is then requested for the AI button label
        // and summary.
        cancelRename();
        SporeaiClient.ClientData.cycleViewedMind(direction);
        pendingDeleteUuid = "";
        requestViewedMindAIProfile();
        updateButtonState();
    }

    private void connectViewedMind() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        // Does nothing without a viewed entry or when it is not connectable, matching the connect
        // button's enabled rule.
        if (entry == null || !entry.connectable()) return;
        PacketDistributor.sendToServer(new Sporeai.ConnectMindPayload(entry.mindUuid()));
    }

    private void recallViewedMindGirl() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null || !entry.recallable()) return;
        PacketDistributor.sendToServer(new Sporeai.RecallMindGirlPayload(entry.mindUuid()));
    }

    private void toggleNavigationForViewedMind() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null) {
            return;
        }
        String uuid = entry.mindUuid();
        // Comparing the state before and after the local toggle means the server is told only when
        // tracking turns on; turning it off changes client state alone.
        boolean wasNavigating = SporeaiClient.ClientData.isNavigating(uuid);
        SporeaiClient.ClientData.toggleNavigation(uuid);
        if (!wasNavigating && SporeaiClient.ClientData.isNavigating(uuid)) {
            PacketDistributor.sendToServer(new Sporeai.StartMindTrackingPayload(uuid));
        }
        updateButtonState();
    }

    private void openMindAIProfile() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null) {
            return;
        }
        // The profile request is sent before switching screens, for the same mind UUID and name
        // the new screen receives.
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(entry.mindUuid()));
        Minecraft.getInstance().setScreen(new MindAIProfileScreen(entry.mindUuid(), entry.name()));
    }

    private void openMindPersonality() {
        Minecraft.getInstance().setScreen(new MindPersonalityScreen());
    }

    private void openWarOverview() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null) return;
        UUID uuid;
        try {
            // The entry holds its UUID as a string; if it does not parse, the war overview simply
            // does not open.
            uuid = UUID.fromString(entry.mindUuid());
        } catch (IllegalArgumentException invalid) {
            return;
        }
        Minecraft.getInstance().setScreen(new WarOverviewScreen(uuid));
    }

    private void requestViewedMindAIProfile() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null) {
            return;
        }
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(entry.mindUuid()));
    }

    private void requestMindListSnapshot() {
        PacketDistributor.sendToServer(new Sporeai.RequestMindListPayload());
    }

    private void renameViewedMind() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        // Two-step flow: the first press opens the name box prefilled with the current name, and a
        // press on the same entry while it is open confirms. Enter in the box also lands here.
        if (entry == null || !entry.renameable() || nameEdit == null) {
            return;
        }
        if (!entry.mindUuid().equals(editingMindUuid)) {
            editingMindUuid = entry.mindUuid();
            nameEdit.setValue(entry.name());
            nameEdit.visible = true;
            pendingDeleteUuid = "";
            updateButtonState();
            return;
        }
        // The typed name goes through MindUiRules; if nothing remains the box stays open and
        // nothing is sent, which also keeps the confirm button disabled.
        String normalized = MindUiRules.normalizeMindName(nameEdit.getValue());
        if (normalized.isEmpty()) {
            return;
        }
        PacketDistributor.sendToServer(new Sporeai.RenameMindPayload(entry.mindUuid(), normalized));
        editingMindUuid = "";
        nameEdit.setValue("");
        nameEdit.visible = false;
        updateButtonState();
    }

    private void cancelRename() {
        editingMindUuid = "";
        if (nameEdit != null) {
            nameEdit.setValue("");
            nameEdit.visible = false;
        }
        updateButtonState();
    }

    private void deleteViewedMind() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        // Only archived entries can be deleted.
        if (entry == null || !entry.archived()) {
            return;
        }
        // The first click only arms the delete for this UUID and relabels the button; the next
        // click on the same entry sends DeleteMindPayload.
        if (!entry.mindUuid().equals(pendingDeleteUuid)) {
            pendingDeleteUuid = entry.mindUuid();
            updateButtonState();
            return;
        }
        PacketDistributor.sendToServer(new Sporeai.DeleteMindPayload(entry.mindUuid(), true));
        pendingDeleteUuid = "";
    }

    @Override
    public void tick() {
        // Recomputing every tick lets buttons follow mind-list and profile updates from the server
        // without any callback; the counter reaches 20 on the twentieth tick, resets to 0 and
        // re-requests the list.
        updateButtonState();
        mindListRefreshTicks++;
        if (mindListRefreshTicks >= MIND_LIST_REFRESH_INTERVAL_TICKS) {
            mindListRefreshTicks = 0;
            requestMindListSnapshot();
        }
    }

    private void updateButtonState() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        boolean multiple = SporeaiClient.ClientData.minds.size() > 1;
        // Editing holds only while the viewed entry is renameable and its UUID matches
        // editingMindUuid.
        boolean editing = entry != null && entry.renameable() && entry.mindUuid().equals(editingMindUuid);
        boolean recallVisible = entry != null && entry.recallable() && !editing;
        // If a list refresh changed the viewed entry or made it non-renameable, the stale rename
        // UUID is dropped, so the user has to press rename again.
        if (!editing && !editingMindUuid.isEmpty()) {
            editingMindUuid = "";
        }
        if (previousButton != null) previousButton.active = multiple;
        if (nextButton != null) nextButton.active = multiple;
        if (connectButton != null) {
            // Without the recall button the connect button widens to 140 and fills the recall slot
            // as well: x+96 plus 140 reaches x+236, where recall also ends.
            connectButton.setWidth(recallVisible ? 67 : 140);
            // Disabled for the mind that is already active and during a rename.
            connectButton.active = entry != null && entry.connectable() && !entry.active() && !editing;
            connectButton.setMessage(Component.literal(entry == null ? "无可用心智"
                    : entry.active() ? "已连接" : entry.connectable() ? "连接此心智" : "暂不可连接"));
        }
        if (recallMindGirlButton != null) {
            recallMindGirlButton.visible = entry != null && entry.recallable() && !editing;
            recallMindGirlButton.active = recallMindGirlButton.visible;
        }
        if (warOverviewButton != null) {
            warOverviewButton.visible = !editing;
            warOverviewButton.active = !editing && entry != null;
        }
        if (nameEdit != null) {
            nameEdit.visible = editing;
            nameEdit.setEditable(editing);
        }
        if (aiButton != null) {
            aiButton.visible = !editing;
            aiButton.active = entry != null;
            MindAIProfilePayloads.SyncMindAIProfilePayload profile = entry == null ? null
                    : SporeaiClient.ClientData.mindAIProfile(entry.mindUuid());
            aiButton.setMessage(Component.literal(profile != null && profile.editable() && !profile.archived()
                    ? "AI 设置" : "AI 配置"));
        }
        if (personalityButton != null) {
            personalityButton.visible = !editing;
            personalityButton.active = !editing && entry != null;
        }
        if (cancelRenameButton != null) {
            cancelRenameButton.visible = editing;
            cancelRenameButton.active = editing;
        }
        if (navigationButton != null) {
            navigationButton.visible = !editing;
            // Tracking is only offered for entries that are neither archived nor permanently dead;
            // the label shows whether navigation is already on.
            boolean tracking = entry != null && !entry.archived() && !entry.permanentlyDead();
            navigationButton.active = navigationButton.visible && tracking;
            navigationButton.setMessage(Component.literal(!tracking ? "不可追踪"
                    : SporeaiClient.ClientData.isNavigating(entry.mindUuid()) ? "停止追踪" : "追踪位置"));
        }
        if (renameButton != null) {
            renameButton.visible = entry != null && !entry.archived();
            // Outside editing this is true; while editing it needs a non-empty normalized name,
            // because the && binds tighter than the ||.
            boolean validName = !editing || nameEdit != null
                    && !MindUiRules.normalizeMindName(nameEdit.getValue()).isEmpty();
            // With a null entry the button is invisible, so the && stops before entry.renameable()
            // is evaluated.
            renameButton.active = renameButton.visible && entry.renameable() && validName;
            renameButton.setMessage(Component.literal(editing ? "确认改名"
                    : entry != null && entry.renameable() ? "修改名字" : "仅可查看"));
        }
        if (deleteButton != null) {
            deleteButton.visible = entry != null && entry.archived() && !editing;
            deleteButton.active = deleteButton.visible;
            // The label switches to the second-confirmation text only while the viewed entry is
            // the armed one.
            deleteButton.setMessage(Component.literal(entry != null && entry.mindUuid().equals(pendingDeleteUuid)
                    ? "再次确认：彻底删除" : "删除档案"));
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally draws no background.
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Panel is 332 by 256 pixels from the same origin initForm uses; the fills draw the
        // background, coloured top and bottom strips and side edges.
        int x = width / 2 - 166;
        int y = height / 2 - 128;
        int right = x + 332;
        int bottom = y + 256;
        graphics.fill(x, y, right, bottom, 0xD9141712);
        graphics.fill(x, y, right, y + 3, 0xFF8C3D2E);
        graphics.fill(x, bottom - 3, right, bottom, 0xFF4C542E);
        graphics.fill(x, y, x + 2, bottom, 0xCC6D3228);
        graphics.fill(right - 2, y, right, bottom, 0xCC4C542E);
        // Inner box behind the detail lines, from y+40 to y+168.
        graphics.fill(x + 10, y + 40, right - 10, y + 168, 0xB625211A);

        graphics.drawCenteredString(font, title, width / 2, y + 11, 0xFFE7D8B8);
        graphics.drawCenteredString(font, Component.literal("左右只浏览；连接按钮才会改变当前对话心智"),
                width / 2, y + 25, 0xFF9DA57A);

        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        boolean editing = entry != null && entry.renameable() && entry.mindUuid().equals(editingMindUuid);
        if (entry == null) {
            graphics.drawCenteredString(font, Component.literal("无可用心智"), width / 2, y + 88, 0xFFB8AE96);
            graphics.drawCenteredString(font, Component.literal("不会自动创建或连接幽灵 MindId"),
                    width / 2, y + 108, 0xFF7F8769);
        } else {
            if (editing) {
                graphics.drawString(font, Component.literal("新名称："), x + 28, y + 49, 0xFFD98B73, false);
            } else {
                Component name = SporeaiClient.ClientData.detailedIdentity
                        ? Component.literal(entry.name() + "  #" + entry.shortId())
                        : Component.literal(entry.name());
                graphics.drawCenteredString(font, name, width / 2, y + 50, 0xFFD98B73);
            }

            // Falls back to 150 when the config value is absent. The percentage is affection
            // divided by the threshold and clamped to 0 to 100, with the divisor kept at least 1.
            // For example, affection 75 with threshold 150 gives 50%, and 300 gives 100%.
            int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD == null ? 150
                    : HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            int affection = Math.max(0, Math.min(100, (int) Math.round(
                    entry.affection() / Math.max(1.0D, threshold) * 100.0D)));
            int textX = x + 28;
            graphics.drawString(font, Component.literal("状态：" + statusText(entry.status()) + " · 与当前心智："
                    + relationText(entry.relationToActive())), textX, y + 68,
                    entry.archived() ? 0xFF9C8B82 : relationColor(entry.relationToActive()), false);
            graphics.drawString(font, Component.literal("核心生命：" + entry.remainingLives()
                    + "/" + entry.maxLives()), textX, y + 82,
                    entry.permanentlyDead() ? 0xFF9C8B82 : 0xFFD9A66F, false);
            String countdown = SporeaiClient.ClientData.countdownText(entry);
            if (!countdown.isEmpty()) {
                graphics.drawString(font, Component.literal(countdown), textX, y + 96, 0xFFD9A66F, false);
            }
            graphics.drawString(font, Component.literal(String.format(
                    "好感度：%.1f（%d%%）", entry.affection(), affection)), textX, y + 110, 0xFFE2C7B5, false);
            graphics.drawString(font, Component.literal("心智养分：" + entry.mindNutrients()),
                    textX, y + 124, 0xFFC0C88D, false);
            graphics.drawString(font, Component.literal("私人养分：" + SporeaiClient.ClientData.playerPoints),
                    textX, y + 138, 0xFFC0C88D, false);
            // Position text is cut to fit 252 pixels so it stays inside the panel.
            String position = font.plainSubstrByWidth(entry.position(), 252);
            graphics.drawString(font, Component.literal("位置：" + position),
                    textX, y + 152, 0xFFB8AE96, false);
            MindAIProfilePayloads.SyncMindAIProfilePayload aiProfile = SporeaiClient.ClientData.mindAIProfile(entry.mindUuid());
            String aiText = aiSummary(aiProfile);
            graphics.drawString(font, Component.literal("AI：" + font.plainSubstrByWidth(aiText, 250)),
                    textX, y + 166, 0xFFB0B77D, false);
            // viewedMindIndex is zero-based, so the first of three minds shows as 1/3.
            String pageText = String.format("浏览 %d/%d%s%s",
                    SporeaiClient.ClientData.viewedMindIndex + 1, SporeaiClient.ClientData.minds.size(),
                    entry.active() ? " · 当前连接" : "",
                    SporeaiClient.ClientData.isNavigating(entry.mindUuid()) ? " · 正在追踪" : "");
            graphics.drawCenteredString(font, Component.literal(pageText), width / 2, y + 180, 0xFF8F9870);
        }
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private static String aiSummary(MindAIProfilePayloads.SyncMindAIProfilePayload profile) {
        // A null profile means the server has not answered yet, so a loading text is shown. With a
        // public model name the result is the provider, or a fallback label, followed by the
        // model. Otherwise it is the provider name alone, or the inherited-global text when that
        // is blank too.
        if (profile == null) return "读取中…";
        if (!profile.providerPublicModelName().isBlank()) {
            String provider = profile.providerDisplayName().isBlank()
                    ? "服务器 AI Profile" : profile.providerDisplayName();
            return provider + " · " + profile.providerPublicModelName();
        }
        if (!profile.providerDisplayName().isBlank()) return profile.providerDisplayName();
        return "继承服务器全局配置";
    }

    private static String statusText(String status) {
        // Any status not listed falls back to "Proto".
        return switch (status) {
            case "HUMAN" -> "心智娘";
            case "UNLOADED" -> "实体未加载";
            case "DORMANT_CORE" -> "休眠核心";
            case "PENDING_RESPAWN" -> "核心重构中";
            case "REMNANT_RECOVERY" -> "大脑残块恢复中";
            case "TUMOR_RECOVERY" -> "蜂巢肿瘤恢复中";
            case "ARCHIVED" -> "已消逝档案";
            case "PERMANENTLY_DEAD" -> "永久死亡";
            default -> "Proto";
        };
    }

    private static String relationText(String relation) {
        // Null is mapped to NO_ACTIVE before the switch, since switching on a null String throws
        // NullPointerException; that and any unknown value get the not-connected text.
        return switch (relation == null ? "NO_ACTIVE" : relation) {
            case "SELF" -> "自身";
            case "NEUTRAL" -> "和平";
            case "UNEASY" -> "不安";
            case "HOSTILE" -> "敌对";
            case "CONFLICT" -> "战争";
            case "TRUCE" -> "休战";
            default -> "尚未连接";
        };
    }

    private static int relationColor(String relation) {
        // Same null handling as relationText; archived entries ignore this colour because
        // renderForm greys them instead.
        return switch (relation == null ? "NO_ACTIVE" : relation) {
            case "CONFLICT" -> 0xFFE06B5F;
            case "HOSTILE" -> 0xFFD98B73;
            case "UNEASY" -> 0xFFD9A66F;
            case "TRUCE" -> 0xFF9FB78A;
            case "NEUTRAL" -> 0xFFB9C79A;
            default -> 0xFFB8AE96;
        };
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the name box is open, Enter confirms and Escape cancels the rename rather than
        // closing the screen. The SELECT_MIND key only closes the screen outside editing, so
        // typing that key into the box does not close it.
        if (nameEdit != null && nameEdit.visible) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                renameViewedMind();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelRename();
                return true;
            }
        }
        if (!(nameEdit != null && nameEdit.visible) && SporeaiClient.SELECT_MIND.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the monitor is open.
        return false;
    }

    /**
     * Button drawn with fills instead of the vanilla sprite; primary picks a warmer palette, and
     * an inactive button uses a grey palette whatever primary is.
     */
    private static final class FungalButton extends AbstractButton {
        private final Runnable onPress;
        private final boolean primary;

        private FungalButton(int x, int y, int width, int height, Component message,
                             Runnable onPress, boolean primary) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            this.primary = primary;
        }

        @Override
        public void onPress() {
            onPress.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hover and focus only highlight an active button.
            boolean hovered = isHoveredOrFocused() && active;
            int fill = !active ? 0xAA24251F
                    : hovered ? (primary ? 0xEE6E352A : 0xDD555E35)
                    : (primary ? 0xDD4D2922 : 0xCC343923);
            int border = !active ? 0xFF56564B
                    : hovered ? 0xFFE0A174 : (primary ? 0xFF9B4E3B : 0xFF747F49);
            // Fills the body, then draws four 1-pixel border strips on top.
            graphics.fill(getX(), getY(), getX() + width, getY() + height, fill);
            graphics.fill(getX(), getY(), getX() + width, getY() + 1, border);
            graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, border);
            graphics.fill(getX(), getY(), getX() + 1, getY() + height, border);
            graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, border);
            // Text is offset by (height - 8) / 2, so 8 pixels down for a 24-tall button and 7 for
            // a 22-tall one.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    getX() + width / 2, getY() + (height - 8) / 2,
                    active ? 0xFFE8DCC2 : 0xFF858578);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
