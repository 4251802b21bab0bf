package fr.zalvilio.computer.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

class ComputerVoxelPlacementTest {
	// A 4x2x4 project centred on the anchor (x and z less half the size), turned for the facing; vertical facings count as north.
	@Test
	void transformTurnsTheProjectForEachFacing() {
		ComputerVoxelProject project = new ComputerVoxelProject("p", "P", 4, 2, 4, List.of(), Map.of(), 0L, 0L);
		ComputerVoxelPlacement.Cell cell = new ComputerVoxelPlacement.Cell(3, 1, 0, "minecraft:stone");
		BlockPos anchor = new BlockPos(10, 64, 10);
		assertEquals(new BlockPos(11, 65, 8), ComputerVoxelPlacement.transform(project, cell, anchor, Direction.NORTH));
		assertEquals(new BlockPos(9, 65, 12), ComputerVoxelPlacement.transform(project, cell, anchor, Direction.SOUTH));
		assertEquals(new BlockPos(12, 65, 11), ComputerVoxelPlacement.transform(project, cell, anchor, Direction.EAST));
		assertEquals(new BlockPos(8, 65, 9), ComputerVoxelPlacement.transform(project, cell, anchor, Direction.WEST));
		assertEquals(new BlockPos(11, 65, 8), ComputerVoxelPlacement.transform(project, cell, anchor, Direction.UP));
		assertEquals(new BlockPos(11, 65, 8), ComputerVoxelPlacement.transform(project, cell, anchor, null));
	}

	// The blueprint's "next block" is the first of orderedCells: by y, then z, then x; bad keys are skipped.
	@Test
	void orderedCellsGoLayerByLayer() {
		ComputerVoxelProject project = new ComputerVoxelProject("p", "P", 4, 2, 4, List.of(),
				Map.of("1,1,0", "a", "2,0,1", "b", "0,0,1", "c", "3,0,0", "d", "x,0,0", "e"), 0L, 0L);
		assertEquals(List.of("d", "c", "b", "a"), ComputerVoxelPlacement.orderedCells(project).stream().map(ComputerVoxelPlacement.Cell::blockId).toList());
	}
}
