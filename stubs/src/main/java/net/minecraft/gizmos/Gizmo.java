// Stand-in of Minecraft 26.x's net.minecraft.gizmos.Gizmo (written from the mod's call sites; not the game's code).
// A debug shape drawn in the world for one tick; toString() describes it for the launcher.
package net.minecraft.gizmos;

public interface Gizmo {
}
