// Stand-in of Minecraft 26.x's net.minecraft.client.gui.GuiGraphicsExtractor (written from the mod's call sites; not the game's code).
// Paints at once into an ARGB image of the GUI size, one GUI pixel per image pixel, through pose() and the scissor stack.
// A character is a 5x7 box and every visible text is recorded. Elements added to guiRenderState are painted in the
// order they came, before the next direct draw (and at the end of the frame), clipped to their own scissor area.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.material.MapColor;

public class GuiGraphicsExtractor {
	private final Minecraft minecraft;
	private final int width;
	private final int height;
	private final BufferedImage image;
	private final int[] pixels;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	// Each entry: left, top, right, bottom in screen pixels, already cut to the one below.
	private final Deque<int[]> scissors = new ArrayDeque<>();
	private final GuiRenderState guiRenderState = new GuiRenderState();
	private int paintedElements;
	private final List<DrawnText> texts = new ArrayList<>();
	private final Vector2f point = new Vector2f();

	// Stand-in constructor: a black frame of the GUI size.
	public GuiGraphicsExtractor(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.width = width;
		this.height = height;
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		Arrays.fill(pixels, 0xFF000000);
	}

	public Matrix3x2fStack pose() {
		return pose;
	}

	// x1 and y1 exclusive.
	public void fill(int x0, int y0, int x1, int y1, int argb) {
		rect(x0, y0, x1, y1, argb);
	}

	public void outline(int x, int y, int width, int height, int argb) {
		fill(x, y, x + width, y + 1, argb);
		fill(x, y + height - 1, x + width, y + height, argb);
		fill(x, y + 1, x + 1, y + height - 1, argb);
		fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
	}

