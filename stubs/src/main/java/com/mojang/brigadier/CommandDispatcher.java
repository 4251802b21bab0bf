// Stand-in of Brigadier's com.mojang.brigadier.CommandDispatcher (written from the mod's call sites; not Mojang's code).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
	private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

	/**
	 * Keeps the builder itself, unbuilt, and returns it; the game's dispatcher builds a node,
	 * merges same-named literals and returns that node.
	 */
	public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
		roots.add(command);
		return command;
	}

	// Literals separated by single spaces; a node whose requires() fails is treated as absent.
	public int execute(String input, S source) throws CommandSyntaxException {
		List<ArgumentBuilder<S, ?>> children = roots;
		ArgumentBuilder<S, ?> node = null;
		for (String word : input.split(" ", -1)) {
			ArgumentBuilder<S, ?> next = null;
			for (ArgumentBuilder<S, ?> child : children) {
				if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word) && child.getRequirement().test(source)) {
					next = child;
					break;
				}
			}
			if (next == null) {
				throw new CommandSyntaxException("Unknown command '" + word + "' in: " + input);
			}
			node = next;
			children = node.getArguments();
		}
		if (node.getCommand() == null) {
			throw new CommandSyntaxException("Incomplete command: " + input);
		}
		return node.getCommand().run(new CommandContext<>(source));
	}
}
