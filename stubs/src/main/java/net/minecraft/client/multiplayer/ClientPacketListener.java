// Stand-in of Minecraft 26.x's net.minecraft.client.multiplayer.ClientPacketListener (written from the mod's call sites; not the game's code).
// The client's end of the play connection; the packets themselves travel through Fabric's StandInConnection.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
