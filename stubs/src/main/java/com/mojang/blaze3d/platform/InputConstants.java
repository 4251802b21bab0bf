// Stand-in of Minecraft 26.x's com.mojang.blaze3d.platform.InputConstants (written from the mod's call sites; not the game's code).
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
	public static final int KEY_R = GLFW.GLFW_KEY_R;
	public static final int KEY_V = GLFW.GLFW_KEY_V;
	public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
	public static final int KEY_Z = GLFW.GLFW_KEY_Z;
	public static final int KEY_Y = GLFW.GLFW_KEY_Y;

	private InputConstants() {
	}

	public enum Type {
		KEYSYM,
		MOUSE
	}
}
