/*
 * Shows a client-side summary of token usage from the snapshot held in TokenUsagePayloads. Opening
 * the form sends a request at once. request clears the shared snapshot, sends a Request with a
 * fresh id, and disables Refresh for 40 ticks. tick notices when a new snapshot object appears,
 * then clears the notice and relabels the mind selector. renderForm filters and summarizes the
 * entries on every frame. onClose clears the shared state so that a late reply is not kept.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Admin view of token usage records, optionally filtered by mind. */
public final class TokenUsageScreen extends MindResponsiveFormScreen {
    /**
     * refreshTicks counts down once per tick; Refresh stays disabled until it reaches zero.
     */
    private final Screen parent; private Button refresh; private int refreshTicks;
    private Component notice = Component.empty(); private Button mindSelector;
    /**
     * selectedMind holds "all", "unattributed" or a UUID string. observedSnapshot is the snapshot
     * object that tick last saw, used to detect a change by reference.
     */
    private String selectedMind = "all"; private TokenUsagePayloads.Snapshot observedSnapshot;

    public TokenUsageScreen(Screen parent) { super(Component.translatable("spore_ai.tokens.title")); this.parent = parent; }

    /** Opens the screen scoped to the given mind id, or to all minds if it is not a UUID. */
    public TokenUsageScreen(Screen parent, String mindId) {
        this(parent);
        // A string that cannot be parsed as a UUID leaves the screen showing all minds.
        try { selectedMind = UUID.fromString(mindId).toString(); }
        catch (Exception ignored) { selectedMind = "all"; }
    }
    @Override protected int formWidth() { return 480; }
    @Override protected int formHeight() { return 362; }

    @Override protected void initForm() {
        refresh = addRenderableWidget(Button.builder(Component.translatable("spore_ai.tokens.refresh"), b -> request())
            .bounds(24, 316, 132, 22).build());
        addRenderableWidget(Button.builder(Component.translatable("spore_ai.tokens.web"), b -> openWeb())
            .bounds(166, 316, 150, 22).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
            .bounds(326, 316, 130, 22).build());
        mindSelector = addRenderableWidget(Button.builder(text("all"), b -> cycleMind())
            .bounds(24, 60, 432, 20).build());
        request();
    }

    private void cycleMind() {
        var snapshot = TokenUsagePayloads.clientSnapshot();
        if (snapshot == null || !snapshot.authorized()) return;
        var ids = new ArrayList<String>(List.of("all"));
        snapshot.minds().forEach(mind -> ids.add(mind.id().toString()));
        ids.add("unattributed");
        // Cycles through the list [all, minds…, unattributed]. An id missing from the list has
        // index -1, so (-1 + 1) % size picks "all". With two minds, "unattributed" at index 3
        // wraps to (3 + 1) % 4 = 0.
        selectedMind = ids.get((ids.indexOf(selectedMind) + 1) % ids.size());
        updateMindLabel();
    }

    private void updateMindLabel() {
        var snapshot = TokenUsagePayloads.clientSnapshot();
        // A selected id that has no label in the snapshot, or any id while there is no snapshot,
        // is shown as the raw id string.
        Component label = selectedMind.equals("all") ? text("all")
            : selectedMind.equals("unattributed") ? text("unattributed")
            : Component.literal(snapshot == null ? selectedMind : snapshot.minds().stream()
                .filter(mind -> mind.id().toString().equals(selectedMind))
                .map(mind -> mind.name() + " #" + mind.id().toString().substring(0, 8))
                .findFirst().orElse(selectedMind));
        // The label is cut to 410 pixels so it fits inside the 432-pixel-wide button.
        mindSelector.setMessage(Component.literal(font.plainSubstrByWidth(label.getString(), 410)));
    }

    private void request() {
        // The old snapshot is cleared before the offline check, so stale data is not shown even
        // when no request can be sent.
        TokenUsagePayloads.clearClientSnapshot();
        // When offline, no request is sent and no cooldown starts.
        if (minecraft == null || minecraft.getConnection() == null) { notice = text("offline"); return; }
        notice = text("loading");
        refreshTicks = 40;
        PacketDistributor.sendToServer(new TokenUsagePayloads.Request(TokenUsagePayloads.beginClientRequest()));
    }

    @Override public void tick() {
        if (refreshTicks > 0) refreshTicks--;
        refresh.active = refreshTicks == 0;
        // Refresh the notice and mind label once a new snapshot arrives.
        var snapshot = TokenUsagePayloads.clientSnapshot();
        // The check compares references, so it fires once for each new snapshot object, and also
        // when the snapshot is cleared to null.
        if (snapshot != observedSnapshot) {
            observedSnapshot = snapshot;
            if (snapshot != null) { notice = Component.empty(); updateMindLabel(); }
        }
    }

