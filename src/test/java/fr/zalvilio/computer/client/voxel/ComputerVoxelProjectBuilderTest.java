package fr.zalvilio.computer.client.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.GameSession;
import fr.zalvilio.computer.client.voxel.ComputerVoxelProjectBuilder.BuildMode;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;

class ComputerVoxelProjectBuilderTest {
	@TempDir
	Path gameDirectory;

	// A block becomes a project from its blockstate, model and textures, each texel matched to the nearest palette block.
	@Test
	void buildsProjectsFromBlockModels() {
		GameSession.start(gameDirectory.toFile());
		List<String> palette = List.of("minecraft:glass", "minecraft:oak_planks", "minecraft:sand");

		// FACE: the front face only, one voxel deep.
		ComputerVoxelProject face = ComputerVoxelProjectBuilder.build("minecraft:oak_log", "Buche", BuildMode.FACE, palette);
		assertEquals(List.of("asset/minecraft/oak_log/face", "Buche (Face)", 16, 16, 1, 256),
				List.of(face.id(), face.name(), face.width(), face.height(), face.depth(), face.cells().size()));
		assertEquals(List.of("minecraft:oak_planks"), face.palette());

		// FULL: every cell; the log's lighter end texture (top, bottom) matches sand, its side the planks.
		ComputerVoxelProject full = ComputerVoxelProjectBuilder.build("minecraft:oak_log", null, BuildMode.FULL, palette);
		assertEquals(List.of("Oak Log (Plein)", 16, 4096), List.of(full.name(), full.depth(), full.cells().size()));
		assertEquals("minecraft:sand", full.cells().get("8,15,8"));
		assertEquals("minecraft:sand", full.cells().get("8,0,8"));
		assertEquals("minecraft:oak_planks", full.cells().get("0,8,8"));
		assertEquals(Set.of("minecraft:oak_planks", "minecraft:sand"), Set.copyOf(full.palette()));

		// HOLLOW: the shell only, 16^3 - 14^3 cells.
		ComputerVoxelProject hollow = ComputerVoxelProjectBuilder.build("minecraft:stone", "Pierre", BuildMode.HOLLOW, List.of("minecraft:stone", "minecraft:dirt"));
		assertEquals(4096 - 2744, hollow.cells().size());
		assertFalse(hollow.cells().containsKey("8,8,8"));
		assertTrue(hollow.cells().values().stream().allMatch("minecraft:stone"::equals));

		// Refused: an unknown id, a block that is not full, an empty palette and one with no opaque block.
		assertThrows(IllegalArgumentException.class, () -> ComputerVoxelProjectBuilder.build("minecraft:nothing", "x", BuildMode.FACE, palette));
		assertThrows(IllegalArgumentException.class, () -> ComputerVoxelProjectBuilder.build("minecraft:torch", "x", BuildMode.FULL, palette));
		assertThrows(IllegalArgumentException.class, () -> ComputerVoxelProjectBuilder.build("minecraft:stone", "x", BuildMode.FACE, List.of()));
		assertThrows(IllegalArgumentException.class, () -> ComputerVoxelProjectBuilder.build("minecraft:stone", "x", BuildMode.FACE, List.of("minecraft:glass")));
	}
}
