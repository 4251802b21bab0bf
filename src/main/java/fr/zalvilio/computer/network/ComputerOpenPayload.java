/*
 * Marker payload with id "open_desktop" and no fields: the unit codec writes no bytes and decodes
 * every message to one shared instance, so only its arrival carries meaning.
 */
package fr.zalvilio.computer.network;

import fr.zalvilio.computer.ComputerMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ComputerOpenPayload() implements CustomPacketPayload {
	public static final Type<ComputerOpenPayload> TYPE = new Type<>(ComputerMod.id("open_desktop"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ComputerOpenPayload> STREAM_CODEC = StreamCodec.unit(new ComputerOpenPayload());

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
