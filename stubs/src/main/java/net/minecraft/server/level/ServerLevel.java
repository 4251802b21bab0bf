// Stand-in of Minecraft 26.x's net.minecraft.server.level.ServerLevel (written from the mod's call sites; not the game's code).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
	private final List<ServerPlayer> players = new ArrayList<>();

	// Stand-in constructor: the server's level owns the chunk storage the client level shares.
	public ServerLevel() {
		super(false, null);
	}

	public List<ServerPlayer> players() {
		return players;
	}

	public void addNewPlayer(ServerPlayer player) {
		players.add(player);
	}

	// No spawn protection or world border in the stand-in.
	public boolean mayInteract(Entity entity, BlockPos pos) {
		return true;
	}
}
