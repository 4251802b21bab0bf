package fr.zalvilio.computer.client.gui;
import fr.zalvilio.computer.voxel.ComputerVoxelEditor;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;
import fr.zalvilio.computer.voxel.ComputerVoxelRequirements;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.Item;

public final class ComputerDesktopScreen extends Screen {
    private final List<DesktopWindow> windows = new ArrayList<>();
    private List<BlocotechBlockEntry> blocotechEntries = List.of();
    private List<ComputerVoxelProject> voxelProjects = List.of();
    private ComputerVoxelEditor voxelEditor;
    private String voxelPaletteSearch = "";
    private int voxelPaletteScroll;

    private record Rect(int x, int y, int w, int h) {
        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    private record BlocotechBlockEntry(
            String id,
            String name,
            Item item,
            BlocotechDescriptions.Entry descriptionEntry,
            int color,
            String category,
            String family,
            String hueGroup,
            long mined,
            long picked,
            long crafted,
            long used,
            long inventory
    ) {
        /**
         * Mined and used counts are left out here but included in discoveryScore.
         */
        long obtained() {
            return picked + crafted + inventory;
        }

        long discoveryScore() {
            return mined + picked + crafted + used + inventory;
        }

        String shortFamily() {
            return family == null || family.isBlank() ? "Bloc" : family;
        }

        String description() {
            return descriptionEntry == null ? "" : descriptionEntry.description();
        }
    }

    private record VoxelGridHit(int x, int z) {
    }

    private static final class DesktopWindow {
        private final int id;
        private final Program program;
        private int x;
        private int y;
        private int w;
        private int h;
        private int restoreX;
        private int restoreY;
        private int restoreW;
        private int restoreH;
        private boolean minimized;
        private boolean maximized;

        private DesktopWindow(int id, Program program, int x, int y, int w, int h) {
            this.id = id;
            this.program = program;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            // Restore bounds start as the opening bounds, so restoring before any maximize keeps
            // the window where it opened.
            this.restoreX = x;
            this.restoreY = y;
            this.restoreW = w;
            this.restoreH = h;
        }

        private Rect rect() {
            return new Rect(x, y, w, h);
        }
    }

    private record Theme(
            int panel,
            int content,
            int titlebar,
            int titlebarActive,
            int border,
            int borderMuted,
            int accent,
            int taskbar,
            int button,
            int buttonActive,
            int selection
    ) {
    }

    private void drawVoxelRequirements(GuiGraphicsExtractor g, Rect area) {
        drawPanel(g, area);
        g.text(font, "Blocs", area.x() + 6, area.y() + 6, 0xFFE8EDF5, false);
        // Reads voxelEditor without a null check, so this is only drawn while a project is open.
        Map<String, Integer> requirements = ComputerVoxelRequirements.requiredBlockCounts(voxelEditor.project());
        if (requirements.isEmpty()) {
            g.text(font, "aucun", area.x() + 7, area.y() + 22, 0xFFB6C0CE, false);
            return;
        }
        int y = area.y() + 22;
        int shown = 0;
        for (Map.Entry<String, Integer> entry : requirements.entrySet()) {
            // Shows at most 4 block types in the map's iteration order. It also stops when the
            // next 10-pixel line would pass 4 pixels above the panel bottom.
            if (shown >= 4 || y + 10 > area.bottom() - 4) {
                break;
            }
            String label = ComputerVoxelRequirements.shortId(entry.getKey()) + " x" + entry.getValue();
            g.text(font, trim(label, area.w() - 14), area.x() + 7, y, 0xFFB6C0CE, false);
            y += 11;
            shown++;
        }
    }

