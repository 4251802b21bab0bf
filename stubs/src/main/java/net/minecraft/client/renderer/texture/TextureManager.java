// Stand-in of Minecraft 26.x's net.minecraft.client.renderer.texture.TextureManager (written from the mod's call sites; not the game's code).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
	private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
	private final ResourceManager resourceManager;

	public TextureManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	// A texture replaced under the same id is closed.
	public void register(Identifier id, AbstractTexture texture) {
		AbstractTexture previous = byPath.put(id, texture);
		if (previous != null && previous != texture) {
			previous.close();
		}
	}

	public void release(Identifier id) {
		AbstractTexture texture = byPath.remove(id);
		if (texture != null) {
			texture.close();
		}
	}

	// An unknown id is loaded from the resources (the missing texture when there is no such image); the block atlas
	// is stitched by the ModelManager on first use.
	public AbstractTexture getTexture(Identifier id) {
		if (!byPath.containsKey(id) && id.equals(TextureAtlas.LOCATION_BLOCKS)) {
			Minecraft.getInstance().getModelManager().getBlockStateModelSet();
		}
		return byPath.computeIfAbsent(id, key -> new DynamicTexture(key::toString, readImage(resourceManager, key)));
	}

	// Stand-in: the image at that resource id, or the missing texture.
	public static NativeImage readImage(ResourceManager resources, Identifier id) {
		try (InputStream input = resources.getResource(id).orElseThrow(() -> new IOException("No texture " + id)).open()) {
			return NativeImage.read(input);
		} catch (IOException exception) {
			return TextureAtlas.missingImage();
		}
	}
}
