// Stand-in of Minecraft 26.x's net.minecraft.network.protocol.common.custom.CustomPacketPayload (written from the mod's call sites; not the game's code).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
	Type<? extends CustomPacketPayload> type();

	record Type<T extends CustomPacketPayload>(Identifier id) {
	}
}
