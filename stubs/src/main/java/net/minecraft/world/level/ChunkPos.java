// Stand-in of Minecraft 26.x's net.minecraft.world.level.ChunkPos (written from the mod's call sites; not the game's code).
package net.minecraft.world.level;

public class ChunkPos {
	public final int x;
	public final int z;

	public ChunkPos(int x, int z) {
		this.x = x;
		this.z = z;
	}

	// x in the low 32 bits, z in the high ones.
	public static long pack(int x, int z) {
		return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
	}

	public int getBlockX(int offset) {
		return (x << 4) + offset;
	}

	public int getBlockZ(int offset) {
		return (z << 4) + offset;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ChunkPos pos && x == pos.x && z == pos.z;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(pack(x, z));
	}

	@Override
	public String toString() {
		return "[" + x + ", " + z + "]";
	}
}
