// Stand-in of Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (written from the mod's call sites; not Mojang's code).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	// Stand-in constructor: the message the player sees.
	public CommandSyntaxException(String message) {
		super(message);
	}
}
