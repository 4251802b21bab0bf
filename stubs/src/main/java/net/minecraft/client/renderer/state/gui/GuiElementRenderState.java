// Stand-in of Minecraft 26.x's net.minecraft.client.renderer.state.gui.GuiElementRenderState (written from the mod's call sites; not the game's code).
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenArea;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState extends ScreenArea {
	// Quads: 4 vertices each, corners in order around the edge, positions in screen space.
	void buildVertices(VertexConsumer vertices);

	RenderPipeline pipeline();

	TextureSetup textureSetup();

	// Null: not clipped.
	ScreenRectangle scissorArea();
}
