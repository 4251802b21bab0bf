// Stand-in of DataFixerUpper's com.mojang.serialization.MapCodec (written from the mod's call sites; not Mojang's code).
// Here it is one named field of a record codec, required or with a default.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public final class MapCodec<A> {
	private final String name;
	private final Codec<A> codec;
	private final A defaultValue;
	private final boolean optional;

	MapCodec(String name, Codec<A> codec, A defaultValue, boolean optional) {
		this.name = name;
		this.codec = codec;
		this.defaultValue = defaultValue;
		this.optional = optional;
	}

	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(this, getter);
	}

	// Stand-in: writes this field into a record's JSON object.
	public void encodeInto(JsonObject object, A value) {
		object.add(name, codec.encodeJson(value));
	}

	// Stand-in: reads this field from a record's JSON object (the default when an optional field is absent).
	public A decodeFrom(JsonObject object) {
		JsonElement json = object.get(name);
		if (json == null || json.isJsonNull()) {
			if (optional) {
				return defaultValue;
			}
			throw new JsonParseException("No key " + name + " in " + object);
		}
		return codec.decodeJson(json);
	}
}
