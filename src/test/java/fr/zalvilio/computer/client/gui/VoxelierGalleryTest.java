package fr.zalvilio.computer.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;

class VoxelierGalleryTest {
	@TempDir
	Path gameDirectory;

	private GameSession game;

	// Plays the actions; returns the texts of the frame the player sees, as "x y text".
	private List<String> see(String... actions) throws InterruptedException {
		Thread.sleep(5); // each save gets its own time
		game.play(actions);
		return game.play("screen").stream().filter(line -> line.startsWith("[text] ")).map(line -> line.substring(7)).toList();
	}

	private List<String> savedNames() throws IOException {
		List<String> names = new ArrayList<>();
		JsonParser.parseString(Files.readString(gameDirectory.resolve("computer/voxel_gallery.json"))).getAsJsonObject()
				.getAsJsonArray("projects").forEach(project -> names.add(project.getAsJsonObject().get("name").getAsString()));
		return names;
	}

	// New, Save, a click on a project, Del; voxel_gallery.json written, newest first, and read back by the next desktop.
	@Test
	void keepsProjectsInTheGalleryFile() throws Exception {
		game = GameSession.start(gameDirectory.toFile());
		game.openDesktop();
		see("give minecraft:stone", "click 145 120 0 double", "click 290 245", "click 66 66");
		assertEquals(List.of("Creation 1"), savedNames());
		see("click 27 66", "click 290 245", "click 66 66");
		List<String> shown = see("click 27 66", "key 6", "click 240 245", "click 66 66");
		assertEquals(List.of("Creation 3", "Creation 2", "Creation 1"), savedNames());
		assertTrue(shown.containsAll(List.of("29 107 Creation 3", "29 125 Creation 2", "29 143 Creation 1", "22 310 Sauve: 13 voxels")), shown::toString);

		// A click on the bottom of the second row (drawn from y 121 to 139) opens Creation 2 (its name in the field),
		// Del removes it from the file and says so.
		assertTrue(see("click 60 138").contains("84 43 Creation 2"));
		assertTrue(see("click 106 66").contains("22 310 Supprime: Creation 2"));
		assertEquals(List.of("Creation 3", "Creation 1"), savedNames());

		List<String> reopened = see("use 0 -60 2", "click 145 120 0 double");
		assertTrue(reopened.containsAll(List.of("84 43 Creation 3", "29 107 Creation 3", "29 125 Creation 1")), reopened::toString);
	}
}
