// Stand-in of Minecraft 26.x's net.minecraft.world.level.block.state.BlockState (written from the mod's call sites; not the game's code).
// The stand-in's blocks have no properties, so each has exactly one state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
	private final Block block;

	// Stand-in: made once by each Block for its defaultBlockState().
	public BlockState(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public boolean isAir() {
		return behaviour().isAir;
	}

	public boolean canOcclude() {
		return behaviour().canOcclude;
	}

	public boolean isSolidRender() {
		return behaviour().canOcclude;
	}

	public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
		return behaviour().hasCollision;
	}

	public MapColor getMapColor(BlockGetter level, BlockPos pos) {
		return behaviour().mapColor;
	}

	public FluidState getFluidState() {
		return FluidState.EMPTY;
	}

	public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
		return behaviour().useWithoutItem(this, level, hit.getBlockPos(), player, hit);
	}

	// The block's properties live in BlockBehaviour, package-private.
	private BlockBehaviour behaviour() {
		return block;
	}

	@Override
	public String toString() {
		return block.toString();
	}
}
