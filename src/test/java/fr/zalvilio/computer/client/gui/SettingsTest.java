package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;

import net.minecraft.client.Minecraft;

class SettingsTest {
	@TempDir
	Path gameDirectory;

	// Clicking a wallpaper swatch paints the desktop in its colour and changes the theme (the focused title bar);
	// a desktop opened later keeps both.
	@Test
	void chosenWallpaperAndThemeAreKeptByTheNextDesktop() {
		GameSession game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		game.play("click 240 120"); // Settings, at (145, 46): its title bar at y 52..65, the second swatch at (221, 116)
		BufferedImage before = frame();
		game.play("click 240 130");
		BufferedImage chosen = frame();
		assertEquals(chosen.getRGB(248, 143), chosen.getRGB(2, 5));
		assertNotEquals(before.getRGB(2, 5), chosen.getRGB(2, 5));
		assertNotEquals(before.getRGB(245, 54), chosen.getRGB(245, 54));

		game.play("key escape", "use 0 -60 2");
		assertEquals(chosen.getRGB(2, 5), frame().getRGB(2, 5));
		game.play("click 240 120");
		assertEquals(chosen.getRGB(245, 54), frame().getRGB(245, 54));
	}

	private static BufferedImage frame() {
		return Minecraft.getInstance().renderFrame(0, 0).image();
	}
}
