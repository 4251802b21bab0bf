// Stand-in of Minecraft 26.x's net.minecraft.server.MinecraftServer (written from the mod's call sites; not the game's code).
// The integrated server: one overworld, its players, the command dispatcher and a task queue run by the launcher.
package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer {
	private final Deque<Runnable> tasks = new ArrayDeque<>();
	private final ServerLevel overworld = new ServerLevel();
	private final Commands commands = new Commands();

	public void execute(Runnable task) {
		tasks.add(task);
	}

	// Stand-in: runs every queued task, also those queued meanwhile; true if any ran.
	public boolean runPendingTasks() {
		boolean ran = false;
		for (Runnable task; (task = tasks.poll()) != null; ran = true) {
			task.run();
		}
		return ran;
	}

	// Stand-in: one game tick: queued tasks, then each player's tick.
	public void tickServer() {
		runPendingTasks();
		overworld.players().forEach(ServerPlayer::tick);
	}

	public ServerLevel overworld() {
		return overworld;
	}

	public Commands getCommands() {
		return commands;
	}

	// Stand-in: runs a command line given without "/"; a syntax error is sent to the source as a failure (0 returned).
	public int runCommand(String command, CommandSourceStack source) {
		try {
			return commands.getDispatcher().execute(command, source);
		} catch (CommandSyntaxException exception) {
			source.sendFailure(Component.literal(exception.getMessage()));
			return 0;
		}
	}
}
