// Stand-in of Minecraft 26.x's net.minecraft.server.level.ServerPlayer (written from the mod's call sites; not the game's code).
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayer extends Player {
	private final ServerStatsCounter stats = new ServerStatsCounter();
	// Stand-in: operator level given to this player's command sources (2 = cheats on).
	public int permissionLevel = 2;
	// Stand-in: the client's copy of the stats, which ServerStatsCounter.sendStats fills.
	public StatsCounter clientStats;

	// Stand-in constructor; the launcher may give the LocalPlayer the same Inventory.
	public ServerPlayer(ServerLevel level, UUID uuid, String name, Inventory inventory) {
		super(level, uuid, name, inventory);
	}

	@Override
	public ServerLevel level() {
		return (ServerLevel) super.level();
	}

	public ServerStatsCounter getStats() {
		return stats;
	}

	@Override
	public void awardStat(Stat<?> stat, int amount) {
		stats.increment(stat, amount);
	}

	public void sendSystemMessage(Component message) {
		System.out.println("[chat] " + message.getString());
	}

	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this, permissionLevel);
	}

	// Stand-in of the player's server tick: counts PLAY_TIME.
	public void tick() {
		awardStat(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
	}

	// Stand-in of a right-click on a block: the block's own use; if it passes, the held block item is placed against the face (ITEM_USED).
	public InteractionResult useItemOn(BlockHitResult hit) {
		ServerLevel level = level();
		InteractionResult result = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, this, hit);
		ItemStack stack = getItemInHand(InteractionHand.MAIN_HAND);
		if (result != InteractionResult.PASS || !(stack.getItem() instanceof BlockItem item)) {
			return result;
		}
		BlockPos target = hit.getBlockPos().relative(hit.getDirection());
		if (!level.getBlockState(target).isAir()) {
			return InteractionResult.FAIL;
		}
		level.setBlock(target, item.getBlock().defaultBlockState(), Block.UPDATE_ALL);
		awardStat(Stats.ITEM_USED.get(item), 1);
		if (!isCreative()) {
			stack.shrink(1);
		}
		return InteractionResult.SUCCESS;
	}

	// Stand-in of breaking a block: counts BLOCK_MINED; in survival the block's item is picked up at once.
	public boolean destroyBlock(BlockPos pos) {
		BlockState state = level().getBlockState(pos);
		if (state.isAir()) {
			return false;
		}
		level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		awardStat(Stats.BLOCK_MINED.get(state.getBlock()), 1);
		if (!isCreative()) {
			Item item = state.getBlock().asItem();
			if (item != Items.AIR) {
				pickUp(new ItemStack(item));
			}
		}
		return true;
	}

	// Stand-in of picking up an item: what fits goes into the inventory and counts ITEM_PICKED_UP; returns that count.
	public int pickUp(ItemStack stack) {
		Item item = stack.getItem();
		int before = stack.getCount();
		getInventory().add(stack);
		int taken = before - stack.getCount();
		if (taken > 0) {
			awardStat(Stats.ITEM_PICKED_UP.get(item), taken);
		}
		return taken;
	}
}
