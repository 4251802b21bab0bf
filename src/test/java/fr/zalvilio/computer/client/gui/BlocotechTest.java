package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;
import fr.zalvilio.computer.TestBlocks;

class BlocotechTest {
	@TempDir
	Path gameDirectory;

	// Blocotech lists the discovered blocks by name with their family and score, 11 rows at a time; the wheel and keys
	// scroll, a click selects, the detail panel shows the entry of blocotech_descriptions.json. Without an entry the family
	// comes from the block-family rule (first match wins: redstone_block is Minerais, sandstone Roche).
	@Test
	void listsDiscoveredBlocksWithTheirDescriptions() {
		GameSession game = GameSession.start(gameDirectory.toFile());
		TestBlocks.register("redstone_block", "sandstone");
		game.play("give computer:computer", "use 0 -61 2", "give minecraft:sandstone 2", "/computer unlock_all_blocks");
		game.play("use 0 -60 2");
		List<String> screen = screen(game, "click 130 40");
		assertTrue(GameSession.texts(screen).containsAll(List.of("Decouvertes", "19/19 blocs", "Pas de description pour ce bloc.", "Famille: Autres")), screen::toString);
		assertEquals("Bedrock|Autres", rows(screen).getFirst());
		assertEquals("Buche de chene|Bois", rows(screen(game, "scroll 150 200 -1")).getFirst()); // 3 rows a notch

		screen = screen(game, "key end");
		assertEquals(List.of("Oak Leaves|Vegetal", "Pierre|Roche", "Pierre taillee|Roche", "Planches de chene|Bois", "Redstone Block|Minerais",
				"Sable|Sols", "Sandstone|Roche", "Terre|Sols", "Torch|Autres", "Verre|Const...", "White Wool|Const..."), rows(screen));
		assertTrue(GameSession.texts(screen).containsAll(List.of("minecraft:white_wool", "Famille: Construits")));
		assertTrue(GameSession.texts(screen(game, "key up")).containsAll(List.of("ID: minecraft:glass", "Sable fondu au four, transparent.", "Categorie: Construction")));

		List<String> texts = GameSession.texts(screen(game, "click 150 167")); // row 4: Redstone Block
		assertTrue(texts.containsAll(List.of("minecraft:redstone_block", "Famille: Minerais", "Mines: 1 Obtenus: 1 Poses: 0")), texts::toString);
		texts = GameSession.texts(screen(game, "click 150 207")); // row 6: Sandstone, 3 picked up and 2 in the inventory
		assertTrue(texts.containsAll(List.of("Famille: Roche", "Mines: 1 Obtenus: 5 Poses: 0", "Dans l'inventaire: 2")), texts::toString);
		texts = GameSession.texts(screen(game, "key home", "click 150 227")); // row 7 from the top: Minerai de fer
		assertTrue(texts.containsAll(List.of("Minerai de fer", "Roche veinee de fer.", "Categorie: Naturel", "Couleur: Gris")), texts::toString);
	}

	private static List<String> screen(GameSession game, String... actions) {
		game.play(actions);
		return game.play("screen");
	}

	// The visible rows as "name|family": names are drawn at x 101, each followed by its family.
	private static List<String> rows(List<String> screen) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i + 1 < screen.size(); i++) {
			if (screen.get(i).startsWith("[text] 101 ")) {
				rows.add(screen.get(i).split(" ", 4)[3] + "|" + screen.get(i + 1).split(" ", 4)[3]);
			}
		}
		return rows;
	}
}
