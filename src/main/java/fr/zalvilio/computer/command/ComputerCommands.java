/*
 * Adds a /computer command whose four routes, all limited to gamemaster permission, run
 * unlockAllBlocks. That method credits the calling player with one mined stat per non-air block
 * and one picked-up stat for its item, then pushes the stats to the client. register only
 * subscribes to the registration event; the tree is built when the event fires.
 */
package fr.zalvilio.computer.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ComputerCommands {
	private ComputerCommands() {
	}

	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
	}

	private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("computer")
				.then(Commands.literal("unlock_all_blocks")
						.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
						.executes(context -> unlockAllBlocks(context.getSource())))
				.then(Commands.literal("unlock_all")
						.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
						.executes(context -> unlockAllBlocks(context.getSource())))
				.then(Commands.literal("cheat")
						.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
						.then(Commands.literal("unlock_all")
								.executes(context -> unlockAllBlocks(context.getSource())))
						.then(Commands.literal("discover_all")
								.executes(context -> unlockAllBlocks(context.getSource())))));
	}

	private static int unlockAllBlocks(CommandSourceStack source) throws CommandSyntaxException {
		// A source that is not a player, such as the console, throws here, and Brigadier reports
		// the command as failed.
		ServerPlayer player = source.getPlayerOrException();
		int unlocked = 0;
		for (Block block : BuiltInRegistries.BLOCK) {
			if (block == Blocks.AIR || block.defaultBlockState().isAir()) {
				continue;
			}
			// awardStat adds to the current value, so each run raises the counts by one rather
			// than setting them.
			player.awardStat(Stats.BLOCK_MINED.get(block), 1);
			Item item = block.asItem();
			// Blocks whose item form is air still count toward the total but get only the mined
			// stat.
			if (item != Items.AIR) {
				player.awardStat(Stats.ITEM_PICKED_UP.get(item), 1);
			}
			unlocked++;
		}
		player.getStats().sendStats(player);
		int count = unlocked;
		source.sendSuccess(() -> Component.literal("Computer: " + count + " blocs debloques."), true);
		return unlocked;
	}
}
