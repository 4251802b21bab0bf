// Stand-in of Minecraft 26.x's com.mojang.blaze3d.platform.NativeImage (written from the mod's call sites; not the game's code).
// Pixels are ARGB ints in memory; read() takes whatever ImageIO decodes (PNG, JPEG).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private final int[] pixels;

	/**
	 * useCalloc is ignored; pixels always start zeroed, while the game leaves them uncleared when
	 * it is false.
	 */
	public NativeImage(int width, int height, boolean useCalloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static NativeImage read(InputStream input) throws IOException {
		BufferedImage decoded = ImageIO.read(input);
		if (decoded == null) {
			throw new IOException("Unsupported image format");
		}
		NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
		decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
		return image;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixel(int x, int y) {
		check(x, y);
		return pixels[y * width + x];
	}

	public void setPixel(int x, int y, int argb) {
		check(x, y);
		pixels[y * width + x] = argb;
	}

	public void fillRect(int x, int y, int width, int height, int argb) {
		for (int row = y; row < y + height; row++) {
			for (int column = x; column < x + width; column++) {
				setPixel(column, row, argb);
			}
		}
	}

	private void check(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image: " + width + "x" + height);
		}
	}

	/**
	 * Empty here; the game's close frees the native pixel memory.
	 */
	@Override
	public void close() {
	}
}
