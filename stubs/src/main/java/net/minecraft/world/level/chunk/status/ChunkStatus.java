// Stand-in of Minecraft 26.x's net.minecraft.world.level.chunk.status.ChunkStatus (written from the mod's call sites; not the game's code).
// Stand-in chunks are whole at once, so FULL is the only status.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
	FULL
}
