/*
 * Starts one game while capturing standard error, then checks everything the mod's start
 * registers: both registry entries, the payload channels in each direction, the key mappings and
 * the command.
 */
package fr.zalvilio.computer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.network.ComputerOpenPayload;
import fr.zalvilio.computer.network.ComputerPlaceVoxelProjectPayload;
import fr.zalvilio.computer.network.ComputerStatsPayload;
import fr.zalvilio.computer.network.ComputerStatsRequestPayload;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

class ComputerModTest {
	@TempDir
	Path gameDirectory;

	// The game runs both entrypoints from fabric.mod.json; the block, item, command, payload types with their
	// receivers (each direction can send) and key mappings are registered, and the start is logged.
	@Test
	void startRegistersEverythingAndLogs() {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The stream flushes on every write, so the log is already in the buffer when it is read.
		// Standard error is swapped only around start and restored in finally, even when start
		// throws.
		System.setErr(new PrintStream(log, true));
		GameSession game;
		try {
			game = GameSession.start(gameDirectory.toFile());
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Computer desktop initialized."), log::toString);
		Identifier computer = Identifier.fromNamespaceAndPath("computer", "computer");
		assertTrue(BuiltInRegistries.BLOCK.getOptional(computer).isPresent());
		assertTrue(BuiltInRegistries.ITEM.getOptional(computer).isPresent());
		// Server-to-client types (open, stats) are checked from the server side, and
		// client-to-server types (stats request, place project) from the client side.
		assertTrue(ServerPlayNetworking.canSend(null, ComputerOpenPayload.TYPE));
		assertTrue(ServerPlayNetworking.canSend(null, ComputerStatsPayload.TYPE));
		assertTrue(ClientPlayNetworking.canSend(ComputerStatsRequestPayload.TYPE));
		assertTrue(ClientPlayNetworking.canSend(ComputerPlaceVoxelProjectPayload.TYPE));
		// The names are joined in the order they were registered, so this assertion also fixes
		// that order.
		assertEquals("key.computer.rotate_blueprint key.computer.cancel_blueprint key.computer.confirm_blueprint "
				+ "key.computer.undo_construction key.computer.redo_construction",
				String.join(" ", KeyMappingHelper.registered().stream().map(KeyMapping::getName).toList()));
		// Only a chat line starting with "Computer: " is required. The rest of the reply is not
		// checked.
		assertTrue(game.play("/computer unlock_all").stream().anyMatch(line -> line.startsWith("[chat] Computer: ")));
	}
}
