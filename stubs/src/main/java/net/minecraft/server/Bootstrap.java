// Stand-in of Minecraft 26.x's net.minecraft.server.Bootstrap (written from the mod's call sites; not the game's code).
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;

public final class Bootstrap {
	private static boolean done;

	private Bootstrap() {
	}

	// Registers the vanilla blocks, items and entity types (Items loads Blocks). The launcher calls it first; registry lookups call it too.
	public static void bootStrap() {
		if (done) {
			return;
		}
		done = true;
		Items.AIR.getClass();
		EntityType.PLAYER.getClass();
	}
}
