/*
 * Record describing a voxel project: id, name, three dimensions, palette, a cell map from "x,y,z"
 * keys to block ids, and creation and update times, with CODEC to read and write it. The compact
 * constructor fills in a default id and name and copies the palette and the cells.
 */
package fr.zalvilio.computer.voxel;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record ComputerVoxelProject(
		String id,
		String name,
		int width,
		int height,
		int depth,
		List<String> palette,
		Map<String, String> cells,
		long createdAt,
		long updatedAt
) {
	/**
	 * Only id is required. Missing dimensions decode as 0, which the editor's dimension check
	 * rejects, and missing times also decode as 0.
	 */
	public static final Codec<ComputerVoxelProject> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("id").forGetter(ComputerVoxelProject::id),
			Codec.STRING.optionalFieldOf("name", "Untitled").forGetter(ComputerVoxelProject::name),
			Codec.INT.optionalFieldOf("width", 0).forGetter(ComputerVoxelProject::width),
			Codec.INT.optionalFieldOf("height", 0).forGetter(ComputerVoxelProject::height),
			Codec.INT.optionalFieldOf("depth", 0).forGetter(ComputerVoxelProject::depth),
			Codec.STRING.listOf().optionalFieldOf("palette", List.of()).forGetter(ComputerVoxelProject::palette),
			Codec.unboundedMap(Codec.STRING, Codec.STRING)
					.optionalFieldOf("cells", Map.of())
					.forGetter(ComputerVoxelProject::cells),
			Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(ComputerVoxelProject::createdAt),
			Codec.LONG.optionalFieldOf("updated_at", 0L).forGetter(ComputerVoxelProject::updatedAt)
	).apply(instance, ComputerVoxelProject::new));

	public ComputerVoxelProject {
		id = id == null || id.isBlank() ? "voxel-project" : id.strip();
		name = name == null || name.isBlank() ? "Untitled" : name.strip();
		// List.copyOf gives an unmodifiable list and throws on a null list or element. cells gets
		// a fresh ordered map, which the cells() accessor returns directly.
		palette = List.copyOf(palette);
		cells = new LinkedHashMap<>(cells);
	}

	/**
	 * Smallest valid project: 1 by 1 by 1 with no cells.
	 */
	public static ComputerVoxelProject empty() {
		return new ComputerVoxelProject("empty", "Empty", 1, 1, 1, List.of(), Map.of(), 0L, 0L);
	}
}
