// Stand-in plumbing (not part of Fabric API): the single in-process play connection between the integrated
// server's player and the client. Packets are encoded with their direction's registered StreamCodec into a
// RegistryFriendlyByteBuf, queued, and decoded again on delivery. The launcher calls connect, deliverPending, disconnect.
package net.fabricmc.fabric.impl.networking;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Carries both directions through one shared queue, so receivers run only inside deliverPending
 * and in send order, not on arrival as over a real connection; every server-side context reports
 * the one player given to connect, and clientbound sends while disconnected are dropped silently.
 * A type with no receiver is still decoded, then discarded.
 */
public final class StandInConnection {
	public static final Map<CustomPacketPayload.Type<?>, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS = new HashMap<>();
	public static final Map<CustomPacketPayload.Type<?>, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new HashMap<>();
	private static final Deque<Packet> PENDING = new ArrayDeque<>();
	private static MinecraftServer server;
	private static ServerPlayer player;
	private static Minecraft client;

	private StandInConnection() {
	}

	public static void connect(MinecraftServer server, ServerPlayer player, Minecraft client) {
		StandInConnection.server = server;
		StandInConnection.player = player;
		StandInConnection.client = client;
	}

	// Drops the connection and every packet still queued.
	public static void disconnect() {
		server = null;
		player = null;
		client = null;
		PENDING.clear();
	}

	public static boolean canSend(boolean toServer, CustomPacketPayload.Type<?> type) {
		return server != null && registry(toServer).codec(type) != null && (toServer ? SERVER_RECEIVERS : CLIENT_RECEIVERS).containsKey(type);
	}

	public static void send(boolean toServer, CustomPacketPayload payload) {
		StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = registry(toServer).codec(payload.type());
		if (codec == null) {
			throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered " + (toServer ? "serverbound" : "clientbound"));
		}
		if (server == null) {
			if (toServer) {
				throw new IllegalStateException("Cannot send packets when not in game");
			}
			return;
		}
		RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
		codec.encode(buf, payload);
		PENDING.add(new Packet(toServer, payload.type(), buf));
	}

	// Delivers every queued packet (also those queued meanwhile) to its receiver; true if any was delivered.
	@SuppressWarnings("unchecked")
	public static boolean deliverPending() {
		boolean delivered = false;
		for (Packet packet; (packet = PENDING.poll()) != null; delivered = true) {
			CustomPacketPayload payload = registry(packet.toServer).codec(packet.type).decode(packet.buf);
			if (packet.toServer) {
				var receiver = (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) SERVER_RECEIVERS.get(packet.type);
				if (receiver != null) {
					receiver.receive(payload, new ServerContext(server, player));
				}
			} else {
				var receiver = (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) CLIENT_RECEIVERS.get(packet.type);
				if (receiver != null) {
					Minecraft target = client;
					receiver.receive(payload, () -> target);
				}
			}
		}
		return delivered;
	}

	private static PayloadTypeRegistry<RegistryFriendlyByteBuf> registry(boolean toServer) {
		return toServer ? PayloadTypeRegistry.serverboundPlay() : PayloadTypeRegistry.clientboundPlay();
	}

	private record Packet(boolean toServer, CustomPacketPayload.Type<?> type, RegistryFriendlyByteBuf buf) {
	}

	private record ServerContext(MinecraftServer server, ServerPlayer player) implements ServerPlayNetworking.Context {
	}
}
