// Stand-in of Minecraft 26.x's net.minecraft.network.codec.StreamDecoder (written from the mod's call sites; not the game's code).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
	T decode(I buffer);
}
