// Stand-in of DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder (written from the mod's call sites; not Mojang's code).
// A builder is one field (its MapCodec and getter); a finished builder holds the whole record's fields and constructor.
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.datafixers.util.Function9;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
	private final MapCodec<F> field;
	private final Function<O, F> getter;
	private final List<RecordCodecBuilder<O, ?>> fields;
	private final Function<Object[], O> constructor;

	/**
	 * Public here; in DataFixerUpper this constructor is private and builders come from
	 * MapCodec.forGetter or RecordCodecBuilder.of.
	 */
	public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
		this(field, getter, null, null);
	}

	private RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter, List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
		this.field = field;
		this.getter = getter;
		this.fields = fields;
		this.constructor = constructor;
	}

	public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
		RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
		return new Codec<>() {
			@Override
			public JsonElement encodeJson(O value) {
				JsonObject object = new JsonObject();
				record.fields.forEach(field -> field.encodeInto(object, value));
				return object;
			}

			@Override
			public O decodeJson(JsonElement json) {
				if (!json.isJsonObject()) {
					throw new JsonParseException("Not a map: " + json);
				}
				Object[] values = new Object[record.fields.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = record.fields.get(i).field.decodeFrom(json.getAsJsonObject());
				}
				return record.constructor.apply(values);
			}
		};
	}

	private void encodeInto(JsonObject object, O value) {
		field.encodeInto(object, getter.apply(value));
	}

	public static final class Instance<O> {
		private Instance() {
		}

		/**
		 * Only a nine-field group exists here; DataFixerUpper's Instance offers group for one to
		 * sixteen fields.
		 */
		public <F1, F2, F3, F4, F5, F6, F7, F8, F9> P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
				RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9) {
			return new P9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9));
		}
	}

	public record P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9>(List<RecordCodecBuilder<O, ?>> fields) {
		@SuppressWarnings("unchecked")
		public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, O> function) {
			return new RecordCodecBuilder<>(null, null, fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8]));
		}
	}
}
