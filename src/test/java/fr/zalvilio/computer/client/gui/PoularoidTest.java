package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;

class PoularoidTest {
	@TempDir
	Path gameDirectory;

	// Poularoid lists <gameDir>/screenshots newest first (reload button, F5) with a preview of the selection; Up/Down
	// select; Enter or a double-click opens it full screen, where Left/Right browse and Escape closes; a message when none.
	@Test
	void screenshotsAreListedPreviewedAndShownFullScreen() {
		GameSession game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		assertTrue(game.screenTexts("click 30 110").contains("Aucun dossier screenshots."));

		List<String> names = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			String path = game.play("screenshot").getFirst().substring("[screenshot] ".length());
			// Distinct times, the last one taken newest.
			assertTrue(new File(path).setLastModified(1_700_000_000_000L + i * 60_000L));
			names.addFirst(new File(path).getName());
		}
		assertFalse(game.screenTexts("tick").contains(names.get(0))); // not listed before a reload
		assertTrue(game.screenTexts("click 480 60").contains(names.get(0))); // the reload button; the newest is previewed
		assertTrue(game.screenTexts("key down").contains(names.get(1)));
		assertTrue(game.screenTexts("key up", "key up").contains(names.get(2))); // wraps to the oldest

		List<String> full = game.screenTexts("key enter");
		assertTrue(full.containsAll(List.of("<", ">")));
		assertEquals(2, full.stream().filter(names.get(2)::equals).count()); // preview and full screen
		assertEquals(2, game.screenTexts("key right").stream().filter(names.get(0)::equals).count());
		assertEquals(2, game.screenTexts("key left").stream().filter(names.get(2)::equals).count());
		assertFalse(game.screenTexts("key escape").contains("<"));
		List<String> second = game.screenTexts("click 150 99 0 double"); // the second row
		assertTrue(second.contains("<") && second.contains(names.get(1)));

		gameDirectory.resolve("screenshots").resolve(names.get(1)).toFile().delete();
		assertEquals(1, game.screenTexts("key escape", "key f5").stream().filter(names.get(2)::equals).count());
	}
}
