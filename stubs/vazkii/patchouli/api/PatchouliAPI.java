// Stand-in for Patchouli: vazkii.patchouli.api.PatchouliAPI, access to Patchouli books (none exist here).
package vazkii.patchouli.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class PatchouliAPI {
    private static final IPatchouliAPI INSTANCE = book -> ItemStack.EMPTY;

    public static IPatchouliAPI get() {
        return INSTANCE;
    }

    public interface IPatchouliAPI {
        ItemStack getBookStack(ResourceLocation book);
    }
}
