// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.Blocks, the vanilla blocks the mod names (with their real hardness) and a bed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block AIR = new Block(Properties.of().air().noCollission().replaceable());
    public static final Block STONE = new Block(Properties.of().strength(1.5F));
    public static final Block GRANITE = new Block(Properties.of().strength(1.5F));
    public static final Block DIORITE = new Block(Properties.of().strength(1.5F));
    public static final Block ANDESITE = new Block(Properties.of().strength(1.5F));
    public static final Block GRASS_BLOCK = new Block(Properties.of().strength(0.6F));
    public static final Block DIRT = new Block(Properties.of().strength(0.5F));
    public static final Block BEDROCK = new Block(Properties.of().strength(-1.0F));
    public static final Block WATER = new LiquidBlock(Fluids.WATER, Properties.of().noCollission().replaceable().strength(100.0F));
    public static final Block SANDSTONE = new Block(Properties.of().strength(0.8F));
    public static final Block FARMLAND = new Block(Properties.of().strength(0.6F).noOcclusion());
    /**
     * A plain block; vanilla fire spreads, burns out and damages entities.
     */
    public static final Block FIRE = new Block(Properties.of().noCollission().replaceable());
    public static final Block SOUL_FIRE = new Block(Properties.of().noCollission().replaceable());
    public static final Block CACTUS = new Block(Properties.of().strength(0.4F).noOcclusion());
    public static final Block NETHERRACK = new Block(Properties.of().strength(0.4F));
    public static final Block MAGMA_BLOCK = new Block(Properties.of().strength(0.5F));
    /**
     * A plain block here; vanilla campfires burn, cook and hold a block entity.
     */
    public static final Block CAMPFIRE = new Block(Properties.of().strength(2.0F).noOcclusion());
    public static final Block TUFF = new Block(Properties.of().strength(1.5F));
    public static final Block POWDER_SNOW = new Block(Properties.of().strength(0.25F).noCollission());
    public static final Block DEEPSLATE = new Block(Properties.of().strength(3.0F));
    /**
     * Vanilla bed blocks also hold a block entity; this one has none.
     */
    public static final Block RED_BED = new BedBlock(Properties.of().strength(0.2F).noOcclusion());
}
