// Stand-in of Minecraft 26.x's net.minecraft.client.resources.model.Material (written from the mod's call sites; not the game's code).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

// A texture of an atlas, by sprite name.
public record Material(TextureAtlas atlas, Identifier texture) {
	public TextureAtlasSprite sprite() {
		return atlas.getSprite(texture);
	}
}
