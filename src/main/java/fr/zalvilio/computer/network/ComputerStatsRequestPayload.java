/*
 * Marker payload with id "stats_request" and no fields: the unit codec writes nothing and decodes
 * every message to one shared instance, so receiving it is the whole request.
 */
package fr.zalvilio.computer.network;

import fr.zalvilio.computer.ComputerMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ComputerStatsRequestPayload() implements CustomPacketPayload {
	public static final Type<ComputerStatsRequestPayload> TYPE = new Type<>(ComputerMod.id("stats_request"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ComputerStatsRequestPayload> STREAM_CODEC
			= StreamCodec.unit(new ComputerStatsRequestPayload());

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
