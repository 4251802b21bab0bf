/*
 * For each path given, registers a plain block under the default namespace along with its block
 * item, so tests can give and place it by id. The tests call it after the game has started. Each
 * block is registered before its item because the item is built from the returned block.
 */
package fr.zalvilio.computer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers vanilla blocks the stand-in lacks (with their block items), for the block-family overlap cases.
 */
public final class TestBlocks {
	private TestBlocks() {
	}

	public static void register(String... paths) {
		for (String path : paths) {
			// The default namespace puts these ids under minecraft:, which lets actions such as
			// "give minecraft:sandstone" find them.
			ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
			Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, new Block(BlockBehaviour.Properties.of().setId(blockKey)));
			ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
			Registry.register(BuiltInRegistries.ITEM, itemKey, new BlockItem(block, new Item.Properties().setId(itemKey)));
		}
	}
}
