// Stand-in of Minecraft 26.x's com.mojang.blaze3d.vertex.VertexConsumer (written from the mod's call sites; not the game's code).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setColor(int argb);
}
