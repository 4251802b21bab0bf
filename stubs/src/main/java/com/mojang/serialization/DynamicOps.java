// Stand-in of DataFixerUpper's com.mojang.serialization.DynamicOps (written from the mod's call sites; not Mojang's code).
// The stand-in codecs work on Gson trees; an ops only converts its format to and from them.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
	T fromJson(JsonElement json);

	JsonElement toJson(T value);
}
