package fr.zalvilio.computer.client.gui;
import fr.zalvilio.computer.client.voxel.ComputerVoxelGallery;
import fr.zalvilio.computer.voxel.ComputerVoxelEditor;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.lwjgl.glfw.GLFW;

public final class ComputerDesktopScreen extends Screen {
    /**
     * Static so the wallpaper choice outlives this screen instance.
     */
    private static int rememberedWallpaper;

    private final List<DesktopWindow> windows = new ArrayList<>();
    private final List<String> terminalLines = new ArrayList<>();
    private int nextWindowId = 1;
    /**
     * -1 means no window; window ids start at 1 and are never reused.
     */
    private int focusedWindowId = -1;
    private int draggingWindowId = -1;
    private int mapDraggingWindowId = -1;
    private String terminalInput = "";

    private List<ScreenshotEntry> screenshots = List.of();
    private int selectedScreenshotIndex;
    private boolean screenshotFullscreen;
    private Path loadedScreenshotPath;

    private List<BlocotechBlockEntry> blocotechEntries = List.of();
    private String blocotechSessionKey = "";
    private int blocotechTotalBlocks;
    private int blocotechSelectedIndex;

    private int blocotechListScroll;
    private int blocotechDetailScroll;

    private boolean blocotechLoaded;

    private List<ComputerVoxelProject> voxelProjects = List.of();
    private boolean voxelGalleryLoaded;
    private ComputerVoxelEditor voxelEditor;
    private ComputerVoxelEditor.Tool voxelTool = ComputerVoxelEditor.Tool.BRUSH;
    private int voxelLayer;
    private int voxelHue = 32;
    private double voxelSaturation = 0.55;
    private double voxelLightness = 0.55;

    private boolean voxelDraggingHue;
    private String voxelStatus = "Nouveau projet";

    private boolean handleVoxelHslClick(Rect content, double mouseX, double mouseY) {
        Rect area = voxelHslArea(content);
        if (!inside(mouseX, mouseY, area)) {
            return false;
        }
        Rect hue = voxelHueSliderRect(area);
        if (inside(mouseX, mouseY, hue)) {
            voxelDraggingHue = true;
            setVoxelHueFromMouse(content, mouseY);
            return true;
        }
        Rect grid = voxelHslGridRect(area);
        if (!inside(mouseX, mouseY, grid)) {
            // Clicks inside the HSL area but outside both the slider and the grid are still
            // consumed.
            return true;
        }
        // 9x9 grid: columns set the saturation, rows set the lightness.
        int cell = Math.max(8, Math.min(grid.w(), grid.h()) / 9);
        // The cell is at least 8 pixels, so on a small grid the 9x9 block can overflow it.
        // Example: a 100x90 grid gives cell 10 and size 90, and startX is shifted by (100-90)/2 =
        // 5. Rows are not centered.
        int size = cell * 9;
        int startX = grid.x() + Math.max(0, (grid.w() - size) / 2);
        int col = ((int) mouseX - startX) / cell;
        int row = ((int) mouseY - grid.y()) / cell;
        if (col >= 0 && col < 9 && row >= 0 && row < 9) {
            // Column 0..8 maps to saturation 0..1, and row 0 is the lightest: col 4, row 2 gives
            // saturation 0.5 and lightness 0.75.
            voxelSaturation = clamp(col / 8.0, 0.0, 1.0);
            voxelLightness = clamp(1.0 - row / 8.0, 0.0, 1.0);
            BlocotechBlockEntry nearest = nearestVoxelPaletteEntry(voxelVisiblePaletteEntries(),
                    hslPreviewColor(voxelHue, voxelSaturation, voxelLightness));
            if (nearest != null) {
                selectVoxelPaletteBlock(nearest.id());
                voxelStatus = "Bloc: " + nearest.name();
            }
            return true;
        }
        // Clicks in the grid's margins outside the 9x9 cells are consumed too.
        return true;
    }

