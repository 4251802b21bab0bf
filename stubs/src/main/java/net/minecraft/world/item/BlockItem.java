// Stand-in of Minecraft 26.x's net.minecraft.world.item.BlockItem (written from the mod's call sites; not the game's code).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
	private final Block block;

	// Also makes this the block's item (Block.asItem).
	public BlockItem(Block block, Item.Properties properties) {
		super(properties);
		this.block = block;
		BY_BLOCK.put(block, this);
	}

	public Block getBlock() {
		return block;
	}
}
