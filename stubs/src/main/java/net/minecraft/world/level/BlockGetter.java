// Stand-in of Minecraft 26.x's net.minecraft.world.level.BlockGetter (written from the mod's call sites; not the game's code).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
	BlockState getBlockState(BlockPos pos);
}
