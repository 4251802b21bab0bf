package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.level.material.MapColor;

import fr.zalvilio.computer.GameSession;

class MinexplorerTest {
	@TempDir
	Path gameDirectory;

	// The map window shows the loaded chunks (17x17 around the player) in their map colour; drag pans, "0" resets the
	// pan, the wheel and the "-" button zoom. The window opens at 115,24; its map's centre is 320,189, 17 px a chunk.
	@Test
	void mapShowsLoadedChunksAndZoomsAndPans() throws IOException {
		GameSession game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		File shot = gameDirectory.resolve("map.png").toFile();
		assertTrue(game.play("click 30 40", "screen", "screenshot " + shot).contains("[text] 129 299 Centre: 0, 0  Vus: 289  Zoom: 17px/chunk"));
		BufferedImage image = ImageIO.read(shot);
		assertEquals(MapColor.GRASS.calculateARGBColor(MapColor.Brightness.NORMAL), image.getRGB(345, 200)); // chunk 1, 0
		assertEquals(0xFF000000, image.getRGB(345 + 8 * 17, 200)); // chunk 9 is not loaded

		assertTrue(status(game, "click 320 189", "drag 286 189 -34 0", "release 286 189").startsWith("Centre: 2, 0"));
		assertTrue(status(game, "click 443 64").startsWith("Centre: 0, 0"));
		assertTrue(status(game, "scroll 320 189 1").endsWith("Zoom: 21.8px/chunk")); // x1.28 a notch
		assertTrue(status(game, "click 473 64").endsWith("Zoom: 13.6px/chunk")); // /1.6
	}

	// Plays the actions, lets the zoom animation settle and returns the map's status line.
	private static String status(GameSession game, String... actions) {
		game.play(actions);
		for (int i = 0; i < 30; i++) {
			game.play("tick");
		}
		List<String> lines = game.play("screen");
		return lines.stream().filter(line -> line.contains("Centre: ")).findFirst().orElseThrow().replaceFirst("\\[text] \\d+ \\d+ ", "");
	}
}
