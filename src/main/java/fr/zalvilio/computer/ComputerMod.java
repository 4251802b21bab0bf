/*
 * Server-side entry point that registers blocks and commands, declares the four custom packet
 * types with their codecs, and connects the two client-to-server packets to handlers. Each
 * received packet is handed to the server thread with execute before it touches the player, so
 * handler code runs on the game thread rather than the networking thread. A stats request is
 * answered with a stats payload built from the requesting player, but only if that client has
 * declared it can receive that type.
 */
package fr.zalvilio.computer;

import fr.zalvilio.computer.command.ComputerCommands;
import fr.zalvilio.computer.network.ComputerOpenPayload;
import fr.zalvilio.computer.network.ComputerPlaceVoxelProjectPayload;
import fr.zalvilio.computer.network.ComputerStatsPayload;
import fr.zalvilio.computer.network.ComputerStatsRequestPayload;
import fr.zalvilio.computer.registry.ComputerBlocks;
import fr.zalvilio.computer.voxel.ComputerVoxelPlacementHandler;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ComputerMod implements ModInitializer {
	public static final String MOD_ID = "computer";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		ComputerBlocks.initialize();
		ComputerCommands.register();

		// Each type must be registered with its codec in the matching direction before any
		// receiver or send uses it, which is why these calls come before the receivers below.
		PayloadTypeRegistry.clientboundPlay().register(ComputerOpenPayload.TYPE, ComputerOpenPayload.STREAM_CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ComputerStatsPayload.TYPE, ComputerStatsPayload.STREAM_CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ComputerStatsRequestPayload.TYPE, ComputerStatsRequestPayload.STREAM_CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ComputerPlaceVoxelProjectPayload.TYPE, ComputerPlaceVoxelProjectPayload.STREAM_CODEC);
		ServerPlayNetworking.registerGlobalReceiver(ComputerStatsRequestPayload.TYPE, (payload, context) -> {
			context.server().execute(() -> {
				// If the client never registered a receiver for the stats payload, the request is
				// silently dropped instead of sending an unknown packet.
				if (ServerPlayNetworking.canSend(context.player(), ComputerStatsPayload.TYPE)) {
					ServerPlayNetworking.send(context.player(), ComputerStatsPayload.from(context.player()));
				}
			});
		});
		ServerPlayNetworking.registerGlobalReceiver(ComputerPlaceVoxelProjectPayload.TYPE, (payload, context) -> context.server().execute(() -> ComputerVoxelPlacementHandler.handle(context.player(), payload)));

		LOGGER.info("Computer desktop initialized.");
	}

	/**
	 * Builds an identifier in this mod's namespace, e.g. id("desk") gives computer:desk.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
