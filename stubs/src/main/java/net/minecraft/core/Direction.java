// Stand-in of Minecraft 26.x's net.minecraft.core.Direction (written from the mod's call sites; not the game's code).
package net.minecraft.core;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public enum Direction {
	DOWN(0, -1, 0),
	UP(0, 1, 0),
	NORTH(0, 0, -1),
	SOUTH(0, 0, 1),
	WEST(-1, 0, 0),
	EAST(1, 0, 0);

	public static final StreamCodec<RegistryFriendlyByteBuf, Direction> STREAM_CODEC = StreamCodec.ofMember(
			(direction, buf) -> buf.writeVarInt(direction.ordinal()),
			buf -> values()[buf.readVarInt()]);
	private static final Direction[] BY_YAW = {SOUTH, WEST, NORTH, EAST};
	private final int stepX;
	private final int stepY;
	private final int stepZ;

	Direction(int stepX, int stepY, int stepZ) {
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
	}

	// Horizontal facing of a yaw in degrees: 0 faces south (+z), 90 west.
	public static Direction fromYRot(double yRot) {
		return BY_YAW[(int) Math.floor(yRot / 90.0 + 0.5) & 3];
	}

	// The direction closest to a vector.
	public static Direction getApproximateNearest(double x, double y, double z) {
		Direction nearest = NORTH;
		// Starting below every dot product makes a zero vector give DOWN, the first value checked,
		// whereas the game starts from Float.MIN_VALUE, so there a zero vector keeps NORTH.
		double best = Double.NEGATIVE_INFINITY;
		for (Direction direction : values()) {
			double dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
			if (dot > best) {
				best = dot;
				nearest = direction;
			}
		}
		return nearest;
	}

	public int getStepX() {
		return stepX;
	}

	public int getStepY() {
		return stepY;
	}

	public int getStepZ() {
		return stepZ;
	}

	public Direction getClockWise() {
		return switch (this) {
			case NORTH -> EAST;
			case EAST -> SOUTH;
			case SOUTH -> WEST;
			case WEST -> NORTH;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}
}
