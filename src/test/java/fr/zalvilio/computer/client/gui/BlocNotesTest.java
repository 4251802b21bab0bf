package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;

class BlocNotesTest {
	@TempDir
	Path gameDirectory;

	// Backspace erases (and stops on empty text), Enter starts a line, typed characters are added up to 1200.
	@Test
	void typingEditsTheNotesUpTo1200Characters() {
		GameSession game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		game.play("click 150 200", "click 463 48"); // opens Bloc-Notes, maximized (text at x 18)
		// 120 Backspaces on the 90 characters of the draft: the last ones find no text and do nothing (no error).
		assertEquals(List.of(), game.play(Collections.nCopies(120, "key backspace").toArray(String[]::new)));
		List<String> edited = notes(game.play("type Hi", "key enter", "type yo", "key backspace", "screen"));
		assertEquals(List.of("Bloc-Notes", "Hi", "y_"), edited);

		List<String> full = notes(game.play("type " + "x".repeat(1300), "screen"));
		// "Hi\ny" is 4 characters, so 1196 x fit.
		assertEquals(1196, String.join("", full).chars().filter(c -> c == 'x').count(), full::toString);
		assertTrue(full.getLast().endsWith("x_"));
	}

	private static List<String> notes(List<String> lines) {
		return lines.stream().filter(line -> line.startsWith("[text] 18 ")).map(line -> line.split(" ", 4)[3]).toList();
	}
}
