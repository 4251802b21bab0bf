// Stand-in of Minecraft 26.x's com.mojang.blaze3d.textures.GpuSampler (written from the mod's call sites; not the game's code).
// The stand-in's GUI painter always samples nearest, clamped to the edge.
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
