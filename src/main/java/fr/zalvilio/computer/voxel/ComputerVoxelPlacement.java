/*
 * Turns a project's cell map into a sorted list of cells and maps each cell to a world position
 * around an anchor, rotated to match a facing. orderedCells parses the keys with parseCell and
 * sorts by y, then z, then x. transform centers the grid horizontally on the anchor, rotates it by
 * horizontal(facing) and raises each cell by its y.
 */
package fr.zalvilio.computer.voxel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class ComputerVoxelPlacement {
	private ComputerVoxelPlacement() {
	}

	public static List<Cell> orderedCells(ComputerVoxelProject project) {
		List<Cell> cells = new ArrayList<>();
		for (Map.Entry<String, String> entry : project.cells().entrySet()) {
			BlockPos pos = parseCell(entry.getKey());
			if (pos == null) {
				continue;
			}
			cells.add(new Cell(pos.getX(), pos.getY(), pos.getZ(), entry.getValue()));
		}
		cells.sort(Comparator.comparingInt(Cell::y).thenComparingInt(Cell::z).thenComparingInt(Cell::x));
		return cells;
	}

	/**
	 * Centering uses integer division: with width 16, cell x 0 becomes -8 and x 15 becomes 7. For
	 * EAST, centered offsets x 2 and z -5 land at world offsets x 5 and z 2. NORTH, and any
	 * vertical or null facing, keeps the offsets as they are.
	 */
	public static BlockPos transform(ComputerVoxelProject project, Cell cell, BlockPos anchor, Direction facing) {
		Direction horizontal = horizontal(facing);
		int centeredX = cell.x() - project.width() / 2;
		int centeredZ = cell.z() - project.depth() / 2;
		int worldX;
		int worldZ;
		switch (horizontal) {
			case SOUTH -> {
				worldX = -centeredX;
				worldZ = -centeredZ;
			}
			case EAST -> {
				worldX = -centeredZ;
				worldZ = centeredX;
			}
			case WEST -> {
				worldX = centeredZ;
				worldZ = -centeredX;
			}
			default -> {
				worldX = centeredX;
				worldZ = centeredZ;
			}
		}
		return anchor.offset(worldX, cell.y(), worldZ).immutable();
	}

	public static BlockPos parseCell(String key) {
		if (key == null) {
			return null;
		}
		String[] parts = key.split(",", 3);
		if (parts.length != 3) {
			return null;
		}

		try {
			return new BlockPos(
					Integer.parseInt(parts[0]),
					Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2])
			);
		} catch (NumberFormatException exception) {
			return null;
		}
	}

	public static String cellKey(int x, int y, int z) {
		return x + "," + y + "," + z;
	}

	public static Direction horizontal(Direction facing) {
		return facing == Direction.UP || facing == Direction.DOWN || facing == null ? Direction.NORTH : facing;
	}

	public record Cell(int x, int y, int z, String blockId) {
	}
}
