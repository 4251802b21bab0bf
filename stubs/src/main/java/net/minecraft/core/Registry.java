// Stand-in of Minecraft 26.x's net.minecraft.core.Registry (written from the mod's call sites; not the game's code).
// A class here, not an interface: entries in registration order, looked up both ways.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;

public class Registry<T> implements Iterable<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> byValue = new IdentityHashMap<>();

	public Registry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	public static <T> T register(Registry<? super T> registry, ResourceKey<T> key, T value) {
		registry.add(key.identifier(), value);
		return value;
	}

	private void add(Identifier id, T value) {
		if (byId.containsKey(id)) {
			throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
		}
		byId.put(id, value);
		byValue.put(value, id);
	}

	// Lookups first fill the built-in registries, as the game does at start.
	public Identifier getKey(T value) {
		Bootstrap.bootStrap();
		return byValue.get(value);
	}

	public Optional<T> getOptional(Identifier id) {
		Bootstrap.bootStrap();
		return Optional.ofNullable(byId.get(id));
	}

	@Override
	public Iterator<T> iterator() {
		Bootstrap.bootStrap();
		return Collections.unmodifiableCollection(byId.values()).iterator();
	}
}
