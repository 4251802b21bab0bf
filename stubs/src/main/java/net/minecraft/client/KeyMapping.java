// Stand-in of Minecraft 26.x's net.minecraft.client.KeyMapping (written from the mod's call sites; not the game's code).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
	private final String name;
	private final InputConstants.Type type;
	private final int key;
	private final Category category;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
		this.name = name;
		this.type = type;
		this.key = key;
		this.category = category;
	}

	public String getName() {
		return name;
	}

	// True once per press not yet consumed.
	public boolean consumeClick() {
		if (clickCount == 0) {
			return false;
		}
		clickCount--;
		return true;
	}

	// Stand-in: one press of the bound key or button.
	public void click() {
		clickCount++;
	}

	// Stand-in: whether this mapping is bound to that keyboard key (a GLFW key code).
	public boolean matches(int keysym) {
		return type == InputConstants.Type.KEYSYM && key == keysym;
	}

	public record Category(Identifier id) {
		public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
		public static final Category INVENTORY = new Category(Identifier.withDefaultNamespace("inventory"));
	}
}
