// Stand-in of Minecraft 26.x's net.minecraft.client.gui.Font (written from the mod's call sites; not the game's code).
package net.minecraft.client.gui;

public class Font {
	public final int lineHeight = 9;

	// Every character is 6 pixels wide: a 5-pixel glyph and 1 of spacing.
	public int width(String text) {
		return text.length() * 6;
	}
}