    private void applyVoxelGridHit(VoxelGridHit hit, int button, int modifiers) {
        String blockId = voxelEditor.blockAt(hit.x(), voxelLayer, hit.z());
        // Middle click or Shift only picks the block under the cursor and never edits the project.
        if (button == 2 || (modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
            if (blockId != null) {
                selectVoxelPaletteBlock(blockId);
            }
            return;
        }
        try {
            // The snapshot is taken before any change so finishVoxelMutation gets the prior state.
            ComputerVoxelProject before = voxelEditor.export();
            // Right click or Alt removes, and any other button paints with the current tool.
            if (button == 1 || (modifiers & GLFW.GLFW_MOD_ALT) != 0) {
                voxelEditor.remove(hit.x(), voxelLayer, hit.z());
            } else {
                ensureVoxelPaletteSelection();
                voxelEditor.apply(voxelTool, hit.x(), voxelLayer, hit.z(), voxelEditor.selectedBlockId());
            }
            finishVoxelMutation(before);
            voxelStatus = voxelEditor.project().cells().size() + " voxels";
        } catch (IllegalStateException exception) {
            voxelStatus = "Selectionne un bloc";
        }
    }

    private boolean handleFilesKey(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_UP) {
            selectScreenshot(-1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_DOWN) {
            selectScreenshot(1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            openScreenshotFullscreen();
            return true;
        }
        return false;
    }

    private void selectScreenshot(int delta) {
        if (screenshots.isEmpty()) {
            selectedScreenshotIndex = 0;
            return;
        }
        // floorMod keeps the index in range for negative steps too: index 0 with delta -1 and 5
        // entries gives 4, not -1. The texture is released because it belonged to the previous
        // selection.
        selectedScreenshotIndex = Math.floorMod(selectedScreenshotIndex + delta, screenshots.size());
        releaseScreenshotTexture();
    }

    private void openScreenshotFullscreen() {
        ScreenshotEntry selected = selectedScreenshot();
        if (selected != null && !selected.placeholder()) {
            screenshotFullscreen = true;
        }
    }

    private void runTerminalCommand(DesktopWindow terminalWindow) {
        String raw = terminalInput.strip();
        // Blank input is still echoed as a prompt line.
        terminalLines.add("> " + raw);
        terminalInput = "";
        if (raw.isBlank()) {
            return;
        }
        // Locale.ROOT keeps command matching independent of the user's default locale.
        String command = raw.toLowerCase(Locale.ROOT);
        switch (command) {
            case "help" -> {
                terminalLines.add("Commandes: help, programs, map, stats, blocks, voxels, pics, wallpaper, clear, exit");
                terminalLines.add("Astuce: les fenetres se deplacent par leur barre de titre.");
            }
            case "programs" -> terminalLines.add("Programmes: Minexplorer, Poularoid, Statacraft, Blocotech, Voxelier, Bloc-Notes, terminal, Settings");
            case "map", "carte" -> {
                openProgram(Program.MAP);
                terminalLines.add("Carte lancee.");
            }
            case "pics", "screens", "screenshots" -> {
                openProgram(Program.FILES);
                terminalLines.add("Poularoid lance.");
            }
            case "stats" -> {
                openProgram(Program.STATS);
                terminalLines.add("Stats lancees.");
            }
            case "blocks", "blocs", "blocotech", "blocotheque" -> {
                openProgram(Program.BLOCOTECH);
                terminalLines.add("Blocotech lancee.");
            }
            case "voxels", "voxel", "voxelier", "studio" -> {
                openProgram(Program.VOXELIER);
                terminalLines.add("Voxelier lance.");
            }
            case "wallpaper" -> {
                // Cycles through the wallpapers and wraps back to the first.
                rememberedWallpaper = (rememberedWallpaper + 1) % Wallpaper.values().length;
                terminalLines.add("Fond d'ecran: " + currentWallpaper().label);
            }
            case "clear" -> terminalLines.clear();
            case "exit" -> closeWindow(terminalWindow);
            default -> terminalLines.add("Commande inconnue: " + raw);
        }
        // The history is capped at 80 lines, dropping the oldest first.
        while (terminalLines.size() > 80) {
            terminalLines.removeFirst();
        }
    }

    private void openProgram(Program program) {
        // Only one window per program exists. Reopening a program focuses the existing window, and
        // stats are captured only when its window is first created.
        for (DesktopWindow window : windows) {
            if (window.program == program) {
                focusWindow(window);
                if (program == Program.BLOCOTECH) {
                    refreshBlocotechEntries();
                }
                if (program == Program.VOXELIER) {
                    ensureVoxelEditor();
                }
                return;
            }
        }
        // New windows cascade 18 pixels per open window. Example: width 400, window 300, one open
        // window gives x = 50 + 18 = 68. clampWindow then pulls the window back on screen.
        int offset = windows.size() * 18;
        int windowWidth = Math.min(maxWindowWidth(), program.defaultWidth);
        int windowHeight = Math.min(maxWindowHeight(), program.defaultHeight);
        DesktopWindow window = new DesktopWindow(nextWindowId++, program,
                Math.max(8, (width - windowWidth) / 2 + offset),
                Math.max(24, (height - 28 - windowHeight) / 2 + offset),
                Math.max(minWindowWidth(), windowWidth), Math.max(minWindowHeight(), windowHeight));
        clampWindow(window);
        windows.add(window);
        focusWindow(window);
        if (program == Program.STATS) {
            captureStatsView();
        }
        if (program == Program.BLOCOTECH) {
            refreshBlocotechEntries();
        }
        if (program == Program.VOXELIER) {
            ensureVoxelEditor();
        }
    }

    private void closeWindow(DesktopWindow window) {
        // Removal comes first so topVisibleWindowId cannot hand focus back to the closing window.
        // Drag ids are cleared so later mouse events do not target a window that is gone.
        windows.remove(window);
        if (window.program == Program.FILES) {
            screenshotFullscreen = false;
        }
        if (window.program == Program.STATS) {
            releaseStatPieTexture();
        }
        if (focusedWindowId == window.id) {
            focusedWindowId = topVisibleWindowId();
        }
        if (draggingWindowId == window.id) {
            draggingWindowId = -1;
        }
        if (mapDraggingWindowId == window.id) {
            mapDraggingWindowId = -1;
        }
    }

    /**
     * This does the same cleanup as closeWindow but keeps the window in the list.
     */
    private void minimizeWindow(DesktopWindow window) {
        window.minimized = true;
        if (focusedWindowId == window.id) {
            focusedWindowId = topVisibleWindowId();
        }
        if (draggingWindowId == window.id) {
            draggingWindowId = -1;
        }
        if (mapDraggingWindowId == window.id) {
            mapDraggingWindowId = -1;
        }
    }

    /**
     * Any toggle un-minimizes the window. Restored bounds are clamped again because the screen may
     * have been resized while maximized.
     */
    private void toggleMaximizeWindow(DesktopWindow window) {
        window.minimized = false;
        if (window.maximized) {
            window.maximized = false;
            window.x = window.restoreX;
            window.y = window.restoreY;
            window.w = window.restoreW;
            window.h = window.restoreH;
            clampWindow(window);
            return;
        }
        window.restoreX = window.x;
        window.restoreY = window.y;
        window.restoreW = window.w;
        window.restoreH = window.h;
        window.maximized = true;
        applyMaximizedBounds(window);
    }

    private void applyMaximizedBounds(DesktopWindow window) {
        window.x = 4;
        window.y = 8;
        window.w = maxWindowWidth();
        window.h = maxWindowHeight();
        clampWindow(window);
    }

    /**
     * The list is ordered back to front, so moving a window to the end raises it to the top.
     * topWindowAt and topVisibleWindowId scan from the end for that reason.
     */
    private void focusWindow(DesktopWindow window) {
        window.minimized = false;
        focusedWindowId = window.id;
        windows.remove(window);
        windows.add(window);
    }

    /**
     * Each pass moves the first window to the end. After a full rotation with every window
     * minimized, the list is back in its original order and nothing is focused.
     */
    private void focusNextWindow() {
        if (windows.isEmpty()) {
            return;
        }
        for (int index = 0; index < windows.size(); index++) {
            DesktopWindow window = windows.removeFirst();
            windows.add(window);
            if (!window.minimized) {
                focusedWindowId = window.id;
                return;
            }
        }
        focusedWindowId = -1;
    }

    private DesktopWindow focusedWindow() {
        DesktopWindow window = windowById(focusedWindowId);
        return window != null && !window.minimized ? window : null;
    }

    private DesktopWindow windowById(int id) {
        for (DesktopWindow window : windows) {
            if (window.id == id) {
                return window;
            }
        }
        return null;
    }

    private DesktopWindow topWindowAt(double mouseX, double mouseY) {
        for (int index = windows.size() - 1; index >= 0; index--) {
            DesktopWindow window = windows.get(index);
            if (!window.minimized && inside(mouseX, mouseY, window.rect())) {
                return window;
            }
        }
        return null;
    }

    private int topVisibleWindowId() {
        for (int index = windows.size() - 1; index >= 0; index--) {
            DesktopWindow window = windows.get(index);
            if (!window.minimized) {
                return window.id;
            }
        }
        return -1;
    }

    private void clampWindow(DesktopWindow window) {
        if (window.maximized) {
            window.w = maxWindowWidth();
            window.h = maxWindowHeight();
        }
        window.w = clamp(window.w, minWindowWidth(), maxWindowWidth());
        window.h = clamp(window.h, minWindowHeight(), maxWindowHeight());
        // Math.max keeps the upper bound at or above the lower one when the window is as wide as
        // the screen. The bottom 28 pixels plus a 4 pixel gap are kept free.
        window.x = clamp(window.x, 4, Math.max(4, width - window.w - 4));
        window.y = clamp(window.y, 8, Math.max(8, height - 28 - window.h - 4));
    }

    private int minWindowWidth() {
        // The result stays between 48 and 180: width 100 gives 88, width 400 gives 180, and width
        // 40 gives 48.
        return Math.max(48, Math.min(180, Math.max(48, width - 12)));
    }

    private int minWindowHeight() {
        return Math.max(32, Math.min(128, Math.max(32, height - 28 - 12)));
    }

    private int maxWindowWidth() {
        // This is never below the minimum, so the clamp ranges in clampWindow stay valid.
        return Math.max(minWindowWidth(), width - 16);
    }

    private int maxWindowHeight() {
        return Math.max(minWindowHeight(), height - 28 - 12);
    }

    private void reloadScreenshots() {
        if (minecraft == null) {
            screenshots = List.of();
            selectedScreenshotIndex = 0;
            releaseScreenshotTexture();
            return;
        }
        Path directory = minecraft.gameDirectory.toPath().resolve("screenshots");
        if (!Files.isDirectory(directory)) {
            screenshots = List.of(ScreenshotEntry.message("Aucun dossier screenshots."));
            selectedScreenshotIndex = 0;
            releaseScreenshotTexture();
            return;
        }
        try (Stream<Path> paths = Files.list(directory)) {
            // Files are listed newest first, and only the 32 most recent are kept.
            screenshots = paths.filter(Files::isRegularFile)
                    .filter(ComputerDesktopScreen::isScreenshotFile)
                    .sorted(Comparator.comparingLong((Path path) -> path.toFile().lastModified()).reversed())
                    .limit(32)
                    .map(path -> new ScreenshotEntry(path.getFileName().toString(), path, path.toFile().lastModified(), false))
                    .toList();
            if (screenshots.isEmpty()) {
                screenshots = List.of(ScreenshotEntry.message("Aucun screenshot pour le moment."));
            }
        } catch (IOException exception) {
            screenshots = List.of(ScreenshotEntry.message("Lecture impossible: " + exception.getClass().getSimpleName()));
        }
        // The list always has at least one entry here, but it may be a placeholder.
        selectedScreenshotIndex = clamp(selectedScreenshotIndex, 0, Math.max(0, screenshots.size() - 1));
        ScreenshotEntry selected = selectedScreenshot();
        // The placeholder test must come before path().equals, because placeholder entries carry a
        // null path. The texture is kept only when the selection still points at the file already
        // loaded.
        if (selected == null || selected.placeholder() || !selected.path().equals(loadedScreenshotPath)) {
            releaseScreenshotTexture();
        }
    }

    private void refreshBlocotechEntriesIfNeeded() {
        String sessionKey = statsSessionKey(minecraft);
        if (!blocotechLoaded || !sessionKey.equals(blocotechSessionKey)) {
            refreshBlocotechEntries();
        }
    }

    private void refreshBlocotechEntries() {
        // The list is reset before the null checks, so having no player yields an empty list that
        // still counts as loaded until the session key changes.
        blocotechLoaded = true;
        blocotechSessionKey = statsSessionKey(minecraft);
        blocotechEntries = List.of();
        blocotechTotalBlocks = 0;
        blocotechSelectedIndex = 0;
        blocotechListScroll = 0;
        blocotechDetailScroll = 0;
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        StatsCounter stats = minecraft.player.getStats();
        Inventory inventory = minecraft.player.getInventory();
        BlocotechDescriptions descriptions = BlocotechDescriptions.loadDefault();
        List<BlocotechBlockEntry> entries = new ArrayList<>();
        int total = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null) {
                continue;
            }
            String blockId = id.toString();
            BlocotechDescriptions.Entry descriptionEntry = descriptions.entry(blockId).orElse(null);
            Item item = block.asItem();
            boolean hasItem = item != Items.AIR;
            // Blocks with neither an item nor a description are ignored. total counts every
            // remaining block, including ones with no stats yet.
            if (!hasItem && descriptionEntry == null) {
                continue;
            }
            total++;
            long mined = stats.getValue(Stats.BLOCK_MINED, block);
            long picked = hasItem ? stats.getValue(Stats.ITEM_PICKED_UP, item) : 0L;
            long crafted = hasItem ? stats.getValue(Stats.ITEM_CRAFTED, item) : 0L;
            long used = hasItem ? stats.getValue(Stats.ITEM_USED, item) : 0L;
            long inventoryCount = hasItem ? inventoryItemCount(inventory, item) : 0L;
            // Only blocks with some recorded activity are listed. This is the same sum as
            // discoveryScore, so every entry scores above zero.
            if (mined + picked + crafted + used + inventoryCount <= 0L) {
                continue;
            }
            String name = blocotechDisplayName(blockId, item, descriptionEntry);
            String family = descriptionEntry != null && !descriptionEntry.family().isBlank()
                    ? cleanDescriptionLabel(descriptionEntry.family())
                    : blockFamily(blockId);
            String category = descriptionEntry != null && !descriptionEntry.category().isBlank()
                    ? cleanDescriptionLabel(descriptionEntry.category())
                    : "Bloc";
            String hueGroup = descriptionEntry != null && !descriptionEntry.hueGroup().isBlank()
                    ? cleanDescriptionLabel(descriptionEntry.hueGroup())
                    : "non classe";
            int color = descriptionEntry == null ? familyColor(family) : descriptionEntry.primaryArgb();
            entries.add(new BlocotechBlockEntry(blockId, name, item, descriptionEntry, color, category, family, hueGroup,
                    mined, picked, crafted, used, inventoryCount));
        }
        // The id tie-break keeps the order stable when display names match.
        entries.sort(Comparator.comparing(BlocotechBlockEntry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(BlocotechBlockEntry::id));
        blocotechEntries = List.copyOf(entries);
        blocotechTotalBlocks = total;
        blocotechSelectedIndex = clamp(blocotechSelectedIndex, 0, Math.max(0, blocotechEntries.size() - 1));
    }

    private long inventoryItemCount(Inventory inventory, Item item) {
        long count = 0L;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == item) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private String blocotechDisplayName(String blockId, Item item, BlocotechDescriptions.Entry descriptionEntry) {
        // Name precedence is description name, then item hover name, then the humanized id.
        if (descriptionEntry != null && !descriptionEntry.displayName().isBlank()) {
            return descriptionEntry.displayName();
        }
        if (item != Items.AIR) {
            String itemName = new ItemStack(item).getHoverName().getString();
            if (!itemName.isBlank()) {
                return itemName;
            }
        }
        return humanizeBlockId(blockId);
    }

    private String humanizeBlockId(String blockId) {
        String[] words = blockPath(blockId).split("_");
        StringBuilder builder = new StringBuilder();
        // Empty words from doubled underscores are skipped. If no word remains, the raw id is
        // returned.
        for (String word : words) {
            if (!word.isBlank()) {
                if (!builder.isEmpty()) {
                    builder.append(' ');
                }
                builder.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    builder.append(word.substring(1));
                }
            }
        }
        return builder.isEmpty() ? blockId : builder.toString();
    }

