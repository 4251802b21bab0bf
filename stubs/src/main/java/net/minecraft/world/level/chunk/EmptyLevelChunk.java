// Stand-in of Minecraft 26.x's net.minecraft.world.level.chunk.EmptyLevelChunk (written from the mod's call sites; not the game's code).
// A chunk with nothing in it, standing for one that is not there.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class EmptyLevelChunk extends LevelChunk {
	public EmptyLevelChunk(Level level, ChunkPos pos) {
		super(level, pos);
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public int getHeight(Heightmap.Types type, int x, int z) {
		return getMinY();
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return Blocks.AIR.defaultBlockState();
	}

	@Override
	public BlockState setBlockState(BlockPos pos, BlockState state) {
		return null;
	}
}
