// Stand-in of Minecraft 26.x's net.minecraft.world.level.block.state.BlockBehaviour (written from the mod's call sites; not the game's code).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
	final MapColor mapColor;
	final boolean hasCollision;
	final boolean canOcclude;
	final boolean isAir;

	protected BlockBehaviour(Properties properties) {
		mapColor = properties.mapColor;
		hasCollision = properties.hasCollision;
		canOcclude = properties.canOcclude;
		isAir = properties.isAir;
	}

	// Right-click with the block's own behaviour; PASS lets the held item act.
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	// A full, solid cube unless told otherwise.
	public static class Properties {
		private MapColor mapColor = MapColor.NONE;
		private boolean hasCollision = true;
		private boolean canOcclude = true;
		private boolean isAir;

		public static Properties of() {
			return new Properties();
		}

		// The stand-in names blocks through the registry, so the id changes nothing.
		public Properties setId(ResourceKey<Block> id) {
			return this;
		}

		public Properties mapColor(MapColor color) {
			mapColor = color;
			return this;
		}

		public Properties noCollision() {
			hasCollision = false;
			return this;
		}

		public Properties noOcclusion() {
			canOcclude = false;
			return this;
		}

		public Properties air() {
			isAir = true;
			hasCollision = false;
			canOcclude = false;
			return this;
		}
	}
}
