// Stand-in of Minecraft 26.x's net.minecraft.stats.StatsCounter (written from the mod's call sites; not the game's code).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
	private final Map<Stat<?>, Integer> stats = new HashMap<>();

	public int getValue(Stat<?> stat) {
		return stats.getOrDefault(stat, 0);
	}

	public <T> int getValue(StatType<T> type, T value) {
		return getValue(type.get(value));
	}

	// Stand-in (the game's takes the player too).
	public void setValue(Stat<?> stat, int value) {
		stats.put(stat, value);
	}

	// Stand-in (the game's takes the player too).
	public void increment(Stat<?> stat, int amount) {
		setValue(stat, getValue(stat) + amount);
	}

	// Stand-in: makes this counter an exact copy of another.
	public void copyFrom(StatsCounter other) {
		stats.clear();
		stats.putAll(other.stats);
	}
}
