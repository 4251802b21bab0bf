package fr.zalvilio.computer.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import fr.zalvilio.computer.GameSession;
import fr.zalvilio.computer.TestBlocks;
import fr.zalvilio.computer.client.ComputerLiveStats.LiveSample;

class ComputerLiveStatsTest {
	@TempDir
	Path gameDirectory;

	// Between syncs, live ticks, moves, breaks, places and pickups are added to the base captured from the client's
	// vanilla stats at session start; a larger vanilla value wins; history samples follow; another player is a new session.
	@Test
	void liveCountersExtendTheVanillaStats() throws InterruptedException {
		GameSession game = GameSession.start(gameDirectory.toFile());
		TestBlocks.register("redstone_block", "sandstone");
		// The command syncs N mined and N picked-up blocks to the client: the base of the session that starts on the tick.
		List<String> unlocked = game.play("/computer unlock_all_blocks", "give computer:computer", "tick");
		long n = Long.parseLong(unlocked.stream().filter(line -> line.startsWith("[chat] Computer: ")).findFirst().orElseThrow().replaceAll("\\D", ""));
		game.play("tp 3.5 -60 0.5", "tick", "tp 3.5 -60 100.5", "tick", // 3 blocks walked; the 97-block jump is a teleport
				"use 0 -61 2", "tick", // places the computer, the inventory's last block item
				"attack 1 -61 1", "give minecraft:dirt 5", "tick"); // breaks and picks up grass
		Thread.sleep(2100); // history keeps one sample every 2 seconds
		game.play("tick");

		assertEquals(6, ComputerLiveStats.playTimeTicks(0));
		assertEquals(100, ComputerLiveStats.playTimeTicks(100));
		assertEquals(300, ComputerLiveStats.distanceCm(0));
		assertEquals(n + 1, ComputerLiveStats.minedBlocks(n));
		assertEquals(n + 10, ComputerLiveStats.minedBlocks(n + 10));
		assertEquals(1, ComputerLiveStats.placedBlocks(0));
		assertEquals(n + 6, ComputerLiveStats.pickedBlocks(0));
		List<LiveSample> history = ComputerLiveStats.historySamples();
		assertEquals(new LiveSample(0, 0, n, 0, n, 0), history.getFirst());
		assertEquals(new LiveSample(6, 300, n + 1, 0, n + 6, 0), history.getLast());

		// Another player (no stats yet) starts a new session: counters and history start again.
		Minecraft client = Minecraft.getInstance();
		client.player = new LocalPlayer(client.level, client.player.connection, UUID.randomUUID(), "Other", client.player.getInventory());
		game.play("tick");
		assertEquals(List.of(0L, 0L, 0L, 0L, 1L), List.of(ComputerLiveStats.minedBlocks(0), ComputerLiveStats.pickedBlocks(0),
				ComputerLiveStats.placedBlocks(0), ComputerLiveStats.distanceCm(0), ComputerLiveStats.playTimeTicks(0)));
		assertEquals(1, ComputerLiveStats.historySamples().size());

		// Live pickups by block family, first match wins: redstone_block Minerais, sandstone Roche, grass_block Sols.
		game.play("give minecraft:redstone_block", "give minecraft:sandstone 2", "give minecraft:grass_block 4", "give minecraft:oak_leaves 8", "tick");
		assertEquals(Map.of("Minerais", 1L, "Roche", 2L, "Sols", 4L, "Vegetal", 8L), ComputerLiveStats.pickedBlockFamilies(Map.of()));
		assertEquals(15, ComputerLiveStats.pickedBlocks(0));
	}
}
