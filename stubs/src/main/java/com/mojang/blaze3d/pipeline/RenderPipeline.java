// Stand-in of Minecraft 26.x's com.mojang.blaze3d.pipeline.RenderPipeline (written from the mod's call sites; not the game's code).
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
	private final String location;

	// Stand-in constructor (the game builds pipelines with a builder).
	public RenderPipeline(String location) {
		this.location = location;
	}

	@Override
	public String toString() {
		return location;
	}
}
