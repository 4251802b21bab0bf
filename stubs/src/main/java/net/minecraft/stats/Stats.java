// Stand-in of Minecraft 26.x's net.minecraft.stats.Stats (written from the mod's call sites; not the game's code).
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
	public static final StatType<Block> BLOCK_MINED = new StatType<>("mined");
	public static final StatType<Item> ITEM_CRAFTED = new StatType<>("crafted");
	public static final StatType<Item> ITEM_USED = new StatType<>("used");
	public static final StatType<Item> ITEM_BROKEN = new StatType<>("broken");
	public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("picked_up");
	public static final StatType<Item> ITEM_DROPPED = new StatType<>("dropped");
	public static final StatType<EntityType<?>> ENTITY_KILLED_BY = new StatType<>("killed_by");
	public static final StatType<Identifier> CUSTOM = new StatType<>("custom");
	public static final Identifier PLAY_TIME = custom("play_time");
	public static final Identifier MOB_KILLS = custom("mob_kills");
	public static final Identifier DEATHS = custom("deaths");
	public static final Identifier DAMAGE_TAKEN = custom("damage_taken");
	public static final Identifier JUMP = custom("jump");
	public static final Identifier WALK_ONE_CM = custom("walk_one_cm");
	public static final Identifier CROUCH_ONE_CM = custom("crouch_one_cm");
	public static final Identifier SPRINT_ONE_CM = custom("sprint_one_cm");
	public static final Identifier WALK_ON_WATER_ONE_CM = custom("walk_on_water_one_cm");
	public static final Identifier WALK_UNDER_WATER_ONE_CM = custom("walk_under_water_one_cm");
	public static final Identifier SWIM_ONE_CM = custom("swim_one_cm");
	public static final Identifier FLY_ONE_CM = custom("fly_one_cm");
	public static final Identifier AVIATE_ONE_CM = custom("aviate_one_cm");
	public static final Identifier BOAT_ONE_CM = custom("boat_one_cm");
	public static final Identifier MINECART_ONE_CM = custom("minecart_one_cm");
	public static final Identifier HORSE_ONE_CM = custom("horse_one_cm");

	private Stats() {
	}

	/**
	 * This stub only builds the identifier, so CUSTOM.get makes its Stat on first use; the game's
	 * version also registers the name in the custom-stat registry and creates its Stat with a
	 * formatter.
	 */
	private static Identifier custom(String name) {
		return Identifier.withDefaultNamespace(name);
	}
}