	// Both ends included.
	public void horizontalLine(int x0, int x1, int y, int argb) {
		fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, argb);
	}

	// Both ends excluded.
	public void verticalLine(int x, int y0, int y1, int argb) {
		fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), argb);
	}

	// Nothing is drawn for a null text or a colour of alpha 0.
	public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
		if (text == null || argb >>> 24 == 0) {
			return;
		}
		pose.transformPosition(x, y, point);
		int left = Math.round(point.x);
		int top = Math.round(point.y);
		pose.transformPosition(x + font.width(text), y + font.lineHeight - 1, point);
		int[] clip = clip();
		if (Math.max(left, clip[0]) < Math.min(Math.round(point.x), clip[2]) && Math.max(top, clip[1]) < Math.min(Math.round(point.y), clip[3])) {
			texts.add(new DrawnText(left, top, argb, text));
		}
		int shadowColor = argb & 0xFF000000 | argb >> 2 & 0x3F3F3F;
		for (int i = 0; i < text.length(); i++) {
			if (Character.isWhitespace(text.charAt(i))) {
				continue;
			}
			int glyphX = x + i * 6;
			if (shadow) {
				rect(glyphX + 1, y + 1, glyphX + 6, y + 8, shadowColor);
			}
			rect(glyphX, y, glyphX + 5, y + 7, argb);
		}
	}

	public void centeredText(Font font, String text, int centerX, int y, int argb) {
		text(font, text, centerX - font.width(text) / 2, y, argb, true);
	}

	// Draws the region (u, v, regionWidth, regionHeight) of a textureWidth x textureHeight texture scaled to width x height.
	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
			int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
		GpuTextureView view = minecraft.getTextureManager().getTexture(texture).getTextureView();
		flushElements();
		pose.transformPosition(x, y, point);
		float ax = point.x;
		float ay = point.y;
		pose.transformPosition(x + width, y + height, point);
		float bx = point.x;
		float by = point.y;
		float u0 = u / textureWidth;
		float v0 = v / textureHeight;
		float u1 = (u + regionWidth) / textureWidth;
		float v1 = (v + regionHeight) / textureHeight;
		int[] box = clippedBox(ax, ay, bx, by);
		for (int py = box[1]; py < box[3]; py++) {
			float fy = (py + 0.5F - ay) / (by - ay);
			for (int px = box[0]; px < box[2]; px++) {
				float fx = (px + 0.5F - ax) / (bx - ax);
				blend(py * this.width + px, view.sample(u0 + (u1 - u0) * fx, v0 + (v1 - v0) * fy));
			}
		}
	}

	// The item as a 14x14 square in a 16x16 slot: its block's map colour, else a colour from its id.
	public void fakeItem(ItemStack stack, int x, int y) {
		if (!stack.isEmpty()) {
			rect(x + 1, y + 1, x + 15, y + 15, itemColor(stack.getItem()));
		}
	}

	private static int itemColor(Item item) {
		if (item instanceof BlockItem blockItem) {
			MapColor color = blockItem.getBlock().defaultBlockState().getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
			if (color != MapColor.NONE) {
				return color.calculateARGBColor(MapColor.Brightness.NORMAL);
			}
		}
		return 0xFF000000 | (String.valueOf(BuiltInRegistries.ITEM.getKey(item)).hashCode() & 0xFFFFFF);
	}

	public void enableScissor(int x0, int y0, int x1, int y1) {
		pose.transformPosition(x0, y0, point);
		float ax = point.x;
		float ay = point.y;
		pose.transformPosition(x1, y1, point);
		scissors.push(clippedBox(ax, ay, point.x, point.y));
	}

	public void disableScissor() {
		scissors.pop();
	}

	// Stand-in: the painted frame.
	public BufferedImage image() {
		flushElements();
		return image;
	}

	// Stand-in: every text drawn and not wholly clipped, in order, at its top-left corner on the screen.
	public List<DrawnText> texts() {
		return texts;
	}

	public record DrawnText(int x, int y, int color, String text) {
	}

	private int[] clip() {
		return scissors.isEmpty() ? new int[] {0, 0, width, height} : scissors.peek();
	}

	// Left, top, right, bottom of the pixels between two screen corners, cut to the current scissor.
	private int[] clippedBox(float ax, float ay, float bx, float by) {
		int[] clip = clip();
		return new int[] {Math.max(clip[0], pixel(Math.min(ax, bx))), Math.max(clip[1], pixel(Math.min(ay, by))),
				Math.min(clip[2], pixel(Math.max(ax, bx))), Math.min(clip[3], pixel(Math.max(ay, by)))};
	}

	// First pixel whose centre lies at or after the coordinate.
	private static int pixel(float coordinate) {
		return (int) Math.ceil(coordinate - 0.5F);
	}

	private void rect(float x0, float y0, float x1, float y1, int argb) {
		flushElements();
		pose.transformPosition(x0, y0, point);
		float ax = point.x;
		float ay = point.y;
		pose.transformPosition(x1, y1, point);
		int[] box = clippedBox(ax, ay, point.x, point.y);
		for (int py = box[1]; py < box[3]; py++) {
			for (int px = box[0]; px < box[2]; px++) {
				blend(py * width + px, argb);
			}
		}
	}

	// Source-over onto the frame.
	private void blend(int index, int argb) {
		int alpha = argb >>> 24;
		if (alpha == 255) {
			pixels[index] = argb;
		} else if (alpha != 0) {
			int under = pixels[index];
			int result = alpha + (under >>> 24) * (255 - alpha) / 255 << 24;
			for (int shift = 0; shift < 24; shift += 8) {
				result |= ((argb >> shift & 0xFF) * alpha + (under >> shift & 0xFF) * (255 - alpha)) / 255 << shift;
			}
			pixels[index] = result;
		}
	}

	private void flushElements() {
		List<GuiElementRenderState> elements = guiRenderState.elements();
		while (paintedElements < elements.size()) {
			paintElement(elements.get(paintedElements++));
		}
	}

	private static final class Vertex {
		float x;
		float y;
		float u;
		float v;
		int color = -1;
	}

	private void paintElement(GuiElementRenderState element) {
		List<Vertex> vertices = new ArrayList<>();
		element.buildVertices(new VertexConsumer() {
			@Override
			public VertexConsumer addVertex(float x, float y, float z) {
				Vertex vertex = new Vertex();
				vertex.x = x;
				vertex.y = y;
				vertices.add(vertex);
				return this;
			}

			@Override
			public VertexConsumer setUv(float u, float v) {
				vertices.getLast().u = u;
				vertices.getLast().v = v;
				return this;
			}

			@Override
			public VertexConsumer setColor(int argb) {
				vertices.getLast().color = argb;
				return this;
			}
		});
		int[] clip = {0, 0, width, height};
		ScreenRectangle scissor = element.scissorArea();
		if (scissor != null) {
			clip = new int[] {Math.max(0, scissor.left()), Math.max(0, scissor.top()), Math.min(width, scissor.right()), Math.min(height, scissor.bottom())};
		}
		GpuTextureView texture = element.pipeline() == RenderPipelines.GUI_TEXTURED ? element.textureSetup().texture0() : null;
		for (int i = 0; i + 3 < vertices.size(); i += 4) {
			paintQuad(vertices.get(i), vertices.get(i + 1), vertices.get(i + 2), vertices.get(i + 3), texture, clip);
		}
	}

	// A convex quad: the pixels whose centre is inside, coloured by a's colour, times the texel at the interpolated UV when textured.
	private void paintQuad(Vertex a, Vertex b, Vertex c, Vertex d, GpuTextureView texture, int[] clip) {
		int left = Math.max(clip[0], pixel(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x))));
		int right = Math.min(clip[2], pixel(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x))));
		int top = Math.max(clip[1], pixel(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y))));
		int bottom = Math.min(clip[3], pixel(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y))));
		for (int py = top; py < bottom; py++) {
			float y = py + 0.5F;
			for (int px = left; px < right; px++) {
				float x = px + 0.5F;
				float e0 = edge(a, b, x, y);
				float e1 = edge(b, c, x, y);
				float e2 = edge(c, d, x, y);
				float e3 = edge(d, a, x, y);
				if (!(e0 >= 0 && e1 >= 0 && e2 >= 0 && e3 >= 0 || e0 <= 0 && e1 <= 0 && e2 <= 0 && e3 <= 0)) {
					continue;
				}
				int color = a.color;
				if (texture != null) {
					// The half (a, b, c) or (a, c, d) that holds the point gives the UV.
					boolean firstHalf = edge(a, c, x, y) * edge(a, c, b.x, b.y) >= 0;
					Vertex q = firstHalf ? b : c;
					Vertex r = firstHalf ? c : d;
					float area = edge(a, q, r.x, r.y);
					float wr = area == 0 ? 0 : edge(a, q, x, y) / area;
					float wq = area == 0 ? 0 : edge(r, a, x, y) / area;
					float wa = 1 - wq - wr;
					color = multiply(texture.sample(a.u * wa + q.u * wq + r.u * wr, a.v * wa + q.v * wq + r.v * wr), color);
				}
				blend(py * width + px, color);
			}
		}
	}

	private static float edge(Vertex from, Vertex to, float x, float y) {
		return (to.x - from.x) * (y - from.y) - (to.y - from.y) * (x - from.x);
	}

	private static int multiply(int first, int second) {
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			result |= (first >>> shift & 0xFF) * (second >>> shift & 0xFF) / 255 << shift;
		}
		return result;
	}
}
