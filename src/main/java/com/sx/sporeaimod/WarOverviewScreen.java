/*
 * Client-side panel that shows one mind's war overview and lets the player pick a campaign and a
 * map target to navigate to. Each tick it polls WarOverviewPayloads.clientSnapshot for a newly
 * arrived snapshot and adopts it only when that snapshot answers the campaign currently being
 * asked for. It sends a new Request on open, every 40 ticks, on Refresh and on every campaign
 * switch. Snapshot lines are translated, word-wrapped and drawn as a scrolling striped list. The
 * tracking buttons cycle through the snapshot's targets, and updateControls re-derives every
 * button's active flag after each state change.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WarOverviewScreen extends Screen {
    private final UUID mindId;
    /**
     * Starts null, so the first request carries no campaign and the first accepted snapshot
     * supplies the id.
     */
    private UUID selectedCampaignId;
    private List<WarOverviewPayloads.CampaignChoice> campaignChoices = List.of();
    /**
     * May fall outside the current target list, so every read goes through Math.floorMod against
     * the list size.
     */
    private int trackingIndex;
    private int scrollOffset;
    private int refreshTicks;
    /**
     * Last snapshot seen, compared by identity to detect arrivals; currentSnapshot is the one
     * actually displayed and is null while waiting for a reply.
     */
    private WarOverviewPayloads.Snapshot observedSnapshot;
    private WarOverviewPayloads.Snapshot currentSnapshot;
    private WarButton trackButton;
    private WarButton previousTargetButton;
    private WarButton nextTargetButton;
    private WarButton previousCampaignButton;
    private WarButton nextCampaignButton;

    public WarOverviewScreen(UUID mindId) {
        super(Component.translatable("spore_ai.war_overview.title"));
        this.mindId = mindId;
    }

    @Override
    protected void init() {
        // Marking the cached snapshot as already seen means only a snapshot arriving after this
        // point is adopted, so the panel shows loading until then.
        observedSnapshot = WarOverviewPayloads.clientSnapshot(mindId);
        requestOverview();
        int panelLeft = panelLeft();
        int panelTop = panelTop();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // Three buttons per row with 16 px outer and 8 px inner spacing; a 440 px panel gives (440
        // - 48) / 3 = 130 px per button.
        int campaignButtonWidth = (panelWidth - 48) / 3;
        previousCampaignButton = addRenderableWidget(new WarButton(panelLeft + 16, panelTop + 40, campaignButtonWidth, 20,
                Component.translatable("spore_ai.war_overview.campaign.previous"), this::selectPreviousCampaign, false));
        addRenderableWidget(new WarButton(panelLeft + 24 + campaignButtonWidth, panelTop + 40,
                campaignButtonWidth, 20, Component.translatable("spore_ai.war_overview.refresh"), this::requestOverview, false));
        nextCampaignButton = addRenderableWidget(new WarButton(panelLeft + 32 + campaignButtonWidth * 2, panelTop + 40,
                campaignButtonWidth, 20, Component.translatable("spore_ai.war_overview.campaign.next"), this::selectNextCampaign, false));
        addRenderableWidget(new WarButton(width / 2 - 45, panelTop + panelHeight - 29,
                90, 20, Component.translatable("spore_ai.war_overview.close"), this::onClose, false));
        previousTargetButton = addRenderableWidget(new WarButton(panelLeft + 16, panelTop + panelHeight - 63,
                campaignButtonWidth, 20, Component.translatable("spore_ai.war_overview.track.previous"),
                this::selectPreviousTrackingTarget, false));
        trackButton = addRenderableWidget(new WarButton(panelLeft + 24 + campaignButtonWidth, panelTop + panelHeight - 63,
                campaignButtonWidth, 20, Component.translatable("spore_ai.war_overview.track.selected"),
                this::trackSelectedTarget, true));
        nextTargetButton = addRenderableWidget(new WarButton(panelLeft + 32 + campaignButtonWidth * 2, panelTop + panelHeight - 63,
                campaignButtonWidth, 20, Component.translatable("spore_ai.war_overview.track.next"),
                this::selectNextTrackingTarget, false));
        // Scroll arrows clamp scrollOffset to the range 0 to maxScroll().
        addRenderableWidget(new WarButton(panelLeft + panelWidth - 31, panelTop + 73, 17, 17,
                Component.literal("\u25B2"), () -> scrollOffset = Math.max(0, scrollOffset - 1), false));
        addRenderableWidget(new WarButton(panelLeft + panelWidth - 31, panelTop + panelHeight - 124, 17, 17,
                Component.literal("\u25BC"), () -> scrollOffset = Math.min(maxScroll(), scrollOffset + 1), false));
        updateControls();
    }

    @Override
    public void tick() {
        WarOverviewPayloads.Snapshot incomingSnapshot = WarOverviewPayloads.clientSnapshot(mindId);
        // Identity comparison: any new snapshot instance counts as an arrival, even if its
        // contents equal the old one.
        if (incomingSnapshot != null && incomingSnapshot != observedSnapshot) {
            observedSnapshot = incomingSnapshot;
            // Replies to an older request, such as one still in flight after a campaign switch,
            // carry a different requested id and are ignored. With no campaign selected, only
            // replies to a null request match.
            if (Objects.equals(selectedCampaignId, incomingSnapshot.requestedCampaignId())) {
                // Remember which target was shown so the selection follows it to its new position
                // in the refreshed list; it falls back to index 0 if the target is gone.
                List<WarOverviewTrackingRules.Selectable> previousTargets = trackingTargets();
                UUID previousTargetId = previousTargets.isEmpty()
                        ? null
                        : targetId(previousTargets.get(Math.floorMod(trackingIndex, previousTargets.size())));
                currentSnapshot = incomingSnapshot;
                campaignChoices = incomingSnapshot.campaignChoices();
                if (selectedCampaignId == null) {
                    selectedCampaignId = incomingSnapshot.campaignId();
                }
                trackingIndex = 0;
                for (int index = 0; index < incomingSnapshot.trackingTargets().size(); index++) {
                    if (Objects.equals(previousTargetId, targetId(incomingSnapshot.trackingTargets().get(index)))) {
                        trackingIndex = index;
                        break;
                    }
                }
                // The refreshed list may be shorter, so keep the scroll position inside the new
                // bounds.
                scrollOffset = Math.min(scrollOffset, maxScroll());
            }
        }
        // requestOverview resets refreshTicks, so a manual refresh also restarts this 40-tick
        // countdown.
        if (++refreshTicks >= 40) {
            requestOverview();
        }
        updateControls();
    }

    private void requestOverview() {
        refreshTicks = 0;
        PacketDistributor.sendToServer(new WarOverviewPayloads.Request(mindId, selectedCampaignId));
    }

    private void selectPreviousCampaign() { selectCampaign(-1); }
    private void selectNextCampaign() { selectCampaign(1); }

    /**
     * If the selected campaign is not among the choices (for example still null), either direction
     * jumps to the first choice. Otherwise it wraps: with 3 choices at index 0, delta -1 gives
     * floorMod(-1, 3) = 2.
     */
    private void selectCampaign(int delta) {
        if (campaignChoices.isEmpty()) return;
        int currentIndex = -1;
        for (int index = 0; index < campaignChoices.size(); index++) {
            // No break, so if an id appears more than once, the last match is taken.
            if (campaignChoices.get(index).campaignId().equals(selectedCampaignId)) currentIndex = index;
        }
        int nextIndex = currentIndex < 0 ? 0
                : Math.floorMod(currentIndex + delta, campaignChoices.size());
        selectedCampaignId = campaignChoices.get(nextIndex).campaignId();
        // Dropping the displayed snapshot shows loading and disables tracking until a reply for
        // the new campaign arrives.
        currentSnapshot = null;
        trackingIndex = 0;
        scrollOffset = 0;
        requestOverview();
        updateControls();
    }

    private void updateControls() {
        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        // Track needs at least one target; cycling needs at least two.
        trackButton.active = !targets.isEmpty();
        previousTargetButton.active = nextTargetButton.active = targets.size() > 1;
        boolean selectedVisible = campaignChoices.stream()
                .anyMatch(choice -> choice.campaignId().equals(selectedCampaignId));
        // Campaign arrows are also enabled with a single choice when the current selection is not
        // that choice, so the player can move onto it.
        previousCampaignButton.active = nextCampaignButton.active = campaignChoices.size() > 1
                || (!campaignChoices.isEmpty() && !selectedVisible);
    }

    private int panelWidth() { return Math.min(440, width - 24); }
    private int panelHeight() { return Math.min(320, height - 18); }
    private int panelLeft() { return (width - panelWidth()) / 2; }
    private int panelTop() { return (height - panelHeight()) / 2; }
    /**
     * 181 px of the panel is reserved for header, buttons and footer, and each row is 16 px tall;
     * a 320 px panel gives (320 - 181) / 16 = 8 rows, with a minimum of 1.
     */
    private int visibleRows() { return Math.max(1, (panelHeight() - 181) / 16); }
    /**
     * Re-wraps all lines on each call, so the result tracks the current panel width.
     */
    private int maxScroll() { return currentSnapshot == null ? 0 : Math.max(0, displayRows(currentSnapshot.lines()).size() - visibleRows()); }

    private record DisplayRow(FormattedCharSequence text, int color) {}

    private List<DisplayRow> displayRows(List<WarOverviewLine> lines) {
        List<DisplayRow> rows = new ArrayList<>();
        // Leaves 28 px of padding plus 40 px for the scroll column, with a 40 px floor; a 440 px
        // panel wraps at 372 px.
        int textWidth = Math.max(40, panelWidth() - 28 - 40);
        for (WarOverviewLine line : lines) {
            // The first key substring that matches picks the colour, so a key containing both
            // "relation" and "phase" gets the relation colour.
            int color = line.key().contains("relation") ? 0xFFE5A285
                    : line.key().contains("phase") ? 0xFFEAC780
                    : line.key().contains("commands") ? 0xFFBAD390
                    : 0xFFE5DDC9;
            for (FormattedCharSequence row : font.split(lineComponent(line), textWidth)) {
                rows.add(new DisplayRow(row, color));
            }
        }
        return rows;
    }

    private static Component lineComponent(WarOverviewLine line) {
        // The commands line folds all of its arguments into one comma-separated component passed
        // as a single format argument. Every other line passes each argument separately, as a
        // literal or as a translation key.
        Object[] arguments = "spore_ai.war_overview.commands".equals(line.key())
                ? new Object[]{renderCommandLabels(line.args())}
                : line.args().stream()
                .map(argument -> argument.translatableKey() == null
                        ? Component.literal(argument.raw())
                        : Component.translatable(argument.translatableKey()))
                .toArray();
        return Component.translatable(line.key(), arguments);
    }

    private void selectPreviousTrackingTarget() {
        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        // Wraps from the first target to the last.
        if (!targets.isEmpty()) trackingIndex = Math.floorMod(trackingIndex - 1, targets.size());
    }

    private void selectNextTrackingTarget() {
        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        if (!targets.isEmpty()) trackingIndex = Math.floorMod(trackingIndex + 1, targets.size());
    }

    private void trackSelectedTarget() {
        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        if (targets.isEmpty()) return;
        WarOverviewTrackingRules.Selectable target =
                targets.get(Math.floorMod(trackingIndex, targets.size()));
        // Hands the target to client navigation state, confirms with an action-bar message showing
        // its rounded coordinates, then closes the screen.
        SporeaiClient.ClientData.setWarNavigationTarget(target);
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable(
                    "spore_ai.war_overview.track.started", target.dimension(),
                    Math.round(target.x()), Math.round(target.y()), Math.round(target.z())), true);
        }
        onClose();
    }

    private List<WarOverviewTrackingRules.Selectable> trackingTargets() {
        return currentSnapshot == null ? List.of() : currentSnapshot.trackingTargets();
    }

    private static UUID targetId(WarOverviewTrackingRules.Selectable target) {
        // Fronts are keyed by frontId and nodes by nodeId; tick uses this key to match a target
        // across snapshots.
        return target.isFront() ? target.frontId() : target.nodeId();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dimmed overlay is drawn in render.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = panelLeft();
        int top = panelTop();
        int right = left + panelWidth();
        int bottom = top + panelHeight();
        // Draw order matters: dim overlay, border, body, header band, separator and title first,
        // then super.render paints the widgets on top.
        graphics.fill(0, 0, width, height, 0xB8000000);
        graphics.fill(left - 3, top - 3, right + 3, bottom + 3, 0xFF52291F);
        graphics.fill(left, top, right, bottom, 0xF0222724);
        graphics.fill(left + 1, top + 1, right - 1, top + 33, 0xFF35251F);
        graphics.fill(left + 1, top + 32, right - 1, top + 34, 0xFF9B6447);
        graphics.fill(left + 12, bottom - 72, right - 12, bottom - 71, 0xFF667049);
        graphics.drawCenteredString(font, title, width / 2, top + 12, 0xFFF3D3A2);
        super.render(graphics, mouseX, mouseY, partialTick);

        List<WarOverviewLine> lines = currentSnapshot == null ? List.of() : currentSnapshot.lines();
        // No snapshot means still loading; a snapshot with no lines means the mind is not at war.
        if (lines.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable(
                    currentSnapshot == null ? "spore_ai.war_overview.loading" : "spore_ai.war_overview.not_at_war"),
                    width / 2, top + 80, 0xFFCCBDA5);
        } else {
            List<DisplayRow> rows = displayRows(lines);
            // The panel may have been resized since the last tick, so clamp again before drawing.
            scrollOffset = Math.min(scrollOffset, maxScroll());
            // Clips rows to the list area so wrapped text cannot spill into the buttons or the
            // scroll column.
            graphics.enableScissor(left + 14, top + 73, right - 36, bottom - 105);
            int rowY = top + 76;
            // Stripe shading uses the absolute row index, so stripes stay attached to their rows
            // while scrolling.
            for (int index = scrollOffset; index < Math.min(rows.size(), scrollOffset + visibleRows()); index++) {
                DisplayRow row = rows.get(index);
                graphics.fill(left + 15, rowY - 2, right - 38, rowY + 13,
                        index % 2 == 0 ? 0x993D4032 : 0x99434339);
                graphics.drawString(font, row.text(), left + 22, rowY + 2, row.color(), false);
                rowY += 16;
            }
            graphics.disableScissor();
            // One-based range label: offset 2 with 8 visible rows out of 20 reads "3–10 / 20".
            graphics.drawCenteredString(font, Component.literal((scrollOffset + 1) + "–"
                            + Math.min(rows.size(), scrollOffset + visibleRows()) + " / " + rows.size()),
                    width / 2, bottom - 99, 0xFFADAD91);
        }

        List<WarOverviewTrackingRules.Selectable> targets = trackingTargets();
        Component trackingText = Component.translatable("spore_ai.war_overview.track.none");
        if (!targets.isEmpty()) {
            int index = Math.floorMod(trackingIndex, targets.size());
            WarOverviewTrackingRules.Selectable target = targets.get(index);
            Component kind = Component.translatable(target.isFront()
                    ? "spore_ai.war_overview.track.front" : "spore_ai.war_overview.track.node");
            trackingText = Component.translatable("spore_ai.war_overview.track.current",
                    index + 1, targets.size(), kind)
                    .append(Component.literal(" · " + target.dimension() + " "
                            + Math.round(target.x()) + ", " + Math.round(target.y()) + ", "
                            + Math.round(target.z())));
        }
        // Uses plain text via getString, so styling is dropped and the label is cut to fit the
        // panel width minus 32 px.
        graphics.drawCenteredString(font, font.plainSubstrByWidth(
                trackingText.getString(), panelWidth() - 32), width / 2, bottom - 84, 0xFFE7D8B8);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private static Component renderCommandLabels(List<WarOverviewLine.Arg> commands) {
        // Null or empty command lists render as a dash.
        if (commands == null || commands.isEmpty()) return Component.literal("—");
        MutableComponent rendered = Component.empty();
        for (WarOverviewLine.Arg command : commands) {
            // A separator goes in only once something has already been rendered, so commas fall
            // between entries.
            if (!rendered.getString().isEmpty()) rendered.append(Component.literal(", "));
            rendered.append(command.translatableKey() == null
                    ? Component.literal(command.raw())
                    : Component.translatable(command.translatableKey()));
        }
        return rendered;
    }

    /**
     * Flat button in the panel's palette; primary buttons use the warmer colours and are drawn
     * with a one-pixel border on every side.
     */
    private static final class WarButton extends AbstractButton {
        private final Runnable action;
        private final boolean primary;

        private WarButton(int x, int y, int width, int height, Component label,
                          Runnable action, boolean primary) {
            super(x, y, width, height, label);
            this.action = action;
            this.primary = primary;
        }

        /**
         * Checks active again, so a disabled button ignores presses.
         */
        @Override public void onPress() { if (active) action.run(); }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean highlighted = active && isHoveredOrFocused();
            int fill = !active ? 0xFF292C28 : highlighted ? (primary ? 0xFF795034 : 0xFF505B3B) : (primary ? 0xFF5B3B2B : 0xFF343C2F);
            int border = !active ? 0xFF50564B : highlighted ? 0xFFF0C489 : (primary ? 0xFFB77753 : 0xFF7B8757);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, fill);
            graphics.fill(getX(), getY(), getX() + width, getY() + 1, border);
            graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, border);
            graphics.fill(getX(), getY(), getX() + 1, getY() + height, border);
            graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, border);
            // Offsets by half of the 8 px text height so the label is vertically centred.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFF3E6CD : 0xFF8C9384);
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    }
}
