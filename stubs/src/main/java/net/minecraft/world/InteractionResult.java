// Stand-in of Minecraft 26.x's net.minecraft.world.InteractionResult (written from the mod's call sites; not the game's code).
package net.minecraft.world;

public enum InteractionResult {
	SUCCESS,
	FAIL,
	PASS
}
