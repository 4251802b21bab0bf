package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;

class DesktopWindowsTest {
	@TempDir
	Path gameDirectory;

	// Icons open one window a program (cascaded, focused), Tab moves the focus, the title bar drags, the controls
	// minimize, maximize, restore and close, the taskbar restores, and Escape closes the desktop.
	@Test
	void windowsOpenFocusMoveAndCloseThenEscapeClosesTheDesktop() {
		GameSession game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		// The terminal icon, then the Bloc-Notes icon twice (left of the terminal window); typing goes to the focused one.
		List<String> opened = game.play("click 250 50", "click 112 200", "click 112 200", "type ab", "screen");
		assertTrue(opened.containsAll(List.of("[text] 134 50 terminal", "[text] 167 63 Bloc-Notes", "[text] 172 150 - Fond d'ecran modifiableab_")), opened::toString);
		assertEquals(List.of("terminal", "Bloc-Notes"), taskbar(opened));

		List<String> tabbed = game.play("key tab", "type cd", "screen");
		assertTrue(tabbed.containsAll(List.of("[text] 138 272 > cd_", "[text] 172 150 - Fond d'ecran modifiableab")), tabbed::toString);

		// Drags the terminal by its title bar from (125, 41) to (75, 56); its controls are then at x 426, 438, 450.
		assertTrue(game.play("click 300 45", "drag 250 60 -50 15", "release 250 60", "screen").contains("[text] 84 65 terminal"));
		List<String> minimized = game.play("click 440 68", "screen");
		assertFalse(minimized.contains("[text] 84 65 terminal"), minimized::toString);
		assertEquals(List.of("Bloc-Notes", "terminal"), taskbar(minimized));
		assertTrue(game.play("click 400 345", "screen").contains("[text] 84 65 terminal")); // its taskbar button
		assertTrue(game.play("click 428 68", "screen").contains("[text] 13 17 terminal")); // maximized at (4, 8)
		assertTrue(game.play("click 591 20", "screen").contains("[text] 84 65 terminal")); // restored
		List<String> closed = game.play("click 452 68", "screen");
		assertFalse(closed.contains("[text] 84 65 terminal"), closed::toString);
		assertEquals(List.of("Bloc-Notes"), taskbar(closed));

		// Escape, which Bloc-Notes does not use, closes the desktop while Bloc-Notes has focus.
		assertTrue(game.play("key escape", "screen").contains("[screen] none"));

		// With Voxelier's palette search focused, Escape only drops that focus; the next Escape closes the desktop.
		List<String> searched = game.play("use 0 -60 2", "click 145 120 0 double", "click 500 185", "type pl", "key escape", "type x", "screen");
		assertTrue(searched.contains("[text] 447 182 pl") && !searched.contains("[screen] none"), searched::toString);
		assertTrue(game.play("key escape", "screen").contains("[screen] none"));
	}

	private static List<String> taskbar(List<String> lines) {
		return lines.stream().filter(line -> line.matches("\\[text\\] \\d+ 342 .*")).map(line -> line.split(" ", 4)[3])
				.filter(text -> !text.equals("OS") && !text.matches("\\d\\d:\\d\\d")).toList();
	}
}
