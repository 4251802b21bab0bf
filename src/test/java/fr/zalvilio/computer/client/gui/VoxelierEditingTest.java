package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;

class VoxelierEditingTest {
	@TempDir
	Path gameDirectory;

	private GameSession game;

	// The voxel under the mouse, shown at the view's top right.
	private String hovered(String... actions) {
		return game.screenTexts(actions).stream().filter(text -> text.matches("\\d+,\\d+,\\d+")).findFirst().orElse("none");
	}

	// The 16x16x16 editor with its tools on the 3D view (keys 1-7), layers, view, palette, search, HSL, undo, redo and rename.
	@Test
	void editsAProjectInTheVoxelier() {
		game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		List<String> opened = game.screenTexts("give minecraft:stone", "give minecraft:oak_planks", "click 145 120 0 double");
		assertTrue(opened.containsAll(List.of("16x16x16  Y 0/15", "Pinceau - stone", "Pierre", "Planches de chene")), opened::toString);

		// Brush (2) paints the cell under the mouse, Cut (3) removes it; Ctrl+Z / Ctrl+Y undo and redo; Add (1), Box (5), Round (6)
		// and Fill (7) build on the clicked face or, on an empty layer, on its nearest cell.
		assertEquals("8,0,7", hovered("click 290 245"));
		assertTrue(game.screenTexts().contains("1 voxels"));
		assertTrue(game.screenTexts("key 3", "click 290 245").contains("0 voxels"));
		assertTrue(game.screenTexts("key ctrl+z", "key enter").contains("Sauve: 1 voxels"));
		assertTrue(game.screenTexts("key ctrl+y", "key enter").contains("Sauve: 0 voxels"));
		assertTrue(game.screenTexts("key ctrl+z", "key 6", "click 240 245").contains("14 voxels"));
		assertTrue(game.screenTexts("key 7", "click 340 245").contains("256 voxels"));
		assertTrue(game.screenTexts("key 1", "click 290 245").contains("257 voxels"));
		assertTrue(game.screenTexts("key 5", "key up").containsAll(List.of("Carre - stone", "Y 1 / 15")));

		// The palette: a click selects, the pipette (4) picks the block of a voxel, the search filters, the HSL grid picks the nearest colour.
		assertTrue(game.screenTexts("click 464 248", "click 240 245").containsAll(List.of("Carre - oak_planks", "282 voxels")));
		assertTrue(game.screenTexts("key 4", "click 290 245").contains("Pipette - stone"));
		List<String> found = game.screenTexts("click 500 185", "type planch");
		assertTrue(found.contains("Planches de chene") && !found.contains("Pierre"), found::toString);
		assertTrue(game.screenTexts("key delete", "key escape", "click 487 140").contains("Bloc: Pierre"));

		// Rotating (right drag), zooming (wheel) and panning (middle drag) move the view under the mouse; Vue puts it back.
		String before = hovered("click 240 230");
		String rotated = hovered("click 240 230 1", "drag 240 230 60 0 1", "release 240 230 1");
		String zoomed = hovered("scroll 240 230 3");
		String panned = hovered("click 240 230 2", "drag 240 230 20 -20 2", "release 240 230 2");
		assertFalse(before.equals(rotated) || rotated.equals(zoomed) || zoomed.equals(panned), before + rotated + zoomed + panned);
		assertEquals(before, hovered("click 304 66", "click 240 230"));

		// Renaming: the field takes the typed text, Enter saves.
		assertTrue(game.screenTexts("click 150 45", "key backspace", "type 9 Tour").contains("Nom: Creation 9 Tour"));
		List<String> saved = game.screenTexts("key enter");
		assertTrue(saved.contains("Creation 9 Tour") && saved.contains("Sauve: 282 voxels"), saved::toString);
	}
}
