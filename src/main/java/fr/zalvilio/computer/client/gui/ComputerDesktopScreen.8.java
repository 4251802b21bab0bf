package fr.zalvilio.computer.client.gui;
import fr.zalvilio.computer.voxel.ComputerVoxelEditor;
import fr.zalvilio.computer.voxel.ComputerVoxelRequirements;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class ComputerDesktopScreen extends Screen {
    private ComputerVoxelEditor voxelEditor;
    private final List<CachedVoxel> voxelCachedVoxels = new ArrayList<>();
    private int voxelLayer = 0;
    private int voxelHoverX = -1;
    private int voxelHoverY = -1;
    private int voxelHoverZ = -1;
    private VoxelFaceHit voxelHoverHit;
    private double voxelYaw = -0.78;
    private double voxelPitch = 0.68;
    private double voxelZoom = 1.0;
    private double voxelPanX = 0.0;
    private double voxelPanY = 0.0;

    /**
     * right() and bottom() are the edge coordinates passed to fill and enableScissor.
     */
    private record Rect(int x, int y, int w, int h) {
        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    private void drawVoxelGrid(GuiGraphicsExtractor graphics, Rect area) {
        drawPanel(graphics, area);
        Rect board = voxelBoardRect(area);
        int cell = voxelCellSize(area);
        // Trimming to w - 12 keeps a 6 px margin on both sides, matching the x + 6 offset.
        graphics.text(font, trim("Couche " + (voxelLayer + 1), area.w() - 12), area.x() + 6, area.y() + 6, 0xFFE8EDF5, false);
        graphics.fill(board.x(), board.y(), board.right(), board.bottom(), 0x66101620);
        graphics.outline(board.x(), board.y(), board.w(), board.h(), currentTheme().borderMuted());
        for (int z = 0; z < voxelEditor.depth(); z++) {
            for (int x = 0; x < voxelEditor.width(); x++) {
                int px = board.x() + x * cell;
                int py = board.y() + z * cell;
                String blockId = voxelEditor.blockAt(x, voxelLayer, z);
                if (blockId != null) {
                    // The fill starts 1 px in, so a dark gap separates neighbouring cells.
                    graphics.fill(px + 1, py + 1, px + cell, py + cell, voxelColor(blockId));
                }
                // Cell outlines are skipped below 7 px, where they would cover most of the cell.
                if (cell >= 7) {
                    graphics.outline(px, py, cell, cell, 0x332F3D50);
                }
            }
        }
        String selected = voxelEditor.selectedBlockId();
        if (selected != null) {
            graphics.text(font, trim(ComputerVoxelRequirements.shortId(selected), area.w() - 12), area.x() + 6, area.bottom() - 13, 0xFFB6C0CE, false);
        }
    }

    private void drawVoxelStudioViewport(GuiGraphicsExtractor graphics, Rect content, int mouseX, int mouseY) {
        Rect panel = voxelGridArea(content);
        drawPanel(graphics, panel);
        Rect view = voxelViewportRect(content);
        updateVoxelHover(content, mouseX, mouseY);
        drawVoxelViewportBatch(graphics, view);
        drawVoxelLayerSlider(graphics, content);
        drawVoxelViewportHud(graphics, view);
    }

    private void drawVoxelViewportHud(GuiGraphicsExtractor graphics, Rect view) {
        String selected = voxelEditor.selectedBlockId();
        String block = selected == null || selected.isBlank() ? "aucun bloc" : ComputerVoxelRequirements.shortId(selected);
        // This shows the 0-based layer, while the 2D grid label shows voxelLayer + 1.
        graphics.text(font, "Y " + voxelLayer + " / " + Math.max(0, voxelEditor.height() - 1), view.x() + 8, view.y() + 8, 0xFFE8EDF5, false);
        graphics.text(font, trim(activeVoxelTool().label() + " - " + block, Math.max(80, view.w() - 28)), view.x() + 8, view.y() + 21, 0xFFB6C0CE, false);
        // A value of -1 in any hover coordinate means nothing is under the mouse.
        if (voxelHoverX >= 0 && voxelHoverY >= 0 && voxelHoverZ >= 0) {
            String position = voxelHoverX + "," + voxelHoverY + "," + voxelHoverZ;
            graphics.text(font, position, view.right() - font.width(position) - 8, view.y() + 8, 0xFFB6C0CE, false);
        }
    }

    private void drawVoxelViewportBatch(GuiGraphicsExtractor graphics, Rect view) {
        var builder = StudioViewportRenderState.builder();
        builder.rect(view.x(), view.y(), view.right(), view.bottom(), 0x66101520);
        appendVoxelStudioGrid(builder, view);
        ScreenRectangle scissor = new ScreenRectangle(view.x(), view.y(), view.w(), view.h());
        // An empty base batch counts as not submitted. Once a submit fails, the later batches are
        // still built but short-circuit without submitting, and the fallback outlines are drawn
        // over whatever was already submitted.
        boolean submitted = !builder.isEmpty() && StudioGuiRenderAccess.submit(graphics, builder.build(graphics.pose(), scissor));
        TextureSetup blockAtlas = voxelBlockAtlasTextureSetup();
        if (blockAtlas != null) {
            var textureBuilder = StudioViewportRenderState.texturedBuilder(blockAtlas);
            appendTexturedVoxelFaces(textureBuilder, view);
            // An empty batch counts as success, so a view with no visible faces does not trigger
            // the fallback.
            submitted = submitted && (textureBuilder.isEmpty() || StudioGuiRenderAccess.submit(graphics, textureBuilder.build(graphics.pose(), scissor)));
        } else {
            var colorBuilder = StudioViewportRenderState.builder();
            appendColoredVoxelFaces(colorBuilder, view);
            submitted = submitted && (colorBuilder.isEmpty() || StudioGuiRenderAccess.submit(graphics, colorBuilder.build(graphics.pose(), scissor)));
        }
        var overlayBuilder = StudioViewportRenderState.builder();
        appendVoxelHover(overlayBuilder, view);
        submitted = submitted && (overlayBuilder.isEmpty() || StudioGuiRenderAccess.submit(graphics, overlayBuilder.build(graphics.pose(), scissor)));
        if (!submitted) {
            drawVoxelViewportFallback(graphics, view);
        }
    }

    /**
     * Returns null when there is no client or the block atlas has no view or sampler yet. The
     * caller then uses flat-coloured faces.
     */
    private TextureSetup voxelBlockAtlasTextureSetup() {
        if (minecraft == null) {
            return null;
        }
        AbstractTexture texture = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        if (texture == null || texture.getTextureView() == null || texture.getSampler() == null) {
            return null;
        }
        return TextureSetup.singleTexture(texture.getTextureView(), texture.getSampler());
    }

    private void appendTexturedVoxelFaces(StudioViewportRenderState.Builder builder, Rect view) {
        for (VoxelRenderedFace face : visibleVoxelFaces(view, true)) {
            TextureAtlasSprite sprite = face.sprite();
            // A block without a sprite falls back to a flat quad inside the textured batch.
            if (sprite == null) {
                builder.quad(face.a().x(), face.a().y(), face.b().x(), face.b().y(),
                    face.c().x(), face.c().y(), face.d().x(), face.d().y(), face.fallbackColor());
                continue;
            }
            builder.texturedQuad(
                face.a().x(), face.a().y(), face.b().x(), face.b().y(), face.c().x(), face.c().y(), face.d().x(), face.d().y(),
                sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(),
                face.textureColor()
            );
        }
    }

    private void appendColoredVoxelFaces(StudioViewportRenderState.Builder builder, Rect view) {
        for (VoxelRenderedFace face : visibleVoxelFaces(view, true)) {
            builder.quad(face.a().x(), face.a().y(), face.b().x(), face.b().y(),
                face.c().x(), face.c().y(), face.d().x(), face.d().y(), face.fallbackColor());
        }
    }

    private void drawVoxelViewportFallback(GuiGraphicsExtractor graphics, Rect view) {
        graphics.enableScissor(view.x(), view.y(), view.right(), view.bottom());
        graphics.fill(view.x(), view.y(), view.right(), view.bottom(), 0x66101520);
        // The fallback passes false, so every cached voxel is drawn as an outline, with no
        // thinning or cap.
        for (VoxelRenderedFace face : visibleVoxelFaces(view, false)) {
            drawVoxelFaceFallback(graphics, face);
        }
        graphics.disableScissor();
    }

    private void drawVoxelFaceFallback(GuiGraphicsExtractor graphics, VoxelRenderedFace face) {
        drawLine(graphics, Math.round(face.a().x()), Math.round(face.a().y()), Math.round(face.b().x()), Math.round(face.b().y()), face.fallbackColor());
        drawLine(graphics, Math.round(face.b().x()), Math.round(face.b().y()), Math.round(face.c().x()), Math.round(face.c().y()), face.fallbackColor());
        drawLine(graphics, Math.round(face.c().x()), Math.round(face.c().y()), Math.round(face.d().x()), Math.round(face.d().y()), face.fallbackColor());
        drawLine(graphics, Math.round(face.d().x()), Math.round(face.d().y()), Math.round(face.a().x()), Math.round(face.a().y()), face.fallbackColor());
    }

    private void appendVoxelStudioGrid(StudioViewportRenderState.Builder builder, Rect view) {
        int gridColor = 0x556B7897;
        // The loop runs to width inclusive, so width 16 draws 17 lines that bound every cell. The
        // same holds for depth below.
        for (int x = 0; x <= voxelEditor.width(); x++) {
            VoxelScreenPoint a = voxelProject(x, voxelLayer, 0.0, view);
            VoxelScreenPoint b = voxelProject(x, voxelLayer, voxelEditor.depth(), view);
            builder.line(a.x(), a.y(), b.x(), b.y(), 1, gridColor);
        }
        for (int z = 0; z <= voxelEditor.depth(); z++) {
            VoxelScreenPoint a = voxelProject(0.0, voxelLayer, z, view);
            VoxelScreenPoint b = voxelProject(voxelEditor.width(), voxelLayer, z, view);
            builder.line(a.x(), a.y(), b.x(), b.y(), 1, gridColor);
        }
    }

    private void appendVoxelHover(StudioViewportRenderState.Builder builder, Rect view) {
        if (voxelHoverHit != null) {
            // A face hit highlights only that face of the hovered voxel.
            VoxelProjectedPoint[] points = voxelFacePoints(voxelHoverHit.x(), voxelHoverHit.y(), voxelHoverHit.z(), voxelHoverHit.face(), view);
            builder.quad(points[0].x(), points[0].y(), points[1].x(), points[1].y(), points[2].x(), points[2].y(), points[3].x(), points[3].y(), 0x44FFFFFF);
            appendVoxelFaceOutline(builder, points[0], points[1], points[2], points[3], 0xEEFFFFFF);
        } else if (voxelHoverX >= 0 && voxelHoverY >= 0 && voxelHoverZ >= 0) {
            // Without a face hit, the cell's floor is outlined, lifted 0.03 so it sits just above
            // the grid plane drawn at y = voxelLayer.
            VoxelProjectedPoint a = voxelProjectExact(voxelHoverX, voxelHoverY + 0.03, voxelHoverZ, view);
            VoxelProjectedPoint b = voxelProjectExact(voxelHoverX + 1.0, voxelHoverY + 0.03, voxelHoverZ, view);
            VoxelProjectedPoint c = voxelProjectExact(voxelHoverX + 1.0, voxelHoverY + 0.03, voxelHoverZ + 1.0, view);
            VoxelProjectedPoint d = voxelProjectExact(voxelHoverX, voxelHoverY + 0.03, voxelHoverZ + 1.0, view);
            builder.quad(a.x(), a.y(), b.x(), b.y(), c.x(), c.y(), d.x(), d.y(), 0x33FFFFFF);
            appendVoxelFaceOutline(builder, a, b, c, d, 0xDDFFFFFF);
        }
    }

    private List<VoxelRenderedFace> visibleVoxelFaces(Rect view, boolean limitContext) {
        List<VoxelRenderedFace> faces = new ArrayList<>();
        rebuildVoxelCacheIfNeeded();
        Set<String> occupied = occupiedVoxelKeys();
        int contextBudget = 1800;
        int contextCount = 0;
        // Context voxels are thinned to about one in four by a position hash. floorMod keeps the
        // remainder in 0..3 even when the sum is negative.
        for (CachedVoxel voxel : voxelCachedVoxels) {
            boolean activeLayer = voxel.y() == voxelLayer;
            // Large models: thin out voxels outside the active layer, then cap how many are drawn.
            if (limitContext && !activeLayer && voxelCachedVoxels.size() > contextBudget && Math.floorMod(
                voxel.x() * 31 + voxel.y() * 17 + voxel.z() * 13, 4
            ) != 0) {
                continue;
            }
            // Post-increment makes the check run before counting, so up to contextBudget + 1
            // (1801) off-layer voxels are drawn. Voxels on the active layer are never thinned or
            // counted.
            if (limitContext && !activeLayer && contextCount++ > contextBudget) {
                continue;
            }
            appendVoxelCubeFaces(faces, voxel, activeLayer, occupied, view);
        }
        // Painter's order: the list is sorted from smallest to largest depth, so nearer faces are
        // drawn later and overwrite farther ones. Depth grows toward the camera, as in
        // isVoxelCameraFacing.
        faces.sort(Comparator.comparingDouble(VoxelRenderedFace::depth));
        return faces;
    }

    private void appendVoxelCubeFaces(List<VoxelRenderedFace> faces, CachedVoxel voxel, boolean activeLayer, Set<String> occupied, Rect view) {
        int baseColor = voxelColorFor(voxel.blockId(), activeLayer);
        for (VoxelFace face : VoxelFace.values()) {
            if (!isVoxelFaceVisible(voxel, face, occupied)) {
                continue;
            }
            VoxelProjectedPoint[] points = voxelFacePoints(voxel.x(), voxel.y(), voxel.z(), face, view);
            // The sort depth of a face is the mean of its four corner depths.
            double depth = (points[0].depth() + points[1].depth() + points[2].depth() + points[3].depth()) / 4.0;
            faces.add(new VoxelRenderedFace(
                points[0], points[1], points[2], points[3], depth,
                shadeVoxelColor(baseColor, face.shade()),
                voxelTextureTint(activeLayer, face.shade()),
                voxelSpriteFor(voxel.blockId()),
                voxel,
                face
            ));
        }
    }

    private boolean isVoxelFaceVisible(CachedVoxel voxel, VoxelFace face, Set<String> occupied) {
        if (!isVoxelCameraFacing(face)) {
            return false;
        }
        // A face is also dropped when the neighbouring cell along its normal is occupied, since it
        // would be hidden inside the model.
        return !occupied.contains(voxelCacheKey(voxel.x() + face.dx(), voxel.y() + face.dy(), voxel.z() + face.dz()));
    }

    private VoxelProjectedPoint[] voxelFacePoints(int x, int y, int z, VoxelFace face, Rect view) {
        return switch (face) {
            case TOP -> new VoxelProjectedPoint[]{
                voxelProjectExact(x, y + 1.0, z, view),
                voxelProjectExact(x + 1.0, y + 1.0, z, view),
                voxelProjectExact(x + 1.0, y + 1.0, z + 1.0, view),
                voxelProjectExact(x, y + 1.0, z + 1.0, view)
            };
            case BOTTOM -> new VoxelProjectedPoint[]{
                voxelProjectExact(x, y, z + 1.0, view),
                voxelProjectExact(x + 1.0, y, z + 1.0, view),
                voxelProjectExact(x + 1.0, y, z, view),
                voxelProjectExact(x, y, z, view)
            };
            case NORTH -> new VoxelProjectedPoint[]{
                voxelProjectExact(x, y, z, view),
                voxelProjectExact(x + 1.0, y, z, view),
                voxelProjectExact(x + 1.0, y + 1.0, z, view),
                voxelProjectExact(x, y + 1.0, z, view)
            };
            case SOUTH -> new VoxelProjectedPoint[]{
                voxelProjectExact(x + 1.0, y, z + 1.0, view),
                voxelProjectExact(x, y, z + 1.0, view),
                voxelProjectExact(x, y + 1.0, z + 1.0, view),
                voxelProjectExact(x + 1.0, y + 1.0, z + 1.0, view)
            };
            case WEST -> new VoxelProjectedPoint[]{
                voxelProjectExact(x, y, z + 1.0, view),
                voxelProjectExact(x, y, z, view),
                voxelProjectExact(x, y + 1.0, z, view),
                voxelProjectExact(x, y + 1.0, z + 1.0, view)
            };
            case EAST -> new VoxelProjectedPoint[]{
                voxelProjectExact(x + 1.0, y, z, view),
                voxelProjectExact(x + 1.0, y, z + 1.0, view),
                voxelProjectExact(x + 1.0, y + 1.0, z + 1.0, view),
                voxelProjectExact(x + 1.0, y + 1.0, z, view)
            };
        };
    }

    // A face is drawn only when its normal, rotated like the model, points toward the camera.
    private boolean isVoxelCameraFacing(VoxelFace face) {
        double cosYaw = Math.cos(voxelYaw);
        double sinYaw = Math.sin(voxelYaw);
        double cosPitch = Math.cos(voxelPitch);
        double sinPitch = Math.sin(voxelPitch);
        double z1 = face.dx() * sinYaw + face.dz() * cosYaw;
        double depth = face.dy() * sinPitch + z1 * cosPitch;
        // With the default yaw -0.78 and pitch 0.68, TOP gets 0.63, SOUTH 0.55 and WEST 0.55, so
        // those three are visible. BOTTOM, NORTH and EAST are negative and culled. The 0.001
        // margin also drops faces seen exactly edge-on.
        return depth > 0.001;
    }

    private VoxelProjectedPoint voxelProjectExact(double x, double y, double z, Rect view) {
        // Coordinates are centred on the model so yaw and pitch pivot around its middle. With
        // width 16, x = 0 maps to -8 and x = 16 maps to 8.
        double centeredX = x - voxelEditor.width() / 2.0;
        double centeredY = y - voxelEditor.height() / 2.0;
        double centeredZ = z - voxelEditor.depth() / 2.0;
        double cosYaw = Math.cos(voxelYaw);
        double sinYaw = Math.sin(voxelYaw);
        double x1 = centeredX * cosYaw - centeredZ * sinYaw;
        double z1 = centeredX * sinYaw + centeredZ * cosYaw;
        double cosPitch = Math.cos(voxelPitch);
        double sinPitch = Math.sin(voxelPitch);
        double y1 = centeredY * cosPitch - z1 * sinPitch;
        // z2 must use the same rotation as isVoxelCameraFacing; otherwise the culling and the
        // depth sort would disagree.
        double z2 = centeredY * sinPitch + z1 * cosPitch;
        double scale = voxelScale(view);
        float sx = (float) (view.x() + view.w() / 2.0 + voxelPanX + x1 * scale);
        // Screen y grows downward, so the rotated y is subtracted.
        float sy = (float) (view.y() + view.h() / 2.0 + voxelPanY - y1 * scale);
        return new VoxelProjectedPoint(sx, sy, z2);
    }

    private VoxelScreenPoint voxelProject(double x, double y, double z, Rect view) {
        VoxelProjectedPoint point = voxelProjectExact(x, y, z, view);
        return new VoxelScreenPoint(Math.round(point.x()), Math.round(point.y()), point.depth());
    }

    private double voxelScale(Rect view) {
        int maxDimension = Math.max(voxelEditor.width(), Math.max(voxelEditor.height(), voxelEditor.depth()));
        // Example: a 300x200 view with a largest dimension of 16 gives 200 / 22.4 ≈ 8.9 px per
        // unit at zoom 1. The 6.0 floor stops tiny models from filling the view: a size-2 model
        // gets 200 / 6 ≈ 33 px. The result never drops below 7 px.
        return Math.max(7.0, Math.min(view.w(), view.h()) / Math.max(6.0, maxDimension * 1.4) * voxelZoom);
    }

    private void drawVoxelLayerSlider(GuiGraphicsExtractor graphics, Rect content) {
        Rect slider = voxelLayerSliderRect(content);
        graphics.fill(slider.x(), slider.y(), slider.right(), slider.bottom(), 0xAA000000);
        int max = Math.max(1, voxelEditor.height() - 1);
        // Layer 0 puts the 8 px thumb at the bottom edge, and the top layer puts its top at
        // slider.y() + 8. max is at least 1, so a height-1 model does not divide by zero.
        int thumbY = slider.bottom() - 8 - ((slider.h() - 16) * voxelLayer / max);
        graphics.fill(slider.x() + 2, thumbY, slider.right() - 2, thumbY + 8, 0xFFCED8EA);
    }

    private void setVoxelLayerFromMouse(Rect content, double mouseY) {
        Rect slider = voxelLayerSliderRect(content);
        // The slider is inverted, so its top maps to the highest layer, and 4 px is inset at each
        // end. Clicks beyond the ends are clamped to layer 0 or height - 1.
        double normal = 1.0 - ((mouseY - slider.y() - 4.0) / Math.max(1.0, slider.h() - 8.0));
        voxelLayer = clamp((int) Math.round(normal * Math.max(0, voxelEditor.height() - 1)), 0, Math.max(0, voxelEditor.height() - 1));
    }

    private int voxelHue = 32;

    private void setVoxelHueFromMouse(Rect content, double mouseY) {
        Rect slider = voxelHueSliderRect(voxelHslArea(content));
        double normal = (mouseY - slider.y()) / Math.max(1.0, slider.h());
        // Out-of-range positions wrap instead of clamping. A normal of -0.1 gives -36, which
        // becomes 324, and 1.1 gives 395, which becomes 35.
        voxelHue = Math.floorMod((int) Math.round(normal * 359.0), 360);
    }

    private void updateVoxelHover(Rect content, double mouseX, double mouseY) {
        VoxelPaintTarget target = voxelPaintTargetAt(content, mouseX, mouseY);
        voxelHoverHit = target == null ? null : target.hit();
        voxelHoverX = target == null ? -1 : target.editX();
        voxelHoverY = target == null ? -1 : target.editY();
        voxelHoverZ = target == null ? -1 : target.editZ();
    }

    private record VoxelProjectedPoint(float x, float y, double depth) {
    }

    private record VoxelScreenPoint(int x, int y, double depth) {
    }

    /**
     * The source fields name the hit voxel, and the edit fields name the cell to change. adjacent
     * steps one cell out along the hit face's normal, and layer has no face hit.
     */
    private record VoxelPaintTarget(int sourceX, int sourceY, int sourceZ, int editX, int editY, int editZ, VoxelFaceHit hit) {
        private static VoxelPaintTarget source(VoxelFaceHit hit) {
            return new VoxelPaintTarget(hit.x(), hit.y(), hit.z(), hit.x(), hit.y(), hit.z(), hit);
        }

        private static VoxelPaintTarget adjacent(VoxelFaceHit hit) {
            return new VoxelPaintTarget(
                hit.x(), hit.y(), hit.z(),
                hit.x() + hit.face().dx(),
                hit.y() + hit.face().dy(),
                hit.z() + hit.face().dz(),
                hit
            );
        }

        private static VoxelPaintTarget layer(int x, int y, int z) {
            return new VoxelPaintTarget(x, y, z, x, y, z, null);
        }
    }

    private record VoxelRenderedFace(VoxelProjectedPoint a, VoxelProjectedPoint b, VoxelProjectedPoint c, VoxelProjectedPoint d, double depth, int fallbackColor, int textureColor, TextureAtlasSprite sprite, CachedVoxel voxel, VoxelFace face) {
    }

    private record CachedVoxel(int x, int y, int z, String blockId) {
    }

    /**
     * dx, dy and dz are the face's unit normal. shade is the offset handed to shadeVoxelColor and
     * voxelTextureTint; only TOP is positive, so the top reads brightest.
     */
    private enum VoxelFace {
        TOP(0, 1, 0, 34),
        BOTTOM(0, -1, 0, -48),
        NORTH(0, 0, -1, -18),
        SOUTH(0, 0, 1, -30),
        WEST(-1, 0, 0, -10),
        EAST(1, 0, 0, -38);

        private final int dx;
        private final int dy;
        private final int dz;
        private final int shade;

        VoxelFace(int dx, int dy, int dz, int shade) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.shade = shade;
        }

        private int dx() {
            return dx;
        }

        private int dy() {
            return dy;
        }

        private int dz() {
            return dz;
        }

        private int shade() {
            return shade;
        }
    }
}
