// Stand-in for Minecraft 1.21.1's client input and GUI: key presses, the open screen and its widgets, menu screens opened by the server, right-clicks, attacks, the cursor, shift-clicks and the HUD, driven from the console.
package dev.sporeai.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.netty.buffer.Unpooled;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;

/**
 * Console verbs of the client: {@code key <KEY>}, {@code screen}, {@code click <text>}, {@code type <text>}, {@code close},
 * {@code interact <entity id or type>}, {@code use <x> <y> <z>}, {@code attack <entity id or type>}, {@code carry <slot>},
 * {@code quick <menu slot>}, {@code hud}, {@code move <forward> <strafe>}, {@code look <yaw> <pitch>} and {@code config}.
 */
final class HostClient {
    private static final int PRESS = 1;
    private static final int ESCAPE = 256;

    private HostClient() {}

    /** Runs one console line if it is a client verb; false otherwise. */
    static boolean run(HostServer server, String line) {
        int space = line.indexOf(' ');
        String verb = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).strip();
        server.syncClientPlayer();
        switch (verb) {
            case "key" -> {
                int key = keyCode(rest);
                boolean inWorld = screen() == null;
                press(key);
                // The hotbar keys 1-9 select the held slot, as the client's keybinds do (the carried-item packet).
                if (inWorld && key >= '1' && key <= '9') server.hostPlayer().getInventory().selected = key - '1';
            }
            case "screen" -> print();
            case "click" -> click(rest);
            case "type", "close" -> {
                if (screen() == null) System.out.println("[Host] no screen is open");
                else if (verb.equals("close")) press(ESCAPE);
                else rest.codePoints().forEach(c -> screen().charTyped((char) c, 0));
            }
            case "interact" -> interact(server.hostPlayer(), rest);
            case "use" -> use(server.hostPlayer(), rest);
            case "attack" -> attack(server.hostPlayer(), rest);
            case "carry" -> carry(server.hostPlayer(), Integer.parseInt(rest));
            case "quick" -> quick(server.hostPlayer(), Integer.parseInt(rest));
            case "hud" -> hud();
            case "move" -> move(server.hostPlayer(), rest.split("\\s+"));
            case "look" -> look(server.hostPlayer(), rest.split("\\s+"));
            case "config" -> config();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The real KeyboardHandler's press: the open screen gets the key, else the key mappings on it count a click; then InputEvent.Key. */
    static void press(int keyCode) {
        Screen screen = screen();
        if (screen != null) screen.keyPressed(keyCode, 0, 0);
        else KeyMapping.click(InputConstants.getKey(keyCode, 0));
        NeoForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, PRESS, 0));
    }

    /** GLFW key codes by name: A-Z, 0-9, F1-F25, ESCAPE, ENTER, TAB, BACKSPACE, SPACE, arrows, or a number. */
    private static int keyCode(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.length() == 1 && (Character.isLetterOrDigit(key.charAt(0)))) return key.charAt(0);
        if (key.matches("F([1-9]|1[0-9]|2[0-5])")) return 289 + Integer.parseInt(key.substring(1));
        return switch (key) {
            case "ESCAPE", "ESC" -> ESCAPE;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "DELETE" -> 261;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            case "SPACE" -> 32;
            default -> {
                if (key.matches("\\d+")) yield Integer.parseInt(key);
                throw new IllegalArgumentException("unknown key " + name);
            }
        };
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** The open screen: its title, each widget, and the text one render draws. */
    static void print() {
        Screen screen = screen();
        if (screen == null) {
            System.out.println("[Screen] none");
            return;
        }
        System.out.println("[Screen] " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget)) continue;
            String value = widget instanceof EditBox box ? " value=\"" + box.getValue() + "\"" : "";
            System.out.println("[Widget] \"" + widget.getMessage().getString() + "\"" + value
                    + (widget.active ? " active" : " inactive") + (widget.visible ? " visible" : " hidden")
                    + (widget.isFocused() ? " focused" : ""));
        }
        printDrawn(() -> screen.render(new GuiGraphics(Minecraft.getInstance(), new MultiBufferSource.BufferSource()), -1, -1, 0.0F));
    }

    /** The movement keys held from now on (-1 to 1 each), as the client sends them while riding (the player input packet). */
    private static void move(ServerPlayer player, String[] input) {
        player.setPlayerInput(Float.parseFloat(input[1]), Float.parseFloat(input[0]), false, false);
    }

    /** The mouse: the player's view turns, as the movement packet's rotation sets it. */
    private static void look(ServerPlayer player, String[] rotation) {
        player.setYRot(Float.parseFloat(rotation[0]));
        player.setXRot(Float.parseFloat(rotation[1]));
    }

    /** One frame of the in-game HUD: RenderGuiEvent.Post, and the text the overlays draw. */
    private static void hud() {
        System.out.println("[Hud]");
        printDrawn(() -> NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(Minecraft.getInstance(), new MultiBufferSource.BufferSource()))));
    }

    private static void printDrawn(Runnable frame) {
        List<String> drawn = new ArrayList<>();
        GuiGraphics.drawnText = drawn::add;
        try {
            frame.run();
        } finally {
            GuiGraphics.drawnText = null;
        }
        for (String text : drawn) System.out.println("[Text] " + text);
    }

    /** Presses the widget whose message contains text (a visible, active one first), as a left click on it does. */
    private static void click(String text) {
        Screen screen = screen();
        if (screen == null) {
            System.out.println("[Host] no screen is open");
            return;
        }
        AbstractWidget found = null;
        for (GuiEventListener child : List.copyOf(screen.children())) {
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().contains(text)
                    && (found == null || widget.active && widget.visible && !(found.active && found.visible))) found = widget;
        }
        if (found == null || !found.active || !found.visible) {
            System.out.println("[Host] " + (found == null ? "no widget \"" + text + "\"" : "\"" + found.getMessage().getString() + "\" is not active"));
            return;
        }
        double x = found.getX() + found.getWidth() / 2.0D;
        double y = found.getY() + found.getHeight() / 2.0D;
        if (found.mouseClicked(x, y, 0)) {
            screen.setFocused(found);
            found.mouseReleased(x, y, 0);
        }
    }

    /** Opens the mod's config screen through the IConfigScreenFactory it registered, over the open screen. */
    private static void config() {
        IConfigScreenFactory factory = ModLoader.container().getCustomExtension(IConfigScreenFactory.class).orElse(null);
        if (factory == null) {
            System.out.println("[Host] " + ModLoader.MOD_ID + " registers no config screen");
            return;
        }
        Minecraft.getInstance().setScreen(factory.createScreen(ModLoader.container(), screen()));
    }

    /** NeoForge's client handling of AdvancedOpenScreenPayload: the type's factory reads the menu, its registered screen opens. */
    static void openScreen(AdvancedOpenScreenPayload payload) {
        open(payload, payload.menuType());
    }

    private static <T extends AbstractContainerMenu> void open(AdvancedOpenScreenPayload payload, MenuType<T> type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        MenuScreens.getScreenFactory(type).ifPresentOrElse(factory -> {
            RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(payload.additionalData()), mc.level.registryAccess());
            T menu = type.create(payload.windowId(), mc.player.getInventory(), data);
            Screen screen = factory.create(menu, mc.player.getInventory(), payload.name());
            mc.player.containerMenu = menu;
            mc.setScreen(screen);
        }, () -> System.out.println("[Host] no screen registered for menu " + BuiltInRegistries.MENU.getKey(type)));
    }

    /** Right-clicks an entity (its id, or the nearest of a type) with each hand in turn, as Minecraft.startUseItem does. */
    private static void interact(ServerPlayer player, String target) {
        Entity entity = find(player, target);
        if (entity == null) {
            System.out.println("[Host] no entity " + target);
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = player.interactOn(entity, hand);
            if (!result.consumesAction() && !player.getItemInHand(hand).isEmpty()) result = useItem(player, hand);
            if (result.consumesAction()) {
                report("interact " + entity.getName().getString() + " #" + entity.getId(), hand, result);
                return;
            }
        }
        report("interact " + entity.getName().getString() + " #" + entity.getId(), InteractionHand.MAIN_HAND, InteractionResult.PASS);
    }

    /** A left click on an entity: the server's Player.attack (a player attack of the attack damage) and the swing. */
    private static void attack(ServerPlayer player, String target) {
        Entity entity = find(player, target);
        if (entity == null) {
            System.out.println("[Host] no entity " + target);
            return;
        }
        float health = entity instanceof LivingEntity living ? living.getHealth() : 0.0F;
        player.attack(entity);
        player.swing(InteractionHand.MAIN_HAND);
        System.out.println("[Host] attack " + entity.getName().getString() + " #" + entity.getId() + ": "
                + (entity instanceof LivingEntity living && living.getHealth() < health ? "health " + living.getHealth() : "no damage"));
    }

    /** A left click on an inventory slot in the open menu: its stack and the cursor's swap (setCarried on the server's menu and the client's). */
    private static void carry(ServerPlayer player, int slot) {
        ItemStack held = player.containerMenu.getCarried();
        ItemStack taken = player.getInventory().getItem(slot);
        player.getInventory().setItem(slot, held);
        player.containerMenu.setCarried(taken);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.containerMenu.containerId == player.containerMenu.containerId) mc.player.containerMenu.setCarried(taken.copy());
        System.out.println("[Host] carried: " + (taken.isEmpty() ? "nothing" : taken.getCount() + " " + BuiltInRegistries.ITEM.getKey(taken.getItem())));
    }

    /** A shift-click on a slot of the open menu: quickMoveStack on the server's menu, then the client's menu gets the slots that changed. */
    private static void quick(ServerPlayer player, int slot) {
        AbstractContainerMenu menu = player.containerMenu;
        ItemStack moved = menu.quickMoveStack(player, slot);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.containerMenu.containerId == menu.containerId) {
            for (int i = 0; i < menu.slots.size(); i++) {
                ItemStack stack = menu.slots.get(i).getItem();
                if (!ItemStack.matches(stack, mc.player.containerMenu.slots.get(i).getItem())) mc.player.containerMenu.slots.get(i).set(stack.copy());
            }
        }
        System.out.println("[Host] quick " + slot + ": " + (moved.isEmpty() ? "nothing" : moved.getCount() + " " + BuiltInRegistries.ITEM.getKey(moved.getItem())));
    }

    private static Entity find(ServerPlayer player, String target) {
        if (target.matches("\\d+")) return player.serverLevel().getEntity(Integer.parseInt(target));
        ResourceLocation type = ResourceLocation.tryParse(target);
        Entity nearest = null;
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity == player || !entity.isAlive() || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(type)) continue;
            if (nearest == null || entity.distanceToSqr(player) < nearest.distanceToSqr(player)) nearest = entity;
        }
        return nearest;
    }

    /** Right-clicks the top face of a block with each hand in turn: the block first, then the held item. */
    private static void use(ServerPlayer player, String coordinates) {
        String[] parts = coordinates.split("\\s+");
        if (parts.length != 3) throw new IllegalArgumentException("usage: use <x> <y> <z>");
        BlockPos pos = new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        String what = "use " + BuiltInRegistries.BLOCK.getKey(player.serverLevel().getBlockState(pos).getBlock()) + " " + pos.toShortString();
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = useItemOn(player, player.serverLevel(), hand, hit);
            if (result == InteractionResult.FAIL || result.consumesAction()) {
                report(what, hand, result);
                return;
            }
            if (!player.getItemInHand(hand).isEmpty() && (result = useItem(player, hand)).consumesAction()) {
                report(what, hand, result);
                return;
            }
        }
        report(what, InteractionHand.MAIN_HAND, InteractionResult.PASS);
    }

    /** ServerPlayerGameMode.useItemOn: RightClickBlock, the block's useItemOn/useWithoutItem (unless sneaking with an item), the item's useOn. */
    private static InteractionResult useItemOn(ServerPlayer player, Level level, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos()));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && holding)) {
            ItemInteractionResult itemResult = state.useItemOn(stack, level, player, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit));
    }

    /** ServerPlayerGameMode.useItem: RightClickItem (the stand-in items have no use of their own). */
    private static InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    private static void report(String what, InteractionHand hand, InteractionResult result) {
        System.out.println("[Host] " + what + " (" + hand.name().toLowerCase(Locale.ROOT) + "): " + result);
    }
}
