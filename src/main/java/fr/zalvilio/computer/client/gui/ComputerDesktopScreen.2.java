package fr.zalvilio.computer.client.gui;
import fr.zalvilio.computer.voxel.ComputerVoxelEditor;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.Item;
import org.lwjgl.glfw.GLFW;

public final class ComputerDesktopScreen extends Screen {
    /**
     * Static, so the chosen wallpaper outlives this screen instance and is still applied when the
     * desktop is reopened in the same session. The value is an index into Wallpaper.values().
     */
    private static int rememberedWallpaper = 0;

    private final List<DesktopWindow> windows = new ArrayList<>();

    /**
     * -1 means no map is being dragged. Otherwise it holds the id of the window whose map area
     * took the press.
     */
    private int mapDraggingWindowId = -1;
    private double mapPanX;
    private double mapPanZ;

    private String terminalInput = "";
    private String notes = "Brouillon Computer\n\n- Bureau a programmes\n- Fenetres deplacables\n- Fond d'ecran modifiable";
    private List<ScreenshotEntry> screenshots = List.of();
    private int selectedScreenshotIndex;
    private List<BlocotechBlockEntry> blocotechEntries = List.of();
    private int blocotechSelectedIndex;
    private int blocotechListScroll;
    private int blocotechDetailScroll;
    private List<ComputerVoxelProject> voxelProjects = List.of();
    private ComputerVoxelEditor voxelEditor;
    private ComputerVoxelEditor.Tool voxelTool = ComputerVoxelEditor.Tool.BRUSH;
    private int voxelLayer;
    private double voxelYaw = -0.78D;
    private double voxelPitch = 0.68D;
    private double voxelZoom = 1.0D;
    private double voxelPanX;
    private double voxelPanY;
    private int voxelHue = 32;
    private String voxelPaletteSearch = "";
    private boolean voxelSearchFocused;
    private String voxelRenameText = "";
    private boolean voxelRenameFocused;
    private boolean voxelDraggingLayer;
    private boolean voxelDraggingHue;
    private boolean voxelRotating;
    private boolean voxelPanning;
    private boolean voxelPainting;
    private boolean voxelTemporaryRemoving;
    private int voxelGalleryScroll;
    private int voxelSelectedPaletteIndex;
    private int voxelPaletteScroll;
    private String voxelStatus = "Nouveau projet";

    // controls
    private boolean handleMapClick(DesktopWindow window, double mouseX, double mouseY) {
        if (inside(mouseX, mouseY, mapZoomOutRect(window))) {
            Rect map = mapArea(window);
            // Zooms out by the inverse of the zoom-in factor, anchored on the map centre, so one
            // click out undoes one click in.
            zoomMapAt(window, map.x() + map.w() / 2.0D, map.y() + map.h() / 2.0D, 1.0D / 1.6D);
            return true;
        }
        if (inside(mouseX, mouseY, mapZoomInRect(window))) {
            Rect map = mapArea(window);
            zoomMapAt(window, map.x() + map.w() / 2.0D, map.y() + map.h() / 2.0D, 1.6D);
            return true;
        }
        if (inside(mouseX, mouseY, mapResetRect(window))) {
            // Only the pan is reset; the current zoom level is kept.
            mapPanX = 0.0D;
            mapPanZ = 0.0D;
            return true;
        }
        if (inside(mouseX, mouseY, mapArea(window))) {
            mapDraggingWindowId = window.id;
            return true;
        }
        return false;
    }

    private boolean handleSettingsClick(DesktopWindow window, double mouseX, double mouseY) {
        Rect content = contentRect(window);
        // The loop index is used as the wallpaper index, so the swatch order has to follow the
        // declaration order of Wallpaper.
        for (int index = 0; index < Wallpaper.values().length; index++) {
            Rect swatch = wallpaperSwatch(content, index);
            if (inside(mouseX, mouseY, swatch)) {
                rememberedWallpaper = index;
                return true;
            }
        }
        return false;
    }

