// Stand-in of Minecraft 26.x's net.minecraft.commands.CommandSourceStack (written from the mod's call sites; not the game's code).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
	private final ServerPlayer player;
	private final int permissionLevel;

	// Stand-in constructor: player null means the server console.
	public CommandSourceStack(ServerPlayer player, int permissionLevel) {
		this.player = player;
		this.permissionLevel = permissionLevel;
	}

	public PermissionSet permissions() {
		return permission -> permissionLevel >= permission.level();
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) {
			throw new CommandSyntaxException("A player is required to run this command here");
		}
		return player;
	}

	public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
		send(message.get());
	}

	public void sendFailure(Component message) {
		send(Component.literal(message.getString()).withStyle(ChatFormatting.RED));
	}

	// A player sees it in chat; the console's output goes to standard error.
	private void send(Component message) {
		if (player != null) {
			player.sendSystemMessage(message);
		} else {
			System.err.println("[server] " + message.getString());
		}
	}
}
