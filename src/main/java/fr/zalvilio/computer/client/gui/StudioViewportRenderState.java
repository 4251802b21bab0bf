package fr.zalvilio.computer.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * One batch of 2D quads for the voxel studio viewport, drawn in insertion order and clipped to the
 * scissor rectangle. Positions are in screen space, already transformed by the pose given to build.
 */
final class StudioViewportRenderState implements GuiElementRenderState {
    private final TextureSetup textureSetup;
    private final List<Quad> quads;
    private final ScreenRectangle scissorArea;
    private final ScreenRectangle bounds;

    private StudioViewportRenderState(TextureSetup textureSetup, List<Quad> quads, ScreenRectangle scissorArea, ScreenRectangle bounds) {
        this.textureSetup = textureSetup;
        this.quads = quads;
        this.scissorArea = scissorArea;
        this.bounds = bounds;
    }

    // Flat-coloured batch.
    static Builder builder() {
        return new Builder(null);
    }

    // Batch sampling the given texture (the block atlas); it also takes plain quads.
    static Builder texturedBuilder(TextureSetup textureSetup) {
        return new Builder(textureSetup);
    }

    @Override
    public void buildVertices(VertexConsumer vertices) {
        for (Quad quad : quads) {
            for (int corner = 0; corner < 4; corner++) {
                VertexConsumer vertex = vertices.addVertex(quad.xy()[corner * 2], quad.xy()[corner * 2 + 1], 0.0F);
                if (textureSetup != null) {
                    // A plain quad in a textured batch carries UV 0,0, so its colour tints that texel.
                    vertex = quad.uv() == null ? vertex.setUv(0.0F, 0.0F) : vertex.setUv(quad.uv()[corner * 2], quad.uv()[corner * 2 + 1]);
                }
                vertex.setColor(quad.argb());
            }
        }
    }

    @Override
    public RenderPipeline pipeline() {
        return textureSetup == null ? RenderPipelines.GUI : RenderPipelines.GUI_TEXTURED;
    }

    @Override
    public TextureSetup textureSetup() {
        return textureSetup == null ? TextureSetup.noTexture() : textureSetup;
    }

    @Override
    public ScreenRectangle scissorArea() {
        return scissorArea;
    }

    @Override
    public ScreenRectangle bounds() {
        return bounds;
    }

    // Four corners in order around the edge; uv is null for a plain quad.
    private record Quad(float[] xy, float[] uv, int argb) {
    }

    static final class Builder {
        private final TextureSetup textureSetup;
        private final List<Quad> quads = new ArrayList<>();

        private Builder(TextureSetup textureSetup) {
            this.textureSetup = textureSetup;
        }

        // x1 and y1 are exclusive, like Rect.right() and bottom().
        void rect(int x0, int y0, int x1, int y1, int argb) {
            quads.add(new Quad(new float[] {x0, y0, x0, y1, x1, y1, x1, y0}, null, argb));
        }

        /**
         * A quad width pixels thick through the pixel centres of both ends, extended by half the
         * width at each end so the end pixels are covered. A zero-length line is a square dot.
         */
        void line(int x0, int y0, int x1, int y1, int width, int argb) {
            float length = (float) Math.hypot(x1 - x0, y1 - y0);
            float dx = length == 0.0F ? 1.0F : (x1 - x0) / length;
            float dy = length == 0.0F ? 0.0F : (y1 - y0) / length;
            float half = width / 2.0F;
            float ax = x0 + 0.5F - dx * half;
            float ay = y0 + 0.5F - dy * half;
            float bx = x1 + 0.5F + dx * half;
            float by = y1 + 0.5F + dy * half;
            // (nx, ny) is the side offset, perpendicular to the line.
            float nx = -dy * half;
            float ny = dx * half;
            quads.add(new Quad(new float[] {ax + nx, ay + ny, bx + nx, by + ny, bx - nx, by - ny, ax - nx, ay - ny}, null, argb));
        }

        void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int argb) {
            quads.add(new Quad(new float[] {ax, ay, bx, by, cx, cy, dx, dy}, null, argb));
        }

        // a and b take the bottom edge of the sprite (v1), c and d its top edge (v0).
        void texturedQuad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                float u0, float v0, float u1, float v1, int argbTint) {
            quads.add(new Quad(new float[] {ax, ay, bx, by, cx, cy, dx, dy}, new float[] {u0, v1, u1, v1, u1, v0, u0, v0}, argbTint));
        }

        boolean isEmpty() {
            return quads.isEmpty();
        }

        /**
         * Transforms every corner by the pose now, so later changes to the pose stack do not
         * reach this batch. Bounds are the transformed corners' box cut to the scissor.
         */
        GuiElementRenderState build(Matrix3x2f pose, ScreenRectangle scissor) {
            List<Quad> transformed = new ArrayList<>(quads.size());
            Vector2f point = new Vector2f();
            float left = Float.MAX_VALUE;
            float top = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            float bottom = -Float.MAX_VALUE;
            for (Quad quad : quads) {
                float[] xy = new float[8];
                for (int corner = 0; corner < 4; corner++) {
                    pose.transformPosition(quad.xy()[corner * 2], quad.xy()[corner * 2 + 1], point);
                    xy[corner * 2] = point.x;
                    xy[corner * 2 + 1] = point.y;
                    left = Math.min(left, point.x);
                    top = Math.min(top, point.y);
                    right = Math.max(right, point.x);
                    bottom = Math.max(bottom, point.y);
                }
                transformed.add(new Quad(xy, quad.uv(), quad.argb()));
            }
            int x0 = Math.max(scissor.left(), (int) Math.floor(left));
            int y0 = Math.max(scissor.top(), (int) Math.floor(top));
            int x1 = Math.min(scissor.right(), (int) Math.ceil(right));
            int y1 = Math.min(scissor.bottom(), (int) Math.ceil(bottom));
            ScreenRectangle bounds = x1 > x0 && y1 > y0 ? new ScreenRectangle(x0, y0, x1 - x0, y1 - y0) : null;
            return new StudioViewportRenderState(textureSetup, transformed, scissor, bounds);
        }
    }
}
