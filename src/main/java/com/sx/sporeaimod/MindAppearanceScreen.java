/*
 * Lets the player pick whose appearance to edit (a nearby mind or the default setting), browse
 * models split into two groups, preview one and apply it. The screen state (target, page, group
 * and previewed candidate) lives in fields, and every action changes it and then calls
 * rebuildWidgets, which runs init again so all labels and buttons are recomputed. A null target
 * means the default setting, stored through OpenModelClient; a specific target is stored through
 * MindAppearanceSelections. The preview is closed whenever the candidate or model list changes and
 * when the screen is removed.
 */
package com.sx.sporeaimod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.fml.loading.FMLPaths;

/** Client-only screen for choosing, previewing and applying mind appearance models. */
public class MindAppearanceScreen extends Screen {
    private final Screen parent;
    private final NativeYsmMindBridge.Preview preview = new NativeYsmMindBridge.Preview();
    private UUID target;
    private int page;
    private int left;
    private int listWidth;
    private int right;
    private int rightWidth;
    private String note = "";
    private String candidate = "";
    private boolean mindGroup = true;
    private boolean first = true;
    private float yaw = 18;
    private float zoom = 1;

    public MindAppearanceScreen(Screen parent) {
        super(Component.literal("心智娘 · 模型外观"));
        this.parent = parent;
        // Preselects the mind under the crosshair; otherwise target stays null and the screen
        // edits the default setting.
        if (Minecraft.getInstance().hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof HumanoidMindEntity first) target = first.getUUID();
    }

