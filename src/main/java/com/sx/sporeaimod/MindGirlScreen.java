/*
 * Draws and drives the client view of a body's paged bag: slot frames are painted by hand, buttons
 * send page and upgrade requests to the server, and result text is read back from the client
 * snapshot cache keyed by the body's UUID. Button states are recomputed every frame from the
 * menu's page counts and whether the body is present, so the only state the screen keeps itself is
 * the snapshot seen at opening.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.inventory.MindGirlInventoryPayloads;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** 心智娘的私人行囊：分页背包、装备、扩容，以及行为与人形化界面的入口。 */
public class MindGirlScreen extends AbstractContainerScreen<MindGirlMenu> {
    private static final int PANEL = 0xFF1E211A;
    private static final int PANEL_EDGE = 0xFF8C3D2E;
    private static final int SLOT_BORDER = 0xFF4C542E;
    private static final int SLOT_FILL = 0xFF2C3024;
    private static final int TEXT = 0xFFE8DCC2;
    private static final int TEXT_MUTED = 0xFF9C9A86;

    /**
     * Snapshot present when the screen opened; resultText compares against it by reference so an
     * older result is not shown again.
     */
    private MindGirlInventoryPayloads.Snapshot openedWith;
    private Button previousPage, nextPage, upgrade, behavior, humanization;

    public MindGirlScreen(MindGirlMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 221;
        // 221 - 94 puts the player inventory label at 127, just above the three-row grid starting
        // at 139.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        HumanoidMindEntity body = menu.getEntity();
        previousPage = addRenderableWidget(Button.builder(Component.literal("<"), b -> requestPage(menu.currentPage() - 1))
                .bounds(leftPos + 8, topPos + 93, 14, 13).build());
        nextPage = addRenderableWidget(Button.builder(Component.literal(">"), b -> requestPage(menu.currentPage() + 1))
                .bounds(leftPos + 24, topPos + 93, 14, 13).build());
        upgrade = addRenderableWidget(Button.builder(Component.literal("扩容"), b -> requestUpgrade())
                .bounds(leftPos + 126, topPos + 93, 42, 13)
                .tooltip(Tooltip.create(Component.literal("手持心智存储模块点击，为她的行囊增加一页"))).build());
        behavior = addRenderableWidget(Button.builder(Component.literal("行为"), b -> openBehavior())
                .bounds(leftPos + 96, topPos + 18, 52, 16).build());
        humanization = addRenderableWidget(Button.builder(Component.literal("人形化"), b -> openHumanization())
                .bounds(leftPos + 96, topPos + 36, 52, 16).build());
        // With a body present, remember the current snapshot and re-request the open page so the
        // server resends it; without one, the screen stays inert.
        if (body != null) {
            openedWith = MindGirlInventoryPayloads.clientSnapshot(body.getUUID());
            requestPage(menu.currentPage());
        }
        updateButtons();
    }

    private void requestPage(int page) {
        HumanoidMindEntity body = menu.getEntity();
        // Same bounds as the arrow buttons: with 3 unlocked pages only 0 to 2 are sent, so a click
        // from page 0 or the last page does nothing.
        if (body == null || page < 0 || page >= menu.unlockedPages()) return;
        PacketDistributor.sendToServer(new MindGirlInventoryPayloads.PageRequest(
                menu.containerId, body.getId(), body.getUUID(), page));
    }

    private void requestUpgrade() {
        HumanoidMindEntity body = menu.getEntity();
        if (body == null) return;
        // The current unlocked page count travels with the request; the "stale" reply text tells
        // the player the page count changed.
        PacketDistributor.sendToServer(new MindGirlInventoryPayloads.UpgradeRequest(
                menu.containerId, body.getId(), body.getUUID(), menu.unlockedPages()));
    }

    private void openBehavior() {
        HumanoidMindEntity body = menu.getEntity();
        if (body == null) return;
        // This screen is passed in, presumably as the one to return to; the behaviour screen gets
        // the current behaviour and combat mode as its starting values.
        minecraft.setScreen(new MindCrankBehaviorScreen(this, body.getId(), body.getUUID(),
                body.getPrimaryBehavior(), body.getCombatMode()));
    }

