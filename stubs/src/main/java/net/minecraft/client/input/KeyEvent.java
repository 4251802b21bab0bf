// Stand-in of Minecraft 26.x's net.minecraft.client.input.KeyEvent (written from the mod's call sites; not the game's code).
package net.minecraft.client.input;

// key: a GLFW key code; modifiers: GLFW_MOD_* bits.
public record KeyEvent(int key, int scancode, int modifiers) {
}
