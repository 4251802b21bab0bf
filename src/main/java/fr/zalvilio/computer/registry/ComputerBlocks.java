/*
 * Registers one block and its block item under the same mod id, and gives that block a use action
 * that, on the server side only, sends an open payload to the using player's client. The block is
 * registered before the item because the item is built from the block instance that registration
 * returns. The block keeps no state of its own; each use is handled on its own.
 */
package fr.zalvilio.computer.registry;

import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.network.ComputerOpenPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ComputerBlocks {
	private ComputerBlocks() {
	}

	/**
	 * Registers the computer block and its block item, both as computer:computer.
	 */
	public static void initialize() {
		ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, ComputerMod.id("computer"));
		// The properties carry the same key that the block is registered under, so the block and
		// its registry entry share one id.
		Block computer = Registry.register(BuiltInRegistries.BLOCK, blockKey, new ComputerBlock(BlockBehaviour.Properties.of().setId(blockKey)));
		ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, ComputerMod.id("computer"));
		// useBlockDescriptionPrefix names the item from the block's description key rather than
		// from an item key, so the block and its item show the same name.
		Registry.register(BuiltInRegistries.ITEM, itemKey, new BlockItem(computer, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
	}

	private static final class ComputerBlock extends Block {
		private ComputerBlock(BlockBehaviour.Properties properties) {
			super(properties);
		}

		// Using the block opens the desktop: the server tells that player's client to open it.
		@Override
		protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
			// The use runs on both the client and the server. Only the server branch sends, so
			// each use sends one payload, and only to a ServerPlayer.
			if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
				ServerPlayNetworking.send(serverPlayer, new ComputerOpenPayload());
			}
			// SUCCESS is returned on both sides and whether or not anything was sent, so every use
			// counts as handled.
			return InteractionResult.SUCCESS;
		}
	}
}
