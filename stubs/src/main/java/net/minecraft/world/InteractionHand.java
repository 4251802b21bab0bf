// Stand-in of Minecraft 26.x's net.minecraft.world.InteractionHand (written from the mod's call sites; not the game's code).
package net.minecraft.world;

public enum InteractionHand {
	MAIN_HAND,
	OFF_HAND
}
