// Stand-in of Minecraft 26.x's net.minecraft.client.gui.navigation.ScreenRectangle (written from the mod's call sites; not the game's code).
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int x, int y, int width, int height) {
	public int left() {
		return x;
	}

	public int top() {
		return y;
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}
}
