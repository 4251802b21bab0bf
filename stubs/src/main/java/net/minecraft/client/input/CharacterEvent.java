// Stand-in of Minecraft 26.x's net.minecraft.client.input.CharacterEvent (written from the mod's call sites; not the game's code).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
	// Not the section sign, a control character or DEL.
	public boolean isAllowedChatCharacter() {
		return codepoint != 167 && codepoint >= 32 && codepoint != 127;
	}
}
