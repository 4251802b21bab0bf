// Stand-in of Minecraft 26.x's net.minecraft.client.input.MouseButtonEvent (written from the mod's call sites; not the game's code).
package net.minecraft.client.input;

// x, y in GUI pixels; button 0 left, 1 right, 2 middle; modifiers: GLFW_MOD_* bits.
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
}
