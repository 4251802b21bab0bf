// Stand-in of Brigadier's com.mojang.brigadier.context.CommandContext (written from the mod's call sites; not Mojang's code).
package com.mojang.brigadier.context;

public class CommandContext<S> {
	private final S source;

	public CommandContext(S source) {
		this.source = source;
	}

	public S getSource() {
		return source;
	}
}
