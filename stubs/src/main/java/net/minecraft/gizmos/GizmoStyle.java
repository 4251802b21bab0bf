// Stand-in of Minecraft 26.x's net.minecraft.gizmos.GizmoStyle (written from the mod's call sites; not the game's code).
package net.minecraft.gizmos;

import java.util.Locale;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
	public static GizmoStyle strokeAndFill(int strokeArgb, float strokeWidth, int fillArgb) {
		return new GizmoStyle(strokeArgb, strokeWidth, fillArgb);
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "stroke #%08X width %.1f fill #%08X", stroke, strokeWidth, fill);
	}
}