    private void drawVoxelPalette(GuiGraphicsExtractor g, Rect area) {
        drawPanel(g, area);
        g.text(font, "Blocs decouverts", area.x() + 6, area.y() + 6, 0xFFE8EDF5, false);
        List<BlocotechBlockEntry> palette = voxelVisiblePaletteEntries();
        if (palette.isEmpty()) {
            drawWrappedText(g, voxelPaletteSearch.isBlank() ? "Aucun bloc plein decouvert." : "Aucun resultat.",
                    area.x() + 7,
                    area.y() + 24,
                    area.w() - 14,
                    4,
                    0xFFB6C0CE
            );
            return;
        }
        // Re-clamped on every draw because a new search can shrink the list below the stored
        // scroll.
        voxelPaletteScroll = clamp(voxelPaletteScroll, 0, voxelMaxPaletteScroll(area));
        int rowTop = area.y() + 20;
        int rows = Math.max(1, (area.bottom() - rowTop - 3) / 18);
        // Clips rows to the panel so the last partially fitting row and long names do not spill
        // over the border.
        g.enableScissor(area.x() + 1, rowTop, area.right() - 1, area.bottom() - 2);
        for (int row = 0; row < rows; row++) {
            int index = voxelPaletteScroll + row;
            if (index >= palette.size()) {
                break;
            }
            BlocotechBlockEntry entry = palette.get(index);
            int y = rowTop + row * 18;
            // voxelEditor may be null here, and then no row is highlighted.
            if (voxelEditor != null && entry.id().equals(voxelEditor.selectedBlockId())) {
                g.fill(area.x() + 3, y, area.right() - 4, y + 16, currentTheme().selection());
            }
            drawBlocotechIcon(g, entry, area.x() + 6, y + 1, 14);
            g.text(font, trim(entry.name(), area.w() - 30), area.x() + 24, y + 4, 0xFFE8EDF5, false);
        }
        g.disableScissor();
    }

    private void drawLineList(GuiGraphicsExtractor g, Rect content, String title, List<String> lines) {
        g.text(font, title, content.x() + 8, content.y() + 8, 0xFFE8EDF5, false);
        int y = content.y() + 28;
        for (String line : lines) {
            if (y + 10 > content.bottom() - 4) {
                break;
            }
            // Each line wraps to at most 3 lines, and y advances by drawWrappedText's result plus
            // 2 pixels.
            y += drawWrappedText(g, line, content.x() + 8, y, content.w() - 16, 3, 0xFFB6C0CE) + 2;
        }
    }

