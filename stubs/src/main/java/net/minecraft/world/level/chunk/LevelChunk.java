// Stand-in of Minecraft 26.x's net.minecraft.world.level.chunk.LevelChunk (written from the mod's call sites; not the game's code).
// A 16x16 column of the flat world: bedrock at y -64, dirt -63..-62, grass_block -61, air above. Only changed blocks are stored.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
	// First free y above the flat ground.
	public static final int GROUND_HEIGHT = -60;
	protected final Level level;
	private final ChunkPos pos;
	private final Map<Integer, BlockState> changed = new HashMap<>();
	private final int[] surface = new int[256];

	public LevelChunk(Level level, ChunkPos pos) {
		this.level = level;
		this.pos = pos;
		Arrays.fill(surface, GROUND_HEIGHT);
	}

	public boolean isEmpty() {
		return false;
	}

	public ChunkPos getPos() {
		return pos;
	}

	public int getMinY() {
		return Level.MIN_Y;
	}

	// First y above the highest non-air block of the column (x, z taken within the chunk), or the minimum y if none.
	public int getHeight(Heightmap.Types type, int x, int z) {
		return surface[(z & 15) << 4 | x & 15];
	}

	public BlockState getBlockState(BlockPos pos) {
		return getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
	}

	private BlockState getBlockState(int x, int y, int z) {
		BlockState state = changed.get(index(x, y, z));
		if (state != null) {
			return state;
		}
		if (y < Level.MIN_Y || y >= GROUND_HEIGHT) {
			return Blocks.AIR.defaultBlockState();
		}
		return (y == Level.MIN_Y ? Blocks.BEDROCK : y < GROUND_HEIGHT - 1 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState();
	}

	// Stand-in of the game's setBlockState: the previous state, or null if nothing changed.
	public BlockState setBlockState(BlockPos pos, BlockState state) {
		int x = pos.getX() & 15;
		int y = pos.getY();
		int z = pos.getZ() & 15;
		BlockState previous = getBlockState(x, y, z);
		if (previous == state) {
			return null;
		}
		changed.put(index(x, y, z), state);
		int column = z << 4 | x;
		if (!state.isAir() && y >= surface[column]) {
			surface[column] = y + 1;
		} else if (state.isAir() && y == surface[column] - 1) {
			int height = y;
			while (height > Level.MIN_Y && getBlockState(x, height - 1, z).isAir()) {
				height--;
			}
			surface[column] = height;
		}
		return previous;
	}

	private static int index(int x, int y, int z) {
		return (y - Level.MIN_Y) << 8 | z << 4 | x;
	}
}
