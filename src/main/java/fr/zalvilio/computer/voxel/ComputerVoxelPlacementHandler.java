/*
 * Handles a player's request to place a voxel project in the world, or to undo or redo an earlier
 * placement. A direct placement, allowed only in creative mode and after validation, sets each
 * cell's block at its transformed position and records the before and after states. Those changes
 * become one snapshot on the player's undo stack, and the player's redo stack is emptied. Undo
 * pops a snapshot, writes its before states in reverse and pushes it onto redo; redo pops it,
 * writes the after states and pushes it back onto undo. Both stacks are static maps keyed by
 * player UUID.
 */
package fr.zalvilio.computer.voxel;

import fr.zalvilio.computer.network.ComputerPlaceVoxelProjectPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ComputerVoxelPlacementHandler {
	/**
	 * Only the 8 most recent snapshots per player stay undoable; pushUndo drops the oldest from
	 * the tail.
	 */
	private static final int MAX_PLACEMENT_HISTORY = 8;
	private static final Map<UUID, Deque<PlacementSnapshot>> UNDO_HISTORY = new HashMap<>();
	private static final Map<UUID, Deque<PlacementSnapshot>> REDO_HISTORY = new HashMap<>();

	private ComputerVoxelPlacementHandler() {
	}

	public static void handle(ServerPlayer player, ComputerPlaceVoxelProjectPayload payload) {
		// Undo has no creative-mode check, unlike redo and direct placement.
		if (ComputerPlaceVoxelProjectPayload.MODE_UNDO.equals(payload.mode())) {
			undoPlacement(player);
			return;
		}
		if (ComputerPlaceVoxelProjectPayload.MODE_REDO.equals(payload.mode())) {
			// A redo sets the blocks again, so it is creative only, as a direct placement is.
			if (!player.isCreative()) {
				player.sendSystemMessage(Component.literal("Pose directe reservee au mode creatif.")
						.withStyle(ChatFormatting.RED));
				return;
			}
			redoPlacement(player);
			return;
		}

		if (!ComputerPlaceVoxelProjectPayload.MODE_CREATIVE_DIRECT.equals(payload.mode())) {
			player.sendSystemMessage(Component.literal("Mode de pose inconnu.").withStyle(ChatFormatting.RED));
			return;
		}

		if (!player.isCreative()) {
			player.sendSystemMessage(Component.literal("Pose directe reservee au mode creatif.")
					.withStyle(ChatFormatting.RED));
			return;
		}

		ComputerVoxelValidator.ValidationResult validation = ComputerVoxelValidator.validate(payload.project());
		if (!validation.valid()) {
			player.sendSystemMessage(Component.literal(validation.message()).withStyle(ChatFormatting.RED));
			return;
		}

		int placed = 0;
		List<BlockChange> changes = new ArrayList<>();
		// A cell is skipped when its id names no registered block or names air, when the player
		// may not interact at the target, or when the block state there already matches. Only real
		// writes are counted and recorded.
		for (ComputerVoxelPlacement.Cell cell : ComputerVoxelPlacement.orderedCells(payload.project())) {
			Optional<Block> block = block(cell.blockId());
			if (block.isEmpty() || block.get() == Blocks.AIR) {
				continue;
			}

			BlockPos worldPos = ComputerVoxelPlacement.transform(payload.project(), cell, payload.anchor(), payload.facing());
			if (!player.level().mayInteract(player, worldPos)) {
				continue;
			}
			BlockState before = player.level().getBlockState(worldPos);
			BlockState after = block.get().defaultBlockState();
			if (before.equals(after)) {
				continue;
			}

			player.level().setBlock(worldPos, after, Block.UPDATE_ALL);
			// Undo writes back the recorded before state, and redo writes the after state.
			changes.add(new BlockChange(worldPos.immutable(), before, after));
			placed++;
		}
		// A placement that changed nothing leaves both stacks untouched. Otherwise the redo stack
		// is emptied, so redo only replays snapshots undone since the last placement.
		if (!changes.isEmpty()) {
			pushUndo(player.getUUID(), new PlacementSnapshot(player.level(), List.copyOf(changes)));
			REDO_HISTORY.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>()).clear();
		}
		player.sendSystemMessage(Component.literal("Structure posee: " + placed + " blocs.")
				.withStyle(ChatFormatting.GREEN));
	}

	private static void undoPlacement(ServerPlayer player) {
		Deque<PlacementSnapshot> undo = UNDO_HISTORY.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
		PlacementSnapshot snapshot = undo.pollFirst();
		if (snapshot == null) {
			player.sendSystemMessage(Component.literal("Aucune construction a annuler.")
					.withStyle(ChatFormatting.YELLOW));
			return;
		}

		restore(snapshot, false);
		REDO_HISTORY.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>()).push(snapshot);
		player.sendSystemMessage(Component.literal("Construction annulee.").withStyle(ChatFormatting.YELLOW));
	}

	private static void redoPlacement(ServerPlayer player) {
		Deque<PlacementSnapshot> redo = REDO_HISTORY.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
		PlacementSnapshot snapshot = redo.pollFirst();
		if (snapshot == null) {
			player.sendSystemMessage(Component.literal("Aucune construction a retablir.")
					.withStyle(ChatFormatting.YELLOW));
			return;
		}

		restore(snapshot, true);
		pushUndo(player.getUUID(), snapshot);
		player.sendSystemMessage(Component.literal("Construction retablie.").withStyle(ChatFormatting.GREEN));
	}

	/**
	 * The blocks are set back in the level they were placed in, wherever the player is now.
	 */
	private static void restore(PlacementSnapshot snapshot, boolean after) {
		List<BlockChange> changes = snapshot.changes();
		if (after) {
			for (BlockChange change : changes) {
				snapshot.level().setBlock(change.pos(), change.after(), Block.UPDATE_ALL);
			}
			return;
		}

		// Undo walks the changes from last to first, the reverse of placement order.
		for (int index = changes.size() - 1; index >= 0; index--) {
			BlockChange change = changes.get(index);
			snapshot.level().setBlock(change.pos(), change.before(), Block.UPDATE_ALL);
		}
	}

	/**
	 * push adds at the head, so pollFirst in undo returns the newest snapshot and removeLast trims
	 * the oldest. With 9 entries after a push, one is removed.
	 */
	private static void pushUndo(UUID playerId, PlacementSnapshot snapshot) {
		Deque<PlacementSnapshot> undo = UNDO_HISTORY.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
		undo.push(snapshot);
		while (undo.size() > MAX_PLACEMENT_HISTORY) {
			undo.removeLast();
		}
	}

	/**
	 * Returns empty when the id doesn't parse as an identifier or names no registered block.
	 */
	private static Optional<Block> block(String blockId) {
		Identifier id = Identifier.tryParse(blockId == null ? "" : blockId);
		return id == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(id);
	}

	private record PlacementSnapshot(ServerLevel level, List<BlockChange> changes) {
	}

	private record BlockChange(BlockPos pos, BlockState before, BlockState after) {
	}
}
