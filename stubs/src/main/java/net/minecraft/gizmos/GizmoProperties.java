// Stand-in of Minecraft 26.x's net.minecraft.gizmos.GizmoProperties (written from the mod's call sites; not the game's code).
package net.minecraft.gizmos;

// The handle of an emitted gizmo.
public class GizmoProperties {
	private final Gizmo gizmo;
	private boolean alwaysOnTop;

	public GizmoProperties(Gizmo gizmo) {
		this.gizmo = gizmo;
	}

	// Drawn through the blocks in front of it.
	public GizmoProperties setAlwaysOnTop() {
		alwaysOnTop = true;
		return this;
	}

	public Gizmo gizmo() {
		return gizmo;
	}

	@Override
	public String toString() {
		return gizmo + (alwaysOnTop ? " always_on_top" : "");
	}
}
