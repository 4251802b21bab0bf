// Stand-in of Minecraft 26.x's net.minecraft.network.codec.StreamCodec (written from the mod's call sites; not the game's code).
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Function4;

import java.util.function.Function;

public interface StreamCodec<B, V> {
	V decode(B buffer);

	void encode(B buffer, V value);

	// Writes nothing; decodes to the one instance.
	static <B, V> StreamCodec<B, V> unit(V instance) {
		return ofMember((value, buffer) -> {
		}, buffer -> instance);
	}

	static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
		return new StreamCodec<>() {
			@Override
			public V decode(B buffer) {
				return decoder.decode(buffer);
			}

			@Override
			public void encode(B buffer, V value) {
				encoder.encode(value, buffer);
			}
		};
	}

	// Fields in the given order, then the factory builds the value back.
	static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
			StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
			StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
			StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
			Function4<T1, T2, T3, T4, C> factory) {
		return ofMember((value, buffer) -> {
			codec1.encode(buffer, getter1.apply(value));
			codec2.encode(buffer, getter2.apply(value));
			codec3.encode(buffer, getter3.apply(value));
			codec4.encode(buffer, getter4.apply(value));
		}, buffer -> {
			T1 value1 = codec1.decode(buffer);
			T2 value2 = codec2.decode(buffer);
			T3 value3 = codec3.decode(buffer);
			T4 value4 = codec4.decode(buffer);
			return factory.apply(value1, value2, value3, value4);
		});
	}
}
