package fr.zalvilio.computer.client.gui;

import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.network.ComputerStatsPayload;
import fr.zalvilio.computer.voxel.ComputerVoxelEditor;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import org.lwjgl.glfw.GLFW;

public final class ComputerDesktopScreen extends Screen {
    /**
     * Color of a scanned chunk and the time of the scan.
     */
    private record ObservedChunk(int color, long scannedAtMs) {
    }

    private record StatSnapshot(boolean available, String playerName, String dimension, long playTimeTicks,
            long distanceCm, long minedBlocks, long craftedItems, long pickedBlocks, long usedItems, long droppedItems,
            long brokenItems, long placedBlocks, long mobKills, long killedByMobs, long deaths, long damageTaken,
            long jumps, int health, int maxHealth, int xpLevel, int totalExperience, List<PieSlice> blockSlices) {
        /**
         * maxHealth is 1 rather than 0, so a health-over-maxHealth ratio on this snapshot is 0/1.
         */
        private static StatSnapshot empty() {
            return new StatSnapshot(false, "", "", 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0, 1, 0, 0,
                    List.of());
        }
    }

    private record StatSample(long playTimeTicks, long distanceCm, long minedBlocks, long craftedItems,
            long pickedBlocks, long mobKills) {
    }

    private record BlocotechBlockEntry(String id, String name, Item item, BlocotechDescriptions.Entry descriptionEntry,
            int color, String category, String family, String hueGroup, long mined, long picked, long crafted,
            long used, long inventory) {
        /**
         * Mined and used blocks are not counted here, e.g. picked 3, crafted 2 and inventory 5
         * give 10; discoveryScore adds mined and used on top.
         */
        long obtained() {
            return picked + crafted + inventory;
        }

        long discoveryScore() {
            return mined + picked + crafted + used + inventory;
        }

        String shortFamily() {
            return family != null && !family.isBlank() ? family : "Bloc";
        }

        String description() {
            return descriptionEntry == null ? "" : descriptionEntry.description();
        }
    }

    private record VoxelFaceHit(int x, int y, int z, VoxelFace face, double depth) {
    }

    private record CachedVoxel(int x, int y, int z, String blockId) {
    }

    /**
     * Placeholder entries have a null path and zero time.
     */
    private record ScreenshotEntry(String name, Path path, long modifiedTime, boolean placeholder) {
        // Placeholder entry that only carries a message to show in the file list
        private static ScreenshotEntry message(String message) {
            return new ScreenshotEntry(message, null, 0L, true);
        }
    }