    /**
     * Minds within 32 blocks of the player, sorted by UUID string so the cycling order stays the
     * same across rebuilds; empty with no level or player.
     */
    private List<HumanoidMindEntity> targets() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return List.of();
        return mc.level.getEntitiesOfClass(HumanoidMindEntity.class,
                        mc.player.getBoundingBox().inflate(32))
                .stream().sorted(Comparator.comparing(entity -> entity.getUUID().toString())).toList();
    }

    /**
     * Empty string means the original appearance: the default shows its model only while
     * OpenModelClient is enabled, and a target falls back to the default unless it has its own
     * override.
     */
    private String selection() {
        return target == null ? OpenModelClient.enabled() ? OpenModelClient.selected() : ""
                : MindAppearanceSelections.selected(target);
    }

    private void button(String text, int x, int y, int width, Runnable action) {
        addRenderableWidget(Button.builder(Component.literal(text), button -> action.run())
                .bounds(x, y, width, 20).build());
    }

    /**
     * Clearing the candidate lets init pick the first entry of the new group.
     */
    private void group(boolean mind) {
        mindGroup = mind;
        page = 0;
        candidate = "";
        preview.close();
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // Total width is capped at 720 with 12px margins, split into two columns with a 16px gap;
        // for width 500: total 476, left 12, listWidth 230, right 258, rightWidth 230.
        int total = Math.min(720, width - 24);
        left = (width - total) / 2;
        listWidth = (total - 16) / 2;
        right = left + listWidth + 16;
        rightWidth = total - listWidth - 16;
        // Runs once, because rebuildWidgets calls init again; seeds the candidate from the current
        // selection, drops it if not selectable and switches to the group it belongs to.
        if (first) {
            first = false;
            candidate = selection();
            if (!MindModelGroups.selectable(candidate)) candidate = "";
            if (!candidate.isEmpty()) mindGroup = MindModelGroups.isMind(candidate);
        }
        List<HumanoidMindEntity> nearby = targets();
        String label = target == null ? "默认设置（未单独指定者）"
                : nearby.stream().filter(entity -> entity.getUUID().equals(target)).findFirst()
                .map(MindAppearanceSelections::name).orElse("目标已离开附近");
        button(font.plainSubstrByWidth("目标：" + label + "  ›", total - 12), left, 36, total, () -> {
            // A null or departed target leaves index at -1, so the next one is entry 0; stepping
            // past the last entry wraps to null (default), e.g. with 3 nearby, index 2 goes to
            // default.
            int index = -1;
            for (int i = 0; i < nearby.size(); i++) {
                if (nearby.get(i).getUUID().equals(target)) index = i;
            }
            target = index + 1 < nearby.size() ? nearby.get(index + 1).getUUID() : null;
            note = "";
            rebuildWidgets();
        });
        boolean enabled = !selection().isEmpty();
        button(enabled ? "自选外观（点击关闭）" : "原外观（点击启用）", left, 60, listWidth, () -> {
            // For the default this flips the global enabled flag; for a target it stores an
            // explicit override (the default's model, or empty for original) instead of
            // inheriting.
            if (target == null) OpenModelClient.enabled(!enabled);
            else MindAppearanceSelections.choose(target, enabled ? "" : OpenModelClient.selected());
            rebuildWidgets();
        });
        Button inherit = Button.builder(Component.literal("恢复跟随默认设置"), ignored -> {
            MindAppearanceSelections.inherit(target);
            note = "已恢复跟随默认设置";
            rebuildWidgets();
        }).bounds(right, 60, rightWidth, 20).build();
        // The default has nothing to inherit from, so the button is only active for a target.
        inherit.active = target != null;
        addRenderableWidget(inherit);
        int half = (listWidth - 4) / 2;
        button((mindGroup ? "● " : "") + "心智娘", left, 84, half,
                () -> group(true));
        button((!mindGroup ? "● " : "") + "第三方模型", left + half + 4, 84, listWidth - half - 4,
                () -> group(false));
        List<String> entries = MindModelGroups.filter(OpenModelClient.models(), mindGroup);
        // Rows fit between y 110 and the bottom buttons at 24px each, at least one; height 300
        // gives 5 rows, and 11 entries then give 3 pages by ceiling division.
        int count = Math.max(1, (height - 178) / 24);
        int pages = Math.max(1, (entries.size() + count - 1) / count);
        // Clamps the page when the list shrank after a group switch or reload.
        page = Math.min(page, pages - 1);
        if (candidate.isEmpty() && !entries.isEmpty()) candidate = entries.get(0);
        for (int i = page * count; i < Math.min(entries.size(), (page + 1) * count); i++) {
            String model = entries.get(i);
            // › marks the previewed candidate and ✓ the model already applied to the target.
            String name = (model.equals(candidate) ? "› " : "")
                    + (model.equals(selection()) ? "✓ " : "") + MindModelGroups.label(model);
            button(font.plainSubstrByWidth(name, listWidth - 12), left,
                    110 + (i - page * count) * 24, listWidth, () -> {
                        candidate = model;
                        preview.close();
                        note = "预览中；点击应用后保存";
                        rebuildWidgets();
                    });
        }
        button("刷新", left, height - 54, half, () -> {
            OpenModelClient.reload();
            preview.close();
            rebuildWidgets();
        });
        button((page + 1) + "/" + pages + "  ›", left + half + 4, height - 54, listWidth - half - 4,
                () -> {
                    // Wraps back to the first page after the last.
                    page = (page + 1) % pages;
                    rebuildWidgets();
                });
        Button apply = Button.builder(Component.literal(candidate.equals(selection())
                        ? "已应用到当前目标" : "应用到当前目标"), ignored -> {
            if (target == null) OpenModelClient.choose(candidate);
            else MindAppearanceSelections.choose(target, candidate);
            note = "已保存，仅影响本机外观";
            rebuildWidgets();
        }).bounds(right, height - 54, rightWidth, 20).build();
        apply.active = !candidate.isEmpty();
        addRenderableWidget(apply);
        button("模型目录", left, height - 28, half, () -> {
            try {
                // The folder is created first so opening it works on a fresh install; any failure
                // is shown in the note line.
                Path path = FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom");
                Files.createDirectories(path);
                Util.getPlatform().openPath(path);
            } catch (Exception exception) {
                note = "目录打开失败";
            }
        });
        button("旧模型目录", left + half + 4, height - 28, listWidth - half - 4,
                () -> Util.getPlatform().openPath(OpenModelClient.ROOT));
        button("完成", right, height - 28, rightWidth, this::onClose);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        graphics.fill(right, 84, right + rightWidth, height - 76, 0xB018202C);
        graphics.drawCenteredString(font,
                candidate.isEmpty() ? "此分类暂无模型"
                        : font.plainSubstrByWidth(MindModelGroups.label(candidate), rightWidth - 12),
                right + rightWidth / 2, 90, 0xFFE8C4D6);
        if (!candidate.isEmpty()) {
            // Clips the model to the panel; the finally block turns clipping off even if the
            // preview throws.
            graphics.enableScissor(right + 2, 104, right + rightWidth - 2, height - 94);
            String message;
            try {
                // Scale is half the free height or rightWidth/2.4, whichever is smaller, at least
                // 12, times zoom; height 300 and rightWidth 230 give min(51, 95.8) = 51. A
                // non-empty returned message is shown as status text.
                message = preview.render(graphics, candidate, right + rightWidth / 2, height - 98,
                        Math.max(12f, Math.min((height - 198) / 2f, rightWidth / 2.4f)) * zoom, yaw);
            } finally {
                graphics.disableScissor();
            }
            if (!message.isEmpty()) {
                graphics.drawCenteredString(font, font.plainSubstrByWidth(message, rightWidth - 10),
                        right + rightWidth / 2, Math.max(120, (height + 70) / 2 - 35), 0xFFBAC8D8);
            }
            graphics.drawCenteredString(font, "拖动旋转 · 滚轮缩放", right + rightWidth / 2,
                    height - 87, 0xFF96A6B8);
        }
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFE8C4D6);
        graphics.drawCenteredString(font, "选择预览，再应用 · 对准心智娘按 F8 可直选目标",
                width / 2, 23, 0xFFAAB8C8);
        graphics.drawCenteredString(font, font.plainSubstrByWidth(note.isEmpty()
                ? "新增 YSM 文件后，请重新进入世界" : note, width - 20), width / 2,
                height - 65, 0xFF98DCA5);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Only a left-button drag inside the preview area rotates the model, by adding the
        // horizontal drag distance to yaw.
        if (button == 0 && mouseX >= right && mouseX < right + rightWidth
                && mouseY >= 104 && mouseY < height - 94) {
            yaw += (float) dx;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= right && mouseX < right + rightWidth
                && mouseY >= 104 && mouseY < height - 94) {
            // Each scroll step changes zoom by 0.1, clamped to 0.3–2.5.
            zoom = Math.max(0.3f, Math.min(2.5f, zoom + (float) scrollY * 0.1f));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void removed() {
        // Closes the preview so it does not outlive the screen.
        preview.close();
        super.removed();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
