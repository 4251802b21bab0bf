// Stand-in of Minecraft 26.x's net.minecraft.world.item.Items (written from the mod's call sites; not the game's code).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
	/**
	 * Air is a plain item here with no block, while the game registers air as the item of the air
	 * block.
	 */
	public static final Item AIR = register("air");
	public static final Item STONE = block(Blocks.STONE);
	public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
	public static final Item DIRT = block(Blocks.DIRT);
	public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
	public static final Item SAND = block(Blocks.SAND);
	public static final Item GRAVEL = block(Blocks.GRAVEL);
	public static final Item OAK_LOG = block(Blocks.OAK_LOG);
	public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
	public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
	public static final Item IRON_ORE = block(Blocks.IRON_ORE);
	public static final Item COAL_ORE = block(Blocks.COAL_ORE);
	public static final Item GLASS = block(Blocks.GLASS);
	public static final Item BRICKS = block(Blocks.BRICKS);
	public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL);
	public static final Item BEDROCK = block(Blocks.BEDROCK);
	public static final Item TORCH = block(Blocks.TORCH);
	public static final Item STICK = register("stick");
	public static final Item DIAMOND = register("diamond");

	private Items() {
	}

	private static Item register(String name) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
		return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
	}

	private static Item block(Block block) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(block));
		return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix()));
	}
}
