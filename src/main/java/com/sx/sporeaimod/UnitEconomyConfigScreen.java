/*
 * Shows a paged, searchable table of deployable unit entity types for editing three config lists
 * together: explicit base costs, units allowed to pursue, and tactical role overrides. The
 * constructor copies the current config values into in-memory maps and sets, then builds the rows
 * from the unit catalog. init lays out one fixed set of widgets per row slot, and
 * refreshSlotWidgets rebinds those slots to whichever filtered rows fall on the current page after
 * each search, page turn or edit. Edits change only the in-memory state. saveAndClose writes all
 * three lists back and saves the loaded config file, while cancel returns to the parent screen
 * without writing.
 */
package com.sx.sporeaimod;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

public final class UnitEconomyConfigScreen extends Screen {
    private static final int PANEL_MAX_WIDTH = 900;
    private static final int PANEL_MARGIN = 16;
    private static final int MIN_ROWS_PER_PAGE = 4;
    private static final int MAX_ROWS_PER_PAGE = 18;
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_START_Y = 72;
    /**
     * Colours are ARGB. The world tint and the row shade use low alpha so the scene behind stays
     * visible.
     */
    private static final int WORLD_TINT = 0x380A100A;
    private static final int ROW_SHADE = 0x28000000;
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFA0A0A0;
    private static final int TEXT_ROLE = 0xFFD0D0D0;
    private static final int TEXT_MUTED = 0xFF808080;
    private static final int TEXT_WARNING = 0xFFE0A040;
    private static final int TEXT_ERROR = 0xFFFF7777;

    private final Screen parent;
    private final ConfigurationScreen.ConfigurationSectionScreen.Context context;
    private final UnmodifiableConfig economyConfig;
    private final UnmodifiableConfig economySection;
    /**
     * Explicit per-entity costs keyed by normalized id. A TreeMap keeps them sorted, so the saved
     * list comes out in id order.
     */
    private final TreeMap<String, Integer> baseCosts = new TreeMap<>();
    private final TreeMap<String, UnitTacticalRole> tacticalRoleOverrides = new TreeMap<>();
    private final TreeSet<String> pursuitIds = new TreeSet<>();
    private final TreeSet<String> configuredEntityIds = new TreeSet<>();
    /**
     * Ids whose editor text currently fails to parse. saveAndClose refuses to write while this set
     * is non-empty.
     */
    private final Set<String> invalidCostIds = new HashSet<>();
    private final List<EditBox> costEditors = new ArrayList<>();
    private final List<Button> roleButtons = new ArrayList<>();
    private final List<Button> pursuitButtons = new ArrayList<>();

    /**
     * rows holds every unit; filteredRows is the subset matching searchQuery, and paging indexes
     * filteredRows.
     */
    private List<UnitRow> rows = List.of();
    private List<UnitRow> filteredRows = List.of();
    private EditBox searchBox;
    private Button previousButton;
    private Button nextButton;
    private String searchQuery = "";
    private int page;
    private int panelLeft;
    private int panelWidth;
    private int rowsPerPage = MIN_ROWS_PER_PAGE;
    /**
     * Set while refreshSlotWidgets writes editor values, so onCostChanged can tell those writes
     * apart from user typing.
     */
    private boolean refreshingSlots;
    private Component status = Component.empty();

    public UnitEconomyConfigScreen(Screen parent,
                                   ConfigurationScreen.ConfigurationSectionScreen.Context context,
                                   UnmodifiableConfig economyConfig,
                                   UnmodifiableConfig economySection) {
        super(Component.translatable("spore_ai.unit_economy.title"));
        this.parent = parent;
        this.context = context;
        this.economyConfig = economyConfig;
        this.economySection = economySection;
        // Config is read before rows are built. applySearch runs here with the default
        // rowsPerPage, and init runs it again once the real page size is known.
        loadConfiguredValues();
        rebuildRows();
        applySearch();
    }