    private void drawMiniButton(GuiGraphicsExtractor g, Rect bounds, String label) {
        Theme theme = currentTheme();
        g.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), theme.button());
        g.outline(bounds.x(), bounds.y(), bounds.w(), bounds.h(), theme.border());
        g.centeredText(font, trim(label, bounds.w() - 4), bounds.x() + bounds.w() / 2, bounds.y() + 4, 0xFFE8EDF5);
    }

    private Rect iconRect(int index) {
        int iconHeight = desktopIconHeight();
        int rows = desktopIconRows(iconHeight);
        // Icons fill a column top to bottom before moving to the next 96-pixel column.
        int column = index / rows;
        int row = index % rows;
        int x = 12 + column * 96;
        int y = 30 + row * (iconHeight + 8);
        return new Rect(x, y, 88, iconHeight);
    }

    private int desktopIconRows(int iconHeight) {
        // Subtracts the 28-pixel taskbar, the 30-pixel top margin and a 12-pixel bottom margin.
        // Example: height 400 with 62-pixel icons gives 330 / 70 = 4 rows.
        int available = Math.max(iconHeight, height - 28 - 30 - 12);
        return Math.max(1, available / (iconHeight + 8));
    }

    private int desktopIconHeight() {
        return desktopIconSize() + 30 + 16;
    }

    // Icons grow with the screen size, from 16 up to 28 pixels.
    private int desktopIconSize() {
        int usableHeight = height - 28;
        if (width < 340 || usableHeight < 230) {
            return 16;
        }
        // Worked example: a 600x428 screen gives a usable height of 400 and a bonus of min(240,
        // 180) / 30 = 6, so icons are 22 pixels. Screens at least 900 wide and 520 tall get 2 more
        // before the clamp.
        int widthBonus = Math.min(width - 360, usableHeight - 220) / 30;
        if (width < 900 || usableHeight < 520) {
            return clamp(16 + widthBonus, 16, 28);
        }
        return clamp(16 + widthBonus + 2, 16, 28);
    }

    private Rect taskbarWindowRect(int index) {
        // At least 1, so division works with no open windows.
        int count = Math.max(1, windows.size());
        int startMenuWidth = 36;
        int rightReservedWidth = 48;
        int gap = Math.max(2, Math.min(6, width / 96));
        // Example: width 480 with 3 windows gives a gap of 5, 376 free pixels and 125-pixel
        // buttons starting at x = 41. The right 48 pixels stay reserved.
        int availableWidth = Math.max(count, width - startMenuWidth - rightReservedWidth - gap * (count + 1));
        int availableWidthPerButton = Math.max(12, availableWidth / count);
        int x = startMenuWidth + gap + index * (availableWidthPerButton + gap);
        int maxRight = Math.max(x + 8, width - rightReservedWidth - gap);
        // The button is shortened so it never passes maxRight. It is placed 5 pixels into the
        // 28-pixel taskbar.
        return new Rect(x, height - 28 + 5, Math.max(8, Math.min(availableWidthPerButton, maxRight - x)), 18);
    }

    private Rect titleRect(DesktopWindow window) {
        return new Rect(window.x, window.y, window.w, 20);
    }

    private Rect titlebarInnerRect(DesktopWindow window) {
        return new Rect(window.x + 6, window.y + 6, Math.max(1, window.w - 12), 14);
    }

    private Rect maximizeRect(DesktopWindow window) {
        Rect inner = titlebarInnerRect(window);
        return new Rect(
                controlStartX(window),
                inner.y() + (inner.h() - controlRenderHeight()) / 2,
                controlRenderWidth(6),
                controlRenderHeight()
        );
    }

    private Rect minimizeRect(DesktopWindow window) {
        Rect maximize = maximizeRect(window);
        return new Rect(
                maximize.right() + 6,
                maximize.y(),
                controlRenderWidth(6),
                controlRenderHeight()
        );
    }

    private Rect closeRect(DesktopWindow window) {
        Rect minimize = minimizeRect(window);
        return new Rect(
                minimize.right() + 6,
                minimize.y(),
                controlRenderWidth(6),
                controlRenderHeight()
        );
    }

    private int controlStartX(DesktopWindow window) {
        // Three control widths plus two 6-pixel gaps. The result right-aligns maximize, minimize
        // and close inside the 6-pixel border and a 3-pixel margin.
        int controlsWidth = controlRenderWidth(6)
                + controlRenderWidth(6)
                + controlRenderWidth(6)
                + 12;
        return window.x + window.w - 6 - 3 - controlsWidth;
    }

    private Rect contentRect(DesktopWindow window) {
        // Insets by the 20-pixel title bar and a 6-pixel border on each side.
        return new Rect(window.x + 6, window.y + 20 + 6, window.w - 12, window.h - 20 - 12);
    }

    private Rect mapArea(DesktopWindow window) {
        Rect content = contentRect(window);
        return new Rect(content.x() + 8, content.y() + 34, Math.max(24, content.w() - 16), Math.max(32, content.h() - 58));
    }

    private Rect mapResetRect(DesktopWindow window) {
        Rect content = contentRect(window);
        // Reset, zoom out and zoom in take 28 + 5 + 22 + 5 + 22 = 82 pixels of the 90 reserved at
        // the right. In narrow windows they start at the left inset instead.
        return new Rect(Math.max(content.x() + 8, content.right() - 90), content.y() + 5, 28, 18);
    }

    private Rect mapZoomOutRect(DesktopWindow window) {
        Rect reset = mapResetRect(window);
        return new Rect(reset.right() + 5, reset.y(), 22, 18);
    }

    private Rect mapZoomInRect(DesktopWindow window) {
        Rect zoomOut = mapZoomOutRect(window);
        return new Rect(zoomOut.right() + 5, zoomOut.y(), 22, 18);
    }

    private Rect screenshotListArea(Rect content) {
        // Below 260 pixels the list sits above the preview, otherwise beside it.
        // screenshotPreviewArea uses the same threshold.
        if (content.w() < 260) {
            int height = Math.max(46, Math.min(96, (content.h() - 42) / 2));
            return new Rect(content.x() + 8, content.y() + 26, Math.max(24, content.w() - 16), height);
        }
        int width = Math.max(96, Math.min(180, content.w() / 3));
        return new Rect(content.x() + 8, content.y() + 26, width, Math.max(46, content.h() - 34));
    }

    private Rect screenshotPreviewArea(Rect content) {
        Rect list = screenshotListArea(content);
        if (content.w() < 260) {
            int y = list.bottom() + 8;
            return new Rect(content.x() + 8, y, Math.max(24, content.w() - 16), Math.max(32, content.bottom() - y - 8));
        }
        int x = list.right() + 8;
        return new Rect(x, content.y() + 26, Math.max(54, content.right() - x - 8), Math.max(46, content.h() - 34));
    }

    private Rect screenshotReloadRect(Rect content) {
        int width = Math.min(62, Math.max(34, content.w() / 3));
        return new Rect(Math.max(content.x() + 8, content.right() - width - 8), content.y() + 4, width, 16);
    }

    private Rect blocotechListArea(Rect content) {
        int top = content.y() + 28;
        // Below 320 pixels the list stacks above the details. blocotechDetailArea must use the
        // same threshold.
        if (content.w() < 320) {
            int height = Math.max(72, Math.min(150, (content.h() - 40) / 2));
            return new Rect(content.x() + 8, top, Math.max(24, content.w() - 16), Math.max(40, height));
        }
        int width = Math.max(132, Math.min(210, content.w() * 2 / 5));
        return new Rect(content.x() + 8, top, width, Math.max(60, content.bottom() - top - 8));
    }

    private Rect blocotechDetailArea(Rect content) {
        Rect list = blocotechListArea(content);
        if (content.w() < 320) {
            int y = list.bottom() + 8;
            return new Rect(content.x() + 8, y, Math.max(24, content.w() - 16), Math.max(48, content.bottom() - y - 8));
        }
        int x = list.right() + 8;
        return new Rect(x, content.y() + 28, Math.max(70, content.right() - x - 8), Math.max(60, content.h() - 36));
    }

    private int blocotechRowsTop(Rect list) {
        return list.y() + 20;
    }

    private int blocotechVisibleRows(Rect list) {
        // Rows are 20 pixels tall under a 20-pixel header, and at least one row is always counted.
        return Math.max(1, (list.bottom() - blocotechRowsTop(list) - 2) / 20);
    }

    private int blocotechMaxListScroll(DesktopWindow window) {
        return Math.max(0, blocotechEntries.size() - blocotechVisibleRows(blocotechListArea(contentRect(window))));
    }

    private Rect voxelRenameRect(Rect content) {
        int x = content.x() + 64;
        int right = Math.max(x + 54, content.right() - 126);
        return new Rect(x, content.y() + 4, Math.max(54, Math.min(190, right - x)), 18);
    }

    private Rect voxelNewRect(Rect content) {
        // Each toolbar button is placed from the right edge of the previous one. 8-pixel gaps
        // separate the groups, and the chain ends 314 pixels from the content's left edge.
        return new Rect(content.x() + 8, content.y() + 28, 34, 16);
    }

    private Rect voxelSaveRect(Rect content) {
        Rect previous = voxelNewRect(content);
        return new Rect(previous.right() + 4, previous.y(), 36, 16);
    }

    private Rect voxelDeleteRect(Rect content) {
        Rect previous = voxelSaveRect(content);
        return new Rect(previous.right() + 4, previous.y(), 30, 16);
    }

    private Rect voxelBlueprintRect(Rect content) {
        Rect previous = voxelDeleteRect(content);
        return new Rect(previous.right() + 8, previous.y(), 34, 16);
    }

    private Rect voxelPlaceRect(Rect content) {
        Rect previous = voxelBlueprintRect(content);
        return new Rect(previous.right() + 4, previous.y(), 34, 16);
    }

    private Rect voxelUndoRect(Rect content) {
        Rect previous = voxelPlaceRect(content);
        return new Rect(previous.right() + 8, previous.y(), 36, 16);
    }

    private Rect voxelRedoRect(Rect content) {
        Rect previous = voxelUndoRect(content);
        return new Rect(previous.right() + 4, previous.y(), 36, 16);
    }

    private Rect voxelResetViewRect(Rect content) {
        Rect previous = voxelRedoRect(content);
        return new Rect(previous.right() + 4, previous.y(), 30, 16);
    }

    private Rect voxelLayerDownRect(Rect content) {
        return new Rect(Math.max(content.x() + 8, content.right() - 50), content.y() + 28, 22, 16);
    }

    private Rect voxelLayerUpRect(Rect content) {
        Rect down = voxelLayerDownRect(content);
        return new Rect(down.right() + 4, down.y(), 22, 16);
    }

    // Tool buttons share the space between the reset-view button and the layer buttons.
    private Rect voxelToolRect(Rect content, ComputerVoxelEditor.Tool tool) {
        Rect grid = voxelGridArea(content);
        List<ComputerVoxelEditor.Tool> tools = voxelTools();
        // A tool missing from voxelTools() gets the first slot instead of a negative offset.
        int index = Math.max(0, tools.indexOf(tool));
        int start = Math.max(grid.x(), voxelResetViewRect(content).right() + 8);
        int end = Math.min(grid.right(), voxelLayerDownRect(content).x() - 8);
        // The available width never drops below what all tools need at 28 pixels plus 3-pixel
        // gaps. If the free span between the reset-view and layer buttons is narrower, the buttons
        // keep 28 pixels and can extend past that span.
        int available = Math.max(tools.size() * 28 + (tools.size() - 1) * 3, end - start);
        // Example: 5 tools in a 200-pixel span give (200 - 12) / 5 = 37 pixels each. The width is
        // always clamped to 28..44.
        int width = Math.max(28, Math.min(44, (available - (tools.size() - 1) * 3) / tools.size()));
        return new Rect(start + index * (width + 3), content.y() + 28, width, 16);
    }

    private Rect voxelGalleryArea(Rect content) {
        int top = content.y() + 50;
        int width = Math.max(86, Math.min(132, content.w() / 4));
        return new Rect(content.x() + 8, top, width, Math.max(70, content.bottom() - top - 16));
    }

    private Rect voxelSideArea(Rect content) {
        int top = content.y() + 50;
        int width = Math.max(106, Math.min(178, content.w() / 3));
        return new Rect(content.right() - width - 8, top, width, Math.max(70, content.bottom() - top - 16));
    }

    private Rect voxelGridArea(Rect content) {
        Rect gallery = voxelGalleryArea(content);
        Rect side = voxelSideArea(content);
        int x = gallery.right() + 8;
        int right = side.x() - 8;
        // If less than 90 pixels remain between the gallery and the side panel, the grid starts at
        // the content's left edge and covers the gallery column.
        if (right - x < 90) {
            x = content.x() + 8;
            right = side.x() - 8;
        }
        int top = content.y() + 50;
        return new Rect(x, top, Math.max(60, right - x), Math.max(70, content.bottom() - top - 16));
    }

    private Rect voxelViewportRect(Rect content) {
        Rect grid = voxelGridArea(content);
        // Leaves 20 pixels on the right for the 12-pixel layer slider and its 6-pixel gap.
        return new Rect(grid.x() + 6, grid.y() + 6, Math.max(20, grid.w() - 26), Math.max(24, grid.h() - 12));
    }

    private Rect voxelLayerSliderRect(Rect content) {
        Rect view = voxelViewportRect(content);
        return new Rect(view.right() + 6, view.y() + 30, 12, Math.max(40, view.h() - 60));
    }

    private Rect voxelPreviewArea(Rect content) {
        Rect side = voxelSideArea(content);
        int height = Math.max(68, Math.min(116, side.h() / 3));
        return new Rect(side.x(), side.y(), side.w(), height);
    }

    private Rect voxelRequirementsArea(Rect content) {
        Rect preview = voxelPreviewArea(content);
        int height = Math.max(54, Math.min(74, voxelSideArea(content).h() / 4));
        return new Rect(preview.x(), preview.bottom() + 6, preview.w(), height);
    }

    private Rect voxelPaletteArea(Rect content) {
        Rect side = voxelSideArea(content);
        Rect search = voxelPaletteSearchRect(content);
        int top = search.bottom() + 6;
        // Stacks below the search box, which sits below the HSL area rather than the preview.
        return new Rect(side.x(), top, side.w(), Math.max(50, side.bottom() - top));
    }

    private Rect voxelHslArea(Rect content) {
        Rect side = voxelSideArea(content);
        int height = Math.max(86, Math.min(142, side.h() / 3));
        return new Rect(side.x(), side.y(), side.w(), height);
    }

    private Rect voxelHslGridRect(Rect area) {
        int top = area.y() + 22;
        // Room for the 10-pixel hue slider placed 16 pixels from the right edge.
        int rightReserved = 20;
        return new Rect(
                area.x() + 6,
                top,
                Math.max(52, area.w() - rightReserved - 12),
                Math.max(52, area.bottom() - top - 6)
        );
    }

    private Rect voxelHueSliderRect(Rect area) {
        Rect grid = voxelHslGridRect(area);
        return new Rect(area.right() - 16, grid.y(), 10, grid.h());
    }

    private Rect voxelPaletteSearchRect(Rect content) {
        Rect hsl = voxelHslArea(content);
        return new Rect(hsl.x(), hsl.bottom() + 6, hsl.w(), 24);
    }

    /**
     * Without an editor the cell size is 4. Example: a 200x170 grid area and a 16x16 project give
     * min(186 / 16, 132 / 16) = 8. The clamp to 3..22 keeps cells clickable, even if a large
     * project then overflows the area.
     */
    private int voxelCellSize(Rect gridArea) {
        if (voxelEditor == null) {
            return 4;
        }
        int availableWidth = Math.max(8, gridArea.w() - 14);
        int availableHeight = Math.max(8, gridArea.h() - 38);
        int size = Math.min(
                availableWidth / Math.max(1, voxelEditor.width()),
                availableHeight / Math.max(1, voxelEditor.depth())
        );
        return clamp(size, 3, 22);
    }

    /**
     * Dereferences voxelEditor, so callers must have an open project. The 24-pixel header and
     * 14-pixel footer match voxelCellSize. In the 16x16 example above, a 128x128 board is offset
     * 36 pixels right and 24 + 2 down.
     */
    private Rect voxelBoardRect(Rect gridArea) {
        int size = voxelCellSize(gridArea);
        int boardWidth = Math.max(1, voxelEditor.width() * size);
        int boardHeight = Math.max(1, voxelEditor.depth() * size);
        int x = gridArea.x() + (gridArea.w() - boardWidth) / 2;
        int y = gridArea.y() + 24 + Math.max(0, (gridArea.h() - 38 - boardHeight) / 2);
        return new Rect(x, y, boardWidth, boardHeight);
    }

    /**
     * Returns null when the mouse is outside the grid area, the board, or the project's width and
     * depth. The last check keeps indexes valid at the board's far edges.
     */
    private VoxelGridHit voxelGridHit(Rect content, double mouseX, double mouseY) {
        Rect gridArea = voxelGridArea(content);
        if (!inside(mouseX, mouseY, gridArea)) {
            return null;
        }
        Rect board = voxelBoardRect(gridArea);
        if (!inside(mouseX, mouseY, board)) {
            return null;
        }
        int size = Math.max(1, voxelCellSize(gridArea));
        // Mouse coordinates are truncated to whole pixels before division, so each cell covers
        // exactly size pixels.
        int x = ((int) mouseX - board.x()) / size;
        int z = ((int) mouseY - board.y()) / size;
        if (x < 0 || z < 0 || x >= voxelEditor.width() || z >= voxelEditor.depth()) {
            return null;
        }
        return new VoxelGridHit(x, z);
    }

    private int voxelMaxGalleryScroll(Rect area) {
        int rows = Math.max(1, (area.bottom() - area.y() - 23) / 18);
        return Math.max(0, voxelProjects.size() - rows);
    }

    private int voxelMaxPaletteScroll(Rect area) {
        // Uses the same 20-pixel header, 3-pixel bottom margin and 18-pixel rows as
        // drawVoxelPalette, so the maximum scroll leaves the last entry on the last visible row.
        // Change both together.
        int rows = Math.max(1, (area.bottom() - area.y() - 23) / 18);
        return Math.max(0, voxelVisiblePaletteEntries().size() - rows);
    }

    private static String voxelCacheKey(int x, int y, int z) {
        // Commas separate the parts, so (1,23,4) and (12,3,4) give different keys.
        return x + "," + y + "," + z;
    }

    private Rect wallpaperSwatch(Rect content, int index) {
        // One column per 70 pixels, between 1 and the number of wallpapers. Rows are size + 28
        // apart to leave room for a label. Example: width 300 gives 4 columns, and swatches are
        // capped at 54.
        int columns = Math.max(1, Math.min(Wallpaper.values().length, Math.max(1, (content.w() - 16) / 70)));
        int spacing = 8;
        int size = Math.max(24, Math.min(54, (content.w() - 16 - spacing * (columns - 1)) / columns));
        int column = index % columns;
        int row = index / columns;
        return new Rect(content.x() + 8 + column * (size + spacing), content.y() + 44 + row * (size + 28), size, size);
    }

    // Scales the image to fit the area, keeping its aspect ratio and leaving room for a caption line.
    private Rect fitImageRect(Rect area, int imageWidth, int imageHeight, int pad) {
        int availableWidth = Math.max(1, area.w() - pad * 2);
        // Example: a 200x150 area, pad 4 and a 320x180 image give a scale of min(0.6, 0.71) = 0.6.
        // The image is drawn at 192x108, 4 pixels in from the left and 10 pixels down. Zero image
        // sizes are treated as 1.
        int availableHeight = Math.max(1, area.h() - pad * 2 - 14);
        double scale = Math.min(
                (double) availableWidth / Math.max(1, imageWidth),
                (double) availableHeight / Math.max(1, imageHeight)
        );
        int drawWidth = Math.max(1, (int) Math.round(imageWidth * scale));
        int drawHeight = Math.max(1, (int) Math.round(imageHeight * scale));
        return new Rect(
                area.x() + (area.w() - drawWidth) / 2,
                area.y() + pad + Math.max(0, (availableHeight - drawHeight) / 2),
                drawWidth,
                drawHeight
        );
    }

}
