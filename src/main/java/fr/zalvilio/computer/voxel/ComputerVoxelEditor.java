/*
 * Holds one voxel project and a selected block id, and edits the grid through single-cell add and
 * remove, square and disc fills on one layer, and a layer flood fill. Cells live in a map from
 * "x,y,z" keys to block ids. Each edit copies that map, changes the copy and passes it to
 * withProject, which rebuilds the palette, stamps the current time as updatedAt and runs
 * normalize. normalize drops keys that don't parse or fall outside the dimensions and orders cells
 * by y, then z, then x. Edits change this instance and return it for chaining.
 */
package fr.zalvilio.computer.voxel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

public final class ComputerVoxelEditor {
	public static final int DEFAULT_WIDTH = 16;
	public static final int DEFAULT_HEIGHT = 16;
	public static final int DEFAULT_DEPTH = 16;
	/**
	 * Half-width that apply uses for the SQUARE and ROUND tools: radius 2 gives a 5 by 5 square or
	 * a 13-cell disc before clipping to the grid.
	 */
	private static final int SHAPE_TOOL_RADIUS = 2;

	/**
	 * Replaced by a freshly normalized project on each edit; this class only reads the cell map
	 * inside it and never modifies it.
	 */
	private ComputerVoxelProject project;
	/**
	 * Null when no block is chosen, because cleanBlockId stores blank input as null and trims
	 * anything else. The painting methods take their block id as an argument instead of reading
	 * this field.
	 */
	private String selectedBlockId;

	private ComputerVoxelEditor(ComputerVoxelProject project, String selectedBlockId) {
		this.project = normalize(project);
		this.selectedBlockId = cleanBlockId(selectedBlockId);
	}

	public static ComputerVoxelEditor blank(String id, String name) {
		return blank(id, name, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_DEPTH);
	}

	/**
	 * Dimensions are checked before the project is built, so an invalid size throws
	 * IllegalArgumentException. The creation and update times both start at the current clock.
	 */
	public static ComputerVoxelEditor blank(String id, String name, int width, int height, int depth) {
		requireValidDimensions(width, height, depth);
		return new ComputerVoxelEditor(new ComputerVoxelProject(
				id,
				name,
				width,
				height,
				depth,
				List.of(),
				Map.of(),
				System.currentTimeMillis(),
				System.currentTimeMillis()
		), null);
	}

	/**
	 * The project is normalized, so unparsable or out-of-range cells are dropped, and a null
	 * project throws NullPointerException. No block is selected.
	 */
	public static ComputerVoxelEditor fromProject(ComputerVoxelProject project) {
		return new ComputerVoxelEditor(project, null);
	}

	public ComputerVoxelProject project() {
		return project;
	}

	public String id() {
		return project.id();
	}

	public String name() {
		return project.name();
	}

	public int width() {
		return project.width();
	}

	public int height() {
		return project.height();
	}

	public int depth() {
		return project.depth();
	}

