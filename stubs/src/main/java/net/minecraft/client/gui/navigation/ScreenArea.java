// Stand-in of Minecraft 26.x's net.minecraft.client.gui.navigation.ScreenArea (written from the mod's call sites; not the game's code).
package net.minecraft.client.gui.navigation;

public interface ScreenArea {
	// Null when the area covers nothing.
	ScreenRectangle bounds();
}
