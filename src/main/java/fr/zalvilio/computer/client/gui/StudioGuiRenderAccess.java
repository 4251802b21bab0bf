/*
 * Hands a GUI element render state straight to the GuiRenderState held inside a
 * GuiGraphicsExtractor. The private field is looked up once when the class loads. submit returns
 * false when that field is missing or cannot be read, so the caller can choose another way to
 * draw.
 */
package fr.zalvilio.computer.client.gui;

import java.lang.reflect.Field;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

final class StudioGuiRenderAccess {
    private static final Field GUI_RENDER_STATE_FIELD = guiRenderStateField();

    private StudioGuiRenderAccess() {
    }

    static boolean submit(GuiGraphicsExtractor graphics, GuiElementRenderState state) {
        if (GUI_RENDER_STATE_FIELD == null) {
            return false;
        }

        try {
            ((GuiRenderState) GUI_RENDER_STATE_FIELD.get(graphics)).addGuiElement(state);
            return true;
        } catch (IllegalAccessException | ClassCastException exception) {
            return false;
        }
    }

    // The render state field is not exposed, so it is read reflectively; null when unavailable.
    private static Field guiRenderStateField() {
        try {
            Field field = GuiGraphicsExtractor.class.getDeclaredField("guiRenderState");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException | SecurityException exception) {
            return null;
        }
    }
}