	/**
	 * Returns a read-only copy, so later edits don't show through and callers can't change the
	 * grid.
	 */
	public Map<String, String> cells() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(project.cells()));
	}

	public String selectedBlockId() {
		return selectedBlockId;
	}

	public ComputerVoxelEditor selectBlock(String blockId) {
		this.selectedBlockId = cleanBlockId(blockId);
		return this;
	}

	/**
	 * Keeps the cells, palette and both timestamps. The record constructor strips the name and
	 * turns a null or blank one into "Untitled".
	 */
	public ComputerVoxelEditor setName(String name) {
		this.project = new ComputerVoxelProject(
				project.id(),
				name,
				project.width(),
				project.height(),
				project.depth(),
				project.palette(),
				project.cells(),
				project.createdAt(),
				project.updatedAt()
		);
		return this;
	}

	public ComputerVoxelEditor replaceProject(ComputerVoxelProject project) {
		this.project = normalize(project);
		return this;
	}

	/**
	 * Keeps only cells inside the new size: shrinking width from 16 to 8 drops the cell "10,0,0"
	 * but keeps "7,0,0". Growing keeps every cell.
	 */
	public ComputerVoxelEditor resize(int width, int height, int depth) {
		requireValidDimensions(width, height, depth);

		Map<String, String> cells = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : project.cells().entrySet()) {
			CellEntry cell = parseCellKey(entry.getKey(), entry.getValue());
			if (cell != null && inBounds(cell.x(), cell.y(), cell.z(), width, height, depth)) {
				cells.put(entry.getKey(), entry.getValue());
			}
		}

		return withProject(width, height, depth, cells);
	}

	/**
	 * The block id is checked before the bounds, so a missing block throws IllegalStateException
	 * even for a position outside the grid. Otherwise an out-of-range position leaves the project
	 * and updatedAt unchanged.
	 */
	public ComputerVoxelEditor add(int x, int y, int z, String blockId) {
		String cleanBlockId = requireBlockId(blockId);
		if (!inProjectBounds(x, y, z)) {
			return this;
		}

		Map<String, String> cells = mutableCells();
		cells.put(cellKey(x, y, z), cleanBlockId);
		return withCells(cells);
	}

	public ComputerVoxelEditor remove(int x, int y, int z) {
		if (!inProjectBounds(x, y, z)) {
			return this;
		}

		Map<String, String> cells = mutableCells();
		cells.remove(cellKey(x, y, z));
		return withCells(cells);
	}

	/**
	 * Paints every cell from center minus radius to center plus radius on layer y, clipped to the
	 * grid. Radius 2 at (0, y, 0) paints x and z 0 to 2, which is 9 cells. A negative radius gives
	 * empty ranges, so nothing is painted, but withCells still runs.
	 */
	public ComputerVoxelEditor fillSquare(int centerX, int y, int centerZ, int radius, String blockId) {
		String cleanBlockId = requireBlockId(blockId);
		if (y < 0 || y >= project.height()) {
			return this;
		}

		int startX = Math.max(0, centerX - radius);
		int endX = Math.min(project.width() - 1, centerX + radius);
		int startZ = Math.max(0, centerZ - radius);
		int endZ = Math.min(project.depth() - 1, centerZ + radius);

		Map<String, String> cells = mutableCells();
		for (int z = startZ; z <= endZ; z++) {
			for (int x = startX; x <= endX; x++) {
				cells.put(cellKey(x, y, z), cleanBlockId);
			}
		}
		return withCells(cells);
	}

	public ComputerVoxelEditor fillRound(int centerX, int y, int centerZ, int radius, String blockId) {
		String cleanBlockId = requireBlockId(blockId);
		if (radius < 0 || y < 0 || y >= project.height()) {
			return this;
		}

		int startX = Math.max(0, centerX - radius);
		int endX = Math.min(project.width() - 1, centerX + radius);
		int startZ = Math.max(0, centerZ - radius);
		int endZ = Math.min(project.depth() - 1, centerZ + radius);
		// A cell is painted when its squared distance from the center is at most radius squared.
		// For radius 2 that keeps 13 of the 25 cells in the box and drops, for example, offset (2,
		// 1), since 4 + 1 > 4.
		int radiusSquared = radius * radius;

		Map<String, String> cells = mutableCells();
		for (int z = startZ; z <= endZ; z++) {
			int dz = z - centerZ;
			for (int x = startX; x <= endX; x++) {
				int dx = x - centerX;
				if (dx * dx + dz * dz <= radiusSquared) {
					cells.put(cellKey(x, y, z), cleanBlockId);
				}
			}
		}
		return withCells(cells);
	}

	/**
	 * Repaints the 4-connected area on layer y that holds the same block as the start cell. An
	 * empty start cell has a null target, so an empty area is filled: on an empty 16 by 16 layer
	 * that is all 256 cells.
	 */
	public ComputerVoxelEditor floodFill2d(int startX, int y, int startZ, String blockId) {
		String cleanBlockId = requireBlockId(blockId);
		if (!inProjectBounds(startX, y, startZ)) {
			return this;
		}

		String targetBlockId = project.cells().get(cellKey(startX, y, startZ));
		// Filling with the block already there would change nothing, so the project and updatedAt
		// are left as they are.
		if (Objects.equals(targetBlockId, cleanBlockId)) {
			return this;
		}

		Map<String, String> cells = mutableCells();
		Queue<LayerPos> queue = new ArrayDeque<>();
		Set<LayerPos> visited = new HashSet<>();
		queue.add(new LayerPos(startX, startZ));

		// Neighbours are queued without checks. The visited and bounds tests happen on removal,
		// and visited stops a cell reached from two sides from being processed twice.
		while (!queue.isEmpty()) {
			LayerPos current = queue.remove();
			if (!visited.add(current) || !inProjectBounds(current.x(), y, current.z())) {
				continue;
			}

			String currentKey = cellKey(current.x(), y, current.z());
			// Compares against the working copy, so a cell already repainted in this pass no
			// longer matches and stops the spread.
			if (!Objects.equals(cells.get(currentKey), targetBlockId)) {
				continue;
			}

			cells.put(currentKey, cleanBlockId);
			queue.add(new LayerPos(current.x() + 1, current.z()));
			queue.add(new LayerPos(current.x() - 1, current.z()));
			queue.add(new LayerPos(current.x(), current.z() + 1));
			queue.add(new LayerPos(current.x(), current.z() - 1));
		}

		return withCells(cells);
	}

	/**
	 * Returns null both outside the grid and for an empty cell.
	 */
	public String blockAt(int x, int y, int z) {
		if (!inProjectBounds(x, y, z)) {
			return null;
		}
		return project.cells().get(cellKey(x, y, z));
	}

	/**
	 * Edits go through the editing methods, so their checks still apply: every tool except REMOVE
	 * and PIPETTE throws IllegalStateException when the block id is null or blank.
	 */
	public void apply(Tool tool, int x, int y, int z, String blockId) {
		switch (tool) {
			case BRUSH, ADD -> add(x, y, z, blockId);
			case REMOVE -> remove(x, y, z);
			case SQUARE -> fillSquare(x, y, z, SHAPE_TOOL_RADIUS, blockId);
			case ROUND -> fillRound(x, y, z, SHAPE_TOOL_RADIUS, blockId);
			case FILL -> floodFill2d(x, y, z, blockId);
			case PIPETTE -> {
				// The pipette does not change the project.
			}
		}
	}

	/**
	 * Normalizes again and replaces only updatedAt with the given time; createdAt stays as stored.
	 */
	public ComputerVoxelProject toProject(long updatedAt) {
		ComputerVoxelProject normalized = normalize(project);
		return new ComputerVoxelProject(
				normalized.id(),
				normalized.name(),
				normalized.width(),
				normalized.height(),
				normalized.depth(),
				normalized.palette(),
				normalized.cells(),
				normalized.createdAt(),
				updatedAt
		);
	}

	public ComputerVoxelProject export() {
		return normalize(project);
	}

	private ComputerVoxelEditor withCells(Map<String, String> cells) {
		return withProject(project.width(), project.height(), project.depth(), cells);
	}

	/**
	 * Shared commit path for all edits. The palette is built from the new cells, normalize
	 * rebuilds it again after dropping bad keys, and updatedAt becomes the current time.
	 */
	private ComputerVoxelEditor withProject(int width, int height, int depth, Map<String, String> cells) {
		this.project = normalize(new ComputerVoxelProject(
				project.id(),
				project.name(),
				width,
				height,
				depth,
				paletteFromCells(cells),
				cells,
				project.createdAt(),
				System.currentTimeMillis()
		));
		return this;
	}

	private Map<String, String> mutableCells() {
		return new LinkedHashMap<>(project.cells());
	}

	private boolean inProjectBounds(int x, int y, int z) {
		return inBounds(x, y, z, project.width(), project.height(), project.depth());
	}

	/**
	 * Keys are rebuilt by cellKey from the parsed numbers, so "03,0,5" becomes "3,0,5". If two
	 * keys land on the same cell, the later one in iteration order wins, because the sort is
	 * stable and put overwrites. Block ids are trimmed, and cells with blank ids are dropped.
	 */
	private static ComputerVoxelProject normalize(ComputerVoxelProject project) {
		Objects.requireNonNull(project, "project");
		requireValidDimensions(project.width(), project.height(), project.depth());

		Map<String, String> cells = new LinkedHashMap<>();
		normalizedCellEntries(project).forEach(entry -> cells.put(entry.key(), entry.blockId()));

		return new ComputerVoxelProject(
				project.id(),
				project.name(),
				project.width(),
				project.height(),
				project.depth(),
				paletteFromCells(cells),
				cells,
				project.createdAt(),
				project.updatedAt()
		);
	}

	private static List<CellEntry> normalizedCellEntries(ComputerVoxelProject project) {
		List<CellEntry> entries = new ArrayList<>();
		for (Map.Entry<String, String> entry : project.cells().entrySet()) {
			CellEntry cell = parseCellKey(entry.getKey(), entry.getValue());
			if (cell == null || !inBounds(cell.x(), cell.y(), cell.z(), project.width(), project.height(), project.depth())) {
				continue;
			}
			entries.add(cell);
		}

		entries.sort(Comparator
				.comparingInt(CellEntry::y)
				.thenComparingInt(CellEntry::z)
				.thenComparingInt(CellEntry::x));
		return entries;
	}

	/**
	 * Lists each distinct block id once, in the order it first appears among the cells. After
	 * normalize, the palette therefore follows the y, z, x cell order.
	 */
	private static List<String> paletteFromCells(Map<String, String> cells) {
		List<String> palette = new ArrayList<>();
		for (String blockId : cells.values()) {
			if (!palette.contains(blockId)) {
				palette.add(blockId);
			}
		}
		return palette;
	}

	private static boolean inBounds(int x, int y, int z, int width, int height, int depth) {
		return x >= 0 && x < width && y >= 0 && y < height && z >= 0 && z < depth;
	}

	/**
	 * Returns null for a null key, a blank block id, a key with fewer than three comma parts, or a
	 * part that isn't an integer. The split limit of 3 leaves extra commas in the last part, so
	 * "1,2,3,4" fails when it parses "3,4".
	 */
	private static CellEntry parseCellKey(String key, String blockId) {
		String cleanBlockId = cleanBlockId(blockId);
		if (key == null || cleanBlockId == null) {
			return null;
		}

		String[] parts = key.split(",", 3);
		if (parts.length != 3) {
			return null;
		}

		try {
			return new CellEntry(
					Integer.parseInt(parts[0]),
					Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2]),
					cleanBlockId
			);
		} catch (NumberFormatException exception) {
			return null;
		}
	}

	private static String cellKey(int x, int y, int z) {
		return x + "," + y + "," + z;
	}

	/**
	 * Each side must be at least 1 and at most ComputerVoxelValidator.MAX_DIMENSION; otherwise
	 * this throws IllegalArgumentException.
	 */
	private static void requireValidDimensions(int width, int height, int depth) {
		if (width <= 0 || height <= 0 || depth <= 0 || width > ComputerVoxelValidator.MAX_DIMENSION || height > ComputerVoxelValidator.MAX_DIMENSION || depth > ComputerVoxelValidator.MAX_DIMENSION) {
			throw new IllegalArgumentException("Voxel project dimensions must be between 1 and 32");
		}
	}

	private static String requireBlockId(String blockId) {
		String cleanBlockId = cleanBlockId(blockId);
		if (cleanBlockId == null) {
			throw new IllegalStateException("A block must be selected before painting");
		}
		return cleanBlockId;
	}

	private static String cleanBlockId(String blockId) {
		return blockId == null || blockId.isBlank() ? null : blockId.trim();
	}

	/**
	 * Position within one layer, used as the flood fill's queue and visited-set element; record
	 * equality is what makes the visited set match positions.
	 */
	private record LayerPos(int x, int z) {
	}

	private record CellEntry(int x, int y, int z, String blockId) {
		String key() {
			return cellKey(x, y, z);
		}
	}

	/**
	 * Tools dispatched by apply; each one carries a text that label() returns.
	 */
	public enum Tool {
		PIPETTE("Pipette"),
		BRUSH("Pinceau"),
		ADD("Ajouter"),
		REMOVE("Retirer"),
		SQUARE("Carre"),
		ROUND("Rond"),
		FILL("Remplir");

		private final String label;

		Tool(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}
	}
}