    private void openWeb() {
        try {
            var snapshot = TokenUsagePayloads.clientSnapshot();
            // If there is no snapshot, or it is unauthorized, the export uses empty lists.
            Path path = TokenUsageWebExport.write(minecraft.gameDirectory.toPath(),
                snapshot != null && snapshot.authorized() ? snapshot.entries() : List.of(),
                snapshot != null && snapshot.authorized() ? snapshot.minds() : List.of());
            Util.getPlatform().openUri(path.toUri());
            notice = text("opened");
        } catch (Exception failure) { notice = text("export_failed"); }
    }

    @Override protected void renderForm(GuiGraphics g, int mx, int my, float pt) {
        g.fill(8, 8, 472, 354, 0xF21A1714); g.fill(8, 8, 472, 11, 0xFF9E5544);
        g.drawCenteredString(font, title, 240, 24, 0xFFE0D1AE); g.drawCenteredString(font, text("scope"), 240, 42, 0xFFACA985);
        var snapshot = TokenUsagePayloads.clientSnapshot(); List<Component> lines = new ArrayList<>();
        // With no snapshot, the list shows only the notice, such as loading or offline.
        if (snapshot == null) lines.add(notice);
        else if (!snapshot.authorized()) lines.add(text("denied"));
        else {
            // Entries with a null mind id match only "unattributed". Other entries match by their
            // UUID string.
            var entries = snapshot.entries().stream().filter(e -> selectedMind.equals("all")
                || (e.mindId() == null ? selectedMind.equals("unattributed") : e.mindId().toString().equals(selectedMind))).toList();
            var s = TokenUsageLedger.summarize(entries);
            lines.add(text("totals", number(s.requests()), number(s.total())));
            lines.add(text("split", number(s.input()), number(s.output())));
            // Shows the hit share of cached input. For example, 30 hits out of 40 gives "75.0%". A
            // cache input of zero shows a dash instead of dividing by zero.
            lines.add(text("cache", s.cacheInput() == 0 ? "—" : String.format(Locale.ROOT, "%.1f%%", 100d * s.cacheHit() / s.cacheInput())));
            lines.add(text("coverage", s.completeRequests(), s.requests()));
            // highest starts at -1, so a route with a total of 0 can still be top. Because the
            // comparison is strict, a tie keeps the route that comes first in enum order.
            AIRequestRoute top = null; long highest = -1;
            for (AIRequestRoute route : AIRequestRoute.values()) {
                var values = entries.stream().filter(e -> e.route() == route).toList();
                if (values.isEmpty()) continue;
                var sum = TokenUsageLedger.summarize(values);
                lines.add(text("route", Component.translatable("spore_ai.tokens.route." + route.name()),
                    sum.requests(), number(sum.total())));
                if (sum.total() > highest) { highest = sum.total(); top = route; }
            }
            if (top != null) lines.add(text("largest", Component.translatable("spore_ai.tokens.route." + top.name())));
            if (s.completeRequests() < s.requests()) lines.add(text("missing"));
            // Cache advice appears when the hit rate is below 50 percent.
            if (s.cacheInput() > 0 && (double) s.cacheHit() / s.cacheInput() < 0.5)
                lines.add(text("cache_advice"));
            if (s.requests() == 0) lines.add(text("empty"));
        }
        lines.add(text("limits")); int y = 90;
        // The scissor clips the list to its area. Each wrapped line moves y down 12 pixels, and
        // lines below the area are cut off without scrolling.
        g.enableScissor(22, 86, 458, 290);
        for (Component line : lines) for (FormattedCharSequence wrapped : font.split(line, 422)) {
            g.drawString(font, wrapped, 28, y, 0xFFE2D9C4, false); y += 12; }
        g.disableScissor();
        // The notice is drawn under the list only when a snapshot exists. Otherwise it is already
        // shown inside the list.
        if (snapshot != null) g.drawString(font, notice, 24, 296, 0xFFB7B891, false);
        renderFormWidgets(g, mx, my, pt);
    }

    private static String number(long value) { return String.format(Locale.ROOT, "%,d", value); }
    private static Component text(String key, Object... args) {
        return Component.translatable("spore_ai.tokens." + key, args);
    }

    /**
     * Clearing also sets pendingRequest to null, so a reply that arrives after closing is dropped.
     */
    @Override public void onClose() { TokenUsagePayloads.clearClientSnapshot(); minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
