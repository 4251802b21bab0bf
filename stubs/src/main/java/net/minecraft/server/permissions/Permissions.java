// Stand-in of Minecraft 26.x's net.minecraft.server.permissions.Permissions (written from the mod's call sites; not the game's code).
package net.minecraft.server.permissions;

public final class Permissions {
	public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

	private Permissions() {
	}
}
