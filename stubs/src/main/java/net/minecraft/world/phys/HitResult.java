// Stand-in of Minecraft 26.x's net.minecraft.world.phys.HitResult (written from the mod's call sites; not the game's code).
package net.minecraft.world.phys;

public abstract class HitResult {
	public abstract Type getType();

	public enum Type {
		MISS,
		BLOCK,
		ENTITY
	}
}
