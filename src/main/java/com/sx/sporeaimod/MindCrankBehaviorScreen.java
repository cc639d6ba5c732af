/*
 * Client screen where a player picks a mind body's primary behavior, cycles its combat mode, and
 * starts or stops Crank work. Each choice is sent to the server at once. State comes back through
 * client-side snapshot caches, which this screen reads rather than receiving packets itself.
 * initForm builds the widgets, pulls the cached snapshots and asks for fresh ones. tick repeats
 * the pull every tick and re-asks every 40 ticks. Snapshots for a different body UUID are ignored,
 * and direction edits go through MindCrankDirectionSelection so a pending toggle survives late
 * snapshots.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;

import java.util.EnumMap;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Behavior menu for a mind body; Crank controls are shown only while Crank is selected. */
public final class MindCrankBehaviorScreen extends MindResponsiveFormScreen {
    /**
     * Packed colors passed straight to GuiGraphics fill and text calls; the button colors are
     * shared with PanelButton.
     */
    private static final int PANEL_BACKGROUND = -792356;
    private static final int SIDEBAR_BACKGROUND = -1517876;
    private static final int HEADER_ACCENT = -8699822;
    private static final int DIVIDER = -2967889;
    private static final int TEXT_PRIMARY = -13686736;
    private static final int TEXT_MUTED = -9477528;
    private static final int BUTTON_BACKGROUND = -1450541;
    private static final int BUTTON_HOVER = -669485;
    private static final int BUTTON_SELECTED = -2578765;
    private static final int BUTTON_DISABLED = -3028797;
    private final Screen parent;
    private final int entityId;
    private final UUID bodyUuid;
    /**
     * Set locally on click, then overwritten by the server's choice in updateBehaviorSnapshot; it
     * is never null after construction.
     */
    private MindPrimaryBehavior selectedBehavior;
    /**
     * Cycles through 0 to 3 and becomes the suffix of the combat label's translation key.
     */
    private int combatMode;
    private final MindCrankDirectionSelection directionSelection = new MindCrankDirectionSelection();
    /**
     * Last Crank snapshot whose body UUID matches; null until one arrives, and after that only
     * replaced, never cleared.
     */
    private MindCrankBehaviorPayloads.Snapshot snapshot;
    private final EnumMap<MindPrimaryBehavior, PanelButton> behaviorButtons =
            new EnumMap<>(MindPrimaryBehavior.class);
    private PanelButton combatButton, startButton, stopButton, directionButton;
    /**
     * Counts ticks so that requests are sent every 40th tick instead of every tick.
     */
    private int refreshTicks;

    public MindCrankBehaviorScreen(
            Screen parent, int entityId, UUID bodyUuid,
            MindPrimaryBehavior selectedBehavior, int combatMode) {
        super(Component.translatable("gui.spore_ai.behavior.title"));
        this.parent = parent;
        this.entityId = entityId;
        this.bodyUuid = bodyUuid;
        // Defaulting null to STANDBY keeps the equality checks and the name() call in renderForm
        // from failing.
        this.selectedBehavior = selectedBehavior == null ? MindPrimaryBehavior.STANDBY : selectedBehavior;
        this.combatMode = combatMode;
    }

    @Override
    protected int formWidth() { return 356; }

    @Override
    protected int formHeight() { return 260; }

