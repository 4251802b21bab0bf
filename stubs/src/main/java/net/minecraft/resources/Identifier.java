// Stand-in of Minecraft 26.x's net.minecraft.resources.Identifier (written from the mod's call sites; not the game's code).
package net.minecraft.resources;

public final class Identifier {
	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		if (!valid(namespace, false) || !valid(path, true)) {
			// Throws IllegalArgumentException here, whereas the game's Identifier throws its own
			// identifier exception type.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
		}
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) {
		return fromNamespaceAndPath("minecraft", path);
	}

	// "namespace:path", or "path" in minecraft; null when a character is not allowed.
	public static Identifier tryParse(String text) {
		int split = text.indexOf(':');
		String namespace = split > 0 ? text.substring(0, split) : "minecraft";
		String path = text.substring(split + 1);
		return valid(namespace, false) && valid(path, true) ? new Identifier(namespace, path) : null;
	}

	private static boolean valid(String text, boolean path) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) {
				return false;
			}
		}
		return true;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
