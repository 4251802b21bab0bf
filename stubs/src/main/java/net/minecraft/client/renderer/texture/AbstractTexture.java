// Stand-in of Minecraft 26.x's net.minecraft.client.renderer.texture.AbstractTexture (written from the mod's call sites; not the game's code).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
	protected GpuTextureView textureView;
	protected GpuSampler sampler;

	// Stand-in: uploads the image as this texture's content.
	protected void upload(NativeImage image) {
		textureView = new GpuTextureView(image);
		sampler = new GpuSampler();
	}

	// Null once closed.
	public GpuTextureView getTextureView() {
		return textureView;
	}

	public GpuSampler getSampler() {
		return sampler;
	}

	@Override
	public void close() {
		textureView = null;
		sampler = null;
	}
}
