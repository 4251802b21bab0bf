// Stand-in of Minecraft 26.x's net.minecraft.client.renderer.state.gui.GuiRenderState (written from the mod's call sites; not the game's code).
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
	private final List<GuiElementRenderState> elements = new ArrayList<>();

	public void addGuiElement(GuiElementRenderState element) {
		elements.add(element);
	}

	// Stand-in: the elements added so far, in order (GuiGraphicsExtractor paints them).
	public List<GuiElementRenderState> elements() {
		return elements;
	}
}
