package fr.zalvilio.computer.client.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;

class BlueprintPlacementTest {
	@TempDir
	Path gameDirectory;

	private static final String CELL = "[gizmo] cuboid %d.00 %d.00 %d.00 -> %d.00 %d.00 %d.00 stroke #B8606060";

	private static boolean previewAt(List<String> gizmos, int x, int y, int z) {
		return gizmos.stream().anyMatch(line -> line.startsWith(CELL.formatted(x, y, z, x + 1, y + 1, z + 1)));
	}

	// Plan, the preview follows the crosshair, R turns it, Enter anchors; "done / total" and the next block until it is built.
	@Test
	void blueprintIsAnchoredThenBuiltByHand() {
		GameSession game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		// Two stone cells, (8,0,7) and (8,1,7) in a 16x16x16 project, saved for the second round.
		game.play("give minecraft:stone 3", "click 145 120 0 double", "click 290 245", "key 1", "click 290 245", "key enter");
		assertTrue(game.play("click 145 66").contains("[overlay] Choisis l'ancre du blueprint."));

		// Looking down at the grass under the player (facing south): the anchor is (0,-60,0), the cells one block south of it.
		List<String> gizmos = game.play("tp 0.5 -60 0.5 0 90", "tick", "gizmos");
		assertTrue(previewAt(gizmos, 0, -60, 1) && previewAt(gizmos, 0, -59, 1), gizmos::toString);
		assertTrue(gizmos.contains("[gizmo] text \"Clic droit/Entree ancrer | R tourner | V annuler\" at 0.50 -57.28 1.50 color #FFD3ECFF scale 0.58 centered always_on_top"));
		assertTrue(previewAt(game.play("tp 3.5 -60 0.5 0 90", "tick", "gizmos"), 3, -60, 1));
		gizmos = game.play("tp 0.5 -60 0.5 0 90", "key r", "tick", "gizmos");
		assertTrue(previewAt(gizmos, -1, -60, 0) && previewAt(gizmos, -1, -59, 0), gizmos::toString);

		assertTrue(game.play("key enter", "tick").contains("[overlay] Blueprint actif: construis le bloc indique."));
		gizmos = game.play("tick", "gizmos");
		assertTrue(gizmos.stream().anyMatch(line -> line.startsWith("[gizmo] text \"0 / 2\"")), gizmos::toString);
		assertTrue(gizmos.stream().anyMatch(line -> line.startsWith("[gizmo] text \"stone\" at -0.50 -58.75 0.50")), gizmos::toString);
		gizmos = game.play("use -1 -61 0", "tick", "gizmos");
		assertTrue(gizmos.stream().anyMatch(line -> line.startsWith("[gizmo] text \"1 / 2\"")), gizmos::toString);
		List<String> built = game.play("use -1 -60 0", "tick", "gizmos");
		assertTrue(built.contains("[overlay] Blueprint termine."), built::toString);
		assertEquals(List.of(), game.play("tick", "gizmos"));

		// A click on a block anchors next to its face; V cancels.
		game.play("use 0 -60 2", "click 145 120 0 double", "click 145 66", "tick");
		assertTrue(game.play("use 6 -61 6").contains("[overlay] Blueprint actif: construis le bloc indique."));
		assertEquals("[block] 6 -60 6 minecraft:air", game.play("block 6 -60 6").get(0));
		assertTrue(game.play("key enter", "tick", "key v", "tick").contains("[overlay] Blueprint annule."));
		// Neither an Enter pressed while a blueprint is built nor keys pressed with none act on the next blueprint.
		List<String> next = game.play("use 0 -60 2", "click 145 120 0 double", "click 145 66", "tick");
		assertFalse(next.contains("[overlay] Blueprint actif: construis le bloc indique."), next::toString);
		next = game.play("key v", "tick", "key r", "key v", "key enter", "tick", "use 0 -60 2", "click 145 120 0 double", "click 145 66", "tick");
		assertEquals("[overlay] Choisis l'ancre du blueprint.", next.getLast(), next::toString);
		assertTrue(game.play("key v", "tick").contains("[overlay] Blueprint annule."));
		assertEquals(List.of(), game.play("tick", "gizmos"));
	}
}
