// Stand-in of Minecraft 26.x's net.minecraft.world.entity.player.Player (written from the mod's call sites; not the game's code).
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	private final String name;
	private final Inventory inventory;
	private boolean creative;
	public int experienceLevel;
	public int totalExperience;

	// Stand-in constructor: the server and client players of one person may share one Inventory.
	protected Player(Level level, UUID uuid, String name, Inventory inventory) {
		super(level, uuid);
		this.name = name;
		this.inventory = inventory;
	}

	public Component getName() {
		return Component.literal(name);
	}

	public Inventory getInventory() {
		return inventory;
	}

	// The stand-in has no off-hand slot.
	public ItemStack getItemInHand(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : ItemStack.EMPTY;
	}

	public boolean isCreative() {
		return creative;
	}

	// Stand-in: game mode creative (true) or survival (false).
	public void setCreative(boolean creative) {
		this.creative = creative;
	}

	// Counted by ServerPlayer only.
	public void awardStat(Stat<?> stat, int amount) {
	}

	// Walked distance of one move, in centimetres (WALK_ONE_CM).
	public void checkMovementStatistics(double dx, double dy, double dz) {
		int centimetres = (int) Math.round(Math.sqrt(dx * dx + dz * dz) * 100.0);
		if (centimetres > 0) {
			awardStat(Stats.CUSTOM.get(Stats.WALK_ONE_CM), centimetres);
		}
	}
}
