/*
 * Client screen for binding a drive block to one of the minds listed in server snapshots. receive
 * either opens a fresh screen or, for the open screen on the same drive position, swaps in the new
 * snapshot and ends any wait. init lays out a paged list of candidate buttons plus refresh,
 * direction, connect, unbind and done buttons. Each request goes out through send, which starts a
 * countdown that disables the buttons until a snapshot arrives or tick marks a timeout. render
 * draws the panel and status text beneath the widgets.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MindDriveBindingScreen extends Screen {
    /**
     * Replaced whenever a matching snapshot arrives, so every layout and render reads the latest
     * server state.
     */
    private MindDriveBindingPayloads.Snapshot snapshot;
    private UUID selected;
    private int pageIndex;
    /**
     * Countdown of ticks left to wait for a reply; any nonzero value means a request is in flight
     * and the buttons stay disabled.
     */
    private int pendingTicks;
    private boolean timedOut;
    /**
     * Panel geometry is computed in init and reused by render, so render relies on init having run
     * first.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private MindDrivePage page;

    public MindDriveBindingScreen(MindDriveBindingPayloads.Snapshot snapshot) {
        super(Component.translatable("block.spore_ai.mind_resonance_drive"));
        this.snapshot = snapshot;
        this.selected = snapshot.boundMindId();
    }

    public static void receive(MindDriveBindingPayloads.Snapshot snapshot) {
        if (snapshot == null) return;
        Minecraft client = Minecraft.getInstance();
        if (snapshot.openScreen()) {
            client.setScreen(new MindDriveBindingScreen(snapshot));
        } else if (client.screen instanceof MindDriveBindingScreen screen
                && screen.snapshot.drivePos().equals(snapshot.drivePos())) {
            // A reply has arrived, so clearing the countdown stops tick from reporting a timeout.
            screen.snapshot = snapshot;
            screen.pendingTicks = 0;
            screen.timedOut = false;
            // Drops a selection that the new candidate list no longer contains, which keeps
            // connect from sending an unlisted mind.
            if (screen.selected != null && snapshot.candidates().stream()
                    .noneMatch(candidate -> candidate.mindId().equals(screen.selected))) {
                screen.selected = null;
            }
            // Rebuilding re-runs init, so button labels and enabled states follow the new
            // snapshot.
            screen.rebuildWidgets();
        }
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("screen.spore_ai.mind_drive." + key, args);
    }

    @Override
    protected void init() {
        // Width is the screen minus 24 clamped to 180..340; a 300-wide screen gives 276.
        panelWidth = Math.max(180, Math.min(340, this.width - 24));
        // Rows are clamped to 1..8; a 300-high screen gives (300-170)/22 = 5 rows and a panel
        // height of 150+110 = 260.
        int rows = Math.max(1, Math.min(8, (this.height - 170) / 22));
        panelHeight = 150 + rows * 22;
        left = (this.width - panelWidth) / 2;
        top = Math.max(4, (this.height - panelHeight) / 2);

        page = MindDrivePage.of(snapshot.candidates().size(), pageIndex, rows);
        // Adopts the index that the page reports, so a stale pageIndex is replaced before the nav
        // buttons read it.
        pageIndex = page.index();
        for (int i = page.start(); i < page.end(); i++) {
            MindDriveBindingPayloads.Candidate candidate = snapshot.candidates().get(i);
            boolean chosen = candidate.mindId().equals(selected);
            // The first 8 characters of the UUID string tell apart candidates that share a display
            // name.
            String label = (chosen ? "> " : "") + candidate.displayName()
                    + "  #" + candidate.mindId().toString().substring(0, 8);
            Button button = addRenderableWidget(Button.builder(Component.literal(
                            font.plainSubstrByWidth(label, panelWidth - 20)), ignored -> {
                        // Selecting rebuilds the list so the "> " marker moves and connect
                        // re-checks whether it should be enabled.
                        selected = candidate.mindId();
                        rebuildWidgets();
                    }).bounds(left, top + 70 + (i - page.start()) * 22, panelWidth, 20)
                    .build());
            button.active = pendingTicks == 0;
            button.setTooltip(Tooltip.create(Component.literal(
                    candidate.displayName() + "\n" + candidate.mindId())));
        }

        // Candidate rows start at top+70 and take 22 pixels each, so this sits just below the last
        // possible row.
        int navY = top + 72 + rows * 22;
        addButton(Component.literal("<"), left, navY, 28, () -> {
            pageIndex--; rebuildWidgets();
        }, page.index() > 0);
        addButton(Component.literal(">"), left + panelWidth - 28, navY, 28, () -> {
            pageIndex++; rebuildWidgets();
        }, page.index() + 1 < page.pages());

        // Four buttons share the width with three 4-pixel gaps; a 276-wide panel gives 66 each.
        int buttonWidth = (panelWidth - 12) / 4;
        int actionY = navY + 24;
        addButton(text("refresh"), left, actionY, buttonWidth,
                () -> send(new MindDriveBindingPayloads.RefreshRequest(snapshot.drivePos())), true);
        addButton(directionLabel(), left + buttonWidth + 4, actionY, buttonWidth,
                () -> send(new MindDriveBindingPayloads.ToggleDirectionRequest(snapshot.drivePos())), true);
        addButton(text("connect"), left + (buttonWidth + 4) * 2, actionY, buttonWidth,
                () -> send(new MindDriveBindingPayloads.BindRequest(snapshot.drivePos(), selected)),
                selected != null && !selected.equals(snapshot.boundMindId()));
        addButton(text("unbind"), left + (buttonWidth + 4) * 3, actionY, buttonWidth,
                () -> send(new MindDriveBindingPayloads.UnbindRequest(snapshot.drivePos())),
                snapshot.boundMindId() != null);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> onClose())
                .bounds(left + panelWidth - 64, actionY + 24, 64, 20).build());
    }

    private Component directionLabel() {
        return text(snapshot.reversed() ? "direction.reverse" : "direction.forward");
    }

    private void addButton(Component label, int x, int y, int width, Runnable action, boolean enabled) {
        Button button = addRenderableWidget(Button.builder(label, ignored -> action.run())
                .bounds(x, y, width, 20).build());
        button.active = enabled && pendingTicks == 0;
    }

    private void send(CustomPacketPayload request) {
        // 200 ticks is ten seconds at the normal 20 ticks per second.
        pendingTicks = 200;
        timedOut = false;
        PacketDistributor.sendToServer(request);
        rebuildWidgets();
    }

    @Override
    public void tick() {
        // Counts down only while waiting; reaching zero here, rather than through receive, means
        // no reply came, so the timeout message is shown.
        if (pendingTicks > 0 && --pendingTicks == 0) {
            timedOut = true;
            rebuildWidgets();
        }
    }

    /**
     * Left empty so no default background is drawn; render paints its own panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 4, 0xEF191C18);
        graphics.fill(left - 8, top - 8, left + panelWidth + 8, top - 5, 0xFF9E7750);
        graphics.drawCenteredString(font, title, this.width / 2, top, 0xFFE3C995);
        // Falls back to the short id when the bound mind is missing from the candidate list.
        String bound = snapshot.boundMindId() == null
                ? text("unbound").getString()
                : snapshot.candidates().stream()
                        .filter(candidate -> candidate.mindId().equals(snapshot.boundMindId()))
                        .map(MindDriveBindingPayloads.Candidate::displayName).findFirst()
                        .orElse("#" + snapshot.boundMindId().toString().substring(0, 8));
        graphics.drawString(font, font.plainSubstrByWidth(text("bound", bound).getString(), panelWidth),
                left, top + 18, 0xFFDFD8C2);

        // Waiting takes priority, then timeout; otherwise the lower-cased result name picks the
        // message key.
        Component result = pendingTicks > 0 ? text("waiting")
                : timedOut ? text("timeout")
                : text("result." + snapshot.result().toLowerCase(Locale.ROOT));
        graphics.drawString(font, font.plainSubstrByWidth(result.getString(), panelWidth),
                left, top + 32, !timedOut && "SUCCESS".equals(snapshot.result()) ? 0xFFA8B899 : 0xFFED9B84);
        graphics.drawString(font, font.plainSubstrByWidth(text("hint").getString(), panelWidth),
                left, top + 48, 0xFFAAA797);
        if (snapshot.candidates().isEmpty()) {
            graphics.drawCenteredString(font, text("empty"), this.width / 2, top + 76, 0xFFAAA797);
        }
        // Page numbers are shown 1-based, alongside the total candidate count.
        graphics.drawCenteredString(font, text("page", page.index() + 1, page.pages(),
                snapshot.candidates().size()), this.width / 2, top + panelHeight - 74, 0xFFAAA797);
        // Widgets are drawn last so they sit on top of the filled panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
