// Stand-in of Minecraft 26.x's net.minecraft.world.level.material.MapColor (written from the mod's call sites; not the game's code).
package net.minecraft.world.level.material;

public final class MapColor {
	public static final MapColor NONE = new MapColor(0);
	public static final MapColor GRASS = new MapColor(0x7FB238);
	public static final MapColor SAND = new MapColor(0xF7E9A3);
	public static final MapColor PLANT = new MapColor(0x007C00);
	public static final MapColor SNOW = new MapColor(0xFFFFFF);
	public static final MapColor DIRT = new MapColor(0x976D4D);
	public static final MapColor STONE = new MapColor(0x707070);
	public static final MapColor WOOD = new MapColor(0x8F7748);
	public static final MapColor COLOR_RED = new MapColor(0x993333);
	public final int col;

	private MapColor(int col) {
		this.col = col;
	}

	// Opaque ARGB of the colour shaded for a map; 0 for NONE.
	public int calculateARGBColor(Brightness brightness) {
		if (this == NONE) {
			return 0;
		}
		int red = (col >> 16 & 0xFF) * brightness.modifier / 255;
		int green = (col >> 8 & 0xFF) * brightness.modifier / 255;
		int blue = (col & 0xFF) * brightness.modifier / 255;
		return 0xFF000000 | red << 16 | green << 8 | blue;
	}

	public enum Brightness {
		NORMAL(220);

		final int modifier;

		Brightness(int modifier) {
			this.modifier = modifier;
		}
	}
}