    @Override
    protected void init() {
        // Panel width is the screen width minus margins, clamped to 320–900. For example, a width
        // of 427 gives 395 with panelLeft 16, and a width of 1000 gives 900 with panelLeft 50.
        panelWidth = Math.min(PANEL_MAX_WIDTH, Math.max(320, width - PANEL_MARGIN * 2));
        panelLeft = (width - panelWidth) / 2;
        // Fits as many 34-pixel rows as the height minus 140 allows, within 4–18. A height of 480
        // gives (480−140)/34 = 10 rows, and a height of 200 gives 1, which is raised to 4.
        rowsPerPage = Math.max(MIN_ROWS_PER_PAGE, Math.min(MAX_ROWS_PER_PAGE, Math.max(1, (height - 140) / ROW_HEIGHT)));
        // Re-clamps the page, because a resize can change rowsPerPage and so the page count.
        applySearch();

        int searchWidth = Math.min(320, Math.max(120, panelWidth - 90));
        searchBox = new EditBox(
                font,
                panelLeft,
                40 - 13,
                searchWidth,
                20,
                Component.translatable("spore_ai.unit_economy.search")
        );
        searchBox.setMaxLength(128);
        searchBox.setValue(searchQuery);
        // Any search change returns to the first page before re-filtering, so the user is never
        // left on a page past the new result count.
        searchBox.setResponder(value -> {
            searchQuery = value == null ? "" : value;
            page = 0;
            applySearch();
            refreshSlotWidgets();
        });
        addRenderableWidget(searchBox);

        int panelRight = panelLeft + panelWidth;
        previousButton = addRenderableWidget(Button.builder(Component.literal("‹"), button -> {
            if (page > 0) {
                page--;
                refreshSlotWidgets();
            }
        }).bounds(panelRight - 64, 40 - 13, 30, 20).build());

        nextButton = addRenderableWidget(Button.builder(Component.literal("›"), button -> {
            if (page + 1 < pageCount()) {
                page++;
                refreshSlotWidgets();
            }
        }).bounds(panelRight - 30, 40 - 13, 30, 20).build());

        int costX = baseCostX();
        int roleX = tacticalRoleX();
        int pursuitX = pursuitX();
        // The pursuit button fills the rest of the panel, at least 54 pixels. With panelWidth 900
        // it starts 774 pixels in and is 126 wide.
        int pursuitWidth = Math.max(54, panelRight - pursuitX);
        // init can run again, for example on resize, so the slot lists are emptied before this
        // layout's widgets are added. refreshSlotWidgets relies on each list holding exactly
        // rowsPerPage entries.
        costEditors.clear();
        roleButtons.clear();
        pursuitButtons.clear();
        for (int slot = 0; slot < rowsPerPage; slot++) {
            // Each widget's callback captures its slot index, not a row. The row is looked up at
            // click time through visibleRow, so the same widgets serve every page.
            int capturedSlot = slot;
            Button roleButton = Button.builder(
                    Component.empty(),
                    button -> cycleTacticalRole(capturedSlot)
            ).bounds(roleX, rowY(slot) + 2, Math.max(70, costX - roleX - 8), 20).build();
            roleButtons.add(addRenderableWidget(roleButton));

            EditBox costEditor = new EditBox(
                    font,
                    costX,
                    rowY(slot) + 3,
                    Math.max(56, panelWidth * 9 / 100),
                    18,
                    Component.translatable("spore_ai.unit_economy.base_cost")
            );
            // Seven digits keep any typed value within int range, so parsing cannot overflow from
            // the editor.
            costEditor.setMaxLength(7);
            costEditor.setResponder(value -> onCostChanged(capturedSlot, value));
            costEditors.add(addRenderableWidget(costEditor));

            Button pursuitButton = Button.builder(
                    CommonComponents.OPTION_OFF,
                    button -> togglePursuit(capturedSlot)
            ).bounds(pursuitX, rowY(slot) + 2, pursuitWidth, 20).build();
            pursuitButtons.add(addRenderableWidget(pursuitButton));
        }

        int bottom = height - 28;
        addRenderableWidget(Button.builder(
                Component.translatable("spore_ai.configuration.Economy_Costs.button"),
                button -> openFullEconomySection()
        ).bounds(panelLeft, bottom, Math.min(190, panelWidth / 3), 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("spore_ai.unit_economy.save"),
                button -> saveAndClose()
        ).bounds(width / 2 - 95, bottom, 90, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("spore_ai.unit_economy.cancel"),
                button -> onClose()
        ).bounds(width / 2 + 5, bottom, 90, 20).build());

        // Fills the new widgets with the current page's values and enables or disables the paging
        // buttons.
        refreshSlotWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Inside a world the game stays visible under a light tint; elsewhere the standard
        // transparent background is drawn.
        boolean inWorld = minecraft != null && minecraft.level != null;
        if (inWorld) {
            graphics.fill(0, 0, width, height, WORLD_TINT);
        } else {
            renderTransparentBackground(graphics);
        }
        // Row shading is drawn before the widgets and text after them, so the widgets sit on the
        // shading and the labels stay on top.
        renderRowBackgrounds(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderForegroundText(graphics);
    }

    private void renderRowBackgrounds(GuiGraphics graphics) {
        // Slots past the end of the filtered list are left unshaded, which leaves the last page
        // partly empty.
        for (int slot = 0; slot < rowsPerPage; slot++) {
            UnitRow row = visibleRow(slot);
            if (row == null) {
                continue;
            }

            int y = rowY(slot);
            graphics.fill(
                    panelLeft - 4,
                    y - 3,
                    panelLeft + panelWidth + 4,
                    y + ROW_HEIGHT - 4,
                    ROW_SHADE
            );
        }
    }

    private void renderForegroundText(GuiGraphics graphics) {
        graphics.drawCenteredString(font, title, width / 2, 9, TEXT_PRIMARY);
        int entityX = entityX();
        int roleX = tacticalRoleX();
        int costX = baseCostX();
        int pursuitX = pursuitX();
        graphics.drawString(font, Component.translatable("spore_ai.unit_economy.entity_id"), entityX, ROW_START_Y - 17, TEXT_SECONDARY, false);
        graphics.drawString(font, Component.translatable("spore_ai.unit_economy.tactical_role"), roleX, ROW_START_Y - 17, TEXT_SECONDARY, false);
        graphics.drawString(font, Component.translatable("spore_ai.unit_economy.base_cost"), costX, ROW_START_Y - 17, TEXT_SECONDARY, false);
        graphics.drawString(font, Component.translatable("spore_ai.unit_economy.pursuit_allowed"), pursuitX, ROW_START_Y - 17, TEXT_SECONDARY, false);
        for (int slot = 0; slot < rowsPerPage; slot++) {
            UnitRow row = visibleRow(slot);
            if (row == null) {
                continue;
            }

            int y = rowY(slot);
            graphics.drawString(font, row.displayName(), entityX, y, TEXT_PRIMARY, false);
            graphics.drawString(font, row.entityId(), entityX, y + 11, TEXT_SECONDARY, false);
            if (!row.registered()) {
                graphics.drawString(font, Component.translatable("spore_ai.unit_economy.unregistered"), entityX, y + 22, TEXT_WARNING, false);
            }
            // Shows the configured default cost under the editor when this entity has no explicit
            // cost.
            if (!baseCosts.containsKey(row.entityId())) {
                graphics.drawString(font, Component.translatable("spore_ai.unit_economy.using_default", HiveConfig.DEFAULT_UNIT_BASE_COST.get()), costX, y + 23, TEXT_MUTED, false);
            }
        }

        // Status holds validation messages and is shown only when it has text.
        if (!status.getString().isBlank()) {
            graphics.drawCenteredString(font, status, panelLeft + panelWidth / 2, height - 42, TEXT_ERROR);
        }
    }

    /**
     * Returns to the parent without saving, so cancel and Escape discard the in-memory edits.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private int entityX() {
        return panelLeft;
    }

    /**
     * Columns sit at fixed fractions of the panel width: entity at 0%, role at 36%, cost at 65%
     * and pursuit at 86%. With panelWidth 900 these offsets are 0, 324, 585 and 774.
     */
    private int tacticalRoleX() {
        return panelLeft + panelWidth * 36 / 100;
    }

    private int baseCostX() {
        return panelLeft + panelWidth * 65 / 100;
    }

    private int pursuitX() {
        return panelLeft + panelWidth * 86 / 100;
    }

    /**
     * Cost entries are "id=cost" and are split at the last '='. An entry with no '=', with '='
     * first, or with '=' last is skipped. For example, "minecraft:zombie=12" stores 12 under the
     * normalized id. Non-positive or non-numeric costs are dropped, and when an id appears twice
     * the later entry wins.
     */
    private void loadConfiguredValues() {
        for (String raw : HiveConfig.UNIT_BASE_COSTS.get()) {
            if (raw == null) {
                continue;
            }

            int separator = raw.lastIndexOf('=');
            if (separator <= 0 || separator >= raw.length() - 1) {
                continue;
            }

            String entityId = normalizeEntityId(raw.substring(0, separator));
            Integer cost = parsePositiveCost(raw.substring(separator + 1));
            if (entityId != null && cost != null) {
                baseCosts.put(entityId, cost);
                configuredEntityIds.add(entityId);
            }
        }

        for (String raw : HiveConfig.PROTO_PURSUIT_UNITS.get()) {
            String entityId = normalizeEntityId(raw);
            if (entityId != null) {
                pursuitIds.add(entityId);
                configuredEntityIds.add(entityId);
            }
        }
        tacticalRoleOverrides.putAll(UnitTacticalRoleResolver.configuredOverrides(HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get()));
    }

    private void rebuildRows() {
        // Ids are deduplicated and sorted, then kept only if the entity type is registered.
        TreeSet<String> ids = new TreeSet<>(SporeUnitCatalog.deployableUnitIds());
        rows = ids.stream()
                .filter(this::isRegisteredEntity)
                .map(this::createRow)
                .sorted(Comparator.comparing(UnitRow::entityId))
                .toList();
    }

    private boolean isRegisteredEntity(String entityId) {
        ResourceLocation id = ResourceLocation.tryParse(entityId);
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    private UnitRow createRow(String entityId) {
        ResourceLocation id = ResourceLocation.tryParse(entityId);
        boolean registered = id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
        return new UnitRow(entityId, displayName(entityId, registered), registered);
    }

    /**
     * Picks a name in order: the entity type's own translation, then a "spore_ai.unit.<path>"
     * alias, then the raw id.
     */
    private Component displayName(String entityId, boolean registered) {
        if (!registered) {
            return Component.literal(entityId);
        }

        ResourceLocation id = ResourceLocation.tryParse(entityId);
        if (id == null) {
            return Component.literal(entityId);
        }

        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        String entityTranslationKey = type.getDescriptionId();
        if (I18n.exists(entityTranslationKey)) {
            return Component.literal(I18n.get(entityTranslationKey));
        }

        String aliasKey = "spore_ai.unit." + id.getPath();
        if (I18n.exists(aliasKey)) {
            return Component.literal(I18n.get(aliasKey));
        }

        return Component.literal(entityId);
    }

    /**
     * The role is resolved against the in-memory overrides, serialized on each call, so unsaved
     * changes show at once. The label uses a lowercased translation key when one exists, and
     * otherwise the constant name with underscores turned into spaces.
     */
    private Component tacticalRole(String entityId) {
        var role = UnitTacticalRoleResolver.effectiveRole(
                entityId,
                UnitTacticalRoleResolver.serializeOverrides(tacticalRoleOverrides));
        String roleKey = "spore_ai.unit_economy.role." + role.name().toLowerCase(Locale.ROOT);
        if (I18n.exists(roleKey)) {
            return Component.translatable(roleKey);
        }
        return Component.literal(role.name().replace('_', ' '));
    }

    private void applySearch() {
        filteredRows = rows.stream()
                .filter(row -> matchesSearch(row, searchQuery))
                .toList();
        int maxPage = Math.max(0, pageCount() - 1);
        if (page > maxPage) {
            page = maxPage;
        }
    }

    /**
     * Matching is a case-insensitive substring test on the trimmed query against either the id or
     * the shown name. A blank query matches every row.
     */
    private boolean matchesSearch(UnitRow row, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }

        String needle = query.trim().toLowerCase(Locale.ROOT);
        return row.entityId().toLowerCase(Locale.ROOT).contains(needle)
                || row.displayName().getString().toLowerCase(Locale.ROOT).contains(needle);
    }

    private void refreshSlotWidgets() {
        // Does nothing before init has built a full set of slot widgets, for example when a search
        // runs from the constructor.
        if (costEditors.size() != rowsPerPage || roleButtons.size() != rowsPerPage || pursuitButtons.size() != rowsPerPage) {
            return;
        }

        refreshingSlots = true;
        try {
            for (int slot = 0; slot < rowsPerPage; slot++) {
                UnitRow row = visibleRow(slot);
                EditBox costEditor = costEditors.get(slot);
                Button roleButton = roleButtons.get(slot);
                Button pursuitButton = pursuitButtons.get(slot);
                boolean visible = row != null;
                costEditor.visible = visible;
                costEditor.active = visible;
                roleButton.visible = visible;
                roleButton.active = visible;
                pursuitButton.visible = visible;
                pursuitButton.active = visible;
                // Empty slots are hidden and disabled and their contents cleared, so a click or a
                // stale value cannot reach a row that is not there.
                if (!visible) {
                    costEditor.setValue("");
                    roleButton.setMessage(Component.empty());
                    pursuitButton.setMessage(CommonComponents.OPTION_OFF);
                    continue;
                }

                Integer explicit = baseCosts.get(row.entityId());
                // Rebinding a row drops its invalid mark and shows its stored cost again, so
                // unparsable text typed on a page is discarded when the page is left or
                // re-filtered.
                invalidCostIds.remove(row.entityId());
                costEditor.setValue(explicit == null ? "" : Integer.toString(explicit));
                roleButton.setMessage(tacticalRole(row.entityId()));
                pursuitButton.setMessage(pursuitIds.contains(row.entityId()) ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
            }
        } finally {
            refreshingSlots = false;
        }

        if (previousButton != null) {
            previousButton.active = page > 0;
        }
        if (nextButton != null) {
            nextButton.active = page + 1 < pageCount();
        }
    }

    /**
     * An empty editor removes the explicit cost, so the entity falls back to the default.
     * Unparsable or non-positive text leaves the stored cost unchanged but marks the id invalid
     * until it is corrected or cleared.
     */
    private void onCostChanged(int slot, String raw) {
        if (refreshingSlots) {
            return;
        }

        UnitRow row = visibleRow(slot);
        if (row == null) {
            return;
        }

        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            baseCosts.remove(row.entityId());
            invalidCostIds.remove(row.entityId());
            status = Component.empty();
            return;
        }

        Integer parsed = parsePositiveCost(value);
        if (parsed == null) {
            invalidCostIds.add(row.entityId());
            status = Component.translatable("spore_ai.unit_economy.invalid_cost");
            return;
        }

        baseCosts.put(row.entityId(), parsed);
        configuredEntityIds.add(row.entityId());
        invalidCostIds.remove(row.entityId());
        status = Component.empty();
    }

    private void togglePursuit(int slot) {
        UnitRow row = visibleRow(slot);
        if (row == null) {
            return;
        }

        // Set.add returns false when the id is already present, and in that case the id is
        // removed, so each click flips the state.
        boolean enabled = pursuitIds.add(row.entityId());
        if (!enabled) {
            pursuitIds.remove(row.entityId());
        }
        configuredEntityIds.add(row.entityId());
        refreshSlotWidgets();
    }

    /**
     * Cycles through the role constants in declaration order and then clears the override. With no
     * override, the next role after the default one is stored, wrapping to the first. When the
     * override is already the last constant, it is removed, so the row shows its default role
     * again.
     */
    private void cycleTacticalRole(int slot) {
        UnitRow row = visibleRow(slot);
        if (row == null) {
            return;
        }

        UnitTacticalRole explicit = tacticalRoleOverrides.get(row.entityId());
        UnitTacticalRole current = explicit != null
                ? explicit
                : UnitTacticalRoleResolver.effectiveRole(row.entityId(), List.of());
        UnitTacticalRole[] roles = UnitTacticalRole.values();
        if (explicit != null && current.ordinal() == roles.length - 1) {
            tacticalRoleOverrides.remove(row.entityId());
        } else {
            tacticalRoleOverrides.put(row.entityId(), roles[(current.ordinal() + 1) % roles.length]);
        }
        configuredEntityIds.add(row.entityId());
        refreshSlotWidgets();
    }

    /**
     * Writes entries back in the same "id=cost" form the loader parses, sorted by id because
     * baseCosts is a TreeMap.
     */
    private List<String> serializedBaseCosts() {
        return baseCosts.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .toList();
    }

    private void saveAndClose() {
        // Saving is refused while any editor holds an invalid cost; the message is shown again and
        // the screen stays open.
        if (!invalidCostIds.isEmpty()) {
            status = Component.translatable("spore_ai.unit_economy.invalid_cost");
            return;
        }

        HiveConfig.UNIT_BASE_COSTS.set(serializedBaseCosts());
        HiveConfig.PROTO_PURSUIT_UNITS.set(new ArrayList<>(pursuitIds));
        HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.set(UnitTacticalRoleResolver.serializeOverrides(tacticalRoleOverrides));
        // The new values are set before the loaded config is saved. When there is no loaded
        // config, only the set values change.
        IConfigSpec.ILoadedConfig loadedConfig = context.modConfig().getLoadedConfig();
        if (loadedConfig != null) {
            loadedConfig.save();
        }

        onClose();
    }

    private void openFullEconomySection() {
        if (minecraft == null) {
            return;
        }

        // Opens the generic section editor with this screen as its parent, so leaving it returns
        // here. init then runs again over the same in-memory edits.
        minecraft.setScreen(new ConfigurationScreen.ConfigurationSectionScreen(
                context,
                this,
                economyConfig.valueMap(),
                "Economy_Costs",
                economySection.entrySet(),
                Component.translatable("spore_ai.configuration.Economy_Costs")
        ));
    }

    private UnitRow visibleRow(int slot) {
        // Maps a slot to a filtered index. For example, page 2 with 10 rows per page and slot 3
        // gives 23, and an index past the list gives null.
        int index = page * rowsPerPage + slot;
        return index >= 0 && index < filteredRows.size() ? filteredRows.get(index) : null;
    }

    private int pageCount() {
        // Ceiling division with a minimum of 1. For example, 23 rows at 10 per page give (23+9)/10
        // = 3 pages, and no rows still give 1 page.
        return Math.max(1, (filteredRows.size() + rowsPerPage - 1) / rowsPerPage);
    }

    private static int rowY(int slot) {
        return ROW_START_Y + slot * ROW_HEIGHT;
    }

    /**
     * Accepts only integers above zero after trimming. Null, zero, negative, non-numeric or
     * out-of-range input gives null.
     */
    private static Integer parsePositiveCost(String raw) {
        if (raw == null) {
            return null;
        }

        try {
            int value = Integer.parseInt(raw.trim());
            return value > 0 ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The id is trimmed and lowercased before parsing, and text that is not a valid resource
     * location gives null.
     */
    private static String normalizeEntityId(String raw) {
        if (raw == null) {
            return null;
        }

        ResourceLocation id = ResourceLocation.tryParse(raw.trim().toLowerCase(Locale.ROOT));
        return id == null ? null : SporeUnitCatalog.canonicalizeId(id.toString());
    }

    private record UnitRow(String entityId, Component displayName, boolean registered) {
    }
}
