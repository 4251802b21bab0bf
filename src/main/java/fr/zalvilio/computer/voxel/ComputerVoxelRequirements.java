package fr.zalvilio.computer.voxel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ComputerVoxelRequirements {
	private ComputerVoxelRequirements() {
	}

	/**
	 * Drops the namespace: "minecraft:stone" becomes "stone". An id without ':' is returned
	 * unchanged.
	 */
	public static String shortId(String blockId) {
		int split = blockId.indexOf(':');
		return split >= 0 ? blockId.substring(split + 1) : blockId;
	}

	/**
	 * Blocks needed to build the project: the number of cells of each block id, most needed first.
	 * Equal counts keep the order in which the ids first appear in the cells.
	 */
	public static Map<String, Integer> requiredBlockCounts(ComputerVoxelProject project) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (String blockId : project.cells().values()) {
			counts.merge(blockId, 1, Integer::sum);
		}
		List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
		sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
		Map<String, Integer> required = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> entry : sorted) {
			required.put(entry.getKey(), entry.getValue());
		}
		return required;
	}
}
