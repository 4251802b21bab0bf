/*
 * Keeps voxel projects in one JSON file, computer/voxel_gallery.json under the game directory,
 * which load and save both find through galleryPath. load parses the root object, turns each
 * object in its "projects" array into a ComputerVoxelProject through the JSON-reading project
 * overload, and returns them newest first. save maps each project back through the other overload
 * and wraps the array in a root that also carries a "kind" marker. Both overloads use the same
 * keys, so what save writes, load reads back, reordered only by the sort.
 */
package fr.zalvilio.computer.client.voxel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class ComputerVoxelGallery {
	private ComputerVoxelGallery() {}

	/**
	 * A missing file or a failed read gives an immutable empty list, while a successful read gives
	 * a mutable list. A root that is not a JSON object also ends in the empty list, through
	 * IllegalStateException, and so does malformed JSON, through JsonParseException, and a number
	 * field that holds no number, through NumberFormatException.
	 */
	public static List<ComputerVoxelProject> load(Minecraft minecraft) {
		Path path = galleryPath(minecraft);
		// A directory at this path counts as missing too, and this case returns without logging a
		// warning.
		if (!Files.isRegularFile(path)) {
			return List.of();
		}

		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			List<ComputerVoxelProject> projects = new ArrayList<>();
			// Entries that are not objects are dropped one by one; an absent or non-array
			// "projects" gives an empty loop and so an empty, mutable list.
			for (JsonElement element : array(root, "projects")) {
				if (element.isJsonObject()) {
					projects.add(project(element.getAsJsonObject()));
				}
			}
			// Newest updatedAt first, ties by name ascending: (5,"b"), (9,"a"), (5,"a") sort to
			// (9,"a"), (5,"a"), (5,"b"), since reversed() applies only to the timestamp key.
			projects.sort(Comparator.comparingLong(ComputerVoxelProject::updatedAt).reversed().thenComparing(ComputerVoxelProject::name));
			return projects;
		} catch (IOException | IllegalStateException | JsonParseException | NumberFormatException exception) {
			ComputerMod.LOGGER.warn("Could not load Computer voxel gallery.", exception);
			return List.of();
		}
	}

	/**
	 * The list is written in the order given, and only load sorts it. Failures are logged and
	 * swallowed, so the caller gets no signal.
	 */
	public static void save(Minecraft minecraft, List<ComputerVoxelProject> projects) {
		Path path = galleryPath(minecraft);
		try {
			// The folder has to exist before the writer opens, because opening a writer does not
			// create parent directories.
			Files.createDirectories(path.getParent());
			JsonObject root = new JsonObject();
			root.addProperty("kind", "computer-voxel-gallery");
			JsonArray array = new JsonArray();
			for (ComputerVoxelProject project : projects) {
				array.add(project(project));
			}
			root.add("projects", array);
			// The default open options create or truncate the file, so each save replaces the
			// whole gallery.
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				writer.write(root.toString());
			}
		} catch (IOException exception) {
			ComputerMod.LOGGER.warn("Could not save Computer voxel gallery.", exception);
		}
	}

	private static Path galleryPath(Minecraft minecraft) {
		// Without a Minecraft instance the path resolves against the working directory, giving
		// ./computer/voxel_gallery.json.
		Path gameDir = minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
		return gameDir.resolve("computer").resolve("voxel_gallery.json");
	}

	private static ComputerVoxelProject project(JsonObject object) {
		List<String> palette = new ArrayList<>();
		// Only primitive palette entries are kept, in file order and as text, so a number 3
		// becomes "3".
		for (JsonElement element : array(object, "palette")) {
			if (element.isJsonPrimitive()) {
				palette.add(element.getAsString());
			}
		}
		Map<String, String> cells = new LinkedHashMap<>();
		JsonObject cellObject = object(object, "cells");
		for (Map.Entry<String, JsonElement> entry : cellObject.entrySet()) {
			if (entry.getValue().isJsonPrimitive()) {
				cells.put(entry.getKey(), entry.getValue().getAsString());
			}
		}
		// A width, height or depth that is non-numeric text makes getAsInt throw
		// NumberFormatException, which load catches, so one such field empties the whole loaded
		// gallery.
		return new ComputerVoxelProject(
				string(object, "id", "voxel-project"),
				string(object, "name", "Untitled"),
				integer(object, "width", 12),
				integer(object, "height", 12),
				integer(object, "depth", 12),
				palette,
				cells,
				number(object, "created_at", 0L),
				number(object, "updated_at", 0L)
		);
	}

	private static JsonObject project(ComputerVoxelProject project) {
		JsonObject object = new JsonObject();
		object.addProperty("id", project.id());
		object.addProperty("name", project.name());
		object.addProperty("width", project.width());
		object.addProperty("height", project.height());
		object.addProperty("depth", project.depth());
		object.addProperty("created_at", project.createdAt());
		object.addProperty("updated_at", project.updatedAt());
		JsonArray palette = new JsonArray();
		for (String id : project.palette()) {
			palette.add(id);
		}
		object.add("palette", palette);
		JsonObject cells = new JsonObject();
		for (Map.Entry<String, String> entry : project.cells().entrySet()) {
			cells.addProperty(entry.getKey(), entry.getValue());
		}
		object.add("cells", cells);
		return object;
	}

	/**
	 * An absent or wrongly typed key gives a new empty container, so callers can loop without null
	 * checks.
	 */
	private static JsonObject object(JsonObject object, String key) {
		JsonElement element = object.get(key);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}

	private static JsonArray array(JsonObject object, String key) {
		JsonElement element = object.get(key);
		return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
	}

	/**
	 * Numbers and booleans are primitives too, so their text is returned, e.g. true becomes
	 * "true"; a JSON null is not a primitive and takes the fallback.
	 */
	private static String string(JsonObject object, String key, String fallback) {
		JsonElement element = object.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
	}

	private static int integer(JsonObject object, String key, int fallback) {
		JsonElement element = object.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
	}

	private static long number(JsonObject object, String key, long fallback) {
		JsonElement element = object.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsLong() : fallback;
	}
}
