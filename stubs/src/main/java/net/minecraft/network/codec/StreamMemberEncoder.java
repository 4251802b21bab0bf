// Stand-in of Minecraft 26.x's net.minecraft.network.codec.StreamMemberEncoder (written from the mod's call sites; not the game's code).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
	void encode(T value, O buffer);
}
