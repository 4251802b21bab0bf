// Stand-in of Minecraft 26.x's net.minecraft.ChatFormatting (written from the mod's call sites; not the game's code).
package net.minecraft;

public enum ChatFormatting {
	GREEN,
	RED,
	YELLOW
}
