package fr.zalvilio.computer.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;
import fr.zalvilio.computer.network.ComputerPlaceVoxelProjectPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

// One game for the class: placement, then undo and redo of that placement, then the handler's rules.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ComputerVoxelPlacementHandlerTest {
	@TempDir
	static Path gameDirectory;

	private static GameSession game;

	@BeforeAll
	static void startGame() {
		game = GameSession.start(gameDirectory.toFile());
	}

	private static String block(int x, int y, int z) {
		return game.play("block " + x + " " + y + " " + z).get(0).substring(("[block] " + x + " " + y + " " + z + " ").length());
	}

	// The client's payload, as the placement controller sends it, for a one-cell project; returns what the player sees.
	private static List<String> send(String blockId, int x, int y, int z, String mode) {
		ComputerVoxelProject project = new ComputerVoxelProject("p", "P", 1, 1, 1, List.of(blockId), Map.of("0,0,0", blockId), 0L, 0L);
		ClientPlayNetworking.send(new ComputerPlaceVoxelProjectPayload(project, new BlockPos(x, y, z), Direction.NORTH, mode));
		return game.play("tick");
	}

	// Pose in survival is refused; in creative the anchored project is sent, validated and set: "Structure posee: N blocs."
	@Test
	@Order(1)
	void poseButtonPlacesTheProjectInCreative() {
		game.openDesktop();
		game.play("give minecraft:stone", "click 145 120 0 double", "click 290 245", "key 1", "click 290 245", "key enter");
		assertTrue(game.play("click 181 66", "tick").contains("[overlay] Pose directe reservee au mode creatif."));

		game.play("gamemode creative", "use 0 -60 2", "click 145 120 0 double");
		assertTrue(game.play("click 181 66").contains("[overlay] Choisis l'ancre de pose directe."));
		List<String> placed = game.play("tp 0.5 -60 0.5 0 90", "tick", "key enter", "tick");
		assertTrue(placed.contains("[chat] Structure posee: 2 blocs."), placed::toString);
		assertEquals("minecraft:stone", block(0, -60, 1));
		assertEquals("minecraft:stone", block(0, -59, 1));
	}

	// Z and Y with no screen open ask the server to undo or redo the last placement; a message when there is none.
	@Test
	@Order(2)
	void zAndYUndoAndRedoThePlacement() {
		assertTrue(game.play("key z", "tick").contains("[chat] Construction annulee."));
		assertEquals("minecraft:air", block(0, -60, 1));
		assertEquals("minecraft:air", block(0, -59, 1));
		assertTrue(game.play("key z", "tick").contains("[chat] Aucune construction a annuler."));
		// Redo sets blocks again, so outside creative it is refused as a direct placement is.
		assertTrue(game.play("gamemode survival", "key y", "tick").contains("[chat] Pose directe reservee au mode creatif."));
		assertEquals("minecraft:air", block(0, -59, 1));
		assertTrue(game.play("gamemode creative", "key y", "tick").contains("[chat] Construction retablie."));
		assertEquals("minecraft:stone", block(0, -59, 1));
		assertTrue(game.play("key y", "tick").contains("[chat] Aucune construction a retablir."));
	}

	// The server refuses direct placement outside creative, an unknown mode and an invalid project, and sets nothing.
	@Test
	@Order(3)
	void serverRefusesWhatItMustNotPlace() {
		game.play("gamemode survival");
		assertTrue(send("minecraft:stone", 5, -60, 5, "creative_direct").contains("[chat] Pose directe reservee au mode creatif."));
		game.play("gamemode creative");
		assertTrue(send("minecraft:stone", 5, -60, 5, "paste").contains("[chat] Mode de pose inconnu."));
		assertTrue(send("minecraft:torch", 5, -60, 5, "creative_direct").contains("[chat] Bloc non constructible dans la palette: minecraft:torch"));
		assertEquals("minecraft:air", block(5, -60, 5));
	}

	// The history keeps the last 8 placements; a new placement clears what could be redone.
	@Test
	@Order(4)
	void historyKeepsEightAndANewPlacementClearsRedo() {
		for (int x = 0; x < 9; x++) {
			assertTrue(send("minecraft:dirt", x, -60, 8, "creative_direct").contains("[chat] Structure posee: 1 blocs."));
		}
		List<String> undone = new ArrayList<>();
		for (int i = 0; i < 9; i++) {
			undone.addAll(game.play("key z", "tick"));
		}
		assertEquals(8, Collections.frequency(undone, "[chat] Construction annulee."), undone::toString);
		assertEquals("[chat] Aucune construction a annuler.", undone.getLast(), undone::toString);
		assertEquals("minecraft:dirt", block(0, -60, 8));
		assertEquals("minecraft:air", block(1, -60, 8));

		assertTrue(game.play("key y", "tick").contains("[chat] Construction retablie."));
		assertEquals("minecraft:dirt", block(1, -60, 8));
		send("minecraft:dirt", 0, -60, 9, "creative_direct");
		assertTrue(game.play("key y", "tick").contains("[chat] Aucune construction a retablir."));
	}
}
