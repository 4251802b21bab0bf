// Stand-in of Minecraft 26.x's net.minecraft.client.renderer.texture.TextureAtlasSprite (written from the mod's call sites; not the game's code).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
	private final Identifier name;
	private final float u0;
	private final float v0;
	private final float u1;
	private final float v1;

	// Stand-in constructor: the sprite's corners in the atlas, 0..1.
	public TextureAtlasSprite(Identifier name, float u0, float v0, float u1, float v1) {
		this.name = name;
		this.u0 = u0;
		this.v0 = v0;
		this.u1 = u1;
		this.v1 = v1;
	}

	public float getU0() {
		return u0;
	}

	public float getV0() {
		return v0;
	}

	public float getU1() {
		return u1;
	}

	public float getV1() {
		return v1;
	}

	@Override
	public String toString() {
		return "TextureAtlasSprite{" + name + "}";
	}
}