    @Override
    protected void initForm() {
        // The origin must match the one in renderForm so the widgets sit on the drawn panel; for a
        // 480x270 screen, x = 240 - 170 = 70 and y = max(8, 135 - 122) = 13.
        int x = width / 2 - 170;
        int y = Math.max(8, height / 2 - 122);
        // Sidebar buttons are stacked 26 px apart, starting 42 px below the top.
        addBehaviorButton(x, y, 42, MindPrimaryBehavior.FOLLOW);
        addBehaviorButton(x, y, 68, MindPrimaryBehavior.STANDBY);
        addBehaviorButton(x, y, 94, MindPrimaryBehavior.CRANK);
        addBehaviorButton(x, y, 120, MindPrimaryBehavior.PLANT);
        addBehaviorButton(x, y, 146, MindPrimaryBehavior.HARVEST);
        combatButton = addRenderableWidget(new PanelButton(
                x + 10, y + 178, 92, 22, combatLabel(), () -> {
                    // Wraps 3 back to 0; the new mode is sent right away and the label is updated
                    // without waiting for a reply.
                    combatMode = (combatMode + 1) % 4;
                    PacketDistributor.sendToServer(
                            new Sporeai.ChangeCombatModePayload(entityId, combatMode));
                    combatButton.setMessage(combatLabel());
                }, false));
        directionButton = addRenderableWidget(new PanelButton(
                x + 116, y + 186, 68, 20, directionLabel(), () -> {
                    // Marks the edit pending so that later snapshots do not undo it before Start
                    // is pressed.
                    directionSelection.toggle();
                    directionButton.setMessage(directionLabel());
                }, false));
        startButton = addRenderableWidget(new PanelButton(
                x + 190, y + 186, 68, 20,
                Component.translatable("gui.spore_ai.behavior.start"), this::start, true));
        stopButton = addRenderableWidget(new PanelButton(
                x + 264, y + 186, 68, 20,
                Component.translatable("gui.spore_ai.behavior.stop"), this::stop, false));
        addRenderableWidget(new PanelButton(
                x + 240, y + 214, 92, 20,
                Component.translatable("gui.spore_ai.behavior.back"), this::back, false));
        // Runs after the buttons exist, so the visibility and active flags are set before the
        // first frame; request then asks the server for fresh data.
        updateSnapshot();
        updateBehaviorSnapshot();
        request();
    }

    private void addBehaviorButton(int x, int y, int yOffset, MindPrimaryBehavior behavior) {
        PanelButton button = addRenderableWidget(new PanelButton(
                x + 10, y + yOffset, 92, 22, behaviorLabel(behavior),
                () -> selectBehavior(behavior), behavior == selectedBehavior));
        behaviorButtons.put(behavior, button);
    }

    private void selectBehavior(MindPrimaryBehavior behavior) {
        // Optimistic update; if the server keeps a different behavior, the next behavior snapshot
        // switches the highlight back.
        selectedBehavior = behavior;
        refreshBehaviorButtons();
        PacketDistributor.sendToServer(new MindBehaviorPayloads.SetPrimary(
                entityId, behavior.networkId()));
        // Choosing Crank asks for a snapshot immediately, so the details do not stay on loading
        // until the next 40-tick refresh.
        if (behavior == MindPrimaryBehavior.CRANK) request();
    }

    private void refreshBehaviorButtons() {
        behaviorButtons.forEach((behavior, button) -> button.setSelected(behavior == selectedBehavior));
    }

    private void request() {
        // Answers are not handled here; they land in the client caches that tick reads.
        PacketDistributor.sendToServer(new MindBehaviorPayloads.Request(entityId));
        PacketDistributor.sendToServer(new MindCrankBehaviorPayloads.Request(entityId));
    }

    private void start() {
        // Start needs a known primary position; the direction sent is the local selection, which
        // may still be a pending toggle.
        if (snapshot == null || snapshot.primaryPos() == null) return;
        PacketDistributor.sendToServer(new MindCrankBehaviorPayloads.Start(
                entityId, snapshot.primaryPos(), directionSelection.backwards()));
    }

    private void stop() {
        PacketDistributor.sendToServer(new MindCrankBehaviorPayloads.Stop(entityId));
    }

    private void back() { minecraft.setScreen(parent); }

