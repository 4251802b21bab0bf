/*
 * Checks the unlock command: each of four spellings adds one to the mined and picked-up stat of
 * every non-air block, as seen by the client. A player at permission 0 and a source with no player
 * are refused, and the counts stay as they were.
 */
package fr.zalvilio.computer.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.zalvilio.computer.GameSession;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.stats.StatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

class ComputerCommandsTest {
	@TempDir
	Path gameDirectory;

	// Each of the four spellings adds one BLOCK_MINED and ITEM_PICKED_UP per non-air block, says how many, and the
	// client sees the stats; permission 0 and the server console (a non-player source) are refused without change.
	@Test
	void unlockCommandCountsEveryNonAirBlockForPermittedPlayersOnly() throws Exception {
		// The listener is added before the session starts, so it is in place when commands are
		// registered. Its first captured dispatcher is the one driven directly below.
		List<CommandDispatcher<CommandSourceStack>> dispatcher = new ArrayList<>();
		CommandRegistrationCallback.EVENT.register((commands, registryAccess, environment) -> dispatcher.add(commands));
		GameSession game = GameSession.start(gameDirectory.toFile());
		// The count expected in the chat reply is every registered block whose default state is
		// not air.
		long blocks = 0;
		for (Block block : BuiltInRegistries.BLOCK) {
			blocks += block.defaultBlockState().isAir() ? 0 : 1;
		}
		String[] spellings = {"/computer unlock_all_blocks", "/computer unlock_all", "/computer cheat unlock_all", "/computer cheat discover_all"};
		// Run n is checked against n because each spelling adds one more to every stat, so the
		// fourth run leaves 4.
		for (int run = 1; run <= 4; run++) {
			assertEquals(List.of("[chat] Computer: " + blocks + " blocs debloques."), game.play(spellings[run - 1]));
			assertStats(run);
		}
		game.play("permission 0");
		for (String spelling : spellings) {
			assertTrue(game.play(spelling).stream().noneMatch(line -> line.contains("debloques")), spelling);
		}
		// This source has level 4 but no player behind it, so the command throws instead of
		// answering.
		assertThrows(CommandSyntaxException.class, () -> dispatcher.get(0).execute("computer unlock_all", new CommandSourceStack(null, 4)));
		// The count is still 4, since none of the refused attempts changed a stat.
		assertStats(4);
	}

	/**
	 * Air blocks must stay at 0. The picked-up stat is checked only for blocks whose item is not
	 * air.
	 */
	private static void assertStats(int count) {
		StatsCounter stats = Minecraft.getInstance().player.getStats();
		for (Block block : BuiltInRegistries.BLOCK) {
			int expected = block.defaultBlockState().isAir() ? 0 : count;
			assertEquals(expected, stats.getValue(Stats.BLOCK_MINED.get(block)), block.toString());
			if (block.asItem() != Items.AIR) {
				assertEquals(expected, stats.getValue(Stats.ITEM_PICKED_UP.get(block.asItem())), block.toString());
			}
		}
	}
}
