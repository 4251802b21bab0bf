// Stand-in of Minecraft 26.x's net.minecraft.client.multiplayer.ClientChunkCache (written from the mod's call sites; not the game's code).
// The client holds the chunks within VIEW_DISTANCE chunks of the player, as the server sends them.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
	private static final int VIEW_DISTANCE = 8;
	private final ClientLevel level;

	public ClientChunkCache(ClientLevel level) {
		this.level = level;
	}

	public int getLoadedChunksCount() {
		return Minecraft.getInstance().player == null ? 0 : (2 * VIEW_DISTANCE + 1) * (2 * VIEW_DISTANCE + 1);
	}

	// Null for a chunk the client does not hold; the client never loads one itself.
	public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null || Math.abs(chunkX - (player.getBlockX() >> 4)) > VIEW_DISTANCE || Math.abs(chunkZ - (player.getBlockZ() >> 4)) > VIEW_DISTANCE) {
			return null;
		}
		return level.getChunk(chunkX, chunkZ);
	}
}