    private boolean handleTaskbarClick(double mouseX, double mouseY) {
        // the taskbar is the bottom 28 pixels of the screen
        if (mouseY < height - 28) {
            return false;
        }

        for (int index = 0; index < windows.size(); index++) {
            Rect rect = taskbarWindowRect(index);
            if (inside(mouseX, mouseY, rect)) {
                focusWindow(windows.get(index));
                return true;
            }
        }
        // Any click inside the taskbar strip is consumed, even one that hits no window button, so
        // it never reaches the desktop or the windows behind it.
        return true;
    }

    private boolean handleFilesClick(DesktopWindow window, double mouseX, double mouseY, boolean doubleClick) {
        Rect content = contentRect(window);
        Rect refresh = screenshotReloadRect(content);
        if (inside(mouseX, mouseY, refresh)) {
            reloadScreenshots();
            return true;
        }

        Rect list = screenshotListArea(content);
        if (inside(mouseX, mouseY, list)) {
            // Rows are 14 px tall below 4 px of top padding. With list.y=100 and mouseY=131,
            // (131-100-4)/14 = 1, the second row. Java division truncates toward zero, so clicks
            // in the padding give 0 and select the first row.
            int row = ((int) mouseY - list.y() - 4) / 14;
            if (row >= 0 && row < screenshots.size()) {
                selectedScreenshotIndex = row;
                releaseScreenshotTexture();
                if (doubleClick) {
                    openScreenshotFullscreen();
                }
            }
            return true;
        }

        if (doubleClick && inside(mouseX, mouseY, screenshotPreviewArea(content))) {
            openScreenshotFullscreen();
            return true;
        }
        // Every click inside the Files window is consumed, even when it hits nothing.
        return true;
    }

    private boolean handleBlocotechClick(DesktopWindow window, double mouseX, double mouseY) {
        // The entries are refreshed before the list is measured, so the bounds check below uses
        // the current size.
        refreshBlocotechEntriesIfNeeded();

        Rect list = blocotechListArea(contentRect(window));
        if (!inside(mouseX, mouseY, list)) {
            return false;
        }

        int rowsTop = blocotechRowsTop(list);
        if (mouseY < rowsTop) {
            // A click on the list header above the rows is consumed without changing the
            // selection.
            return true;
        }

        // Rows are 20 px and are offset by the scroll position. With rowsTop=120, mouseY=165 and a
        // scroll of 5, row = 2 and index = 7.
        int row = ((int) mouseY - rowsTop) / 20;
        int index = blocotechListScroll + row;
        if (row >= 0 && index >= 0 && index < blocotechEntries.size()) {
            selectBlocotechEntry(index, window);
        }
        return true;
    }

    private boolean handleTerminalKey(KeyEvent event, DesktopWindow window) {
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !terminalInput.isEmpty()) {
            terminalInput = terminalInput.substring(0, terminalInput.length() - 1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            runTerminalCommand(window);
            return true;
        }
        return false;
    }

    private boolean handleNotesKey(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !notes.isEmpty()) {
            notes = notes.substring(0, notes.length() - 1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            notes += "\n";
            return true;
        }
        return false;
    }

    private boolean handleBlocotechKey(KeyEvent event, DesktopWindow window) {
        if (event.key() == GLFW.GLFW_KEY_UP) {
            selectBlocotechEntry(blocotechSelectedIndex - 1, window);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_DOWN) {
            selectBlocotechEntry(blocotechSelectedIndex + 1, window);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_PAGE_UP) {
            // Page Up and Page Down move the view by one visible page but leave the selection
            // where it is.
            scrollBlocotechList(window, -blocotechVisibleRows(blocotechListArea(contentRect(window))));
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
            scrollBlocotechList(window, blocotechVisibleRows(blocotechListArea(contentRect(window))));
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_HOME) {
            selectBlocotechEntry(0, window);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_END) {
            // On an empty list this passes -1, which selectBlocotechEntry handles in its empty
            // branch.
            selectBlocotechEntry(blocotechEntries.size() - 1, window);
            return true;
        }
        return false;
    }

