// Stand-in of Minecraft 26.x's net.minecraft.server.packs.resources.Resource (written from the mod's call sites; not the game's code).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
	private final byte[] data;

	// Stand-in constructor: the resource's whole content.
	public Resource(byte[] data) {
		this.data = data;
	}

	public InputStream open() throws IOException {
		return new ByteArrayInputStream(data);
	}

	public BufferedReader openAsReader() throws IOException {
		return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
	}
}
