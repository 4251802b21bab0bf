/*
 * Client entry point that starts live statistics tracking and the build-placement controller, then
 * routes server packets and player input into them. An open payload replaces the current screen
 * with a fresh desktop screen, and a stats payload is passed to the desktop screen's static
 * receiver; both run on the client thread through execute. Attack-block, use-block and use-item
 * events are offered to the placement controller on the client side, and the result it returns
 * decides how the interaction proceeds. Disconnecting resets the controller, and it is also
 * advanced once at the end of every client tick.
 */
package fr.zalvilio.computer.client;

import fr.zalvilio.computer.client.gui.ComputerDesktopScreen;
import fr.zalvilio.computer.client.voxel.ComputerBuildPlacementController;
import fr.zalvilio.computer.network.ComputerOpenPayload;
import fr.zalvilio.computer.network.ComputerStatsPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.world.InteractionResult;

public final class ComputerClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ComputerLiveStats.register();
		ComputerBuildPlacementController.initialize();

		// A new screen instance is created per packet, so the desktop opens from scratch each time
		// the server sends this.
		ClientPlayNetworking.registerGlobalReceiver(ComputerOpenPayload.TYPE, (payload, context) -> context.client().execute(() -> context.client().setScreen(new ComputerDesktopScreen())));
		ClientPlayNetworking.registerGlobalReceiver(ComputerStatsPayload.TYPE, (payload, context) -> context.client().execute(() -> ComputerDesktopScreen.acceptStatsPayload(payload)));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ComputerBuildPlacementController.reset());
		AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
			// Only the client-side call is forwarded; on the integrated server the same event
			// passes through unchanged.
			if (world.isClientSide()) {
				return ComputerBuildPlacementController.confirmFromAttack(pos, direction);
			}
			return InteractionResult.PASS;
		});
		UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
			if (world.isClientSide()) {
				return ComputerBuildPlacementController.confirmFromUse(hitResult);
			}
			return InteractionResult.PASS;
		});
		UseItemCallback.EVENT.register((player, world, hand) -> {
			if (world.isClientSide()) {
				// Using an item with no block targeted lets the controller confirm at its current
				// anchor instead of at a hit position.
				return ComputerBuildPlacementController.confirmCurrentAnchor();
			}
			return InteractionResult.PASS;
		});
		ClientTickEvents.END_CLIENT_TICK.register(ComputerBuildPlacementController::onEndTick);
	}
}
