// Stand-in of Minecraft 26.x's net.minecraft.world.level.levelgen.Heightmap (written from the mod's call sites; not the game's code).
package net.minecraft.world.level.levelgen;

public class Heightmap {
	public enum Types {
		WORLD_SURFACE
	}
}
