// Stand-in of Minecraft 26.x's net.minecraft.client.renderer.texture.DynamicTexture (written from the mod's call sites; not the game's code).
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
	private final NativeImage pixels;

	// Uploaded at once; later changes to the pixels show after upload().
	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
		upload(pixels);
	}

	public NativeImage getPixels() {
		return pixels;
	}

	public void upload() {
		textureView.write(pixels);
	}

	@Override
	public void close() {
		pixels.close();
		super.close();
	}
}
