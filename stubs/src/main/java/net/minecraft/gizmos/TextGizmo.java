// Stand-in of Minecraft 26.x's net.minecraft.gizmos.TextGizmo (written from the mod's call sites; not the game's code).
package net.minecraft.gizmos;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

public record TextGizmo(String text, Vec3 pos, Style style) implements Gizmo {
	@Override
	public String toString() {
		return String.format(Locale.ROOT, "text \"%s\" at %.2f %.2f %.2f color #%08X scale %.2f%s", text, pos.x, pos.y, pos.z, style.color(), style.scale(), style.centered() ? " centered" : "");
	}

	public record Style(int color, float scale, boolean centered) {
		public static Style forColorAndCentered(int argb) {
			return new Style(argb, 1.0F, true);
		}

		public Style withScale(float scale) {
			return new Style(color, scale, centered);
		}
	}
}
