package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;

class StatacraftTest {
	@TempDir
	Path gameDirectory;

	// Opening Statacraft asks the server, whose snapshot is shown: metrics, chart, pie of picked-up block families and
	// vanilla stats bars. The client's own stats are not synced and no tick ran, so 40m and the 60/20/20 pie come only
	// from the server (the client alone would show 0m and 75/25 from the inventory).
	@Test
	void showsTheServerSnapshot() {
		GameSession game = GameSession.start(gameDirectory.toFile());
		game.play("give computer:computer", "use 0 -61 2", "tp 0.5 -60 40.5", "give minecraft:iron_ore 3", "give minecraft:oak_log");
		game.play("use 0 -60 2", "click 30 180", "click 518 20"); // opens Statacraft, maximized
		List<String> texts = game.screenTexts();
		assertTrue(texts.containsAll(List.of("Temps", "Distance", "40m", "Mines", "Crafts", "Progression", "Vus 5  Kills 0",
				"Blocs recuperes", "Minerais 60%", "Bois 20%", "Autres 20%", "Stats Minecraft")), texts::toString);
		// Bars: mined 0, placed 1 (the computer), crafted 0.
		assertTrue(String.join("|", texts).contains("Bloc...|0|Bloc...|1|Item...|0"), texts::toString);
	}
}
