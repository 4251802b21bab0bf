// Stand-in of Minecraft 26.x's net.minecraft.stats.StatType (written from the mod's call sites; not the game's code).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
	private final String name;
	private final Map<T, Stat<T>> stats = new HashMap<>();

	StatType(String name) {
		this.name = name;
	}

	// One Stat per value, made on first use.
	public Stat<T> get(T value) {
		return stats.computeIfAbsent(value, key -> new Stat<>(this, key));
	}

	@Override
	public String toString() {
		return name;
	}
}
