// Stand-in of Minecraft 26.x's net.minecraft.stats.ServerStatsCounter (written from the mod's call sites; not the game's code).
package net.minecraft.stats;

import net.minecraft.server.level.ServerPlayer;

public class ServerStatsCounter extends StatsCounter {
	// The game's "award stats" packet, taken at once: the player's client copy gets every value.
	public void sendStats(ServerPlayer player) {
		if (player.clientStats != null) {
			player.clientStats.copyFrom(this);
		}
	}
}
