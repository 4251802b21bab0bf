package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;

class TerminalTest {
	@TempDir
	Path gameDirectory;

	private GameSession game;

	// Each command answers in the terminal; map/carte, pics, stats, blocks and voxels open their program (one window
	// each), wallpaper cycles, an unknown command is named, clear empties the history and exit closes the terminal.
	@Test
	void commandsAnswerAndOpenPrograms() {
		game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		game.play("click 250 50");
		List<String> first = run("help", "programs", "Foo bar", "wallpaper");
		assertEquals("> help", first.get(2));
		assertTrue(first.get(3).startsWith("Commandes: help, programs, map"), first::toString);
		assertEquals("> programs", first.get(5));
		assertTrue(first.get(6).startsWith("Programmes: Minexplorer, Poularoid"), first::toString);
		assertEquals(List.of("> Foo bar", "Commande inconnue: Foo bar", "> wallpaper", "Fond d'ecran: Meadow"), first.subList(7, 11));

		List<String> opened = run("map", "CARTE", "pics", "stats", "blocks", "voxels");
		assertEquals(List.of("> map", "Carte lancee.", "> CARTE", "Carte lancee.", "> pics", "Poularoid lance.", "> stats", "Stats lancees.",
				"> blocks", "Blocotech lancee.", "> voxels", "Voxelier lance."), opened.subList(opened.size() - 13, opened.size() - 1));
		// Six taskbar buttons trim the longest title.
		assertEquals(List.of("Blocotech", "Minexpl...", "Poularoid", "Statacraft", "Voxelier", "terminal"), taskbar(game.play("screen")));

		assertEquals(List.of("> _"), run("clear"));
		run("exit");
		assertEquals(List.of("Blocotech", "Minexplorer", "Poularoid", "Statacraft", "Voxelier"), taskbar(game.play("screen")));
	}

	// Types each command into the terminal (at x 125), first focusing it from its taskbar button, and returns its lines.
	private List<String> run(String... commands) {
		List<String> lines = List.of();
		for (String command : commands) {
			String button = game.play("screen").stream().filter(line -> line.matches("\\[text\\] \\d+ 342 terminal")).findFirst().orElseThrow();
			lines = game.play("click " + button.split(" ")[1] + " 345", "type " + command, "key enter", "screen");
		}
		return lines.stream().filter(line -> line.startsWith("[text] 138 ")).map(line -> line.split(" ", 4)[3]).toList();
	}

	private static List<String> taskbar(List<String> lines) {
		return lines.stream().filter(line -> line.matches("\\[text\\] \\d+ 342 .*")).map(line -> line.split(" ", 4)[3])
				.filter(text -> !text.equals("OS") && !text.matches("\\d\\d:\\d\\d")).sorted().toList();
	}
}
