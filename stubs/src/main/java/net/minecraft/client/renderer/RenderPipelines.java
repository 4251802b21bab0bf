// Stand-in of Minecraft 26.x's net.minecraft.client.renderer.RenderPipelines (written from the mod's call sites; not the game's code).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
	// Flat-coloured GUI quads.
	public static final RenderPipeline GUI = new RenderPipeline("minecraft:pipeline/gui");
	// GUI quads sampling their texture, tinted by the vertex colour.
	public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("minecraft:pipeline/gui_textured");

	private RenderPipelines() {
	}
}
