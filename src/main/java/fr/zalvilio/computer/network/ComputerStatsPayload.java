/*
 * Builds a snapshot of one server player's statistics to send as a single payload. from reads the
 * ServerStatsCounter, sums per-block, per-item and per-entity stats over whole registries, and
 * adds health and experience from the player. The seven family fields split the picked-up block
 * items by a grouping based on registry names. write and read encode the 25 fields as
 * variable-length numbers in one fixed order that both have to keep.
 */
package fr.zalvilio.computer.network;

import fr.zalvilio.computer.ComputerMod;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Component order is the canonical constructor order, which from and read fill by position.
 */
public record ComputerStatsPayload(
		long playTimeTicks,
		long distanceCm,
		long minedBlocks,
		long craftedItems,
		long pickedBlocks,
		long usedItems,
		long droppedItems,
		long brokenItems,
		long placedBlocks,
		long mobKills,
		long killedByMobs,
		long deaths,
		long damageTaken,
		long jumps,
		int health,
		int maxHealth,
		int xpLevel,
		int totalExperience,
		long familyMinerais,
		long familyBois,
		long familyRoche,
		long familySols,
		long familyVegetal,
		long familyConstruits,
		long familyAutres
) implements CustomPacketPayload {
	public static final Type<ComputerStatsPayload> TYPE = new Type<>(ComputerMod.id("stats_snapshot"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ComputerStatsPayload> STREAM_CODEC = StreamCodec.ofMember(
			ComputerStatsPayload::write,
			ComputerStatsPayload::read
	);

	/**
	 * Walks the item registry seven times and the block and entity registries once each, so its
	 * cost grows with registry size. placedBlocks is filled from ITEM_USED summed over block
	 * items.
	 */
	public static ComputerStatsPayload from(ServerPlayer player) {
		ServerStatsCounter stats = player.getStats();
		FamilyCounts families = pickedBlockFamilies(stats);
		// Health is rounded to an int. Max health is kept at least 1, so 0.4 rounds to 0 and is
		// sent as 1.
		return new ComputerStatsPayload(
				customStat(stats, Stats.PLAY_TIME),
				distanceCentimeters(stats),
				minedBlocks(stats),
				craftedItems(stats),
				pickedBlockItems(stats),
				usedItems(stats),
				droppedItems(stats),
				brokenItems(stats),
				usedBlockItems(stats),
				customStat(stats, Stats.MOB_KILLS),
				killedByMobs(stats),
				customStat(stats, Stats.DEATHS),
				customStat(stats, Stats.DAMAGE_TAKEN),
				customStat(stats, Stats.JUMP),
				Math.round(player.getHealth()),
				Math.max(1, Math.round(player.getMaxHealth())),
				player.experienceLevel,
				player.totalExperience,
				families.minerais,
				families.bois,
				families.roche,
				families.sols,
				families.vegetal,
				families.construits,
				families.autres
		);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Reads 14 var-longs, then 4 var-ints, then 7 var-longs, mirroring write; changing one side
	 * alone shifts every later field.
	 */
	private static ComputerStatsPayload read(RegistryFriendlyByteBuf buf) {
		return new ComputerStatsPayload(
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarInt(),
				buf.readVarInt(),
				buf.readVarInt(),
				buf.readVarInt(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong(),
				buf.readVarLong()
		);
	}

	/**
	 * Small non-negative values take one or two bytes; negative values still round-trip but take
	 * the longest encoding.
	 */
	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarLong(playTimeTicks);
		buf.writeVarLong(distanceCm);
		buf.writeVarLong(minedBlocks);
		buf.writeVarLong(craftedItems);
		buf.writeVarLong(pickedBlocks);
		buf.writeVarLong(usedItems);
		buf.writeVarLong(droppedItems);
		buf.writeVarLong(brokenItems);
		buf.writeVarLong(placedBlocks);
		buf.writeVarLong(mobKills);
		buf.writeVarLong(killedByMobs);
		buf.writeVarLong(deaths);
		buf.writeVarLong(damageTaken);
		buf.writeVarLong(jumps);
		buf.writeVarInt(health);
		buf.writeVarInt(maxHealth);
		buf.writeVarInt(xpLevel);
		buf.writeVarInt(totalExperience);
		buf.writeVarLong(familyMinerais);
		buf.writeVarLong(familyBois);
		buf.writeVarLong(familyRoche);
		buf.writeVarLong(familySols);
		buf.writeVarLong(familyVegetal);
		buf.writeVarLong(familyConstruits);
		buf.writeVarLong(familyAutres);
	}

	/**
	 * A stat that was never recorded reads as 0.
	 */
	private static long customStat(ServerStatsCounter stats, Identifier stat) {
		return stats.getValue(Stats.CUSTOM.get(stat));
	}

	/**
	 * Adds eleven per-mode distance counters, each in centimetres and each already a long, so the
	 * sum is taken in long arithmetic.
	 */
	private static long distanceCentimeters(ServerStatsCounter stats) {
		return customStat(stats, Stats.WALK_ONE_CM)
				+ customStat(stats, Stats.CROUCH_ONE_CM)
				+ customStat(stats, Stats.SPRINT_ONE_CM)
				+ customStat(stats, Stats.WALK_ON_WATER_ONE_CM)
				+ customStat(stats, Stats.WALK_UNDER_WATER_ONE_CM)
				+ customStat(stats, Stats.SWIM_ONE_CM)
				+ customStat(stats, Stats.FLY_ONE_CM)
				+ customStat(stats, Stats.AVIATE_ONE_CM)
				+ customStat(stats, Stats.BOAT_ONE_CM)
				+ customStat(stats, Stats.MINECART_ONE_CM)
				+ customStat(stats, Stats.HORSE_ONE_CM);
	}

	/**
	 * Each per-block value is an int; adding into a long keeps the registry-wide total from
	 * overflowing.
	 */
	private static long minedBlocks(ServerStatsCounter stats) {
		long total = 0L;
		for (Block block : BuiltInRegistries.BLOCK) {
			total += stats.getValue(Stats.BLOCK_MINED, block);
		}
		return total;
	}

	private static long craftedItems(ServerStatsCounter stats) {
		long total = 0L;
		for (Item item : BuiltInRegistries.ITEM) {
			total += stats.getValue(Stats.ITEM_CRAFTED, item);
		}
		return total;
	}

	/**
	 * Only BlockItem entries count, so picked-up items that place no block are left out.
	 */
	private static long pickedBlockItems(ServerStatsCounter stats) {
		long total = 0L;
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof BlockItem) {
				total += stats.getValue(Stats.ITEM_PICKED_UP, item);
			}
		}
		return total;
	}

	private static long usedItems(ServerStatsCounter stats) {
		long total = 0L;
		for (Item item : BuiltInRegistries.ITEM) {
			total += stats.getValue(Stats.ITEM_USED, item);
		}
		return total;
	}

	private static long droppedItems(ServerStatsCounter stats) {
		long total = 0L;
		for (Item item : BuiltInRegistries.ITEM) {
			total += stats.getValue(Stats.ITEM_DROPPED, item);
		}
		return total;
	}

	private static long brokenItems(ServerStatsCounter stats) {
		long total = 0L;
		for (Item item : BuiltInRegistries.ITEM) {
			total += stats.getValue(Stats.ITEM_BROKEN, item);
		}
		return total;
	}

	private static long usedBlockItems(ServerStatsCounter stats) {
		long total = 0L;
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof BlockItem) {
				total += stats.getValue(Stats.ITEM_USED, item);
			}
		}
		return total;
	}

	/**
	 * Sums, over every entity type, how many times that type killed the player.
	 */
	private static long killedByMobs(ServerStatsCounter stats) {
		long total = 0L;
		for (EntityType<?> entityType : BuiltInRegistries.ENTITY_TYPE) {
			total += stats.getValue(Stats.ENTITY_KILLED_BY, entityType);
		}
		return total;
	}

	private static FamilyCounts pickedBlockFamilies(ServerStatsCounter stats) {
		FamilyCounts counts = new FamilyCounts();
		for (Item item : BuiltInRegistries.ITEM) {
			if (!(item instanceof BlockItem blockItem)) {
				continue;
			}
			long count = stats.getValue(Stats.ITEM_PICKED_UP, item);
			// Zero counts are skipped before the string grouping, since adding zero would change
			// nothing.
			if (count <= 0) {
				continue;
			}
			counts.add(blockFamily(blockItem.getBlock()), count);
		}
		return counts;
	}

	/**
	 * Groups are tested in order and the first substring match wins: "stone_bricks" hits "stone"
	 * and lands in Roche before "brick" is checked, "grass_block" lands in Sols ahead of "grass"
	 * under Vegetal, and "iron_door" lands in Minerais. A null key gives an empty path, which
	 * matches nothing and ends in Autres.
	 */
	private static String blockFamily(Block block) {
		Identifier id = BuiltInRegistries.BLOCK.getKey(block);
		String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
		if (path.contains("ore") || path.contains("raw_") || path.contains("coal") || path.contains("copper")
				|| path.contains("iron") || path.contains("gold") || path.contains("diamond")
				|| path.contains("emerald") || path.contains("lapis") || path.contains("redstone")
				|| path.contains("quartz") || path.contains("ancient_debris")) {
			return "Minerais";
		}
		if (path.contains("log") || path.contains("wood") || path.contains("planks") || path.contains("stem")
				|| path.contains("hyphae") || path.contains("bamboo")) {
			return "Bois";
		}
		if (path.contains("stone") || path.contains("deepslate") || path.contains("granite")
				|| path.contains("andesite") || path.contains("diorite") || path.contains("tuff")
				|| path.contains("basalt") || path.contains("blackstone") || path.contains("netherrack")) {
			return "Roche";
		}
		if (path.contains("dirt") || path.contains("grass_block") || path.contains("sand")
				|| path.contains("gravel") || path.contains("clay") || path.contains("mud")
				|| path.contains("soul")) {
			return "Sols";
		}
		if (path.contains("leaves") || path.contains("sapling") || path.contains("flower")
				|| path.contains("moss") || path.contains("grass") || path.contains("vine")
				|| path.contains("roots") || path.contains("crop")) {
			return "Vegetal";
		}
		if (path.contains("glass") || path.contains("wool") || path.contains("concrete")
				|| path.contains("terracotta") || path.contains("brick")) {
			return "Construits";
		}
		return "Autres";
	}

	/**
	 * Mutable accumulator for one pickedBlockFamilies call; from copies its fields into the
	 * payload.
	 */
	private static final class FamilyCounts {
		private long minerais;
		private long bois;
		private long roche;
		private long sols;
		private long vegetal;
		private long construits;
		private long autres;

		/**
		 * The case labels have to match the strings blockFamily returns; any other string,
		 * including a misspelled label, falls into autres.
		 */
		private void add(String family, long amount) {
			switch (family) {
				case "Minerais" -> minerais += amount;
				case "Bois" -> bois += amount;
				case "Roche" -> roche += amount;
				case "Sols" -> sols += amount;
				case "Vegetal" -> vegetal += amount;
				case "Construits" -> construits += amount;
				default -> autres += amount;
			}
		}
	}
}
