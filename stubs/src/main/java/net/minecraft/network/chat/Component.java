// Stand-in of Minecraft 26.x's net.minecraft.network.chat.Component (written from the mod's call sites; not the game's code).
package net.minecraft.network.chat;

public interface Component {
	String getString();

	static MutableComponent literal(String text) {
		return new MutableComponent(text);
	}
}
