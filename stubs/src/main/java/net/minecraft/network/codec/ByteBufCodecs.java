// Stand-in of Minecraft 26.x's net.minecraft.network.codec.ByteBufCodecs (written from the mod's call sites; not the game's code).
package net.minecraft.network.codec;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
	StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = StreamCodec.ofMember((text, buf) -> buf.writeUtf(text), RegistryFriendlyByteBuf::readUtf);

	// The stand-in carries a codec's value as its JSON text (the game uses NBT).
	static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodec(Codec<T> codec) {
		return StreamCodec.ofMember(
				(value, buf) -> buf.writeUtf(codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow().toString()),
				buf -> codec.parse(JsonOps.INSTANCE, JsonParser.parseString(buf.readUtf())).getOrThrow());
	}
}
