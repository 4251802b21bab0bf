// Stand-in of Minecraft 26.x's net.minecraft.client.gui.render.TextureSetup (written from the mod's call sites; not the game's code).
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {
	private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null);

	public static TextureSetup noTexture() {
		return NO_TEXTURE;
	}

	public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
		return new TextureSetup(texture, sampler);
	}
}
