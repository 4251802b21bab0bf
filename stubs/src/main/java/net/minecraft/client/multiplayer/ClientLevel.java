// Stand-in of Minecraft 26.x's net.minecraft.client.multiplayer.ClientLevel (written from the mod's call sites; not the game's code).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final ClientChunkCache chunkSource = new ClientChunkCache(this);

	// Stand-in constructor: the client's copy of the server's level, sharing its chunks.
	public ClientLevel(Level serverLevel) {
		super(true, serverLevel);
	}

	public ClientChunkCache getChunkSource() {
		return chunkSource;
	}
}
