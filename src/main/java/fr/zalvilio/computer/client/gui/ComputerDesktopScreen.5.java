package fr.zalvilio.computer.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.network.ComputerStatsPayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class ComputerDesktopScreen extends Screen {
    private static final Identifier WINDOW_POPUP_TEXTURE = ComputerMod.id("textures/gui/os/popup.png");
    private static final Identifier WINDOW_MAXIMIZE_TEXTURE = ComputerMod.id("textures/gui/os/window_maximize.png");
    private static final Identifier WINDOW_MINIMIZE_TEXTURE = ComputerMod.id("textures/gui/os/window_minimize.png");
    private static final Identifier WINDOW_CLOSE_TEXTURE = ComputerMod.id("textures/gui/os/window_close.png");
    private static final Identifier SCREENSHOT_TEXTURE_ID = ComputerMod.id("screenshots/preview");
    private static final Identifier MAP_TEXTURE_ID = ComputerMod.id("minexplorer/map");

    /**
     * Static, so the last server answer outlives this screen and is seen again when the desktop is
     * reopened.
     */
    private static ComputerStatsPayload latestServerStats;
    private static long latestServerStatsMs;
    private static String latestServerStatsKey = "";

    /**
     * -1 means no window has focus. draggingWindowId uses -1 the same way for no drag.
     */
    private int focusedWindowId = -1;
    private int draggingWindowId = -1;

    private StatSnapshot statsViewFallback = StatSnapshot.empty();
    private StatSnapshot statsViewServerSnapshot = StatSnapshot.empty();
    private long statsViewServerSnapshotMs = -1L;
    private String statsViewSessionKey = "";
    /**
     * Starts at -1 so that any stored payload counts as newer until a request is made.
     */
    private long statsViewRequestMs = -1L;

    private double mapPanX;
    private double mapPanZ;

    private DynamicTexture mapTexture;
    private int mapTextureSize;
    private String mapTextureDimension = "";
    private long mapTextureObservedVersion = -1L;

    private List<ScreenshotEntry> screenshots = List.of();
    private int selectedScreenshotIndex;
    private DynamicTexture screenshotTexture;
    private Path loadedScreenshotPath;
    private int loadedScreenshotWidth;
    private int loadedScreenshotHeight;

    /**
     * right() and bottom() are exclusive edges, as passed to fill.
     */
    private record Rect(int x, int y, int w, int h) {
        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    private record StatSnapshot(
        boolean available,
        String playerName,
        String dimension,
        long playTimeTicks,
        long distanceCm,
        long minedBlocks,
        long craftedItems,
        long pickedBlocks,
        long usedItems,
        long droppedItems,
        long brokenItems,
        long placedBlocks,
        long mobKills,
        long killedByMobs,
        long deaths,
        long damageTaken,
        long jumps,
        int health,
        int maxHealth,
        int xpLevel,
        int totalExperience,
        List<PieSlice> blockSlices
    ) {
        private static StatSnapshot empty() {
            return new StatSnapshot(false, "", "", 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0, 1, 0, 0, List.of());
        }
    }

    private record ScreenshotEntry(String name, Path path, long modifiedTime, boolean placeholder) {
        private static ScreenshotEntry message(String message) {
            // Message entries have a null path and are flagged as placeholders, so they are listed
            // but never loaded.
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

        /**
         * Restore bounds start equal to the initial bounds.
         */
        private DesktopWindow(int id, Program program, int x, int y, int w, int h) {
            this.id = id;
            this.program = program;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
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

    private void drawWindow(GuiGraphicsExtractor graphics, DesktopWindow window, int mouseX, int mouseY) {
        Theme theme = currentTheme();
        boolean focused = window.id == focusedWindowId;
        // The shadow is the window rectangle shifted 3 px right and 4 px down, drawn before the
        // frame so the frame covers it.
        graphics.fill(window.x + 3, window.y + 4, window.x + window.w + 3, window.y + window.h + 4, 0x66000000);
        drawNineSlice(graphics, WINDOW_POPUP_TEXTURE, window.x, window.y, window.w, window.h, 34, 34, 6);

        Rect titlebar = titlebarInnerRect(window);
        graphics.fill(titlebar.x(), titlebar.y(), titlebar.right(), titlebar.bottom(), focused ? theme.titlebarActive() : theme.titlebar());
        Rect maximize = maximizeRect(window);
        Rect minimize = minimizeRect(window);
        Rect close = closeRect(window);
        int titleX = titlebar.x() + 3;
        // The title is trimmed to end 6 px before the maximize button, but keeps at least 20 px.
        graphics.text(font, trim(window.program.title, Math.max(20, maximize.x() - titleX - 6)), titleX, titlebar.y() + 3, 0xFFE8EDF5, false);
        drawWindowControl(graphics, maximize, WINDOW_MAXIMIZE_TEXTURE, 6, mouseX, mouseY);
        drawWindowControl(graphics, minimize, WINDOW_MINIMIZE_TEXTURE, 6, mouseX, mouseY);
        drawWindowControl(graphics, close, WINDOW_CLOSE_TEXTURE, 6, mouseX, mouseY);

        // The dragged window is drawn as a frame only
        if (draggingWindowId == window.id) {
            return;
        }

        Rect content = contentRect(window);
        switch (window.program) {
            case MAP -> drawMapProgram(graphics, window, content);
            case FILES -> drawFilesProgram(graphics, content);
            case STATS -> drawStatsProgram(graphics, content);
            case BLOCOTECH -> drawBlocotechProgram(graphics, window, content);
            case VOXELIER -> drawVoxelProgram(graphics, window, content, mouseX, mouseY);
            case NOTES -> drawNotesProgram(graphics, content);
            case TERMINAL -> drawTerminalProgram(graphics, content);
            case SETTINGS -> drawSettingsProgram(graphics, content);
            default -> {
            }
        }
    }

    /**
     * Control icons are 6 px tall, and the full icon is scaled into the rect. The hover highlight
     * extends one pixel past each side.
     */
    private void drawWindowControl(GuiGraphicsExtractor graphics, Rect rect, Identifier texture, int textureWidth, int mouseX, int mouseY) {
        if (inside(mouseX, mouseY, rect)) {
            graphics.fill(rect.x() - 1, rect.y() - 1, rect.right() + 1, rect.bottom() + 1, 0x33FFFFFF);
        }
        graphics.blit(
            RenderPipelines.GUI_TEXTURED,
            texture,
            rect.x(),
            rect.y(),
            0.0f,
            0.0f,
            rect.w(),
            rect.h(),
            textureWidth,
            6,
            textureWidth,
            6
        );
    }

    private int controlRenderWidth(int textureWidth) {
        return textureWidth * 1;
    }

    private int controlRenderHeight() {
        return 6;
    }

    /**
     * Corners are copied at their native size, edges stretch along one axis and the centre along
     * both. With a 34 px texture and slice 6, the source centre is 22 px. A 100 px wide window
     * stretches it to 88 px.
     */
    private void drawNineSlice(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height, int textureWidth, int textureHeight, int slice) {
        // At least 1, so a texture no wider than two slices still gives a non-empty source region.
        int centerSourceWidth = Math.max(1, textureWidth - slice * 2);
        int centerSourceHeight = Math.max(1, textureHeight - slice * 2);
        // A window smaller than two slices draws only the corners. Edges and centre are skipped by
        // the checks below.
        int centerWidth = Math.max(0, width - slice * 2);
        int centerHeight = Math.max(0, height - slice * 2);

        blitRegion(graphics, texture, x, y, slice, slice, 0, 0, slice, slice, textureWidth, textureHeight);
        blitRegion(graphics, texture, x + slice + centerWidth, y, slice, slice, textureWidth - slice, 0, slice, slice, textureWidth, textureHeight);
        blitRegion(graphics, texture, x, y + slice + centerHeight, slice, slice, 0, textureHeight - slice, slice, slice, textureWidth, textureHeight);
        blitRegion(graphics, texture, x + slice + centerWidth, y + slice + centerHeight, slice, slice, textureWidth - slice, textureHeight - slice, slice, slice, textureWidth, textureHeight);

        if (centerWidth > 0) {
            blitRegion(graphics, texture, x + slice, y, centerWidth, slice, slice, 0, centerSourceWidth, slice, textureWidth, textureHeight);
            blitRegion(graphics, texture, x + slice, y + slice + centerHeight, centerWidth, slice, slice, textureHeight - slice, centerSourceWidth, slice, textureWidth, textureHeight);
        }
        if (centerHeight > 0) {
            blitRegion(graphics, texture, x, y + slice, slice, centerHeight, 0, slice, slice, centerSourceHeight, textureWidth, textureHeight);
            blitRegion(graphics, texture, x + slice + centerWidth, y + slice, slice, centerHeight, textureWidth - slice, slice, slice, centerSourceHeight, textureWidth, textureHeight);
        }
        if (centerWidth > 0 && centerHeight > 0) {
            blitRegion(graphics, texture, x + slice, y + slice, centerWidth, centerHeight, slice, slice, centerSourceWidth, centerSourceHeight, textureWidth, textureHeight);
        }
    }

    private void blitRegion(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height, int u, int v, int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, sourceWidth, sourceHeight, textureWidth, textureHeight);
    }

    private void drawMapProgram(GuiGraphicsExtractor graphics, DesktopWindow window, Rect content) {
        Theme theme = currentTheme();
        animateMapZoom();

        int titleRight = Math.max(content.x() + 20, mapResetRect(window).x() - 8);
        graphics.text(font, trim("Carte locale", titleRight - content.x() - 8), content.x() + 8, content.y() + 10, 0xFFE8EDF5, false);
        drawMiniButton(graphics, mapResetRect(window), "0");
        drawMiniButton(graphics, mapZoomOutRect(window), "-");
        drawMiniButton(graphics, mapZoomInRect(window), "+");

        Rect map = mapArea(window);
        graphics.fill(map.x(), map.y(), map.right(), map.bottom(), 0xFF0C1118);
        graphics.outline(map.x(), map.y(), map.w(), map.h(), theme.border());
        drawMapGrid(graphics, map);
        drawMapStatus(graphics, content, map);
    }

    private void drawMapGrid(GuiGraphicsExtractor graphics, Rect map) {
        int playerChunkX = 0;
        int playerChunkZ = 0;
        if (minecraft != null && minecraft.player != null) {
            // The shift turns block coordinates into chunk coordinates, rounding toward negative
            // infinity. Block -1 falls in chunk -1, and block 31 in chunk 1.
            playerChunkX = minecraft.player.getBlockX() >> 4;
            playerChunkZ = minecraft.player.getBlockZ() >> 4;
        }
        ClientLevel level = minecraft == null ? null : minecraft.level;
        long now = System.currentTimeMillis();
        String dimension = level == null ? "" : dimensionKey(level);
        updateObservedChunksAroundPlayer(level, playerChunkX, playerChunkZ, now);
        // The scissor is inset by one pixel, so map drawing never covers the outline drawn by the
        // caller.
        graphics.enableScissor(map.x() + 1, map.y() + 1, map.right() - 1, map.bottom() - 1);
        // Black fills the map when there is no level or the texture could not be drawn. The grid
        // and marker are still drawn on top.
        if (dimension.isBlank() || !drawMapTexture(graphics, map, dimension, playerChunkX, playerChunkZ)) {
            graphics.fill(map.x() + 1, map.y() + 1, map.right() - 1, map.bottom() - 1, 0xFF000000);
        }
        drawMapGridOverlay(graphics, map, playerChunkX, playerChunkZ);
        drawMapPlayerMarker(graphics, map);
        graphics.disableScissor();
    }

    private void drawMapStatus(GuiGraphicsExtractor graphics, Rect content, Rect map) {
        int playerChunkX = 0;
        int playerChunkZ = 0;
        if (minecraft != null && minecraft.player != null) {
            playerChunkX = minecraft.player.getBlockX() >> 4;
            playerChunkZ = minecraft.player.getBlockZ() >> 4;
        }
        // The centre shown is the player's chunk plus the pan offset, rounded to whole chunks.
        String line = "Centre: " + Math.round(playerChunkX + mapPanX) + ", " + Math.round(playerChunkZ + mapPanZ)
            + "  Vus: " + observedChunkCount()
            + "  Zoom: " + mapZoomLabel();
        graphics.text(font, trim(line, content.w() - 16), content.x() + 8, map.bottom() + 5, 0xFFB6C0CE, false);
    }

    private void drawFilesProgram(GuiGraphicsExtractor graphics, Rect content) {
        Rect reload = screenshotReloadRect(content);
        graphics.text(font, trim("Poularoid", Math.max(20, reload.x() - content.x() - 14)), content.x() + 8, content.y() + 8, 0xFFE8EDF5, false);
        drawMiniButton(graphics, reload, "Reload");
        drawScreenshotList(graphics, screenshotListArea(content));
        drawScreenshotPreview(graphics, screenshotPreviewArea(content));
    }

    private void drawScreenshotList(GuiGraphicsExtractor graphics, Rect list) {
        Theme theme = currentTheme();
        graphics.fill(list.x(), list.y(), list.right(), list.bottom(), 0x66101620);
        graphics.outline(list.x(), list.y(), list.w(), list.h(), theme.borderMuted());
        int y = list.y() + 5;
        // Rows are 14 px apart. Listing stops before a row would cross 3 px above the bottom edge,
        // so long lists are cut rather than overflowing.
        for (int index = 0; index < screenshots.size() && y + 12 <= list.bottom() - 3; index++, y += 14) {
            ScreenshotEntry entry = screenshots.get(index);
            // The selection colour replaces the stripe on even rows.
            if (index == selectedScreenshotIndex) {
                graphics.fill(list.x() + 3, y - 2, list.right() - 3, y + 11, theme.selection());
            } else if (index % 2 == 0) {
                graphics.fill(list.x() + 3, y - 2, list.right() - 3, y + 11, 0x222B3546);
            }
            graphics.text(font, trim(entry.name(), list.w() - 14), list.x() + 7, y, entry.placeholder() ? 0xFFB6C0CE : 0xFFE8EDF5, false);
        }
    }

    private void drawScreenshotPreview(GuiGraphicsExtractor graphics, Rect preview) {
        Theme theme = currentTheme();
        graphics.fill(preview.x(), preview.y(), preview.right(), preview.bottom(), 0xFF0C1118);
        graphics.outline(preview.x(), preview.y(), preview.w(), preview.h(), theme.border());
        ScreenshotEntry selected = selectedScreenshot();
        // Placeholder entries show their own name as the message, and their null path is never
        // read.
        if (selected == null || selected.placeholder()) {
            graphics.centeredText(font, selected == null ? "Aucun screenshot" : selected.name(), preview.x() + preview.w() / 2, preview.y() + preview.h() / 2 - 4, 0xFFB6C0CE);
            return;
        }

        if (!ensureScreenshotTexture(selected)) {
            graphics.centeredText(font, "Preview indisponible", preview.x() + preview.w() / 2, preview.y() + preview.h() / 2 - 4, 0xFFB6C0CE);
            return;
        }

        Rect image = fitImageRect(preview, loadedScreenshotWidth, loadedScreenshotHeight, 8);

        drawScreenshotTexture(graphics, image);
        String name = trim(selected.name(), preview.w() - 16);
        graphics.centeredText(font, name, preview.x() + preview.w() / 2, preview.bottom() - 13, 0xFFE8EDF5);
    }

    private void drawScreenshotFullscreen(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0xF3000000);
        ScreenshotEntry selected = selectedScreenshot();
        if (selected == null || selected.placeholder() || !ensureScreenshotTexture(selected)) {
            graphics.centeredText(font, "Screenshot indisponible", width / 2, height / 2 - 4, 0xFFE8EDF5);
            return;
        }

        // Side margins of 52 px leave room for the arrows at x 28 and width - 28. Math.max keeps
        // the area at least 1 px on tiny screens.
        Rect screen = new Rect(52, 22, Math.max(1, width - 104), Math.max(1, height - 44));
        Rect image = fitImageRect(screen, loadedScreenshotWidth, loadedScreenshotHeight, 0);

        drawScreenshotTexture(graphics, image);
        graphics.centeredText(font, "<", 28, height / 2 - 4, 0xFFE8EDF5);
        graphics.centeredText(font, ">", width - 28, height / 2 - 4, 0xFFE8EDF5);
        graphics.centeredText(font, trim(selected.name(), width - 120), width / 2, height - 16, 0xFFB6C0CE);
    }

    private void drawScreenshotTexture(GuiGraphicsExtractor graphics, Rect image) {
        graphics.blit(
            RenderPipelines.GUI_TEXTURED,
            SCREENSHOT_TEXTURE_ID,
            image.x(),
            image.y(),
            0.0f,
            0.0f,
            image.w(),
            image.h(),
            loadedScreenshotWidth,
            loadedScreenshotHeight,
            loadedScreenshotWidth,
            loadedScreenshotHeight
        );
    }

    private boolean ensureScreenshotTexture(ScreenshotEntry entry) {
        if (minecraft == null || entry == null || entry.placeholder()) {
            return false;
        }
        // The texture is reused only when the same file is already loaded. Any other entry drops
        // the old texture before reading.
        if (screenshotTexture != null && entry.path().equals(loadedScreenshotPath)) {
            return true;
        }

        // All textures share SCREENSHOT_TEXTURE_ID, so the previous one is released before the new
        // one is registered under that id.
        releaseScreenshotTexture();
        try (InputStream input = Files.newInputStream(entry.path())) {
            NativeImage image = NativeImage.read(input);
            loadedScreenshotWidth = image.getWidth();
            loadedScreenshotHeight = image.getHeight();
            screenshotTexture = new DynamicTexture(() -> "Computer screenshot preview", image);
            minecraft.getTextureManager().register(SCREENSHOT_TEXTURE_ID, screenshotTexture);
            loadedScreenshotPath = entry.path();
            return true;
        } catch (IOException | RuntimeException exception) {
            releaseScreenshotTexture();
            return false;
        }
    }

    /**
     * With a client, the texture manager is told to release the id. With no client the texture is
     * closed directly. Either way the width and height drop to 0.
     */
    private void releaseScreenshotTexture() {
        if (screenshotTexture != null) {
            if (minecraft != null) {
                minecraft.getTextureManager().release(SCREENSHOT_TEXTURE_ID);
            } else {
                screenshotTexture.close();
            }
        }
        screenshotTexture = null;
        loadedScreenshotPath = null;
        loadedScreenshotWidth = 0;
        loadedScreenshotHeight = 0;
    }

    private void releaseMapTexture() {
        if (mapTexture != null) {
            if (minecraft != null) {
                minecraft.getTextureManager().release(MAP_TEXTURE_ID);
            } else {
                mapTexture.close();
            }
        }
        mapTexture = null;
        mapTextureSize = 0;
        mapTextureDimension = "";
        // Back to the same values as the field initialisers, so the map texture starts from
        // scratch on next use.
        mapTextureObservedVersion = -1L;
    }

    private ScreenshotEntry selectedScreenshot() {
        if (screenshots.isEmpty()) {
            return null;
        }
        // Clamping writes the index back, so it stays valid after the list shrinks.
        selectedScreenshotIndex = clamp(selectedScreenshotIndex, 0, screenshots.size() - 1);
        return screenshots.get(selectedScreenshotIndex);
    }

    private void drawStatsProgram(GuiGraphicsExtractor graphics, Rect content) {
        currentTheme();
        graphics.text(font, "Statacraft", content.x() + 8, content.y() + 8, 0xFFE8EDF5, false);
        StatSnapshot snapshot = statSnapshot();
        // An empty snapshot is marked not available, which shows the no-player panel instead of
        // any charts.
        if (!snapshot.available()) {
            drawPanel(graphics, new Rect(content.x() + 8, content.y() + 28, content.w() - 16, Math.max(36, content.h() - 36)));
            drawWrappedText(graphics, "Aucun joueur actif.", content.x() + 16, content.y() + 38, content.w() - 32, 2, 0xFFB6C0CE);
            return;
        }

        Rect metrics = new Rect(content.x() + 8, content.y() + 26, Math.max(32, content.w() - 16), 44);
        drawStatsMetrics(graphics, metrics, snapshot);

        int top = metrics.bottom() + 8;
        // Narrow windows stack the chart above the pie
        if (content.w() < 310) {
            int chartHeight = Math.max(74, (content.bottom() - top - 12) / 2);
            Rect chart = new Rect(content.x() + 8, top, Math.max(32, content.w() - 16), chartHeight);
            Rect pie = new Rect(content.x() + 8, chart.bottom() + 8, Math.max(32, content.w() - 16), Math.max(58, content.bottom() - chart.bottom() - 16));
            drawProgressChart(graphics, chart, snapshot);
            drawBlockPie(graphics, pie, snapshot.blockSlices());
            return;
        }

        // The chart takes three fifths of the width left after the 24 px of gaps, but never less
        // than 130. With 400 px of content that is 376 * 3 / 5 = 225.
        int leftWidth = Math.max(130, (content.w() - 24) * 3 / 5);
        Rect chart = new Rect(content.x() + 8, top, leftWidth, Math.max(84, content.bottom() - top - 8));
        Rect right = new Rect(chart.right() + 8, top, Math.max(80, content.right() - chart.right() - 16), chart.h());
        // The pie takes three fifths of the right column's height, at least 92 px. The bars panel
        // gets what is left below it.
        Rect pie = new Rect(right.x(), right.y(), right.w(), Math.max(92, right.h() * 3 / 5));
        Rect bars = new Rect(right.x(), pie.bottom() + 8, right.w(), Math.max(50, right.bottom() - pie.bottom() - 8));
        drawProgressChart(graphics, chart, snapshot);
        drawBlockPie(graphics, pie, snapshot.blockSlices());
        drawVanillaStatsPanel(graphics, bars, snapshot);
    }

    private StatSnapshot statSnapshot() {
        if (minecraft == null || minecraft.player == null) {
            return StatSnapshot.empty();
        }
        // Prefer server stats received for this session since the last request
        ComputerStatsPayload serverStats = latestServerStats;
        // Server stats win only when they belong to this session and arrived at or after the last
        // request, so an older answer never replaces a fresh request.
        if (serverStats != null && statsSessionKey(minecraft).equals(latestServerStatsKey) && latestServerStatsMs >= statsViewRequestMs) {
            // The snapshot is rebuilt only when a newer payload arrives, not on every frame.
            if (latestServerStatsMs != statsViewServerSnapshotMs) {
                statsViewServerSnapshot = snapshotFromServer(serverStats);
                statsViewServerSnapshotMs = latestServerStatsMs;
            }
            return statsViewServerSnapshot;
        }
        // The fallback is used only while it is marked available and was taken for the current
        // session key. Otherwise local stats are read again.
        if (statsViewFallback.available() && statsSessionKey(minecraft).equals(statsViewSessionKey)) {
            return statsViewFallback;
        }
        return localStatSnapshot();
    }
}
