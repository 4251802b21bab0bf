// Stand-in of Minecraft 26.x's net.minecraft.client.resources.model.ModelManager (written from the mod's call sites; not the game's code).
package net.minecraft.client.resources.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

/**
 * Stitches the block atlas from one textures/block/<name>.png per registered block and reads no
 * block models, whereas the game's ModelManager loads models and atlases during a resource reload.
 */
public class ModelManager {
	private final TextureManager textureManager;
	private final ResourceManager resourceManager;
	private BlockStateModelSet blockStateModelSet;

	public ModelManager(TextureManager textureManager, ResourceManager resourceManager) {
		this.textureManager = textureManager;
		this.resourceManager = resourceManager;
	}

	// Built on first use, when every block is registered: the block atlas holds textures/block/<name>.png of each block that has one.
	public BlockStateModelSet getBlockStateModelSet() {
		if (blockStateModelSet == null) {
			Map<Identifier, NativeImage> images = new LinkedHashMap<>();
			for (Block block : BuiltInRegistries.BLOCK) {
				Identifier sprite = spriteName(BuiltInRegistries.BLOCK.getKey(block));
				Identifier file = Identifier.fromNamespaceAndPath(sprite.getNamespace(), "textures/" + sprite.getPath() + ".png");
				if (resourceManager.getResource(file).isPresent()) {
					images.put(sprite, TextureManager.readImage(resourceManager, file));
				}
			}
			TextureAtlas atlas = new TextureAtlas(images);
			textureManager.register(TextureAtlas.LOCATION_BLOCKS, atlas);
			blockStateModelSet = new BlockStateModelSet(atlas);
		}
		return blockStateModelSet;
	}

	static Identifier spriteName(Identifier block) {
		return Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath());
	}
}
