/*
 * Keeps per-session player statistics on the client between server stat updates by combining a
 * baseline read from the vanilla StatsCounter with counters raised locally by tick, block-break
 * and use-block events. A session is keyed by player UUID and dimension; whenever that key
 * changes, ensureSession clears the live counters and history and captures new baselines, so a
 * dimension change starts a new session. The public accessors take the vanilla value and return
 * the larger of it and baseline plus live count, so shown figures never fall below what the server
 * reports. Snapshots of these combined values are appended to a history list at most every two
 * seconds, skipping repeats.
 */
package fr.zalvilio.computer.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class ComputerLiveStats {
	/**
	 * Measured in blocks, because it is compared with Vec3.distanceTo before conversion to
	 * centimetres.
	 */
	private static final double MAX_TRACKED_TICK_DISTANCE = 24.0D;
	private static final long HISTORY_SAMPLE_INTERVAL_MS = 2_000L;
	/**
	 * Starts equal to what sessionKey returns with no player or level, so ensureSession does
	 * nothing until a world is joined.
	 */
	private static String sessionKey = "";
	private static Vec3 lastPosition;
	private static long livePlayTimeTicks;
	private static long liveDistanceCm;
	private static long liveMinedBlocks;
	private static long livePlacedBlocks;
	private static long livePickedBlocks;
	/**
	 * A value of -1 means no baseline yet; the accessors adopt the first vanilla value they
	 * receive in that case.
	 */
	private static long baseCraftedItems = -1L;
	private static long baseMobKills = -1L;
	private static long basePlayTimeTicks = -1L;
	private static long baseDistanceCm = -1L;
	private static long baseMinedBlocks = -1L;
	private static long basePlacedBlocks = -1L;
	private static long basePickedBlocks = -1L;
	private static long lastHistorySampleMs = 0L;
	/**
	 * Stays an immutable empty map until a baseline is read; pickedBlockFamilies(Map) replaces it
	 * with a mutable copy.
	 */
	private static Map<String, Long> basePickedFamilies = Map.of();
	private static Map<String, Long> livePickedFamilies = new HashMap<>();
	/**
	 * null until a snapshot is taken; an empty map is a snapshot of an inventory with no block items.
	 */
	private static Map<String, Long> lastInventoryFamilies;
	/**
	 * Filled only from the tick and session paths; callers receive a copy through
	 * historySamples().
	 */
	private static final List<LiveSample> historySamples = new ArrayList<>();

	private ComputerLiveStats() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(ComputerLiveStats::tick);
		ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) -> {
			ensureSession(Minecraft.getInstance());
			if (!state.isAir()) {
				liveMinedBlocks++;
			}
		});
		UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
			// Filtering to the main hand keeps one click from counting twice when the callback
			// runs again for the off hand.
			if (!world.isClientSide() || hand != InteractionHand.MAIN_HAND) {
				return InteractionResult.PASS;
			}

			var minecraft = Minecraft.getInstance();
			if (player != minecraft.player) {
				return InteractionResult.PASS;
			}

			ItemStack stack = player.getItemInHand(hand);
			// The count is taken when the callback fires with a block item in hand; the placement
			// outcome is not consulted.
			if (!stack.isEmpty() && stack.getItem() instanceof BlockItem) {
				ensureSession(minecraft);
				livePlacedBlocks++;
			}
			return InteractionResult.PASS;
		});
	}

	private static void tick(Minecraft client) {
		// Clearing both means that after a rejoin the first tick only sets new reference points,
		// so no distance or pickups are counted across the gap.
		if (client.player == null || client.level == null) {
			lastPosition = null;
			lastInventoryFamilies = null;
			return;
		}

		ensureSession(client);
		livePlayTimeTicks++;

		Vec3 position = client.player.position();
		if (lastPosition != null) {
			double distance = position.distanceTo(lastPosition);
			// Larger jumps (teleports, respawns) are not counted as travelled distance
			if (distance > 0.0D && distance <= MAX_TRACKED_TICK_DISTANCE) {
				// Example: moving 0.2736 blocks in one tick adds Math.round(27.36) = 27 cm.
				liveDistanceCm += Math.round(distance * 100.0D);
			}
		}
		lastPosition = position;
		updateInventoryPickups(client.player);
		recordHistorySample(client, false);
	}

	private static void ensureSession(Minecraft client) {
		String key = sessionKey(client);
		if (key.equals(sessionKey)) {
			return;
		}

		sessionKey = key;
		lastPosition = null;
		livePlayTimeTicks = 0L;
		liveDistanceCm = 0L;
		liveMinedBlocks = 0L;
		livePlacedBlocks = 0L;
		livePickedBlocks = 0L;
		// Crafted items and kills are reset to -1 before being re-read, so a failed read leaves
		// them unset rather than holding the old session's values.
		baseCraftedItems = -1L;
		baseMobKills = -1L;
		lastHistorySampleMs = 0L;
		livePickedFamilies = new HashMap<>();
		lastInventoryFamilies = null;
		historySamples.clear();

		// Without stats, baselines stay at -1 and the public accessors fill them later from the
		// vanilla values passed in.
		StatsCounter stats = client.player == null ? null : client.player.getStats();
		if (stats == null) {
			basePlayTimeTicks = -1L;
			baseDistanceCm = -1L;
			baseMinedBlocks = -1L;
			basePlacedBlocks = -1L;
			basePickedBlocks = -1L;
			baseCraftedItems = -1L;
			baseMobKills = -1L;
			basePickedFamilies = Map.of();
		} else {
			basePlayTimeTicks = customStat(stats, Stats.PLAY_TIME);
			baseDistanceCm = distanceCentimeters(stats);
			baseMinedBlocks = minedBlocks(stats);
			basePlacedBlocks = usedBlockItems(stats);
			basePickedBlocks = pickedBlockItems(stats);
			baseCraftedItems = craftedItems(stats);
			baseMobKills = customStat(stats, Stats.MOB_KILLS);
			basePickedFamilies = pickedBlockFamilies(stats);
			// Forcing a sample makes the history start with the baseline state instead of waiting
			// for the two-second interval.
			recordHistorySample(client, true);
		}
	}

	private static String sessionKey(Minecraft client) {
		if (client.player == null || client.level == null) {
			return "";
		}
		// Example: a player in the overworld gives "<uuid>@minecraft:overworld", so switching
		// dimension changes the key.
		return client.player.getUUID() + "@" + client.level.dimension().identifier();
	}

	/**
	 * Example: previous snapshot {Bois:10}, current {Bois:14, Roche:3} adds 4 + 3 = 7 picked
	 * blocks; families whose count fell, from placing or dropping, subtract nothing.
	 */
	private static void updateInventoryPickups(LocalPlayer player) {
		Map<String, Long> current = inventoryBlockFamilies(player);
		// With no previous snapshot, this one only establishes the baseline.
		if (lastInventoryFamilies != null) {
			for (Map.Entry<String, Long> entry : current.entrySet()) {
				long previous = lastInventoryFamilies.getOrDefault(entry.getKey(), 0L);
				long delta = entry.getValue() - previous;
				if (delta > 0L) {
					livePickedBlocks += delta;
					livePickedFamilies.merge(entry.getKey(), delta, Long::sum);
				}
			}
		}
		lastInventoryFamilies = current;
	}

	/**
	 * Counts are summed per family across all slots, so moving a stack between slots produces no
	 * delta.
	 */
	private static Map<String, Long> inventoryBlockFamilies(LocalPlayer player) {
		Map<String, Long> counts = new LinkedHashMap<>();
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty() && stack.getItem() instanceof BlockItem blockItem) {
				counts.merge(blockFamily(blockItem.getBlock()), (long) stack.getCount(), Long::sum);
			}
		}
		return counts;
	}

	/**
	 * All five accessors follow this pattern; e.g. baseline 1000, live 50 and vanilla 1030 give
	 * 1050, and once vanilla reports 1100 the result is 1100.
	 */
	public static long playTimeTicks(long vanillaValue) {
		if (basePlayTimeTicks < 0L) {
			basePlayTimeTicks = vanillaValue;
		}
		return Math.max(vanillaValue, basePlayTimeTicks + livePlayTimeTicks);
	}

	public static long distanceCm(long vanillaValue) {
		if (baseDistanceCm < 0L) {
			baseDistanceCm = vanillaValue;
		}
		return Math.max(vanillaValue, baseDistanceCm + liveDistanceCm);
	}

	public static long minedBlocks(long vanillaValue) {
		if (baseMinedBlocks < 0L) {
			baseMinedBlocks = vanillaValue;
		}
		return Math.max(vanillaValue, baseMinedBlocks + liveMinedBlocks);
	}

	public static long placedBlocks(long vanillaValue) {
		if (basePlacedBlocks < 0L) {
			basePlacedBlocks = vanillaValue;
		}
		return Math.max(vanillaValue, basePlacedBlocks + livePlacedBlocks);
	}

	public static long pickedBlocks(long vanillaValue) {
		if (basePickedBlocks < 0L) {
			basePickedBlocks = vanillaValue;
		}
		return Math.max(vanillaValue, basePickedBlocks + livePickedBlocks);
	}

	public static Map<String, Long> pickedBlockFamilies(Map<String, Long> vanillaFamilies) {
		// The baseline is copied only once, from the first non-empty vanilla map, while it is
		// still empty.
		if (basePickedFamilies.isEmpty() && !vanillaFamilies.isEmpty()) {
			basePickedFamilies = new HashMap<>(vanillaFamilies);
		}

		Map<String, Long> merged = new LinkedHashMap<>(vanillaFamilies);
		for (Map.Entry<String, Long> entry : livePickedFamilies.entrySet()) {
			long base = basePickedFamilies.getOrDefault(entry.getKey(), 0L);
			long liveValue = base + entry.getValue();
			// Example: vanilla Bois 12, baseline Bois 10, live Bois 4 gives max(12, 14) = 14;
			// families with no live pickups keep their vanilla value.
			merged.merge(entry.getKey(), liveValue, Math::max);
		}
		return merged;
	}

	public static List<LiveSample> historySamples() {
		return List.copyOf(historySamples);
	}

	private static void recordHistorySample(Minecraft client, boolean force) {
		if (client.player == null) {
			return;
		}

		long now = System.currentTimeMillis();
		// The forced call from ensureSession bypasses the interval; otherwise at most one sample
		// per 2000 ms is taken.
		if (!force && now - lastHistorySampleMs < HISTORY_SAMPLE_INTERVAL_MS) {
			return;
		}

		StatsCounter stats = client.player.getStats();
		LiveSample sample = new LiveSample(
				playTimeTicks(customStat(stats, Stats.PLAY_TIME)),
				distanceCm(distanceCentimeters(stats)),
				sessionValue(baseMinedBlocks, liveMinedBlocks),
				Math.max(baseCraftedItems, craftedItems(stats)),
				sessionValue(basePickedBlocks, livePickedBlocks),
				Math.max(baseMobKills, customStat(stats, Stats.MOB_KILLS))
		);
		// LiveSample is a record, so equality compares all six values and an unchanged state is
		// not stored again; the timestamp still advances.
		if (historySamples.isEmpty() || !historySamples.getLast().equals(sample)) {
			historySamples.add(sample);
		}
		lastHistorySampleMs = now;
	}

	/**
	 * An unset baseline of -1 is treated as 0, e.g. (-1, 5) gives 5.
	 */
	private static long sessionValue(long base, long live) {
		long safeBase = base < 0L ? 0L : base;
		return Math.max(0L, safeBase + live);
	}

	private static long customStat(StatsCounter stats, Identifier id) {
		return stats.getValue(Stats.CUSTOM.get(id));
	}

	/**
	 * Sums every movement mode's centimetre counter into one travelled distance.
	 */
	private static long distanceCentimeters(StatsCounter stats) {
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

	private static long minedBlocks(StatsCounter stats) {
		long total = 0L;
		// Walks the whole block registry and sums each block's mined counter.
		for (Block block : BuiltInRegistries.BLOCK) {
			total += stats.getValue(Stats.BLOCK_MINED, block);
		}
		return total;
	}

	private static long pickedBlockItems(StatsCounter stats) {
		long total = 0L;
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof BlockItem) {
				total += stats.getValue(Stats.ITEM_PICKED_UP, item);
			}
		}
		return total;
	}

	private static long craftedItems(StatsCounter stats) {
		long total = 0L;
		for (Item item : BuiltInRegistries.ITEM) {
			total += stats.getValue(Stats.ITEM_CRAFTED, item);
		}
		return total;
	}

	private static long usedBlockItems(StatsCounter stats) {
		long total = 0L;
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof BlockItem) {
				total += stats.getValue(Stats.ITEM_USED, item);
			}
		}
		return total;
	}

	private static Map<String, Long> pickedBlockFamilies(StatsCounter stats) {
		Map<String, Long> counts = new LinkedHashMap<>();
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof BlockItem blockItem) {
				long count = stats.getValue(Stats.ITEM_PICKED_UP, item);
				if (count > 0L) {
					counts.merge(blockFamily(blockItem.getBlock()), count, Long::sum);
				}
			}
		}
		return counts;
	}

	/**
	 * Groups are tested in order and the first substring match wins, e.g. deepslate_iron_ore hits
	 * "ore" and becomes "Minerais" before "deepslate" is checked, stone_bricks becomes "Roche"
	 * rather than "Construits", and grass_block becomes "Sols" before the "grass" test for
	 * "Vegetal".
	 */
	private static String blockFamily(Block block) {
		Identifier id = BuiltInRegistries.BLOCK.getKey(block);
		String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);

		if (path.contains("ore") || path.contains("raw_") || path.contains("coal")
				|| path.contains("copper") || path.contains("iron") || path.contains("gold")
				|| path.contains("diamond") || path.contains("emerald") || path.contains("lapis")
				|| path.contains("redstone") || path.contains("quartz") || path.contains("ancient_debris")) {
			return "Minerais";
		}
		if (path.contains("log") || path.contains("wood") || path.contains("planks")
				|| path.contains("stem") || path.contains("hyphae") || path.contains("bamboo")) {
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
	 * One history point of the combined values; its record equality is what recordHistorySample
	 * uses to skip repeated samples.
	 */
	public record LiveSample(
			long playTimeTicks,
			long distanceCm,
			long minedBlocks,
			long craftedItems,
			long pickedBlocks,
			long mobKills
	) {
	}
}
