// Stand-in for Patchouli: vazkii.patchouli.api.PatchouliAPI, access to Patchouli books (a book exists where its book.json is on the class path; nothing opens or renders it).
package vazkii.patchouli.api;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class PatchouliAPI {
    /** Patchouli's guide book item (patchouli:guide_book); which book it is, its stack names. */
    public static final Item GUIDE_BOOK = new Item(new Item.Properties().stacksTo(1));

    private static final IPatchouliAPI INSTANCE = book -> {
        String json = "data/" + book.getNamespace() + "/patchouli_books/" + book.getPath() + "/book.json";
        if (PatchouliAPI.class.getClassLoader().getResource(json) == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(GUIDE_BOOK);
        CompoundTag tag = new CompoundTag();
        // Patchouli itself keeps the book id in its own data component, not in custom data.
        tag.putString("patchouli:book", book.toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    };

    public static IPatchouliAPI get() {
        return INSTANCE;
    }

    /** Host hook: registers patchouli:guide_book as Patchouli does. */
    public static void register() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
        if (!BuiltInRegistries.ITEM.containsKey(id)) Registry.register(BuiltInRegistries.ITEM, id, GUIDE_BOOK);
    }

    public interface IPatchouliAPI {
        ItemStack getBookStack(ResourceLocation book);
    }
}
