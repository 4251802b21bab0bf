// Stand-in of Minecraft 26.x's net.minecraft.server.permissions.PermissionSet (written from the mod's call sites; not the game's code).
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
	boolean hasPermission(Permission permission);
}
