// Stand-in of Minecraft 26.x's net.minecraft.gizmos.Gizmos (written from the mod's call sites; not the game's code).
// Gizmos go to the collector of the innermost open TemporaryCollection; with none open they are dropped.
package net.minecraft.gizmos;

import java.util.function.Consumer;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
	private static Consumer<GizmoProperties> collector;

	private Gizmos() {
	}

	public static TemporaryCollection withCollector(Consumer<GizmoProperties> newCollector) {
		TemporaryCollection collection = new TemporaryCollection(collector);
		collector = newCollector;
		return collection;
	}

	public static GizmoProperties cuboid(AABB box, GizmoStyle style, boolean coloredCornerStroke) {
		return emit(new CuboidGizmo(box, style, coloredCornerStroke));
	}

	public static GizmoProperties billboardText(String text, Vec3 pos, TextGizmo.Style style) {
		return emit(new TextGizmo(text, pos, style));
	}

	private static GizmoProperties emit(Gizmo gizmo) {
		GizmoProperties properties = new GizmoProperties(gizmo);
		if (collector != null) {
			collector.accept(properties);
		}
		return properties;
	}

	// Closing it gives back the collector that was in use before.
	public static final class TemporaryCollection implements AutoCloseable {
		private final Consumer<GizmoProperties> previous;

		private TemporaryCollection(Consumer<GizmoProperties> previous) {
			this.previous = previous;
		}

		@Override
		public void close() {
			collector = previous;
		}
	}
}
