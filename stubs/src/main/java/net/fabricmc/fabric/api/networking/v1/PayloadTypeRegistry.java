// Stand-in of Fabric API's PayloadTypeRegistry (written from the mod's call sites; not Fabric's code).
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Keeps one codec per payload type and direction; a repeat registration silently replaces it,
 * where Fabric's registry throws.
 */
public final class PayloadTypeRegistry<B> {
	private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();
	private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();
	private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new HashMap<>();

	private PayloadTypeRegistry() {
	}

	public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
		return CLIENTBOUND_PLAY;
	}

	public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
		return SERVERBOUND_PLAY;
	}

	public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
		codecs.put(type, codec);
	}

	// Stand-in: the codec registered for this type in this direction, or null.
	@SuppressWarnings("unchecked")
	public StreamCodec<B, CustomPacketPayload> codec(CustomPacketPayload.Type<?> type) {
		return (StreamCodec<B, CustomPacketPayload>) (StreamCodec<?, ?>) codecs.get(type);
	}
}
