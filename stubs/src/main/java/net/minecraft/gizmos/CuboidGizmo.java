// Stand-in of Minecraft 26.x's net.minecraft.gizmos.CuboidGizmo (written from the mod's call sites; not the game's code).
package net.minecraft.gizmos;

import java.util.Locale;

import net.minecraft.world.phys.AABB;

public record CuboidGizmo(AABB box, GizmoStyle style, boolean coloredCornerStroke) implements Gizmo {
	@Override
	public String toString() {
		return String.format(Locale.ROOT, "cuboid %.2f %.2f %.2f -> %.2f %.2f %.2f %s", box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, style);
	}
}
