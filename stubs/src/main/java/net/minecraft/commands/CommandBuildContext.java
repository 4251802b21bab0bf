// Stand-in of Minecraft 26.x's net.minecraft.commands.CommandBuildContext (written from the mod's call sites; not the game's code).
// Carries nothing in the stand-in; the launcher passes `new CommandBuildContext()` to CommandRegistrationCallback.
package net.minecraft.commands;

public class CommandBuildContext {
}