    @Override
    public void onClose() {
        // Closes the player's open container as well as the screen.
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void tick() {
        updateSnapshot();
        updateBehaviorSnapshot();
        // The pre-increment means the first periodic request goes out on tick 40, then on every
        // 40th tick after that.
        if (++refreshTicks % 40 == 0) request();
    }

    private void updateBehaviorSnapshot() {
        MindBehaviorPayloads.Snapshot latest = MindBehaviorPayloads.clientSnapshot(entityId);
        // The entity id alone is not enough, because a cached snapshot for another body under the
        // same id would show the wrong behavior.
        if (latest == null || !bodyUuid.equals(latest.bodyUuid())) return;
        // An unknown network id leaves the current selection as it is.
        MindPrimaryBehavior.fromNetworkId(latest.behaviorId()).ifPresent(behavior -> {
            selectedBehavior = behavior;
            refreshBehaviorButtons();
        });
    }

    private void updateSnapshot() {
        MindCrankBehaviorPayloads.Snapshot latest = MindCrankBehaviorClientState.get(entityId);
        if (latest != null && bodyUuid.equals(latest.bodyUuid())) {
            snapshot = latest;
            // Passes the primary position as a packed long, or null. A WORKING state makes
            // reconcile adopt the server's direction.
            directionSelection.reconcile(snapshot.primaryPos() == null ? null : snapshot.primaryPos().asLong(),
                    snapshot.backwards(), "WORKING".equals(snapshot.state()));
        }
        // updateSnapshot can run before initForm has created the buttons, and then only the
        // snapshot is taken.
        if (startButton == null) return;
        boolean crankSelected = selectedBehavior == MindPrimaryBehavior.CRANK;
        startButton.visible = crankSelected;
        stopButton.visible = crankSelected;
        directionButton.visible = crankSelected;
        // Example: Crank selected, primary set, state INSUFFICIENT_CAPACITY leaves Start and Stop
        // inactive while Direction stays active; Direction is locked only while WORKING or without
        // a primary.
        boolean available = crankSelected && snapshot != null && snapshot.primaryPos() != null
                && "AVAILABLE".equals(snapshot.state());
        boolean working = crankSelected && snapshot != null && "WORKING".equals(snapshot.state());
        startButton.active = available;
        stopButton.active = working;
        directionButton.active = crankSelected && !working && snapshot != null && snapshot.primaryPos() != null;
        // Relabelled every tick because reconcile may have flipped the direction to the server's
        // value.
        directionButton.setMessage(directionLabel());
    }

    private Component behaviorLabel(MindPrimaryBehavior behavior) {
        // Lowercasing with Locale.ROOT keeps the key independent of the player's locale, e.g.
        // CRANK becomes gui.spore_ai.behavior.crank.
        return Component.translatable("gui.spore_ai.behavior." + behavior.name().toLowerCase(Locale.ROOT));
    }

    private Component combatLabel() {
        return Component.translatable("gui.spore_ai.behavior.combat",
                Component.translatable("gui.spore_ai.behavior.combat." + combatMode));
    }
    private Component directionLabel() {
        return Component.translatable(directionSelection.backwards()
                ? "gui.spore_ai.behavior.reverse" : "gui.spore_ai.behavior.forward");
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty, so no background is drawn behind the panel.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = width / 2 - 170, y = Math.max(8, height / 2 - 122);
        // The panel is 340x244, with a 108-px sidebar from y+30 to y+234 and a 2-px divider to its
        // right.
        graphics.fill(x, y, x + 340, y + 244, PANEL_BACKGROUND);
        graphics.fill(x, y + 30, x + 108, y + 234, SIDEBAR_BACKGROUND);
        graphics.fill(x, y, x + 340, y + 3, HEADER_ACCENT);
        graphics.fill(x + 108, y + 30, x + 110, y + 234, DIVIDER);
        graphics.drawCenteredString(font, title, x + 170, y + 11, HEADER_ACCENT);
        graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.list"),
                x + 12, y + 28, TEXT_MUTED, false);
        int tx = x + 120;
        graphics.drawWordWrap(font, Component.translatable("gui.spore_ai.behavior.description."
                + selectedBehavior.name().toLowerCase(Locale.ROOT)), tx, y + 36, 205, TEXT_PRIMARY);
        // Crank is selected but no matching snapshot has arrived yet.
        if (selectedBehavior == MindPrimaryBehavior.CRANK && snapshot == null) {
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.loading"),
                    tx, y + 42, TEXT_MUTED, false);
        } else if (selectedBehavior == MindPrimaryBehavior.CRANK) {
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.selected", snapshot.mindName()),
                    tx, y + 54, TEXT_PRIMARY, false);
            // The lowercased state selects both the translated state name and, through stateColor,
            // its text color.
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.state",
                    Component.translatable("gui.spore_ai.behavior.state." + snapshot.state().toLowerCase(Locale.ROOT))),
                    tx, y + 68, stateColor(snapshot.state()), false);
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.primary",
                    formatPos(snapshot.primaryPos())), tx, y + 84, TEXT_PRIMARY, false);
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.anchor",
                    formatPos(snapshot.operatingPos())), tx, y + 98, TEXT_PRIMARY, false);
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.members",
                    snapshot.members().size()), tx, y + 112, TEXT_PRIMARY, false);
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.maximum",
                    snapshot.configuredMaximum()), tx, y + 126, TEXT_PRIMARY, false);
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.capacity",
                    formatCapacity(snapshot.requiredCapacitySU()), formatCapacity(snapshot.currentCapacitySU())),
                    tx, y + 140, TEXT_PRIMARY, false);
            int memberY = y + 154;
            // Lists at most two member positions; with 5 members it prints entries 1 and 2 and
            // then a more-members line carrying 3.
            for (int index = 0; index < snapshot.members().size() && index < 2; index++) {
                graphics.drawString(font, (index + 1) + ". " + formatPos(snapshot.members().get(index)),
                        tx + 8, memberY + index * 12, TEXT_MUTED, false);
            }
            if (snapshot.members().size() > 2) {
                graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.more_members",
                        snapshot.members().size() - 2), tx + 8, memberY + 24, TEXT_MUTED, false);
            }
        } else if (selectedBehavior == MindPrimaryBehavior.PLANT
                || selectedBehavior == MindPrimaryBehavior.HARVEST) {
            // The farm details are read from the behavior cache on every frame instead of being
            // stored on the screen.
            MindBehaviorPayloads.Snapshot behaviorSnapshot =
                    MindBehaviorPayloads.clientSnapshot(entityId);
            // The anchor and radius are used only for this body; otherwise a dash and 0 are shown.
            BlockPos anchor = behaviorSnapshot != null && bodyUuid.equals(behaviorSnapshot.bodyUuid())
                    ? behaviorSnapshot.farmAnchor() : null;
            int radius = behaviorSnapshot != null && bodyUuid.equals(behaviorSnapshot.bodyUuid())
                    ? behaviorSnapshot.farmRadius() : 0;
            // Without any snapshot, the state falls back to RESELECT.
            String state = behaviorSnapshot == null ? "RESELECT" : behaviorSnapshot.farmState();
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.farm.anchor",
                    formatPos(anchor)), tx, y + 62, TEXT_PRIMARY, false);
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.farm.radius", radius),
                    tx, y + 78, TEXT_PRIMARY, false);
            graphics.drawString(font, Component.translatable("gui.spore_ai.behavior.farm.state",
                    Component.translatable("gui.spore_ai.behavior.farm.state." + state.toLowerCase(Locale.ROOT))),
                    tx, y + 94, "READY".equals(state) ? -12748201 : -6003156, false);
            graphics.drawWordWrap(font, Component.translatable(selectedBehavior == MindPrimaryBehavior.PLANT
                    ? "gui.spore_ai.behavior.farm.hint.plant" : "gui.spore_ai.behavior.farm.hint.harvest"),
                    tx, y + 112, 205, TEXT_MUTED);
        }
        // Widgets are drawn last so the buttons appear on top of the panel fills.
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private static String formatPos(BlockPos pos) {
        // A missing position shows as a dash instead of coordinates.
        return pos == null ? "—" : pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    private static String formatCapacity(double value) {
        // NaN or infinite capacity shows a dash; otherwise the value is rounded to a whole number,
        // e.g. 1234.6 gives "1235 SU".
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.0f SU", value) : "—";
    }

    private static int stateColor(String state) {
        // Any state not listed, including farm-style values, gets the default color.
        return switch (state) {
            case "AVAILABLE" -> -12748201;
            case "WORKING" -> -13144692;
            case "INSUFFICIENT_CAPACITY" -> -6003156;
            default -> -6142908;
        };
    }

    /**
     * Flat, custom-drawn button that runs its action only while active and can show a selected
     * highlight.
     */
    private static final class PanelButton extends AbstractButton {
        private final Runnable action;
        private boolean selected;

        private PanelButton(int x, int y, int width, int height,
                Component label, Runnable action, boolean selected) {
            super(x, y, width, height, label);
            this.action = action;
            this.selected = selected;
        }

        private void setSelected(boolean selected) { this.selected = selected; }

        @Override
        public void onPress() { if (active) action.run(); }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hover = isHoveredOrFocused() && active;
            // Priority runs disabled, then hover, then selected, then plain; hover counts only
            // when the button is active.
            int background = !active ? BUTTON_DISABLED
                    : hover ? BUTTON_HOVER : selected ? BUTTON_SELECTED : BUTTON_BACKGROUND;
            // The selected border wins over hover, so a highlighted behavior keeps its accent
            // border under the mouse.
            int border = selected ? HEADER_ACCENT : hover ? -4694152 : DIVIDER;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, background);
            graphics.fill(getX(), getY(), getX() + width, getY() + 1, border);
            graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, border);
            // Centers the text assuming an 8-px glyph height, e.g. a 20-px button draws it at y +
            // 6.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    getX() + width / 2, getY() + (height - 8) / 2, active ? TEXT_PRIMARY : TEXT_MUTED);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
