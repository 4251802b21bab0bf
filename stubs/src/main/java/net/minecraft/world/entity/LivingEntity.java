// Stand-in of Minecraft 26.x's net.minecraft.world.entity.LivingEntity (written from the mod's call sites; not the game's code).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
	private float health = 20.0F;

	protected LivingEntity(Level level, UUID uuid) {
		super(level, uuid);
	}

	public float getHealth() {
		return health;
	}

	public float getMaxHealth() {
		return 20.0F;
	}
}
