/*
 * Checks two things in one running game: that the item can be given and placed as the computer
 * block, and that using the placed block opens the desktop screen on the client.
 */
package fr.zalvilio.computer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;

import fr.zalvilio.computer.client.gui.ComputerDesktopScreen;

class ComputerBlockTest {
	@TempDir
	Path gameDirectory;

	// Placing and using the computer block sends ComputerOpenPayload, and the client opens the desktop.
	@Test
	void usingThePlacedComputerOpensTheDesktop() {
		GameSession game = GameSession.start(gameDirectory.toFile());
		// Using the block at y -61 places the computer on top of it at y -60. The block action
		// then reports what stands at that spot.
		List<String> placed = game.play("give computer:computer", "use 0 -61 2", "block 0 -60 2");
		assertTrue(placed.contains("[block] 0 -60 2 computer:computer"), placed::toString);
		// No screen is open after placing, so the screen checked below can only come from the
		// second use.
		assertTrue(Minecraft.getInstance().screen == null);

		List<String> opened = game.play("use 0 -60 2", "screen");
		assertTrue(Minecraft.getInstance().screen instanceof ComputerDesktopScreen);
		assertTrue(opened.contains("[screen] fr.zalvilio.computer.client.gui.ComputerDesktopScreen"), opened::toString);
	}
}