    private String cleanDescriptionLabel(String label) {
        if (label == null || label.isBlank()) {
            return "";
        }
        // Hyphens become underscores so labels split into words the same way ids do.
        return humanizeBlockId("minecraft:" + label.replace('-', '_'));
    }

    private void ensureVoxelEditor() {
        // The gallery is read from disk only once per screen instance.
        if (!voxelGalleryLoaded) {
            voxelProjects = ComputerVoxelGallery.load(minecraft);
            voxelGalleryLoaded = true;
        }
        if (voxelEditor == null) {
            if (voxelProjects.isEmpty()) {
                createVoxelProject();
            } else {
                loadVoxelProject(0);
            }
        }
        ensureVoxelPaletteSelection();
        // Keeps the layer inside the editor's height. A height of 0 clamps it to 0.
        voxelLayer = clamp(voxelLayer, 0, Math.max(0, voxelEditor.height() - 1));
    }

    private record Rect(int x, int y, int w, int h) {
        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    private record BlocotechBlockEntry(String id, String name, Item item,
                                       BlocotechDescriptions.Entry descriptionEntry, int color,
                                       String category, String family, String hueGroup,
                                       long mined, long picked, long crafted, long used, long inventory) {
        long obtained() {
            // Mining and use are not counted as obtaining the block.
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

    private record VoxelGridHit(int x, int z) {}

    private record ScreenshotEntry(String name, Path path, long modifiedTime, boolean placeholder) {
        private static ScreenshotEntry message(String message) {
            return new ScreenshotEntry(message, null, 0L, true);
        }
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
            // Restore bounds start equal to the initial bounds.
            this.restoreX = x;
            this.restoreY = y;
            this.restoreW = w;
            this.restoreH = h;
        }

        private Rect rect() {
            return new Rect(x, y, w, h);
        }
    }

}
