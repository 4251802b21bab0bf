package fr.zalvilio.computer.client.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zalvilio.computer.voxel.ComputerVoxelProject;

import net.minecraft.client.Minecraft;

class ComputerVoxelGalleryTest {
	@TempDir
	Path gameDirectory;

	// Newest first (ties by name); fields left out take the gallery's defaults; entries that are not objects are skipped;
	// a root that is not an object, malformed JSON or a width that is no number loads as an empty gallery.
	@Test
	void loadsDefaultsNewestFirst() throws IOException {
		Minecraft minecraft = new Minecraft(gameDirectory.toFile());
		Path file = gameDirectory.resolve("computer/voxel_gallery.json");
		assertEquals(List.of(), ComputerVoxelGallery.load(minecraft));
		Files.createDirectories(file.getParent());
		Files.writeString(file, "{\"projects\":[{\"id\":\"old\",\"name\":\"B\",\"updated_at\":1},7,{\"cells\":{\"0,0,0\":\"minecraft:stone\"}},"
				+ "{\"id\":\"new\",\"name\":\"Z\",\"updated_at\":9},{\"id\":\"tie\",\"name\":\"A\",\"updated_at\":1}]}");
		List<ComputerVoxelProject> projects = ComputerVoxelGallery.load(minecraft);
		assertEquals(List.of("new", "tie", "old", "voxel-project"), projects.stream().map(ComputerVoxelProject::id).toList());
		assertEquals(new ComputerVoxelProject("voxel-project", "Untitled", 12, 12, 12, List.of(), Map.of("0,0,0", "minecraft:stone"), 0L, 0L), projects.get(3));

		ComputerVoxelGallery.save(minecraft, projects);
		assertTrue(Files.readString(file).contains("\"kind\":\"computer-voxel-gallery\""));
		assertEquals(projects, ComputerVoxelGallery.load(minecraft));
		Files.writeString(file, "[]");
		assertEquals(List.of(), ComputerVoxelGallery.load(minecraft));
		// A file cut off in the middle of a save.
		Files.writeString(file, "{\"kind\":\"computer-voxel-gallery\",\"projects\":[{\"id\":\"a\",\"name\":\"A\",\"cells\":{\"1,0,1\":\"minecraft:stone\"");
		assertEquals(List.of(), ComputerVoxelGallery.load(minecraft));
		Files.writeString(file, "{\"projects\":[{\"id\":\"a\",\"width\":\"wide\"}]}");
		assertEquals(List.of(), ComputerVoxelGallery.load(minecraft));
	}
}
