// Stand-in of Minecraft 26.x's com.mojang.blaze3d.textures.GpuTextureView (written from the mod's call sites; not the game's code).
// The "GPU" copy of a texture: ARGB texels that change only on upload.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.platform.NativeImage;

public class GpuTextureView {
	private final int width;
	private final int height;
	private final int[] texels;

	// Stand-in constructor: an uploaded copy of the image.
	public GpuTextureView(NativeImage image) {
		width = image.getWidth();
		height = image.getHeight();
		texels = new int[width * height];
		write(image);
	}

	// Stand-in: uploads the image again (same size).
	public void write(NativeImage image) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				texels[y * width + x] = image.getPixel(x, y);
			}
		}
	}

	// Stand-in: the texel at normalised u, v (nearest, clamped to the edge).
	public int sample(float u, float v) {
		int x = Math.clamp((long) Math.floor(u * width), 0, width - 1);
		int y = Math.clamp((long) Math.floor(v * height), 0, height - 1);
		return texels[y * width + x];
	}
}
