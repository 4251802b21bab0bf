/*
 * Feeds ComputerVoxelValidator.validate one cubic project per case and compares the message it
 * returns, an empty message meaning the project is accepted. The game's registries are filled once
 * before the test, and each assertion builds a project that breaks one rule while meeting the
 * checks listed before it.
 */
package fr.zalvilio.computer.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.Bootstrap;

class ComputerVoxelValidatorTest {
	@BeforeAll
	static void registries() {
		// Fills the game's built-in registries, once for the class, before the palette ids below
		// are checked.
		Bootstrap.bootStrap();
	}

	private static String check(int size, List<String> palette, Map<String, String> cells) {
		return ComputerVoxelValidator.validate(new ComputerVoxelProject("p", "P", size, size, size, palette, cells, 0L, 0L)).message();
	}

	// Each check of validate, in its order: dimensions, cell count, palette size, palette blocks, cell bounds, cell palette.
	@Test
	void refusesEachKindOfInvalidProject() {
		List<String> stone = List.of("minecraft:stone");
		assertEquals("", check(16, stone, Map.of("15,0,15", "minecraft:stone")));
		assertEquals("Dimensions invalides. Maximum 32 par axe.", check(0, stone, Map.of()));
		assertEquals("Dimensions invalides. Maximum 32 par axe.", check(33, stone, Map.of()));

		Map<String, String> many = new HashMap<>();
		// i runs from 0 to 8192, giving 8193 distinct in-bounds keys, one over the limit; i = 8192
		// gives x 0, y 8192/32 = 256 % 32 = 0 and z 8, so "0,0,8".
		for (int i = 0; i <= 8192; i++) {
			many.put((i % 32) + "," + (i / 32 % 32) + "," + (i / 1024), "minecraft:stone");
		}
		assertEquals("Structure trop grande. Maximum 8192 voxels.", check(32, stone, many));
		assertEquals("Palette trop grande. Maximum 1024 blocs.", check(16, Collections.nCopies(1025, "minecraft:stone"), Map.of()));

		// Not a full block, unknown, and an item that is no block.
		for (String id : List.of("minecraft:torch", "minecraft:nothing", "minecraft:stick", "not an id")) {
			assertEquals("Bloc non constructible dans la palette: " + id, check(16, List.of("minecraft:stone", id), Map.of()));
		}
		// 16 equals the size, so the first and third keys lie one past the last index.
		for (String key : List.of("16,0,0", "0,-1,0", "0,0,16", "a,b,c", "1,2")) {
			assertEquals("Cellule hors limites: " + key, check(16, stone, Map.of(key, "minecraft:stone")));
		}
		assertEquals("Cellule hors palette: minecraft:dirt", check(16, stone, Map.of("0,0,0", "minecraft:dirt")));
	}
}
