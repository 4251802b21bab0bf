package fr.zalvilio.computer.client.gui;

import fr.zalvilio.computer.voxel.ComputerVoxelEditor;
import fr.zalvilio.computer.voxel.ComputerVoxelPlacement;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class ComputerDesktopScreen extends Screen {
    private record VoxelScreenPoint(int x, int y, double depth) {}

    private record VoxelProjectedPoint(float x, float y, double depth) {}

    private record VoxelCellTarget(int x, int z) {}

    private record VoxelFaceHit(int x, int y, int z, VoxelFace face, double depth) {}

    /**
     * Source coordinates are the voxel that was hit, and edit coordinates are the cell the change
     * lands on. They differ only for targets built by adjacent().
     */
    private record VoxelPaintTarget(int sourceX, int sourceY, int sourceZ, int editX, int editY, int editZ,
            VoxelFaceHit hit) {
        private static VoxelPaintTarget source(VoxelFaceHit hit) {
            return new VoxelPaintTarget(hit.x(), hit.y(), hit.z(), hit.x(), hit.y(), hit.z(), hit);
        }

        private static VoxelPaintTarget adjacent(VoxelFaceHit hit) {
            return new VoxelPaintTarget(hit.x(), hit.y(), hit.z(),
                    hit.x() + hit.face().dx(), hit.y() + hit.face().dy(), hit.z() + hit.face().dz(), hit);
        }

        /**
         * A layer target comes from the flat-grid fallback and has no face hit, so hit() is null.
         */
        private static VoxelPaintTarget layer(int x, int y, int z) {
            return new VoxelPaintTarget(x, y, z, x, y, z, null);
        }
    }

    private record VoxelRenderedFace(VoxelProjectedPoint a, VoxelProjectedPoint b, VoxelProjectedPoint c,
            VoxelProjectedPoint d, double depth, int fallbackColor, int textureColor, TextureAtlasSprite sprite,
            CachedVoxel voxel, VoxelFace face) {}

    private record CachedVoxel(int x, int y, int z, String blockId) {}

    private ComputerVoxelEditor voxelEditor;
    private ComputerVoxelEditor.Tool voxelTool = ComputerVoxelEditor.Tool.BRUSH;
    private final Map<String, Integer> voxelColorByBlock = new LinkedHashMap<>();
    private final Map<String, TextureAtlasSprite> voxelSpriteByBlock = new LinkedHashMap<>();
    private final List<CachedVoxel> voxelCachedVoxels = new ArrayList<>();
    private int voxelLayer = 0;
    private int voxelHue = 32;
    private String voxelPaletteSearch = "";
    private boolean voxelSearchFocused;
    private boolean voxelTemporaryRemoving;
    private boolean voxelCacheDirty = true;
    private String voxelStatus = "Nouveau projet";

    private void applyVoxelAtMouse(Rect content, double mouseX, double mouseY) {
        ComputerVoxelEditor.Tool activeTool = activeVoxelTool();
        VoxelPaintTarget target = voxelPaintTargetAt(content, mouseX, mouseY);
        if (target == null) return;
        // The pipette samples the hit voxel itself and caches its colour, without changing the
        // project.
        if (activeTool == ComputerVoxelEditor.Tool.PIPETTE) {
            String sampled = voxelEditor.blockAt(target.sourceX(), target.sourceY(), target.sourceZ());
            if (sampled != null && !sampled.isBlank()) {
                selectVoxelPaletteBlock(sampled);
                voxelColorByBlock.putIfAbsent(sampled, voxelColor(sampled));
            }
            return;
        }
        if (activeTool != ComputerVoxelEditor.Tool.REMOVE) {
            // Every tool except remove needs a selected block, so a default is picked first if
            // possible.
            ensureVoxelPaletteSelection();
            if (voxelEditor.selectedBlockId() == null || voxelEditor.selectedBlockId().isBlank()) {
                voxelStatus = "Selectionne un bloc";
                return;
            }
        }
        try {
            // The snapshot must be taken before the mutation so finishVoxelMutation has the prior
            // state to compare or restore.
            ComputerVoxelProject before = voxelEditor.export();
            if (activeTool == ComputerVoxelEditor.Tool.REMOVE) {
                voxelEditor.remove(target.sourceX(), target.sourceY(), target.sourceZ());
            } else {
                voxelEditor.apply(activeTool, target.editX(), target.editY(), target.editZ(), voxelEditor.selectedBlockId());
            }
            finishVoxelMutation(before);
            voxelStatus = voxelEditor.project().cells().size() + " voxels";
        } catch (IllegalStateException exception) {
            voxelStatus = "Selectionne un bloc";
        }
    }

    /**
     * Temporary removing overrides the chosen tool without replacing it, so the tool comes back
     * once the flag clears.
     */
    private ComputerVoxelEditor.Tool activeVoxelTool() {
        return voxelTemporaryRemoving ? ComputerVoxelEditor.Tool.REMOVE : voxelTool;
    }

    /**
     * Only brush and remove keep acting while dragging. Every other tool applies once per click.
     */
    private boolean voxelDragPaints(ComputerVoxelEditor.Tool activeTool) {
        return activeTool == ComputerVoxelEditor.Tool.BRUSH
                || activeTool == ComputerVoxelEditor.Tool.REMOVE;
    }

    /**
     * Remove, pipette and brush act on the voxel under the cursor. Other tools build on the
     * neighbouring cell and get null if that cell is outside the grid. When no face is hit, the
     * nearest cell on the current layer is used.
     */
    private VoxelPaintTarget voxelPaintTargetAt(Rect content, double mouseX, double mouseY) {
        VoxelFaceHit hit = voxelFaceAt(content, mouseX, mouseY);
        if (hit != null) {
            ComputerVoxelEditor.Tool activeTool = activeVoxelTool();
            if (activeTool == ComputerVoxelEditor.Tool.REMOVE
                    || activeTool == ComputerVoxelEditor.Tool.PIPETTE
                    || activeTool == ComputerVoxelEditor.Tool.BRUSH) {
                return VoxelPaintTarget.source(hit);
            }
            // Building tools place against the hit face, on the neighbouring cell
            VoxelPaintTarget adjacent = VoxelPaintTarget.adjacent(hit);
            return inVoxelBounds(adjacent.editX(), adjacent.editY(), adjacent.editZ()) ? adjacent : null;
        }
        VoxelCellTarget fallback = voxelCellAt(content, mouseX, mouseY);
        return fallback == null ? null : VoxelPaintTarget.layer(fallback.x(), voxelLayer, fallback.z());
    }

    private VoxelFaceHit voxelFaceAt(Rect content, double mouseX, double mouseY) {
        Rect view = voxelViewportRect(content);
        if (!inside(mouseX, mouseY, view)) return null;
        List<VoxelRenderedFace> faces = visibleVoxelFaces(view, false);
        // Faces are drawn back to front, so the last match is the one on top
        for (int i = faces.size() - 1; i >= 0; i--) {
            VoxelRenderedFace face = faces.get(i);
            if (pointInVoxelQuad(mouseX, mouseY, face.a(), face.b(), face.c(), face.d())) {
                CachedVoxel voxel = face.voxel();
                return new VoxelFaceHit(voxel.x(), voxel.y(), voxel.z(), face.face(), face.depth());
            }
        }
        return null;
    }

    /**
     * Splits the quad along the a–c diagonal, so the corners must be in order around the edge and
     * the quad must be convex.
     */
    private boolean pointInVoxelQuad(double x, double y, VoxelProjectedPoint a, VoxelProjectedPoint b,
            VoxelProjectedPoint c, VoxelProjectedPoint d) {
        return pointInVoxelTriangle(x, y, a, b, c) || pointInVoxelTriangle(x, y, a, c, d);
    }

    /**
     * The point is inside when the three edge signs do not disagree, which works for either
     * winding. The 0.001 tolerance treats a point on an edge as inside, so no pixel slips through
     * between two touching faces.
     */
    private boolean pointInVoxelTriangle(double x, double y, VoxelProjectedPoint a, VoxelProjectedPoint b,
            VoxelProjectedPoint c) {
        double d1 = voxelTriangleSign(x, y, a, b);
        double d2 = voxelTriangleSign(x, y, b, c);
        double d3 = voxelTriangleSign(x, y, c, a);
        boolean hasNegative = d1 < -0.001 || d2 < -0.001 || d3 < -0.001;
        boolean hasPositive = d1 > 0.001 || d2 > 0.001 || d3 > 0.001;
        return !hasNegative || !hasPositive;
    }

    /**
     * This is the 2D cross product of (a - b) and (point - b). Its sign tells which side of the
     * line through a and b the point lies on.
     */
    private double voxelTriangleSign(double x, double y, VoxelProjectedPoint a, VoxelProjectedPoint b) {
        return (x - b.x()) * (a.y() - b.y()) - (a.x() - b.x()) * (y - b.y());
    }

    private VoxelCellTarget voxelCellAt(Rect content, double mouseX, double mouseY) {
        Rect view = voxelViewportRect(content);
        if (!inside(mouseX, mouseY, view)) return null;
        double bestDistance = Double.MAX_VALUE;
        int bestX = -1;
        int bestZ = -1;
        // The squared pick radius is max(8, scale * 0.72)². With a scale of 20 that is 14.4² ≈ 207
        // px², so a click more than about 14 px from every cell centre selects nothing.
        double threshold = Math.pow(Math.max(8.0D, voxelScale(view) * 0.72D), 2.0D);
        for (int x = 0; x < voxelEditor.width(); x++) {
            for (int z = 0; z < voxelEditor.depth(); z++) {
                // Cell centres are projected slightly above the layer floor. Ties keep the first
                // cell scanned, which has the lowest x, then the lowest z. With zero width or
                // depth, bestDistance stays at MAX_VALUE and null is returned.
                VoxelScreenPoint point = voxelProject(x + 0.5D, voxelLayer + 0.04D, z + 0.5D, view);
                double dx = point.x() - mouseX;
                double dy = point.y() - mouseY;
                double distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestX = x;
                    bestZ = z;
                }
            }
        }
        return bestDistance <= threshold ? new VoxelCellTarget(bestX, bestZ) : null;
    }

    private boolean inVoxelBounds(int x, int y, int z) {
        return x >= 0 && x < voxelEditor.width()
                && y >= 0 && y < voxelEditor.height()
                && z >= 0 && z < voxelEditor.depth();
    }

    /**
     * Keys that fail to parse are skipped. Sorting by y, then z, then x gives a fixed order that
     * does not depend on map iteration. voxelCacheDirty must be set after any edit, or stale
     * voxels stay in the cache.
     */
    private void rebuildVoxelCacheIfNeeded() {
        if (!voxelCacheDirty) return;
        voxelCachedVoxels.clear();
        for (Map.Entry<String, String> entry : voxelEditor.cells().entrySet()) {
            BlockPos pos = ComputerVoxelPlacement.parseCell(entry.getKey());
            if (pos != null) {
                voxelCachedVoxels.add(new CachedVoxel(pos.getX(), pos.getY(), pos.getZ(), entry.getValue()));
            }
        }
        voxelCachedVoxels.sort(Comparator
                .comparingInt(CachedVoxel::y)
                .thenComparingInt(CachedVoxel::z)
                .thenComparingInt(CachedVoxel::x));
        voxelCacheDirty = false;
    }

    private Set<String> occupiedVoxelKeys() {
        // Sizing the set at twice the voxel count keeps it under HashSet's default 0.75 load
        // factor, so it never rehashes while being filled.
        Set<String> occupied = new HashSet<>(voxelCachedVoxels.size() * 2);
        for (CachedVoxel voxel : voxelCachedVoxels) {
            occupied.add(voxelCacheKey(voxel.x(), voxel.y(), voxel.z()));
        }
        return occupied;
    }

    private int voxelColorFor(String blockId, boolean activeLayer) {
        // Any alpha in the cached colour is dropped and replaced with full opacity. Voxels off the
        // active layer are darkened by 28.
        int color = voxelColorByBlock.computeIfAbsent(blockId, this::voxelColor);
        int rgb = color & 0x00FFFFFF;
        return 0xFF000000 | (activeLayer ? rgb : darken(rgb, 28));
    }

    /**
     * Alpha is kept. A positive amount lightens, a negative one darkens by its magnitude.
     */
    private int shadeVoxelColor(int color, int amount) {
        int alpha = color & 0xFF000000;
        int rgb = color & 0x00FFFFFF;
        return alpha | (amount >= 0 ? lighten(rgb, amount) : darken(rgb, -amount));
    }

    private int voxelTextureTint(boolean activeLayer, int amount) {
        // Only negative amounts take effect. For example, +15 gives plain white and -20 gives
        // white darkened by 20.
        int shade = Math.min(0, amount);
        int rgb = shade < 0 ? darken(0x00FFFFFF, -shade) : 0x00FFFFFF;
        if (!activeLayer) rgb = darken(rgb, 22);
        return 0xFF000000 | rgb;
    }

    private TextureAtlasSprite voxelSpriteFor(String blockId) {
        // A null id is cached under "". If the loader returns null, computeIfAbsent stores
        // nothing, so the load is retried on every call.
        return voxelSpriteByBlock.computeIfAbsent(
                blockId == null ? "" : blockId,
                this::loadVoxelBlockSprite);
    }

    private TextureAtlasSprite loadVoxelBlockSprite(String blockId) {
        // tryParse yields null for an invalid id, which falls through to the missing sprite. The
        // result is null only when there is no client or the block atlas is not a TextureAtlas.
        Identifier identifier = Identifier.tryParse(blockId == null ? "" : blockId);
        if (identifier != null) {
            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(identifier);
            if (block.isPresent() && minecraft != null) {
                return minecraft.getModelManager().getBlockStateModelSet()
                        .getParticleMaterial(block.get().defaultBlockState())
                        .sprite();
            }
        }
        // Unknown blocks fall back to the atlas' missing texture
        if (minecraft != null) {
            AbstractTexture texture = minecraft.getTextureManager()
                    .getTexture(TextureAtlas.LOCATION_BLOCKS);
            if (texture instanceof TextureAtlas atlas) return atlas.missingSprite();
        }
        return null;
    }

    private void appendVoxelFaceOutline(StudioViewportRenderState.Builder builder, VoxelProjectedPoint a,
            VoxelProjectedPoint b, VoxelProjectedPoint c, VoxelProjectedPoint d, int color) {
        builder.line(Math.round(a.x()), Math.round(a.y()), Math.round(b.x()), Math.round(b.y()), 1, color);
        builder.line(Math.round(b.x()), Math.round(b.y()), Math.round(c.x()), Math.round(c.y()), 1, color);
        builder.line(Math.round(c.x()), Math.round(c.y()), Math.round(d.x()), Math.round(d.y()), 1, color);
        builder.line(Math.round(d.x()), Math.round(d.y()), Math.round(a.x()), Math.round(a.y()), 1, color);
    }

    private List<ComputerVoxelEditor.Tool> voxelTools() {
        return List.of(
                ComputerVoxelEditor.Tool.ADD,
                ComputerVoxelEditor.Tool.BRUSH,
                ComputerVoxelEditor.Tool.REMOVE,
                ComputerVoxelEditor.Tool.PIPETTE,
                ComputerVoxelEditor.Tool.SQUARE,
                ComputerVoxelEditor.Tool.ROUND,
                ComputerVoxelEditor.Tool.FILL);
    }

    private void drawVoxelSide(GuiGraphicsExtractor graphics, Rect content) {
        drawVoxelHslPalette(graphics, voxelHslArea(content));
        drawVoxelSearch(graphics, voxelPaletteSearchRect(content));
        drawVoxelPalette(graphics, voxelPaletteArea(content));
    }

    private void drawVoxelHslPalette(GuiGraphicsExtractor graphics, Rect area) {
        drawPanel(graphics, area);
        graphics.text(font, "Nuancier HSL", area.x() + 6, area.y() + 6, 0xFFE8EDF5, false);
        Rect grid = voxelHslGridRect(area);
        Rect hue = voxelHueSliderRect(area);
        // Each cell is at least 8 px wide. Below 72 px of space the grid overflows the area, and
        // the max(0, ...) keeps it left-aligned instead of shifting it left of the area.
        int cell = Math.max(8, Math.min(grid.w(), grid.h()) / 9);
        int size = cell * 9;
        int startX = grid.x() + Math.max(0, (grid.w() - size) / 2);
        int startY = grid.y();
        List<BlocotechBlockEntry> entries = voxelVisiblePaletteEntries();
        // 9x9 grid: saturation grows left to right, lightness falls top to bottom
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                int x = startX + col * cell;
                int y = startY + row * cell;
                double saturation = col / 8.0D;
                double lightness = 1.0D - row / 8.0D;
                // The swatch shows the closest palette block's colour and item, not the exact HSL
                // colour. The top row has lightness 1, so every column there targets white.
                int color = hslPreviewColor(voxelHue, saturation, lightness);
                BlocotechBlockEntry nearest = nearestVoxelPaletteEntry(entries, color);
                drawVoxelTextureSwatch(graphics, nearest, x, y, cell, color);
                if (nearest != null && voxelEditor != null && nearest.id().equals(voxelEditor.selectedBlockId())) {
                    graphics.outline(x, y, cell - 1, cell - 1, 0xFFFFFFFF);
                    graphics.outline(x + 1, y + 1, Math.max(1, cell - 3), Math.max(1, cell - 3), 0xDD000000);
                }
            }
        }
        for (int y = hue.y(); y < hue.bottom(); y++) {
            // Spreads hue 0..359 from the top row to the bottom row. The max(1, ...) avoids
            // dividing by zero on a one-pixel slider.
            double normal = (y - hue.y()) / Math.max(1.0D, hue.h() - 1.0D);
            graphics.fill(hue.x(), y, hue.right(), y + 1, hslPreviewColor((int) Math.round(normal * 359.0D), 1.0D, 0.52D));
        }
        // Scaling by (h - 4) keeps the 4 px thumb inside the slider even at hue 359.
        int thumbY = hue.y() + ((hue.h() - 4) * voxelHue / 359);
        graphics.fill(hue.x() - 2, thumbY, hue.right() + 2, thumbY + 4, 0xFFFFFFFF);
    }

    private void drawVoxelSearch(GuiGraphicsExtractor graphics, Rect area) {
        drawPanel(graphics, area);
        String value = voxelPaletteSearch.isBlank() ? "Recherche blocs" : voxelPaletteSearch;
        int color = voxelPaletteSearch.isBlank() && !voxelSearchFocused ? 0xFFB6C0CE : 0xFFE8EDF5;
        graphics.text(font, trim(value, area.w() - 14), area.x() + 7, area.y() + 6, color, false);
        // Blinking text cursor
        if (voxelSearchFocused && (System.currentTimeMillis() / 450L) % 2L == 0L) {
            int cursorX = area.x() + 7 + font.width(trim(voxelPaletteSearch, area.w() - 16));
            graphics.fill(cursorX, area.y() + 5, cursorX + 1, area.bottom() - 5, 0xFFE8EDF5);
        }
    }

    private void drawVoxelTextureSwatch(GuiGraphicsExtractor graphics, BlocotechBlockEntry entry, int x, int y,
            int cell, int fallbackColor) {
        // A dark 1 px border is drawn first. The inner fill is forced opaque whatever alpha the
        // colour carries.
        graphics.fill(x, y, x + cell - 1, y + cell - 1, 0xFF10131B);
        int color = entry == null ? fallbackColor : entry.color();
        graphics.fill(x + 1, y + 1, x + cell - 2, y + cell - 2, 0xFF000000 | (color & 0x00FFFFFF));
        if (entry != null && entry.item() != Items.AIR) {
            drawScaledFakeItem(graphics, new ItemStack(entry.item()), x + 1, y + 1, Math.max(1, cell - 2), Math.max(6, cell - 2));
        }
    }

    /**
     * Uses the squared RGB distance and ignores alpha. On a tie the earlier entry wins. An empty
     * list gives null.
     */
    private BlocotechBlockEntry nearestVoxelPaletteEntry(List<BlocotechBlockEntry> entries, int targetArgb) {
        if (entries.isEmpty()) return null;
        BlocotechBlockEntry best = entries.getFirst();
        long bestDistance = Long.MAX_VALUE;
        int target = targetArgb & 0x00FFFFFF;
        int tr = (target >> 16) & 0xFF;
        int tg = (target >> 8) & 0xFF;
        int tb = target & 0xFF;
        for (BlocotechBlockEntry entry : entries) {
            int color = entry.color() & 0x00FFFFFF;
            long dr = tr - ((color >> 16) & 0xFF);
            long dg = tg - ((color >> 8) & 0xFF);
            long db = tb - (color & 0xFF);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry;
            }
        }
        return best;
    }

    private int hslPreviewColor(int hue, double saturation, double lightness) {
        // Standard HSL to RGB conversion. For hue 0, s 1, l 0.52: chroma is 0.96, m is 0.04, and
        // the result is 0xFFFF0A0A.
        double chroma = (1.0D - Math.abs(2.0D * lightness - 1.0D)) * saturation;
        double h = hue / 60.0D;
        double x = chroma * (1.0D - Math.abs(h % 2.0D - 1.0D));
        double r1;
        double g1;
        double b1;
        if (h < 1.0D) {
            r1 = chroma; g1 = x; b1 = 0.0D;
        } else if (h < 2.0D) {
            r1 = x; g1 = chroma; b1 = 0.0D;
        } else if (h < 3.0D) {
            r1 = 0.0D; g1 = chroma; b1 = x;
        } else if (h < 4.0D) {
            r1 = 0.0D; g1 = x; b1 = chroma;
        } else if (h < 5.0D) {
            r1 = x; g1 = 0.0D; b1 = chroma;
        } else {
            r1 = chroma; g1 = 0.0D; b1 = x;
        }
        double m = lightness - chroma / 2.0D;
        int r = (int) Math.round((r1 + m) * 255.0D);
        int g = (int) Math.round((g1 + m) * 255.0D);
        int b = (int) Math.round((b1 + m) * 255.0D);
        return 0xFF000000 | (clampChannel(r) << 16) | (clampChannel(g) << 8) | clampChannel(b);
    }

    /**
     * Rounding (x + m) * 255 can step just past 0..255, so each channel is clamped before packing.
     */
    private int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private void drawVoxelPreview(GuiGraphicsExtractor graphics, Rect area) {
        drawPanel(graphics, area);
        graphics.text(font, "Apercu", area.x() + 6, area.y() + 6, 0xFFE8EDF5, false);
        List<ComputerVoxelPlacement.Cell> cells = ComputerVoxelPlacement.orderedCells(voxelEditor.project());
        if (cells.isEmpty()) {
            graphics.centeredText(font, "Vide", area.x() + area.w() / 2, area.y() + area.h() / 2 - 4, 0xFFB6C0CE);
            return;
        }
        // Draw at most about 260 cells by skipping with a fixed stride
        int stride = Math.max(1, (int) Math.ceil(cells.size() / 260.0D));
        // The tile is kept between 2 and 6 px. The divisor is at least 12, so small grids do not
        // get oversized tiles.
        int tile = clamp(Math.min(area.w(), area.h()) / Math.max(12, voxelEditor.width() + voxelEditor.depth()), 2, 6);
        int centerX = area.x() + area.w() / 2;
        int baseY = area.y() + Math.max(28, area.h() * 2 / 3);
        for (int index = 0; index < cells.size(); index += stride) {
            ComputerVoxelPlacement.Cell cell = cells.get(index);
            // Isometric layout: x - z moves across, (x + z) / 2 moves down, and each level of y
            // moves up one tile. Later cells draw over earlier ones.
            int sx = centerX + (cell.x() - cell.z()) * tile;
            int sy = baseY + ((cell.x() + cell.z()) * tile / 2) - cell.y() * tile;
            int color = voxelColor(cell.blockId());
            graphics.fill(sx, sy, sx + Math.max(2, tile + 1), sy + Math.max(2, tile + 1), color);
            // Outlines are drawn only from 4 px up, where they still leave room for the fill
            // colour.
            if (tile >= 4) {
                graphics.outline(sx, sy, tile + 1, tile + 1, 0xAA000000);
            }
        }
    }

    private record BlocotechBlockEntry(String id, String name, Item item,
                                       BlocotechDescriptions.Entry descriptionEntry, int color, String category,
                                       String family, String hueGroup, long mined,
                                       long picked, long crafted, long used, long inventory) {
        /**
         * Obtained counts picked, crafted and inventory. Mined and used count only toward
         * discoveryScore.
         */
        long obtained() { return picked + crafted + inventory; }
        long discoveryScore() { return mined + picked + crafted + used + inventory; }
        String shortFamily() {
            return family == null || family.isBlank() ? "Bloc" : family;
        }
        String description() {
            return descriptionEntry == null ? "" : descriptionEntry.description();
        }
    }

    private record Rect(int x, int y, int w, int h) {
        /**
         * right() and bottom() are exclusive: they are the first column and row outside the rect.
         */
        int right() { return x + w; }
        int bottom() { return y + h; }
    }
}
