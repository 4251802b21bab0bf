// Stand-in of Minecraft 26.x's block-state model set reached through ModelManager.getBlockStateModelSet() (written from the mod's call sites; not the game's code).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
	private final TextureAtlas atlas;

	public BlockStateModelSet(TextureAtlas atlas) {
		this.atlas = atlas;
	}

	// The block's texture <namespace>:block/<name> in the block atlas.
	public Material getParticleMaterial(BlockState state) {
		return new Material(atlas, ModelManager.spriteName(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
	}
}