    private boolean handleBlocotechScroll(DesktopWindow window, double mouseX, double mouseY, double scrollY) {
        Rect content = contentRect(window);
        if (!inside(mouseX, mouseY, content)) {
            return false;
        }

        // Positive scrollY moves up by 3 rows. Any other value, including 0, moves down by 3.
        int delta = scrollY > 0.0D ? -3 : 3;
        Rect list = blocotechListArea(content);
        if (inside(mouseX, mouseY, list)) {
            scrollBlocotechList(window, delta);
            return true;
        }

        if (inside(mouseX, mouseY, blocotechDetailArea(content))) {
            // The detail pane scrolls in pixels, 11 per row step, so 33 px per wheel notch. Only
            // the lower bound is enforced here.
            blocotechDetailScroll = Math.max(0, blocotechDetailScroll + delta * 11);
            return true;
        }
        return false;
    }

    /**
     * Clamps the index, so Up on the first entry and Down on the last stay put. It then scrolls
     * just far enough to keep the selection visible. With 10 visible rows, scroll 0 and index 12,
     * the scroll becomes 12-10+1 = 3.
     */
    private void selectBlocotechEntry(int index, DesktopWindow window) {
        refreshBlocotechEntriesIfNeeded();
        if (blocotechEntries.isEmpty()) {
            blocotechSelectedIndex = 0;
            blocotechListScroll = 0;
            blocotechDetailScroll = 0;
            return;
        }

        blocotechSelectedIndex = clamp(index, 0, blocotechEntries.size() - 1);
        blocotechDetailScroll = 0;

        int visibleRows = blocotechVisibleRows(blocotechListArea(contentRect(window)));
        if (blocotechSelectedIndex < blocotechListScroll) {
            blocotechListScroll = blocotechSelectedIndex;
        }
        if (blocotechSelectedIndex >= blocotechListScroll + visibleRows) {
            blocotechListScroll = blocotechSelectedIndex - visibleRows + 1;
        }
        // A final clamp, because the adjustments above can push the scroll past the last full
        // page.
        blocotechListScroll = clamp(blocotechListScroll, 0, blocotechMaxListScroll(window));
    }

    private void scrollBlocotechList(DesktopWindow window, int delta) {
        refreshBlocotechEntriesIfNeeded();
        blocotechListScroll = clamp(blocotechListScroll + delta, 0, blocotechMaxListScroll(window));
    }

