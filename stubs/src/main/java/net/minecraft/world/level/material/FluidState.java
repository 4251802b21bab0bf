// Stand-in of Minecraft 26.x's net.minecraft.world.level.material.FluidState (written from the mod's call sites; not the game's code).
// The stand-in world has no fluids: EMPTY is the only state.
package net.minecraft.world.level.material;

public final class FluidState {
	public static final FluidState EMPTY = new FluidState();

	private FluidState() {
	}

	public boolean isEmpty() {
		return this == EMPTY;
	}
}
