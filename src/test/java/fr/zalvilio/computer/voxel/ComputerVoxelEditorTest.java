package fr.zalvilio.computer.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import fr.zalvilio.computer.voxel.ComputerVoxelEditor.Tool;

class ComputerVoxelEditorTest {
	private static final String STONE = "minecraft:stone";

	// The square and round tools (radius 2) are cut at the grid's edges and stay on their layer.
	@Test
	void shapeToolsAreClippedAtTheBounds() {
		ComputerVoxelEditor editor = ComputerVoxelEditor.blank("e", "E");
		editor.apply(Tool.SQUARE, 0, 3, 0, STONE);
		editor.apply(Tool.SQUARE, 15, 3, 15, STONE);
		assertEquals(18, editor.cells().size());
		assertEquals(STONE, editor.blockAt(2, 3, 2));
		assertEquals(STONE, editor.blockAt(13, 3, 13));

		editor = ComputerVoxelEditor.blank("e", "E");
		editor.apply(Tool.ROUND, 0, 0, 0, STONE);
		assertEquals(Set.of("0,0,0", "1,0,0", "2,0,0", "0,0,1", "1,0,1", "0,0,2"), editor.cells().keySet());
		editor.apply(Tool.ROUND, 8, 1, 8, STONE);
		assertEquals(6 + 13, editor.cells().size());
	}

	// The fill replaces the clicked kind of cell (empty or a block) within the 4-connected region of its layer.
	@Test
	void fillStopsAtOtherBlocksTheEdgesAndTheLayer() {
		ComputerVoxelEditor editor = ComputerVoxelEditor.blank("e", "E", 4, 2, 4);
		for (int z = 0; z < 4; z++) {
			editor.add(1, 0, z, STONE);
		}
		editor.apply(Tool.FILL, 0, 0, 0, "minecraft:dirt");
		assertEquals(8, editor.cells().size());
		assertEquals("minecraft:dirt", editor.blockAt(0, 0, 3));
		assertEquals(null, editor.blockAt(2, 0, 0));

		editor.apply(Tool.FILL, 1, 0, 2, "minecraft:sand");
		editor.apply(Tool.FILL, 3, 0, 3, "minecraft:dirt");
		Map<String, String> cells = editor.cells();
		assertEquals(16, cells.size());
		assertEquals("minecraft:sand", cells.get("1,0,0"));
		assertEquals("minecraft:dirt", cells.get("0,0,0"));
		assertEquals("minecraft:dirt", cells.get("2,0,3"));
		assertEquals(null, editor.blockAt(0, 1, 0));
	}
}
