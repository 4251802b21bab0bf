// Stand-in of DataFixerUpper's com.mojang.serialization.Codec (written from the mod's call sites; not Mojang's code).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
	Codec<String> STRING = of(JsonPrimitive::new, json -> primitive(json, false, "string").getAsString());
	Codec<Integer> INT = of(JsonPrimitive::new, json -> primitive(json, true, "number").getAsInt());
	Codec<Long> LONG = of(JsonPrimitive::new, json -> primitive(json, true, "number").getAsLong());

	// Stand-in core: encode to / decode from a Gson tree; decoding throws JsonParseException on bad input.
	JsonElement encodeJson(A value);

	A decodeJson(JsonElement json);

	/**
	 * Always succeeds here, with any encoding failure thrown, whereas DataFixerUpper reports
	 * encoding failures as an error result.
	 */
	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
		return DataResult.success(ops.fromJson(encodeJson(input)));
	}

	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		try {
			return DataResult.success(decodeJson(ops.toJson(input)));
		} catch (JsonParseException e) {
			return DataResult.error(e.getMessage());
		}
	}

	default MapCodec<A> fieldOf(String name) {
		return new MapCodec<>(name, this, null, false);
	}

	default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
		return new MapCodec<>(name, this, defaultValue, true);
	}

	default Codec<List<A>> listOf() {
		return of(list -> {
			JsonArray array = new JsonArray();
			list.forEach(element -> array.add(encodeJson(element)));
			return array;
		}, json -> {
			if (!json.isJsonArray()) {
				throw new JsonParseException("Not a list: " + json);
			}
			List<A> list = new ArrayList<>();
			json.getAsJsonArray().forEach(element -> list.add(decodeJson(element)));
			return List.copyOf(list);
		});
	}

	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
		return of(map -> {
			JsonObject object = new JsonObject();
			map.forEach((key, value) -> object.add(keyCodec.encodeJson(key).getAsString(), valueCodec.encodeJson(value)));
			return object;
		}, json -> {
			if (!json.isJsonObject()) {
				throw new JsonParseException("Not a map: " + json);
			}
			Map<K, V> map = new LinkedHashMap<>();
			json.getAsJsonObject().entrySet().forEach(entry -> map.put(keyCodec.decodeJson(new JsonPrimitive(entry.getKey())), valueCodec.decodeJson(entry.getValue())));
			return Collections.unmodifiableMap(map);
		});
	}

	private static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
		return new Codec<>() {
			@Override
			public JsonElement encodeJson(A value) {
				return encoder.apply(value);
			}

			@Override
			public A decodeJson(JsonElement json) {
				return decoder.apply(json);
			}
		};
	}

	private static JsonPrimitive primitive(JsonElement json, boolean number, String what) {
		if (!json.isJsonPrimitive() || (number ? !json.getAsJsonPrimitive().isNumber() : !json.getAsJsonPrimitive().isString())) {
			throw new JsonParseException("Not a " + what + ": " + json);
		}
		return json.getAsJsonPrimitive();
	}
}