    private static final int TEXT = 0xFFE8EDF5;
    private static final int MUTED = 0xFFB6C0CE;
    private static final int DARK = 0xDD10131A;
    private static final int TITLEBAR = 20;
    private static final int TASKBAR = 28;
    private static final int ICON_WIDTH = 88;
    private static final int MIN_ICON_SIZE = 16;
    private static final int MAX_ICON_SIZE = 28;
    private static final int DESKTOP_PADDING = 12;
    private static final int LAYOUT_GAP = 8;
    private static final int GRAPH_DISTANCE = 0xFF7DA9FF;
    private static final int GRAPH_BLOCKS = 0xFF9BE382;
    private static final int GRAPH_CRAFTS = 0xFFFFC76F;
    private static final int GRAPH_MUTED = 0xFF6B7483;
    private static final double MIN_MAP_PIXELS_PER_CHUNK = 1.0;
    private static final double MAX_MAP_PIXELS_PER_CHUNK = 32.0;
    /**
     * The initial zoom lies inside the 1 to 32 px per chunk range.
     */
    private static final double INITIAL_MAP_PIXELS_PER_CHUNK = 17.0;
    private static final double MAP_SCROLL_ZOOM_FACTOR = 1.28;
    private static final double MAP_BUTTON_ZOOM_FACTOR = 1.6;
    private static final double MAP_ZOOM_EASE = 0.32;
    private static final int MAP_TEXTURE_MIN_SIZE = 256;
    private static final int MAP_TEXTURE_MAX_SIZE = 1024;
    private static final int MAP_TEXTURE_MARGIN = 64;
    private static final int UNKNOWN_CHUNK_COLOR = 0xFF000000;
    private static final int EMPTY_CHUNK_COLOR = 0xFF000000;
    private static final int MAP_SAMPLE_STEP = 4;
    private static final long MAP_REFRESH_INTERVAL_MS = 1800L;
    private static final int DONF_WALLPAPER_WIDTH = 960;
    private static final int DONF_WALLPAPER_HEIGHT = 600;
    private static final int SKYBLOCK_WALLPAPER_WIDTH = 960;
    private static final int SKYBLOCK_WALLPAPER_HEIGHT = 600;
    private static final Identifier WINDOW_POPUP_TEXTURE = ComputerMod.id("textures/gui/os/popup.png");
    private static final int WINDOW_POPUP_TEXTURE_WIDTH = 34;
    private static final int WINDOW_POPUP_TEXTURE_HEIGHT = 34;
    private static final int WINDOW_POPUP_SLICE = 6;
    private static final int WINDOW_TITLEBAR_INSET_X = WINDOW_POPUP_SLICE;
    private static final int WINDOW_TITLEBAR_INSET_Y = WINDOW_POPUP_SLICE;
    /**
     * 6 * 2 + 2 gives a 14 px title bar inside the popup frame.
     */
    private static final int WINDOW_TITLEBAR_HEIGHT = WINDOW_POPUP_SLICE * 2 + 2;
    private static final int WINDOW_TITLE_TEXT_PADDING = 3;
    private static final int WINDOW_CONTROL_GAP = 6;
    private static final Identifier WINDOW_MAXIMIZE_TEXTURE = ComputerMod.id("textures/gui/os/window_maximize.png");
    private static final Identifier WINDOW_MINIMIZE_TEXTURE = ComputerMod.id("textures/gui/os/window_minimize.png");
    private static final Identifier WINDOW_CLOSE_TEXTURE = ComputerMod.id("textures/gui/os/window_close.png");
    private static final int WINDOW_MAXIMIZE_TEXTURE_WIDTH = 6;
    private static final int WINDOW_MINIMIZE_TEXTURE_WIDTH = 6;
    private static final int WINDOW_CLOSE_TEXTURE_WIDTH = 6;
    private static final int WINDOW_CONTROL_TEXTURE_HEIGHT = 6;
    private static final int WINDOW_CONTROL_SCALE = 1;
    private static final Identifier TASKBAR_TEXTURE = ComputerMod.id("textures/gui/os/taskbar.png");
    private static final int TASKBAR_TEXTURE_SIZE = 18;
    private static final int TASKBAR_TEXTURE_SLICE = 1;
    private static final Identifier SCREENSHOT_TEXTURE_ID = ComputerMod.id("screenshots/preview");
    private static final Identifier STAT_PIE_TEXTURE_ID = ComputerMod.id("statacraft/pie");
    private static final Identifier MAP_TEXTURE_ID = ComputerMod.id("minexplorer/map");
    private static final int MAX_RENDERED_STAT_SAMPLES = 120;
    private static final int BLOCOTECH_ROW_HEIGHT = 20;
    private static final int VOXEL_LIST_ROW_HEIGHT = 18;
    private static final int VOXEL_HISTORY_LIMIT = 64;
    private static final SimpleDateFormat CLOCK_FORMAT = new SimpleDateFormat("HH:mm", Locale.ROOT);
    // Chunks seen per dimension, kept across screen instances
    private static final Map<String, Map<Long, ObservedChunk>> OBSERVED_CHUNKS = new HashMap<>();
    private static long observedChunkVersion;
    private static int rememberedWallpaper;
    private static ComputerStatsPayload latestServerStats;
    private static long latestServerStatsMs;
    private static String latestServerStatsKey = "";
    private final List<DesktopWindow> windows = new ArrayList<>();
    private final List<String> terminalLines = new ArrayList<>();
    /**
     * Window ids start at 1; -1 in the focus and drag fields means no window.
     */
    private int nextWindowId = 1;
    private int focusedWindowId = -1;
    private int draggingWindowId = -1;
    private int dragOffsetX;
    private int dragOffsetY;
    private int mapDraggingWindowId = -1;
    private final List<StatSample> statsViewSamples = new ArrayList<>();
    private StatSnapshot statsViewFallback = StatSnapshot.empty();
    private StatSnapshot statsViewServerSnapshot = StatSnapshot.empty();
    private long statsViewServerSnapshotMs = -1L;
    private String statsViewSessionKey = "";
    private long statsViewRequestMs = -1L;
    private double mapPixelsPerChunk = INITIAL_MAP_PIXELS_PER_CHUNK;
    private double mapTargetPixelsPerChunk = INITIAL_MAP_PIXELS_PER_CHUNK;
    private double mapPanX;
    private double mapPanZ;
    private long lastMapRefreshMs;
    /**
     * Integer.MIN_VALUE marks that no map refresh has happened yet.
     */
    private int lastMapRefreshChunkX = Integer.MIN_VALUE;
    private int lastMapRefreshChunkZ = Integer.MIN_VALUE;
    private String lastMapRefreshDimension = "";
    private DynamicTexture mapTexture;
    private int mapTextureSize;
    private int mapTextureOriginChunkX;
    private int mapTextureOriginChunkZ;
    private String mapTextureDimension = "";
    /**
     * -1 never equals the shared version, which starts at 0, so the first draw always builds the
     * texture.
     */
    private long mapTextureObservedVersion = -1L;
    private DynamicTexture statPieTexture;
    private int statPieTextureSize;
    private String statPieTextureKey = "";
    private String terminalInput = "";
    private String notes = "Brouillon Computer\n\n- Bureau a programmes\n- Fenetres deplacables\n- Fond d'ecran modifiable";
    private List<ScreenshotEntry> screenshots = List.of();
    private int selectedScreenshotIndex;
    private boolean screenshotFullscreen;
    private DynamicTexture screenshotTexture;
    private Path loadedScreenshotPath;
    private int loadedScreenshotWidth;
    private int loadedScreenshotHeight;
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
    private final ArrayDeque<ComputerVoxelProject> voxelUndoStack = new ArrayDeque<>();
    private final ArrayDeque<ComputerVoxelProject> voxelRedoStack = new ArrayDeque<>();
    private final Map<String, Integer> voxelColorByBlock = new LinkedHashMap<>();
    private final Map<String, TextureAtlasSprite> voxelSpriteByBlock = new LinkedHashMap<>();
    private final List<CachedVoxel> voxelCachedVoxels = new ArrayList<>();
    private int voxelLayer;
    private int voxelHoverX = -1;
    private int voxelHoverY = -1;
    private int voxelHoverZ = -1;
    private VoxelFaceHit voxelHoverHit;
    private double voxelYaw = -0.78;
    private double voxelPitch = 0.68;
    private double voxelZoom = 1.0;
    private double voxelPanX;
    private double voxelPanY;
    private int voxelHue = 32;
    private double voxelSaturation = 0.55;
    private double voxelLightness = 0.55;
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
    private boolean voxelCacheDirty = true;
    private int voxelSelectedProjectIndex;
    private int voxelGalleryScroll;
    private int voxelSelectedPaletteIndex;
    private int voxelPaletteScroll;
    private String voxelStatus = "Nouveau projet";

