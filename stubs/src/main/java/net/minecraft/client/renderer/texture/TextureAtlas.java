// Stand-in of Minecraft 26.x's net.minecraft.client.renderer.texture.TextureAtlas (written from the mod's call sites; not the game's code).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
	public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
	private static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");
	private static final int WIDTH = 256;
	private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
	private final TextureAtlasSprite missingSprite;

	// Stand-in constructor: stitches the missing texture and the images (by sprite name) in rows of at least 256 texels.
	public TextureAtlas(Map<Identifier, NativeImage> images) {
		Map<Identifier, NativeImage> all = new LinkedHashMap<>();
		all.put(MISSING, missingImage());
		all.putAll(images);
		int width = WIDTH;
		for (NativeImage image : all.values()) {
			width = Math.max(width, image.getWidth());
		}
		Map<Identifier, int[]> places = new LinkedHashMap<>();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		// Sprites are laid left to right in insertion order, with a new row begun when one would
		// overflow, and no padding or mipmaps; the game's stitcher sorts sprites by size before
		// packing them.
		for (Map.Entry<Identifier, NativeImage> entry : all.entrySet()) {
			NativeImage image = entry.getValue();
			if (x + image.getWidth() > width) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			places.put(entry.getKey(), new int[] {x, y});
			x += image.getWidth();
			rowHeight = Math.max(rowHeight, image.getHeight());
		}
		int height = y + rowHeight;
		NativeImage atlas = new NativeImage(width, height, true);
		for (Map.Entry<Identifier, int[]> entry : places.entrySet()) {
			NativeImage image = all.get(entry.getKey());
			int left = entry.getValue()[0];
			int top = entry.getValue()[1];
			for (int row = 0; row < image.getHeight(); row++) {
				for (int column = 0; column < image.getWidth(); column++) {
					atlas.setPixel(left + column, top + row, image.getPixel(column, row));
				}
			}
			sprites.put(entry.getKey(), new TextureAtlasSprite(entry.getKey(), (float) left / width, (float) top / height,
					(float) (left + image.getWidth()) / width, (float) (top + image.getHeight()) / height));
		}
		missingSprite = sprites.get(MISSING);
		upload(atlas);
	}

	// The missing sprite for a name not in the atlas.
	public TextureAtlasSprite getSprite(Identifier name) {
		return sprites.getOrDefault(name, missingSprite);
	}

	public TextureAtlasSprite missingSprite() {
		return missingSprite;
	}

	// Stand-in: the game's missing texture, magenta and black squares.
	static NativeImage missingImage() {
		NativeImage image = new NativeImage(16, 16, false);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				image.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
			}
		}
		return image;
	}
}
