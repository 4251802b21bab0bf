// Stand-in of Minecraft 26.x's net.minecraft.client.player.LocalPlayer (written from the mod's call sites; not the game's code).
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	public final ClientPacketListener connection;
	// Changed only by the server's stats packet (ServerStatsCounter.sendStats into ServerPlayer.clientStats).
	private final StatsCounter stats = new StatsCounter();

	// Stand-in constructor; the launcher may give it the ServerPlayer's Inventory.
	public LocalPlayer(ClientLevel level, ClientPacketListener connection, UUID uuid, String name, Inventory inventory) {
		super(level, uuid, name, inventory);
		this.connection = connection;
	}

	public StatsCounter getStats() {
		return stats;
	}

	// The action bar.
	public void sendOverlayMessage(Component message) {
		System.out.println("[overlay] " + message.getString());
	}
}