    /**
     * The restore bounds hold the size and position to return to after un-maximizing, and start as
     * the creation bounds.
     */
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
            this.restoreX = x;
            this.restoreY = y;
            this.restoreW = w;
            this.restoreH = h;
        }

        private Rect rect() {
            return new Rect(x, y, w, h);
        }
    }

    public ComputerDesktopScreen() {
        super(Component.literal("Computer"));
        terminalLines.add("OS 0.1");
        terminalLines.add("Tape help pour les commandes.");
    }

    /**
     * This is static, so the latest payload and its arrival time outlive any single screen
     * instance.
     */
    public static void acceptStatsPayload(ComputerStatsPayload payload) {
        Minecraft client = Minecraft.getInstance();
        latestServerStats = payload;
        latestServerStatsMs = System.currentTimeMillis();
        latestServerStatsKey = statsSessionKey(client);
    }

    private static String statsSessionKey(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return "";
        }
        // The key changes whenever the player or dimension changes, and is empty outside a world.
        // It is stored with each payload so the payload can be matched to the session it arrived
        // in.
        return client.player.getUUID() + "@" + client.level.dimension().identifier();
    }

    @Override
    protected void init() {
        // Clamping after each init pulls windows back inside the screen when the available size
        // has shrunk.
        reloadScreenshots();
        for (DesktopWindow window : windows) {
            clampWindow(window);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The fullscreen viewer swallows every key; arrows browse, confirm/cancel keys close it
        if (screenshotFullscreen) {
            if (event.key() == GLFW.GLFW_KEY_LEFT) {
                selectScreenshot(-1);
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_RIGHT) {
                selectScreenshot(1);
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_ESCAPE || event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER || event.key() == GLFW.GLFW_KEY_SPACE) {
                screenshotFullscreen = false;
                return true;
            }
            return true;
        }
        DesktopWindow activeWindow = focusedWindow();
        // Tab only cycles focus when a window is open; with no windows it falls through to the
        // other handlers.
        if (event.key() == GLFW.GLFW_KEY_TAB && !windows.isEmpty()) {
            focusNextWindow();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_F5) {
            reloadScreenshots();
            return true;
        }
        // Keys go to the focused program, and its result is returned as is, so super is never
        // reached while one of these programs has focus.
        if (activeWindow != null && activeWindow.program == Program.TERMINAL) {
            return handleTerminalKey(event, activeWindow);
        }
        if (activeWindow != null && activeWindow.program == Program.FILES) {
            return handleFilesKey(event);
        }
        if (activeWindow != null && activeWindow.program == Program.BLOCOTECH) {
            return handleBlocotechKey(event, activeWindow);
        }
        if (activeWindow != null && activeWindow.program == Program.VOXELIER) {
            return handleVoxelKey(event, activeWindow);
        }
        if (activeWindow != null && activeWindow.program == Program.NOTES) {
            return handleNotesKey(event);
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        DesktopWindow activeWindow = focusedWindow();
        if (activeWindow != null && event.isAllowedChatCharacter()) {
            int codePoint = event.codepoint();
            // Rename is checked before search, so it wins when both are focused. The cap is
            // checked before appending and length() counts UTF-16 units, so a character outside
            // the BMP typed at 47 ends at 49.
            if (activeWindow.program == Program.VOXELIER && voxelRenameFocused && voxelRenameText.length() < 48) {
                renameVoxelProject(voxelRenameText + new String(Character.toChars(codePoint)));
                return true;
            }
            if (activeWindow.program == Program.VOXELIER && voxelSearchFocused && voxelPaletteSearch.length() < 48) {
                voxelPaletteSearch += new String(Character.toChars(codePoint));
                voxelPaletteScroll = 0;
                return true;
            }
            // Terminal input is capped at 80 units and notes at 1200. Characters beyond the cap
            // fall through to the default handling.
            if (activeWindow.program == Program.TERMINAL && terminalInput.length() < 80) {
                terminalInput += new String(Character.toChars(codePoint));
                return true;
            }
            if (activeWindow.program == Program.NOTES && notes.length() < 1200) {
                notes += new String(Character.toChars(codePoint));
                return true;
            }
        }
        return super.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        if (screenshotFullscreen) {
            // In the fullscreen viewer, the 58 px strip at each edge steps to the previous or next
            // screenshot, and a click anywhere else closes the viewer.
            if (mouseX < 58) {
                selectScreenshot(-1);
            } else if (mouseX > width - 58) {
                selectScreenshot(1);
            } else {
                screenshotFullscreen = false;
            }
            return true;
        }
        if (handleTaskbarClick(mouseX, mouseY)) {
            return true;
        }
        // Windows are drawn in list order, so the last one is on top; walking backwards makes a
        // click land on the topmost window under the cursor. Any click inside a visible window is
        // consumed, so it never reaches desktop icons behind it.
        for (int index = windows.size() - 1; index >= 0; index--) {
            DesktopWindow window = windows.get(index);
            if (!window.minimized && inside(mouseX, mouseY, window.rect())) {
                // Focus comes first, even when the click then closes or minimizes the window.
                focusWindow(window);
                // The window controls are tested before the title bar so that a click on a control
                // is not taken as the start of a drag.
                if (inside(mouseX, mouseY, maximizeRect(window))) {
                    toggleMaximizeWindow(window);
                    return true;
                }
                if (inside(mouseX, mouseY, minimizeRect(window))) {
                    minimizeWindow(window);
                    return true;
                }
                if (inside(mouseX, mouseY, closeRect(window))) {
                    closeWindow(window);
                    return true;
                }
                if (!window.maximized && inside(mouseX, mouseY, titleRect(window))) {
                    draggingWindowId = window.id;
                    // The offset keeps the grabbed point under the cursor while dragging.
                    // Maximized windows skip this branch, so they cannot be dragged.
                    dragOffsetX = (int) mouseX - window.x;
                    dragOffsetY = (int) mouseY - window.y;
                    return true;
                }
                // The result is ignored because the click is consumed either way.
                if (handleProgramClick(window, mouseX, mouseY, doubleClick, event.button(), event.modifiers())) {
                    return true;
                }
                return true;
            }
        }
        for (int index = 0; index < Program.DESKTOP_PROGRAMS.length; index++) {
            if (inside(mouseX, mouseY, iconRect(index))) {
                openProgram(Program.DESKTOP_PROGRAMS[index]);
                return true;
            }
        }
        // Clicks on empty desktop are consumed as well.
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Voxel drags take priority over window and map dragging.
        if (handleVoxelDrag(event, dragX, dragY)) {
            return true;
        }
        if (draggingWindowId >= 0) {
            DesktopWindow window = windowById(draggingWindowId);
            if (window != null) {
                window.x = (int) event.x() - dragOffsetX;
                window.y = (int) event.y() - dragOffsetY;
                clampWindow(window);
            }
            return true;
        }
        if (mapDraggingWindowId >= 0) {
            // This converts screen pixels to chunks, e.g. a 34 px drag at 17 px per chunk pans 2
            // chunks. The pan is subtracted so the map follows the cursor, and the scale is
            // floored at 1 so one pixel never moves more than one chunk.
            double scale = Math.max(1.0, mapPixelsPerChunk);
            mapPanX -= dragX / scale;
            mapPanZ -= dragY / scale;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (handleVoxelRelease()) {
            return true;
        }
        // Releasing the mouse ends a window drag and a map drag together.
        if (draggingWindowId >= 0 || mapDraggingWindowId >= 0) {
            draggingWindowId = -1;
            mapDraggingWindowId = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling goes to the topmost window under the cursor, not to the focused one. Despite
        // its name, this variable holds a window of any program.
        DesktopWindow mapWindow = topWindowAt(mouseX, mouseY);
        if (mapWindow != null && mapWindow.program == Program.MAP && inside(mouseX, mouseY, mapArea(mapWindow))) {
            // Each scroll notch multiplies the zoom by 1.28: one notch up gives x1.28, one down
            // gives about x0.78, and scrollY 2 gives about x1.64.
            zoomMapAt(mapWindow, mouseX, mouseY, Math.pow(MAP_SCROLL_ZOOM_FACTOR, scrollY));
            return true;
        }
        if (mapWindow != null && mapWindow.program == Program.BLOCOTECH && handleBlocotechScroll(mapWindow, mouseX, mouseY, scrollY)) {
            return true;
        }
        if (mapWindow != null && mapWindow.program == Program.VOXELIER && handleVoxelScroll(mapWindow, mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The paint order sets stacking: wallpaper, icons, windows, then the taskbar over windows,
        // and the fullscreen viewer over everything.
        drawWallpaper(graphics);
        drawDesktopIcons(graphics);
        for (DesktopWindow window : windows) {
            if (!window.minimized) {
                drawWindow(graphics, window, mouseX, mouseY);
            }
        }
        drawTaskbar(graphics);
        if (screenshotFullscreen) {
            drawScreenshotFullscreen(graphics);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * These dynamic textures belong to this screen and are released when it closes.
     */
    @Override
    public void removed() {
        releaseScreenshotTexture();
        releaseMapTexture();
        releaseStatPieTexture();
        super.removed();
    }

    /**
     * Programs without click handling return false.
     */
    private boolean handleProgramClick(DesktopWindow window, double mouseX, double mouseY, boolean doubleClick, int button, int modifiers) {
        return switch (window.program) {
            case MAP -> handleMapClick(window, mouseX, mouseY);
            case FILES -> handleFilesClick(window, mouseX, mouseY, doubleClick);
            case BLOCOTECH -> handleBlocotechClick(window, mouseX, mouseY);
            case VOXELIER -> handleVoxelClick(window, mouseX, mouseY, button, modifiers);
            case SETTINGS -> handleSettingsClick(window, mouseX, mouseY);
            default -> false;
        };
    }
}