    private boolean handleVoxelKey(KeyEvent event, DesktopWindow window) {
        ensureVoxelEditor();
        // While the rename field has focus it takes every key first. Keys it does not handle
        // return false here, so number keys and other shortcuts never switch tools while the user
        // is typing.
        if (voxelRenameFocused) {
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                // Enter saves the project first and only then drops focus.
                saveVoxelProject();
                voxelRenameFocused = false;
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                voxelRenameFocused = false;
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !voxelRenameText.isEmpty()) {
                renameVoxelProject(voxelRenameText.substring(0, voxelRenameText.length() - 1));
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_DELETE && !voxelRenameText.isEmpty()) {
                // Delete clears the whole name, not one character.
                renameVoxelProject("");
                return true;
            }
            return false;
        }
        if (voxelSearchFocused) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE || event.key() == GLFW.GLFW_KEY_ENTER
                    || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                voxelSearchFocused = false;
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !voxelPaletteSearch.isEmpty()) {
                voxelPaletteSearch = voxelPaletteSearch.substring(0, voxelPaletteSearch.length() - 1);
                // The filtered palette changes length with the search text, so the scroll is reset
                // before it can point past the end.
                voxelPaletteScroll = 0;
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_DELETE && !voxelPaletteSearch.isEmpty()) {
                voxelPaletteSearch = "";
                voxelPaletteScroll = 0;
                return true;
            }
            return false;
        }

        // The Ctrl test masks the modifier bits, so Ctrl+Shift+Z also undoes.
        if ((event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0 && event.key() == GLFW.GLFW_KEY_Z) {
            undoVoxelEdit();
            return true;
        }
        if ((event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0 && event.key() == GLFW.GLFW_KEY_Y) {
            redoVoxelEdit();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_HOME) {
            resetVoxelStudioView();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_PAGE_UP || event.key() == GLFW.GLFW_KEY_UP) {
            // The layer stays in 0..height-1. Up and Page Up move to a higher layer.
            voxelLayer = clamp(voxelLayer + 1, 0, voxelEditor.height() - 1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN || event.key() == GLFW.GLFW_KEY_DOWN) {
            voxelLayer = clamp(voxelLayer - 1, 0, voxelEditor.height() - 1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_1) {
            voxelTool = ComputerVoxelEditor.Tool.ADD;
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_2) {
            voxelTool = ComputerVoxelEditor.Tool.BRUSH;
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_3) {
            voxelTool = ComputerVoxelEditor.Tool.REMOVE;
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_4) {
            voxelTool = ComputerVoxelEditor.Tool.PIPETTE;
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_5) {
            voxelTool = ComputerVoxelEditor.Tool.SQUARE;
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_6) {
            voxelTool = ComputerVoxelEditor.Tool.ROUND;
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_7) {
            voxelTool = ComputerVoxelEditor.Tool.FILL;
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            saveVoxelProject();
            return true;
        }
        return false;
    }

    private boolean handleVoxelScroll(DesktopWindow window, double mouseX, double mouseY, double scrollY) {
        ensureVoxelEditor();
        Rect content = contentRect(window);
        if (!inside(mouseX, mouseY, content)) {
            return false;
        }
        int delta = scrollY > 0.0D ? -3 : 3;
        if (inside(mouseX, mouseY, voxelGalleryArea(content))) {
            voxelGalleryScroll = clamp(voxelGalleryScroll + delta, 0, voxelMaxGalleryScroll(voxelGalleryArea(content)));
            return true;
        }
        if (inside(mouseX, mouseY, voxelPaletteArea(content))) {
            voxelPaletteScroll = clamp(voxelPaletteScroll + delta, 0, voxelMaxPaletteScroll(voxelPaletteArea(content)));
            return true;
        }
        if (inside(mouseX, mouseY, voxelHslArea(content))) {
            // The hue wraps instead of clamping: 356+8 gives 4, and 4-8 gives 356.
            voxelHue = Math.floorMod(voxelHue + (scrollY > 0.0D ? 8 : -8), 360);
            return true;
        }
        if (inside(mouseX, mouseY, voxelGridArea(content))) {
            // Each notch changes the zoom by 0.12, bounded to 0.45..3.0.
            voxelZoom = clamp(voxelZoom + (scrollY > 0.0D ? 0.12D : -0.12D), 0.45D, 3.0D);
            return true;
        }
        return false;
    }

    /**
     * At most one drag mode is set by a click, and they are checked in this order. Layer, hue and
     * paint drags only act when the focused window is the voxel editor, but the drag is consumed
     * either way.
     */
    private boolean handleVoxelDrag(MouseButtonEvent event, double dragX, double dragY) {
        if (voxelDraggingLayer) {
            DesktopWindow window = focusedWindow();
            if (window != null && window.program == Program.VOXELIER) {
                setVoxelLayerFromMouse(contentRect(window), event.y());
            }
            return true;
        }
        if (voxelDraggingHue) {
            DesktopWindow window = focusedWindow();
            if (window != null && window.program == Program.VOXELIER) {
                setVoxelHueFromMouse(contentRect(window), event.y());
            }
            return true;
        }
        if (voxelRotating) {
            // Yaw is unbounded. Pitch is held to 0.18..1.24.
            voxelYaw += dragX * 0.012D;
            voxelPitch = clamp(voxelPitch + dragY * 0.01D, 0.18D, 1.24D);
            return true;
        }
        if (voxelPanning) {
            // The pan follows raw drag deltas in pixels, independent of the zoom.
            voxelPanX += dragX;
            voxelPanY += dragY;
            return true;
        }
        if (voxelPainting) {
            DesktopWindow window = focusedWindow();
            if (window != null && window.program == Program.VOXELIER) {
                applyVoxelAtMouse(contentRect(window), event.x(), event.y());
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false when no drag mode was active, so the release can reach other handlers. It also
     * clears the Alt-remove flag set at press time.
     */
    private boolean handleVoxelRelease() {
        if (!voxelDraggingLayer && !voxelDraggingHue && !voxelRotating && !voxelPanning && !voxelPainting) {
            return false;
        }
        voxelDraggingLayer = false;
        voxelDraggingHue = false;
        voxelRotating = false;
        voxelPanning = false;
        voxelPainting = false;
        voxelTemporaryRemoving = false;
        return true;
    }

    /**
     * The order matters. Buttons come first, then the gallery, palette and colour areas, then the
     * search field, the layer slider and the grid. Clicks handled before the search check leave
     * the rename focus untouched.
     */
    private boolean handleVoxelClick(DesktopWindow window, double mouseX, double mouseY, int button, int modifiers) {
        ensureVoxelEditor();
        Rect content = contentRect(window);
        if (inside(mouseX, mouseY, voxelRenameRect(content))) {
            voxelRenameFocused = true;
            voxelSearchFocused = false;
            // Focusing the field reloads the text from the editor's current name.
            voxelRenameText = voxelEditor.name();
            return true;
        }
        if (inside(mouseX, mouseY, voxelNewRect(content))) {
            createVoxelProject();
            return true;
        }
        if (inside(mouseX, mouseY, voxelSaveRect(content))) {
            saveVoxelProject();
            return true;
        }
        if (inside(mouseX, mouseY, voxelDeleteRect(content))) {
            deleteVoxelProject();
            return true;
        }
        if (inside(mouseX, mouseY, voxelBlueprintRect(content))) {
            startVoxelBlueprint();
            return true;
        }
        if (inside(mouseX, mouseY, voxelPlaceRect(content))) {
            startVoxelCreativeDirect();
            return true;
        }
        if (inside(mouseX, mouseY, voxelUndoRect(content))) {
            undoVoxelEdit();
            return true;
        }
        if (inside(mouseX, mouseY, voxelRedoRect(content))) {
            redoVoxelEdit();
            return true;
        }
        if (inside(mouseX, mouseY, voxelResetViewRect(content))) {
            resetVoxelStudioView();
            return true;
        }
        if (inside(mouseX, mouseY, voxelLayerDownRect(content))) {
            voxelLayer = clamp(voxelLayer - 1, 0, voxelEditor.height() - 1);
            return true;
        }
        if (inside(mouseX, mouseY, voxelLayerUpRect(content))) {
            voxelLayer = clamp(voxelLayer + 1, 0, voxelEditor.height() - 1);
            return true;
        }
        for (ComputerVoxelEditor.Tool tool : voxelTools()) {
            if (inside(mouseX, mouseY, voxelToolRect(content, tool))) {
                voxelTool = tool;
                return true;
            }
        }
        if (handleVoxelGalleryClick(content, mouseX, mouseY)) {
            return true;
        }
        if (handleVoxelPaletteClick(content, mouseX, mouseY)) {
            return true;
        }
        if (handleVoxelHslClick(content, mouseX, mouseY)) {
            return true;
        }
        if (inside(mouseX, mouseY, voxelPaletteSearchRect(content))) {
            voxelSearchFocused = true;
            voxelRenameFocused = false;
            return true;
        } else {
            voxelSearchFocused = false;
        }
        voxelRenameFocused = false;
        if (inside(mouseX, mouseY, voxelLayerSliderRect(content))) {
            voxelDraggingLayer = true;
            setVoxelLayerFromMouse(content, mouseY);
            return true;
        }
        if (inside(mouseX, mouseY, voxelGridArea(content))) {
            // Shift is tested before the left button, so Shift+left pans rather than paints.
            if (button == 2 || (modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
                voxelPanning = true;
                return true;
            }
            if (button == 0) {
                // Alt with the left button erases for this stroke. That branch returns first, so
                // Alt only rotates when combined with buttons other than 0 and 2.
                voxelTemporaryRemoving = (modifiers & GLFW.GLFW_MOD_ALT) != 0;
                // The first cell is always applied. Painting continues during the drag only for
                // tools where voxelDragPaints is true.
                voxelPainting = voxelDragPaints(activeVoxelTool());
                applyVoxelAtMouse(content, mouseX, mouseY);
                return true;
            }
            if (button == 1 || (modifiers & GLFW.GLFW_MOD_ALT) != 0) {
                voxelRotating = true;
                return true;
            }
            // Other buttons inside the grid are consumed without any action.
            return true;
        }
        return false;
    }

    private boolean handleVoxelGalleryClick(Rect content, double mouseX, double mouseY) {
        Rect area = voxelGalleryArea(content);
        if (!inside(mouseX, mouseY, area)) {
            return false;
        }
        // An 18 px header sits above 18 px rows. With area.y=50, mouseY=110 and a scroll of 2, the
        // index is 2 + (110-68)/18 = 4.
        int rowTop = area.y() + 18;
        if (mouseY < rowTop) {
            return true;
        }
        int index = voxelGalleryScroll + ((int) mouseY - rowTop) / 18;
        if (index >= 0 && index < voxelProjects.size()) {
            loadVoxelProject(index);
        }
        return true;
    }

    private boolean handleVoxelPaletteClick(Rect content, double mouseX, double mouseY) {
        Rect area = voxelPaletteArea(content);
        if (!inside(mouseX, mouseY, area)) {
            return false;
        }
        // The index is a position in the filtered visible palette, so voxelSelectedPaletteIndex
        // refers to that list, not to the full block list.
        List<BlocotechBlockEntry> palette = voxelVisiblePaletteEntries();
        int rowTop = area.y() + 18;
        if (mouseY < rowTop) {
            return true;
        }
        int index = voxelPaletteScroll + ((int) mouseY - rowTop) / 18;
        if (index >= 0 && index < palette.size()) {
            voxelSelectedPaletteIndex = index;
            voxelEditor.selectBlock(palette.get(index).id());
            voxelStatus = "Bloc: " + palette.get(index).name();
        }
        return true;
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
            // The restore bounds start equal to the initial bounds, so restoring before any
            // maximize returns the window to where it opened.
            this.restoreX = x;
            this.restoreY = y;
            this.restoreW = w;
            this.restoreH = h;
        }

        private Rect rect() {
            return new Rect(x, y, w, h);
        }
    }

    private record Rect(int x, int y, int w, int h) {
        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    private record BlocotechBlockEntry(String id, String name, Item item, BlocotechDescriptions.Entry descriptionEntry,
                                       int color, String category, String family, String hueGroup,
                                       long mined, long picked, long crafted, long used, long inventory) {
        /**
         * Counts only the ways of getting a block: picked, crafted and held. With mined 3, picked
         * 2, crafted 1, used 4 and inventory 5, obtained is 8 and discoveryScore is 15.
         */
        long obtained() {
            return picked + crafted + inventory;
        }

        long discoveryScore() {
            return mined + picked + crafted + used + inventory;
        }

        String shortFamily() {
            // A null or blank family falls back to "Bloc".
            return family == null || family.isBlank() ? "Bloc" : family;
        }

        String description() {
            // With no description entry this gives an empty string, never null.
            return descriptionEntry == null ? "" : descriptionEntry.description();
        }
    }
}
