/*
 * Client screen for one mind body, identified by entity id and body UUID, that shows humanization
 * progress and sends actions to the server. Opening it lays out the buttons and requests a status
 * snapshot, and tick repeats that request every second. receive stores each matching Snapshot and
 * recomputes which buttons are enabled. render draws the panel and, once a snapshot exists, its
 * progress lines, while FungalButton draws the custom buttons and runs their actions.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MindHumanizationScreen extends Screen {
    /**
     * entityId and bodyUuid are both matched against incoming snapshots, so a reply for another
     * body never overwrites this screen's state.
     */
    private final int entityId;
    private final UUID bodyUuid;
    /**
     * snapshot stays null until the first server reply, and render and updateButtons treat null as
     * loading and locked.
     */
    private MindHumanizationPayloads.Snapshot snapshot;
    private FungalButton talk;
    private FungalButton begin;
    private FungalButton keep;
    /**
     * Counts screen ticks since construction and only drives the polling interval.
     */
    private int ticks;

    public MindHumanizationScreen(int entityId, UUID bodyUuid) {
        super(Component.translatable("spore_ai.humanization.title"));
        this.entityId = entityId;
        this.bodyUuid = bodyUuid;
    }

    /**
     * Called from the network handler. A snapshot that arrives while this screen is closed or
     * showing another body is dropped.
     */
    public static void receive(MindHumanizationPayloads.Snapshot payload) {
        if (Minecraft.getInstance().screen instanceof MindHumanizationScreen screen
                && screen.entityId == payload.entityId()
                && screen.bodyUuid.equals(payload.bodyUuid())) {
            screen.snapshot = payload;
            screen.updateButtons();
        }
    }

    // actions: 0 = status request, 1 = conversation, 2 = begin, 3 = keep
    private void send(int action) {
        PacketDistributor.sendToServer(new MindHumanizationPayloads.Request(this.entityId, this.bodyUuid, action));
    }

    @Override
    protected void init() {
        // The panel is 300 pixels wide and centred horizontally. Its top is clamped to at least 8,
        // and render uses the same formula, so the widgets and the drawing line up.
        int x = this.width / 2 - 150;
        int y = Math.max(8, this.height / 2 - 108);
        // The first row at y+142 holds three 96-wide buttons at x, x+102 and x+204 with 6-pixel
        // gaps; the keep button spans the full 300 width at y+166.
        this.talk = this.addRenderableWidget(new FungalButton(
                x,
                y + 142,
                96,
                20,
                Component.translatable("spore_ai.humanization.conversation"),
                () -> this.send(1),
                false
        ));
        this.begin = this.addRenderableWidget(new FungalButton(
                x + 102,
                y + 142,
                96,
                20,
                Component.translatable("spore_ai.humanization.begin"),
                () -> this.send(2),
                true
        ));
        this.keep = this.addRenderableWidget(new FungalButton(
                x,
                y + 166,
                300,
                20,
                Component.translatable("spore_ai.humanization.keep"),
                () -> this.send(3),
                false
        ));
        this.addRenderableWidget(new FungalButton(x + 204, y + 142, 96, 20, Component.translatable("gui.done"), this::onClose, false));
        // The buttons must exist before updateButtons runs, and they start disabled because no
        // snapshot has arrived yet.
        updateButtons();
        // Requests a status snapshot right away instead of waiting for the first one-second poll.
        send(0);
    }

    /**
     * For Chinese and English locales the fixed literal text is shown regardless of the language
     * file; every other locale falls back to the translation key.
     */
    private Component unlockedLabel(String key, String zh, String en) {
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        if (language.startsWith("zh_")) {
            return Component.literal(zh);
        }
        if (language.startsWith("en_")) {
            return Component.literal(en);
        }
        return Component.translatable(key);
    }

    private void updateButtons() {
        // receive can run before init has created the buttons. In that case only the snapshot is
        // stored, and init applies it later.
        if (this.talk == null) {
            return;
        }
        boolean allowed = this.snapshot != null && this.snapshot.allowed();
        String stage = this.snapshot == null ? "LOCKED" : this.snapshot.stage();
        // firstGrowth covers the stages in which conversations can still be started.
        // stableUnlocked covers the two stages in which begin gets a shape-changing label.
        boolean firstGrowth = stage.equals("INITIAL_FORM")
                || stage.equals("ADAPTING")
                || stage.equals("HUMANIZATION_READY");
        boolean stableUnlocked = stage.equals("HUMANOID")
                || stage.equals("PRIMAL_FORM");
        // A positive remainingTicks alone is enough to treat the ritual as running and lock talk
        // and begin.
        boolean ritualActive = stage.equals("HUMANIZING")
                || this.snapshot != null && this.snapshot.remainingTicks() > 0L;
        // Example: with stage ADAPTING, allowed true and no remaining time, talk and keep are
        // enabled but begin is not.
        this.talk.active = allowed && firstGrowth && !ritualActive;
        this.begin.active = allowed && !ritualActive && (stage.equals("HUMANIZATION_READY") || stableUnlocked);
        this.keep.active = allowed;
        if (stage.equals("HUMANOID")) {
            this.begin.setMessage(unlockedLabel(
                    "spore_ai.humanization.return_to_primal",
                    "回归原生形态",
                    "Return to primal form"
            ));
        } else if (stage.equals("PRIMAL_FORM")) {
            this.begin.setMessage(unlockedLabel(
                    "spore_ai.humanization.restore_humanoid",
                    "再次塑形",
                    "Restore humanoid form"
            ));
        } else {
            this.begin.setMessage(Component.translatable("spore_ai.humanization.begin"));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // poll the server for a fresh snapshot once per second
        if (++this.ticks % 20 == 0) {
            send(0);
        }
    }

    private Component line(String key, Object... args) {
        return Component.translatable("spore_ai.humanization." + key, args);
    }

    private Component stageLine(String stage) {
        if (stage.equals("PRIMAL_FORM")) {
            return unlockedLabel(
                    "spore_ai.humanization.stage.PRIMAL_FORM",
                    "已解锁原生形态",
                    "Unlocked primal form"
            );
        }
        return line("stage." + stage);
    }

    /**
     * Left empty so no default background is drawn; the panel fill in render is the only backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = this.width / 2 - 150;
        int y = Math.max(8, this.height / 2 - 108);
        // Colours are ARGB. The E0 alpha keeps the panel slightly translucent, and 3-pixel strips
        // run along its top and bottom edges.
        g.fill(x - 8, y - 6, x + 308, y + 212, 0xE0141712);
        g.fill(x - 8, y - 6, x + 308, y - 3, 0xFF8C3D2E);
        g.fill(x - 8, y + 209, x + 308, y + 212, 0xFF4C542E);
        g.drawCenteredString(this.font, this.title, this.width / 2, y, 0xFFDCA8);
        if (this.snapshot == null) {
            g.drawString(this.font, line("loading"), x, y + 22, 0xFFFFFF);
        } else {
            MindHumanizationPayloads.Snapshot s = this.snapshot;
            g.drawString(this.font, stageLine(s.stage()), x, y + 20, 0xFFFFFF);
            g.drawString(this.font, line("communication", s.communication() ? "✓" : "□", s.conversations(), s.requiredConversations()), x, y + 38, 0xFFFFFF);
            g.drawString(this.font, line("companionship", s.companionship() ? "✓" : "□", (int) s.travel(), (int) s.requiredTravel()), x, y + 54, 0xFFFFFF);
            g.drawString(this.font, line("crisis", s.crisis() ? "✓" : "□"), x, y + 70, 0xFFFFFF);
            g.drawString(this.font, line("price", s.cost(), s.seconds()), x, y + 86, 0xFFDCA8);
            // A plain status reply in the ready stage is shown as the invitation text instead.
            String info = s.stage().equals("HUMANIZATION_READY") && s.message().equals("status")
                    ? "invitation"
                    : s.message();
            g.drawWordWrap(this.font, line(info), x, y + 102, 300, 0xCCBBDD);
            // (t + 19) / 20 rounds ticks up to whole seconds: 21 ticks shows 2, 20 shows 1 and 0
            // shows 0.
            g.drawString(this.font, line("timers", (s.waitTicks() + 19L) / 20L, (s.remainingTicks() + 19L) / 20L), x, y + 190, 0xAAAAAA);
        }
        // super.render draws the buttons after the panel, so they appear on top of it.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Custom-drawn button. primary only changes its colours and is set for the begin button alone.
     */
    private static final class FungalButton extends AbstractButton {
        private final Runnable action;
        private final boolean primary;

        private FungalButton(int x, int y, int width, int height, Component message, Runnable action, boolean primary) {
            super(x, y, width, height, message);
            this.action = action;
            this.primary = primary;
        }

        @Override
        public void onPress() {
            if (this.active) {
                this.action.run();
            }
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Hover highlighting applies only to active buttons; inactive ones use one grey scheme
            // whatever the mouse does.
            boolean hovered = this.isHoveredOrFocused() && this.active;
            int background = !this.active ? 0xAA24251F
                    : hovered ? (this.primary ? 0xEE6E352A : 0xDD555E35)
                    : (this.primary ? 0xDD4D2922 : 0xCC343923);
            int border = !this.active ? 0xFF56564B
                    : hovered ? 0xFFE0A174
                    : (this.primary ? 0xFF9B4E3B : 0xFF747F49);
            // A filled body, then four 1-pixel fills for the top, bottom, left and right border.
            g.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, background);
            g.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + 1, border);
            g.fill(this.getX(), this.getY() + this.height - 1, this.getX() + this.width, this.getY() + this.height, border);
            g.fill(this.getX(), this.getY(), this.getX() + 1, this.getY() + this.height, border);
            g.fill(this.getX() + this.width - 1, this.getY(), this.getX() + this.width, this.getY() + this.height, border);
            // (height - 8) / 2 centres 8-pixel-high text; on a 20-high button that is 6 pixels
            // down.
            g.drawCenteredString(
                    Minecraft.getInstance().font,
                    this.getMessage(),
                    this.getX() + this.width / 2,
                    this.getY() + (this.height - 8) / 2,
                    this.active ? 0xFFE8DCC2 : 0xFF858578
            );
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }
}
