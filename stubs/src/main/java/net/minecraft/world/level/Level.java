// Stand-in of Minecraft 26.x's net.minecraft.world.level.Level (written from the mod's call sites; not the game's code).
// The flat overworld; ServerLevel and ClientLevel share one chunk storage.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
	// Block y runs from MIN_Y to MAX_Y exclusive (-64..319).
	public static final int MIN_Y = -64;
	public static final int MAX_Y = 320;
	private final boolean clientSide;
	private final Map<Long, LevelChunk> chunks;

	// sharedWith null: a new, empty chunk storage; else that level's storage.
	protected Level(boolean clientSide, Level sharedWith) {
		this.clientSide = clientSide;
		this.chunks = sharedWith == null ? new HashMap<>() : sharedWith.chunks;
	}

	public boolean isClientSide() {
		return clientSide;
	}

	public ResourceKey<Level> dimension() {
		return OVERWORLD;
	}

	// Generated on first access.
	public LevelChunk getChunk(int chunkX, int chunkZ) {
		return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) {
			return Blocks.AIR.defaultBlockState();
		}
		return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
	}

	// True if the block changed; the flags change nothing in the stand-in.
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) {
			return false;
		}
		return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state) != null;
	}

	// Walks the blocks the segment crosses, in order; the first non-air one is hit on the face the ray entered.
	public BlockHitResult clip(ClipContext context) {
		Vec3 from = context.getFrom();
		Vec3 to = context.getTo();
		double[] start = {from.x, from.y, from.z};
		double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
		int[] cell = new int[3];
		int[] step = new int[3];
		double[] next = new double[3];
		double[] increment = new double[3];
		for (int axis = 0; axis < 3; axis++) {
			cell[axis] = (int) Math.floor(start[axis]);
			step[axis] = delta[axis] > 0 ? 1 : delta[axis] < 0 ? -1 : 0;
			increment[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / delta[axis]);
			double edge = step[axis] > 0 ? cell[axis] + 1 - start[axis] : start[axis] - cell[axis];
			next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : edge * increment[axis];
		}
		Direction face = Direction.getApproximateNearest(-delta[0], -delta[1], -delta[2]);
		double t = 0.0;
		while (t <= 1.0) {
			BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
			if (!getBlockState(pos).isAir()) {
				return new BlockHitResult(new Vec3(start[0] + delta[0] * t, start[1] + delta[1] * t, start[2] + delta[2] * t), face, pos, t == 0.0);
			}
			int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
			t = next[axis];
			next[axis] += increment[axis];
			cell[axis] += step[axis];
			face = axis == 0 ? (step[0] > 0 ? Direction.WEST : Direction.EAST)
					: axis == 1 ? (step[1] > 0 ? Direction.DOWN : Direction.UP)
					: (step[2] > 0 ? Direction.NORTH : Direction.SOUTH);
		}
		return BlockHitResult.miss(to, Direction.getApproximateNearest(-delta[0], -delta[1], -delta[2]), BlockPos.containing(to));
	}
}
