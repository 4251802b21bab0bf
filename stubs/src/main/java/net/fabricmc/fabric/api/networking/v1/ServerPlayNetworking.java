// Stand-in of Fabric API's ServerPlayNetworking (written from the mod's call sites; not Fabric's code).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.StandInConnection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
	private ServerPlayNetworking() {
	}

	// False (and the first receiver kept) if the type already has one.
	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		return StandInConnection.SERVER_RECEIVERS.putIfAbsent(type, handler) == null;
	}

	public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
		return StandInConnection.canSend(false, type);
	}

	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		StandInConnection.send(false, payload);
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public interface Context {
		MinecraftServer server();

		ServerPlayer player();
	}
}