    private void openHumanization() {
        HumanoidMindEntity body = menu.getEntity();
        if (body == null || minecraft.player == null) return;
        // 人形化界面不依附于容器：先关掉行囊，再打开它。
        minecraft.player.closeContainer();
        minecraft.setScreen(new MindHumanizationScreen(body.getId(), body.getUUID()));
    }

    /**
     * Called from render each frame as well as init, because page counts and the body's presence
     * can change while the screen is open.
     */
    private void updateButtons() {
        boolean present = menu.getEntity() != null;
        previousPage.active = present && menu.currentPage() > 0;
        // With 3 unlocked pages, next is active only on pages 0 and 1.
        nextPage.active = present && menu.currentPage() < menu.unlockedPages() - 1;
        // Upgrading stays available until the unlocked count reaches the configured maximum.
        upgrade.active = present && menu.unlockedPages() < menu.configuredMaximumPages();
        behavior.active = present;
        humanization.active = present;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        updateButtons();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // renderBg adds leftPos/topPos itself, while renderLabels draws in panel-relative
        // coordinates.
        int x = leftPos, y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL);
        graphics.fill(x, y, x + imageWidth, y + 2, PANEL_EDGE);
        graphics.fill(x, y + imageHeight - 2, x + imageWidth, y + imageHeight, SLOT_BORDER);
        // Rows are spaced 18 pixels, matching the 18-pixel outer size of each slot frame.
        for (int row = 0; row < 4; row++) slot(graphics, x + 8, y + 18 + row * 18);
        slot(graphics, x + 152, y + 54);
        slot(graphics, x + 152, y + 72);
        for (int column = 0; column < 9; column++) {
            slot(graphics, x + 8 + column * 18, y + 109);
            slot(graphics, x + 8 + column * 18, y + 197);
            for (int row = 0; row < 3; row++) slot(graphics, x + 8 + column * 18, y + 139 + row * 18);
        }
    }

    /**
     * A 1-pixel border around a 16x16 fill, so the frame spans x-1 to x+17.
     */
    private static void slot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_BORDER);
        graphics.fill(x, y, x + 16, y + 16, SLOT_FILL);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT_MUTED, false);
        // Pages are zero-based in the menu and shown one-based, e.g. page 0 of 3 reads 1/3.
        graphics.drawString(font, "第 " + (menu.currentPage() + 1) + "/" + menu.unlockedPages() + " 页",
                42, 96, TEXT, false);
        HumanoidMindEntity body = menu.getEntity();
        if (body == null) {
            graphics.drawString(font, "她不在附近", 30, 22, TEXT_MUTED, false);
            return;
        }
        // %.0f rounds, so 17.6 of 20 health shows as 18/20.
        graphics.drawString(font, String.format(Locale.ROOT, "生命 %.0f/%.0f", body.getHealth(), body.getMaxHealth()),
                30, 58, TEXT, false);
        graphics.drawString(font, "行为：" + behaviorName(body.getPrimaryBehavior()), 30, 70, TEXT_MUTED, false);
        // Read every frame, so a server reply that arrives while the screen is open shows up at
        // once.
        String result = resultText(MindGirlInventoryPayloads.clientSnapshot(body.getUUID()));
        if (!result.isEmpty()) graphics.drawString(font, result, 30, 82, TEXT, false);
    }

    private String resultText(MindGirlInventoryPayloads.Snapshot snapshot) {
        // A missing snapshot or the one seen at opening shows nothing; the § codes colour success
        // green, soft failures yellow and refusals red.
        if (snapshot == null || snapshot == openedWith) return "";
        return switch (snapshot.resultKey()) {
            case "success" -> "§a行囊扩容成功";
            case "maximum" -> "§e已达到容量上限";
            case "stale" -> "§e页数已变化，请重试";
            case "wrong_item" -> "§e需要手持心智存储模块";
            case "too_far" -> "§c离她太远了";
            case "unauthorized" -> "§c她不允许你这样做";
            case "invalid_menu", "invalid_target" -> "§c行囊已失效";
            default -> "";
        };
    }

    /**
     * The switch has no default, so a new behaviour constant must be given a label here.
     */
    private static String behaviorName(MindPrimaryBehavior behavior) {
        return switch (behavior) {
            case FOLLOW -> "跟随";
            case STANDBY -> "待命";
            case CRANK -> "摇曲柄";
            case PLANT -> "种植";
            case HARVEST -> "收获";
        };
    }
}
