// Stand-in of Minecraft 26.x's net.minecraft.server.permissions.Permission (written from the mod's call sites; not the game's code).
// The stand-in's permission is the operator level it needs.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
