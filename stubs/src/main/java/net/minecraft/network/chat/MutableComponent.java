// Stand-in of Minecraft 26.x's net.minecraft.network.chat.MutableComponent (written from the mod's call sites; not the game's code).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
	private final String text;

	MutableComponent(String text) {
		this.text = text;
	}

	// The stand-in shows plain text only, so a style changes nothing.
	public MutableComponent withStyle(ChatFormatting format) {
		return this;
	}

	@Override
	public String getString() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
