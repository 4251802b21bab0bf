// Stand-in of Minecraft 26.x's net.minecraft.world.level.block.Blocks (written from the mod's call sites; not the game's code).
// A few vanilla blocks: one or more for each block family the mod sorts by name, an air variant and a block that is not full.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers only a handful of vanilla blocks, set up with just map colour, collision and
 * occlusion, whereas the game's Blocks registers every vanilla block and also gives them strength,
 * sound and other settings.
 */
public final class Blocks {
	public static final Block AIR = register("air", Properties.of().air());
	public static final Block STONE = register("stone", Properties.of().mapColor(MapColor.STONE));
	public static final Block GRASS_BLOCK = register("grass_block", Properties.of().mapColor(MapColor.GRASS));
	public static final Block DIRT = register("dirt", Properties.of().mapColor(MapColor.DIRT));
	public static final Block COBBLESTONE = register("cobblestone", Properties.of().mapColor(MapColor.STONE));
	public static final Block OAK_PLANKS = register("oak_planks", Properties.of().mapColor(MapColor.WOOD));
	public static final Block BEDROCK = register("bedrock", Properties.of().mapColor(MapColor.STONE));
	public static final Block SAND = register("sand", Properties.of().mapColor(MapColor.SAND));
	public static final Block GRAVEL = register("gravel", Properties.of().mapColor(MapColor.STONE));
	public static final Block IRON_ORE = register("iron_ore", Properties.of().mapColor(MapColor.STONE));
	public static final Block COAL_ORE = register("coal_ore", Properties.of().mapColor(MapColor.STONE));
	public static final Block OAK_LOG = register("oak_log", Properties.of().mapColor(MapColor.WOOD));
	public static final Block OAK_LEAVES = register("oak_leaves", Properties.of().mapColor(MapColor.PLANT).noOcclusion());
	public static final Block GLASS = register("glass", Properties.of().noOcclusion());
	public static final Block WHITE_WOOL = register("white_wool", Properties.of().mapColor(MapColor.SNOW));
	public static final Block BRICKS = register("bricks", Properties.of().mapColor(MapColor.COLOR_RED));
	public static final Block TORCH = register("torch", Properties.of().noCollision().noOcclusion());
	public static final Block CAVE_AIR = register("cave_air", Properties.of().air());

	private Blocks() {
	}

	private static Block register(String name, Properties properties) {
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
		return Registry.register(BuiltInRegistries.BLOCK, key, new Block(properties.setId(key)));
	}
}
