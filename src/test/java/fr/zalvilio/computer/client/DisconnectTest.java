/*
 * Writes a gallery file with one project, opens the desktop and starts a blueprint placement from
 * that project in Voxelier. It then checks that leaving the world ends the placement, using the
 * controller's static flag.
 */
package fr.zalvilio.computer.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;
import fr.zalvilio.computer.client.voxel.ComputerBuildPlacementController;

class DisconnectTest {
	@TempDir
	Path gameDirectory;

	// A blueprint started from Voxelier's Plan button is dropped when the player leaves the world.
	@Test
	void leavingTheWorldResetsThePlacement() throws Exception {
		// The gallery is written under the game directory's computer folder before the session
		// starts, so the file exists when the game runs.
		Files.createDirectories(gameDirectory.resolve("computer"));
		// It holds one project with a single stone cell at 0,0,0, which is enough for the
		// blueprint to have an outline.
		Files.writeString(gameDirectory.resolve("computer/voxel_gallery.json"),
				"{\"projects\":[{\"id\":\"p\",\"name\":\"Tour\",\"palette\":[\"minecraft:stone\"],\"cells\":{\"0,0,0\":\"minecraft:stone\"}}]}");
		GameSession game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		// The tick lets the placement start, and gizmos prints what is drawn. A cuboid line shows
		// that the blueprint outline is in the world.
		List<String> started = game.play("click 150 120", "click 150 68", "tick", "gizmos"); // Voxelier, then Plan
		assertTrue(started.contains("[overlay] Choisis l'ancre du blueprint."), started::toString);
		assertTrue(started.stream().anyMatch(line -> line.startsWith("[gizmo] cuboid")), started::toString);
		assertTrue(ComputerBuildPlacementController.isConstructionActive());

		game.play("disconnect");
		assertFalse(ComputerBuildPlacementController.isConstructionActive());
	}
}
