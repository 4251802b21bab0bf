/*
 * Checks the stats payload two ways. Built from a server player after pickups and item uses, its
 * family, pickup and use totals must match hand sums. Encoded and then decoded by its stream
 * codec, every field must come back unchanged.
 */
package fr.zalvilio.computer.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import fr.zalvilio.computer.TestBlocks;

class ComputerStatsPayloadTest {
	// Block families of picked-up block items, first match wins: redstone_block is Minerais (not Roche), sandstone Roche
	// (not Sols), grass_block Sols (not Vegetal); non-block items count nowhere; placedBlocks counts block items used.
	@Test
	void fromCountsPickedBlocksByFamily() {
		// The registries are bootstrapped and the two test blocks registered before the item
		// lookups and the player below need them.
		Bootstrap.bootStrap();
		TestBlocks.register("redstone_block", "sandstone");
		ServerPlayer player = new ServerPlayer(new MinecraftServer().overworld(), UUID.randomUUID(), "Player", new Inventory());
		// Distinct counts make each family total traceable, for example Minerais 2+3=5 and Roche
		// 7+1=8. The stick's 23 counts nowhere, so pickedBlocks is 78, the sum of the other nine.
		String[][] pickups = {{"iron_ore", "2"}, {"redstone_block", "3"}, {"oak_log", "5"}, {"sandstone", "7"}, {"stone", "1"},
				{"grass_block", "11"}, {"oak_leaves", "13"}, {"bricks", "17"}, {"torch", "19"}, {"stick", "23"}};
		for (String[] pickup : pickups) {
			player.pickUp(new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(pickup[0])).orElseThrow(), Integer.parseInt(pickup[1])));
		}
		// usedItems adds both uses, 4+6=10, while placedBlocks takes only dirt's 6, since the
		// stick is no block item.
		player.awardStat(Stats.ITEM_USED.get(Items.STICK), 4);
		player.awardStat(Stats.ITEM_USED.get(Items.DIRT), 6);

		ComputerStatsPayload payload = ComputerStatsPayload.from(player);
		assertEquals(5, payload.familyMinerais());
		assertEquals(5, payload.familyBois());
		assertEquals(8, payload.familyRoche());
		assertEquals(11, payload.familySols());
		assertEquals(13, payload.familyVegetal());
		assertEquals(17, payload.familyConstruits());
		assertEquals(19, payload.familyAutres());
		assertEquals(78, payload.pickedBlocks());
		assertEquals(10, payload.usedItems());
		assertEquals(6, payload.placedBlocks());
	}

	// STREAM_CODEC writes every field and reads it back in the same place, with nothing left over.
	@Test
	void codecRoundTrip() {
		// The values include Long.MAX_VALUE, -15, Integer.MAX_VALUE and 300_000_000_000L, which is
		// past the int range. Any field written narrower, unsigned or out of order would then fail
		// the equality.
		ComputerStatsPayload payload = new ComputerStatsPayload(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, Long.MAX_VALUE,
				-15, 16, 17, Integer.MAX_VALUE, 19L, 20L, 21L, 22L, 23L, 24L, 300_000_000_000L);
		RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
		ComputerStatsPayload.STREAM_CODEC.encode(buf, payload);
		assertEquals(payload, ComputerStatsPayload.STREAM_CODEC.decode(buf));
		assertEquals(0, buf.readableBytes());
	}
}
