/*
 * Draws a desktop-style screen with movable, minimizable program windows, desktop icons and a
 * taskbar, and routes keyboard, mouse and scroll input to the focused or topmost window's program.
 * Each Program value has its own draw and input handlers: a chunk map fed by a static
 * per-dimension cache of sampled chunk colours, a screenshot browser, stats charts built from
 * local counters or a server payload, a catalogue of blocks the player has met, and a voxel studio
 * with undo history and a rotatable viewport. The windows list doubles as the stacking order, so
 * focusing a window moves it to the end. Layout rectangles are recomputed from window bounds on
 * every call, so drawing and hit testing share the same geometry functions. Dynamic textures for
 * the map, screenshot preview and pie chart are built lazily, keyed by what they show, and
 * released when the screen is removed.
 */
package fr.zalvilio.computer.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.client.ComputerLiveStats;
import fr.zalvilio.computer.client.voxel.ComputerBuildPlacementController;
import fr.zalvilio.computer.client.voxel.ComputerVoxelGallery;
import fr.zalvilio.computer.network.ComputerStatsPayload;
import fr.zalvilio.computer.network.ComputerStatsRequestPayload;
import fr.zalvilio.computer.voxel.ComputerVoxelEditor;
import fr.zalvilio.computer.voxel.ComputerVoxelPlacement;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;
import fr.zalvilio.computer.voxel.ComputerVoxelRequirements;
import fr.zalvilio.computer.voxel.ComputerVoxelValidator;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import org.lwjgl.glfw.GLFW;

public final class ComputerDesktopScreen extends Screen {
    /**
     * Colour sampled for one chunk and the wall-clock millisecond of the scan. The timestamp lets
     * updateObservedChunksAroundPlayer skip a chunk that was rescanned less than
     * MAP_REFRESH_INTERVAL_MS ago.
     */
    private record ObservedChunk(int color, long scannedAtMs) {
    }

    /**
     * Immutable set of player figures for Statacraft, built either from local StatsCounter values
     * or from a server payload. When available is false the snapshot is empty and drawStatsProgram
     * shows a placeholder instead of figures.
     */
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
        /**
         * maxHealth is 1 rather than 0, which matches the floor of 1 that localStatSnapshot
         * applies to the real value.
         */
        private static StatSnapshot empty() {
            return new StatSnapshot(false, "", "", 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                    0L, 0L, 0L, 0L, 0L, 0, 1, 0, 0, List.of());
        }
    }

    /**
     * One point of the progress chart. Record equality is used to avoid appending a point
     * identical to the previous one, both in captureStatsView and in chartSamples.
     */
    private record StatSample(
            long playTimeTicks,
            long distanceCm,
            long minedBlocks,
            long craftedItems,
            long pickedBlocks,
            long mobKills
    ) {
    }

    /**
     * One discovered block, shared by the Blocotech list and the voxel palette. The counters are
     * the stat values and inventory count read when refreshBlocotechEntries last ran, so they do
     * not update live while the list stays loaded.
     */
    private record BlocotechBlockEntry(String id, String name, Item item, BlocotechDescriptions.Entry descriptionEntry, int color, String category, String family, String hueGroup, long mined, long picked, long crafted, long used, long inventory) {
        /**
         * Picked up, crafted and held items count as obtained, while mined and used do not. For
         * example picked 3, crafted 2 and inventory 10 gives 15.
         */
        long obtained() {
            return this.picked + this.crafted + this.inventory;
        }

        /**
         * Sum of all five counters, shown at the right of each list row. refreshBlocotechEntries
         * drops blocks whose sum is zero, so every listed entry scores at least 1.
         */
        long discoveryScore() {
            return this.mined + this.picked + this.crafted + this.used + this.inventory;
        }

        /**
         * Falls back to "Bloc" when the family is null or blank.
         */
        String shortFamily() {
            return this.family != null && !this.family.isBlank() ? this.family : "Bloc";
        }

        /**
         * Empty when the block has no description entry; blocotechDetailLines then shows a stock
         * sentence instead.
         */
        String description() {
            return this.descriptionEntry == null ? "" : this.descriptionEntry.description();
        }
    }

    /**
     * Voxel cell and cube face under the cursor, with the face's mean projected depth.
     */
    private record VoxelFaceHit(int x, int y, int z, VoxelFace face, double depth) {
    }

    /**
     * Cell coordinates parsed once from the editor's string keys, so the viewport does not reparse
     * keys every frame.
     */
    private record CachedVoxel(int x, int y, int z, String blockId) {
    }

    /**
     * A listed image file, or, when placeholder is true, a message row whose path is null. Callers
     * test placeholder before using the path.
     */
    private record ScreenshotEntry(String name, Path path, long modifiedTime, boolean placeholder) {
        // Placeholder entry that only carries a message to show in the file list
        private static ScreenshotEntry message(String message) {
            return new ScreenshotEntry(message, null, 0L, true);
        }
    }

    /**
     * TEXT is used for primary labels and MUTED for secondary lines, hints and placeholder rows.
     */
    private static final int TEXT = 0xFFE8EDF5;
    private static final int MUTED = 0xFFB6C0CE;
    private static final int DARK = 0xDD10131A;
    /**
     * Height of the draggable title strip and the offset of window content; the drawn title bar
     * uses the WINDOW_TITLEBAR values instead.
     */
    private static final int TITLEBAR = 20;
    /**
     * Height of the taskbar at the bottom of the screen; windows, icons and wallpaper layouts all
     * stop above it.
     */
    private static final int TASKBAR = 28;
    /**
     * Desktop icon grid: cells 88 px wide, icon images between 16 and 28 px, 12 px from the screen
     * edge and 8 px between cells.
     */
    private static final int ICON_WIDTH = 88;
    private static final int MIN_ICON_SIZE = 16;
    private static final int MAX_ICON_SIZE = 28;
    private static final int DESKTOP_PADDING = 12;
    private static final int LAYOUT_GAP = 8;
    /**
     * Series colours shared by the progress chart, its legend and the stat bars. GRAPH_MUTED
     * colours any pie pixel that no slice covers.
     */
    private static final int GRAPH_DISTANCE = 0xFF7DA9FF;
    private static final int GRAPH_BLOCKS = 0xFF9BE382;
    private static final int GRAPH_CRAFTS = 0xFFFFC76F;
    private static final int GRAPH_MUTED = 0xFF6B7483;
    /**
     * Map zoom is kept as screen pixels per chunk and clamped to 1..32; a new window starts at 17.
     */
    private static final double MIN_MAP_PIXELS_PER_CHUNK = 1.0;
    private static final double MAX_MAP_PIXELS_PER_CHUNK = 32.0;
    private static final double INITIAL_MAP_PIXELS_PER_CHUNK = 17.0;
    /**
     * Each scroll notch multiplies the target zoom by 1.28, each zoom button press by 1.6.
     */
    private static final double MAP_SCROLL_ZOOM_FACTOR = 1.28;
    private static final double MAP_BUTTON_ZOOM_FACTOR = 1.6;
    /**
     * Fraction of the remaining gap to the target zoom that animateMapZoom closes on each drawn
     * frame.
     */
    private static final double MAP_ZOOM_EASE = 0.32;
    /**
     * The map texture holds one texel per chunk. Its side is the visible span at 1 px per chunk
     * plus a 64-texel margin on both sides, clamped to 256..1024.
     */
    private static final int MAP_TEXTURE_MIN_SIZE = 256;
    private static final int MAP_TEXTURE_MAX_SIZE = 1024;
    private static final int MAP_TEXTURE_MARGIN = 64;
    /**
     * Unknown chunks and chunks sampled as empty use the same value, so the map draws both alike.
     */
    private static final int UNKNOWN_CHUNK_COLOR = 0xFF000000;
    private static final int EMPTY_CHUNK_COLOR = 0xFF000000;
    /**
     * Columns are sampled every 4 blocks starting at local 2, giving positions 2, 6, 10 and 14 on
     * each axis: 16 columns per chunk.
     */
    private static final int MAP_SAMPLE_STEP = 4;
    /**
     * A chunk is rescanned at most once per 1.8 s, and a full area sweep is skipped while the
     * player stays in the same chunk for that long.
     */
    private static final long MAP_REFRESH_INTERVAL_MS = 1800L;
    /**
     * Pixel sizes of the textured wallpapers, passed to the blit as both the source region and the
     * full texture size.
     */
    private static final int DONF_WALLPAPER_WIDTH = 960;
    private static final int DONF_WALLPAPER_HEIGHT = 600;
    private static final int SKYBLOCK_WALLPAPER_WIDTH = 960;
    private static final int SKYBLOCK_WALLPAPER_HEIGHT = 600;
    /**
     * Nine-slice window frame: a 34x34 texture whose 6 px borders are drawn unstretched while
     * edges and centre are stretched.
     */
    private static final Identifier WINDOW_POPUP_TEXTURE = ComputerMod.id("textures/gui/os/popup.png");
    private static final int WINDOW_POPUP_TEXTURE_WIDTH = 34;
    private static final int WINDOW_POPUP_TEXTURE_HEIGHT = 34;
    private static final int WINDOW_POPUP_SLICE = 6;
    private static final int WINDOW_TITLEBAR_INSET_X = WINDOW_POPUP_SLICE;
    private static final int WINDOW_TITLEBAR_INSET_Y = WINDOW_POPUP_SLICE;
    /**
     * 6*2+2 = 14 px tall title strip, drawn 6 px inside the frame.
     */
    private static final int WINDOW_TITLEBAR_HEIGHT = WINDOW_POPUP_SLICE * 2 + 2;
    private static final int WINDOW_TITLE_TEXT_PADDING = 3;
    private static final int WINDOW_CONTROL_GAP = 6;
    /**
     * Window control icons are 6x6 textures drawn at scale 1, so each control is a 6x6 hit area.
     */
    private static final Identifier WINDOW_MAXIMIZE_TEXTURE = ComputerMod.id("textures/gui/os/window_maximize.png");
    private static final Identifier WINDOW_MINIMIZE_TEXTURE = ComputerMod.id("textures/gui/os/window_minimize.png");
    private static final Identifier WINDOW_CLOSE_TEXTURE = ComputerMod.id("textures/gui/os/window_close.png");
    private static final int WINDOW_MAXIMIZE_TEXTURE_WIDTH = 6;
    private static final int WINDOW_MINIMIZE_TEXTURE_WIDTH = 6;
    private static final int WINDOW_CLOSE_TEXTURE_WIDTH = 6;
    private static final int WINDOW_CONTROL_TEXTURE_HEIGHT = 6;
    private static final int WINDOW_CONTROL_SCALE = 1;
    /**
     * Taskbar background: an 18 px texture drawn as a nine-slice with 1 px borders.
     */
    private static final Identifier TASKBAR_TEXTURE = ComputerMod.id("textures/gui/os/taskbar.png");
    private static final int TASKBAR_TEXTURE_SIZE = 18;
    private static final int TASKBAR_TEXTURE_SLICE = 1;
    /**
     * Fixed texture ids: only one screenshot preview, one map and one pie texture exist at a time,
     * each registered again under the same id when rebuilt.
     */
    private static final Identifier SCREENSHOT_TEXTURE_ID = ComputerMod.id("screenshots/preview");
    private static final Identifier STAT_PIE_TEXTURE_ID = ComputerMod.id("statacraft/pie");
    private static final Identifier MAP_TEXTURE_ID = ComputerMod.id("minexplorer/map");
    /**
     * The progress chart draws at most 120 points; longer histories are downsampled evenly.
     */
    private static final int MAX_RENDERED_STAT_SAMPLES = 120;
    /**
     * Row heights in pixels; click handlers divide by the same constants, so rows and hit tests
     * stay aligned.
     */
    private static final int BLOCOTECH_ROW_HEIGHT = 20;
    private static final int VOXEL_LIST_ROW_HEIGHT = 18;
    /**
     * Undo depth: older snapshots are dropped once the stack holds more than 64.
     */
    private static final int VOXEL_HISTORY_LIMIT = 64;
    /**
     * Hours and minutes on a 24-hour clock, formatted for the taskbar on every frame.
     */
    private static final SimpleDateFormat CLOCK_FORMAT = new SimpleDateFormat("HH:mm", Locale.ROOT);
	/**
	 * Static, so explored chunks persist across openings of the screen for as long as the class
	 * stays loaded. Keyed by dimension id, then by ChunkPos.pack of the chunk coordinates.
	 */
	private static final Map<String, Map<Long, ObservedChunk>> OBSERVED_CHUNKS = new HashMap<>();
    /**
     * Incremented whenever a chunk is first seen or changes colour. The map texture stores the
     * version it was built from and is rebuilt when the two differ.
     */
    private static long observedChunkVersion;
    /**
     * Static index into Wallpaper.values(), so the chosen wallpaper survives closing and reopening
     * the screen.
     */
    private static int rememberedWallpaper = 0;
    /**
     * Last stats payload from the server, its arrival time and the session key at arrival; static
     * because acceptStatsPayload is called without a screen instance.
     */
    private static ComputerStatsPayload latestServerStats;
    private static long latestServerStatsMs;
    private static String latestServerStatsKey = "";
    /**
     * Stacking order: index 0 is drawn first, the last element is drawn on top and wins hit tests.
     */
    private final List<DesktopWindow> windows = new ArrayList<>();
    private final List<String> terminalLines = new ArrayList<>();
    /**
     * Window ids only grow, so an id stored in focusedWindowId or a drag field never refers to a
     * later window.
     */
    private int nextWindowId = 1;
    /**
     * Each of these ids is -1 when no window is focused, dragged or map-dragged.
     */
    private int focusedWindowId = -1;
    private int draggingWindowId = -1;
    /**
     * Offset from the window's top-left corner to the grab point, kept constant while dragging.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private int mapDraggingWindowId = -1;
    /**
     * History points captured when the Stats window opened; they stay fixed and chartSamples
     * appends the live point each frame.
     */
    private final List<StatSample> statsViewSamples = new ArrayList<>();
    /**
     * Local snapshot taken when the Stats window opened, used until a server reply for the same
     * session arrives.
     */
    private StatSnapshot statsViewFallback = StatSnapshot.empty();
    private StatSnapshot statsViewServerSnapshot = StatSnapshot.empty();
    /**
     * Arrival time of the payload already converted into statsViewServerSnapshot, so each payload
     * is converted once.
     */
    private long statsViewServerSnapshotMs = -1L;
    private String statsViewSessionKey = "";
    /**
     * Time of the last stats request; server payloads older than this are ignored.
     */
    private long statsViewRequestMs = -1L;
    /**
     * Current and target zoom; animateMapZoom eases the current value toward the target.
     */
    private double mapPixelsPerChunk = INITIAL_MAP_PIXELS_PER_CHUNK;
    private double mapTargetPixelsPerChunk = INITIAL_MAP_PIXELS_PER_CHUNK;
    /**
     * Offset of the view centre from the player's chunk, in chunks; zero centres the map on the
     * player.
     */
    private double mapPanX;
    private double mapPanZ;
    /**
     * Time, chunk and dimension of the last area sweep, used to throttle
     * updateObservedChunksAroundPlayer.
     */
    private long lastMapRefreshMs;
    /**
     * Integer.MIN_VALUE never matches a real chunk, so the first sweep always runs.
     */
    private int lastMapRefreshChunkX = Integer.MIN_VALUE;
    private int lastMapRefreshChunkZ = Integer.MIN_VALUE;
    private String lastMapRefreshDimension = "";
    /**
     * Map texture, its side length, the world chunk shown at texel (0,0), the dimension it shows
     * and the observed version it was built from.
     */
    private DynamicTexture mapTexture;
    private int mapTextureSize;
    private int mapTextureOriginChunkX;
    private int mapTextureOriginChunkZ;
    private String mapTextureDimension = "";
    /**
     * -1 never equals observedChunkVersion, so a fresh or recentred texture is always rebuilt.
     */
    private long mapTextureObservedVersion = -1L;
    /**
     * Cached pie texture with its side length and the key of the slices it shows.
     */
    private DynamicTexture statPieTexture;
    private int statPieTextureSize;
    private String statPieTextureKey = "";
    private String terminalInput = "";
    /**
     * Starting text of the notes program; it lives only in this screen instance.
     */
    private String notes = "Brouillon Computer\n\n- Bureau a programmes\n- Fenetres deplacables\n- Fond d'ecran modifiable";
    private List<ScreenshotEntry> screenshots = List.of();
    /**
     * Index into screenshots; clamped by selectedScreenshot whenever the list shrinks.
     */
    private int selectedScreenshotIndex;
    /**
     * When true the fullscreen viewer covers everything and takes all key and mouse input.
     */
    private boolean screenshotFullscreen;
    private DynamicTexture screenshotTexture;
    /**
     * Path and pixel size of the image currently loaded into screenshotTexture.
     */
    private Path loadedScreenshotPath;
    private int loadedScreenshotWidth;
    private int loadedScreenshotHeight;
    /**
     * Sorted entries, the player and dimension they were built for, and the count of blocks that
     * have an item or description.
     */
    private List<BlocotechBlockEntry> blocotechEntries = List.of();
    private String blocotechSessionKey = "";
    private int blocotechTotalBlocks;
    private int blocotechSelectedIndex;
    /**
     * First visible list row and the detail pane's pixel offset.
     */
    private int blocotechListScroll;
    private int blocotechDetailScroll;
    /**
     * False until the first build, so the first use always builds the list.
     */
    private boolean blocotechLoaded;
    /**
     * Saved projects, loaded from disk once per screen instance.
     */
    private List<ComputerVoxelProject> voxelProjects = List.of();
    private boolean voxelGalleryLoaded;
    /**
     * Created lazily by ensureVoxelEditor; nearly every voxel handler calls it first so this is
     * non-null afterwards.
     */
    private ComputerVoxelEditor voxelEditor;
    private ComputerVoxelEditor.Tool voxelTool = ComputerVoxelEditor.Tool.BRUSH;
    /**
     * Undo and redo hold whole project snapshots; push and pop work at the front of each deque.
     */
    private final ArrayDeque<ComputerVoxelProject> voxelUndoStack = new ArrayDeque<>();
    private final ArrayDeque<ComputerVoxelProject> voxelRedoStack = new ArrayDeque<>();
    /**
     * Per-block colour and sprite caches for the viewport, filled on demand.
     */
    private final Map<String, Integer> voxelColorByBlock = new LinkedHashMap<>();
    private final Map<String, TextureAtlasSprite> voxelSpriteByBlock = new LinkedHashMap<>();
    /**
     * Parsed voxels sorted by y, z and x; rebuilt only when voxelCacheDirty is set.
     */
    private final List<CachedVoxel> voxelCachedVoxels = new ArrayList<>();
    /**
     * Active editing layer, kept within 0..height-1 of the current project.
     */
    private int voxelLayer;
    /**
     * Cell the next edit would touch, or -1 when the cursor is off the model.
     */
    private int voxelHoverX = -1;
    private int voxelHoverY = -1;
    private int voxelHoverZ = -1;
    private VoxelFaceHit voxelHoverHit;
    /**
     * View rotation in radians, reset by resetVoxelStudioView to these same values.
     */
    private double voxelYaw = -0.78;
    private double voxelPitch = 0.68;
    private double voxelZoom = 1.0;
    private double voxelPanX;
    private double voxelPanY;
    /**
     * Hue in degrees 0..359, with saturation and lightness in 0..1; they only steer which palette
     * block gets picked.
     */
    private int voxelHue = 32;
    private double voxelSaturation = 0.55;
    private double voxelLightness = 0.55;
    /**
     * Search text filtering the palette, and whether typed characters go to it.
     */
    private String voxelPaletteSearch = "";
    private boolean voxelSearchFocused;
    /**
     * Rename field text and focus; the project name is updated on every keystroke.
     */
    private String voxelRenameText = "";
    private boolean voxelRenameFocused;
    /**
     * Gesture flags set by handleVoxelClick and cleared together on release.
     */
    private boolean voxelDraggingLayer;
    private boolean voxelDraggingHue;
    private boolean voxelRotating;
    private boolean voxelPanning;
    private boolean voxelPainting;
    /**
     * Alt held on a left click turns the active tool into REMOVE until the button is released.
     */
    private boolean voxelTemporaryRemoving;
    private boolean voxelCacheDirty = true;
    /**
     * Index in voxelProjects of the open project, or -1 while it has never been saved.
     */
    private int voxelSelectedProjectIndex;
    private int voxelGalleryScroll;
    /**
     * Selected row of the palette and first visible palette row.
     */
    private int voxelSelectedPaletteIndex;
    private int voxelPaletteScroll;
    /**
     * One-line status text drawn at the bottom of the Voxelier window.
     */
    private String voxelStatus = "Nouveau projet";

    /**
     * Mutable bounds of one program window. restoreX..restoreH hold the bounds to return to after
     * maximizing; the constructor seeds them and each maximize overwrites them.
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

    /**
     * Starts the terminal history with a version line and a help hint.
     */
    public ComputerDesktopScreen() {
        super(Component.literal("Computer"));
        terminalLines.add("OS 0.1");
        terminalLines.add("Tape help pour les commandes.");
    }

    /**
     * Stores the payload in static fields so any open desktop can use it, along with the arrival
     * time and the session key of that moment. statSnapshot uses the time to ignore payloads older
     * than its last request, and the key to ignore payloads from another player or dimension.
     */
    public static void acceptStatsPayload(ComputerStatsPayload payload) {
        Minecraft client = Minecraft.getInstance();
        latestServerStats = payload;
        latestServerStatsMs = System.currentTimeMillis();
        latestServerStatsKey = statsSessionKey(client);
    }

    /**
     * Empty when there is no client, player or level; otherwise player UUID, "@" and dimension id,
     * so changing dimension counts as a new session for stats and Blocotech.
     */
    private static String statsSessionKey(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return "";
        }
        return client.player.getUUID() + "@" + client.level.dimension().identifier();
    }

    /**
     * Runs when the screen opens and when it is resized; clamping keeps existing windows inside
     * the new width and height.
     */
    @Override
    protected void init() {
        reloadScreenshots();
        for (DesktopWindow window : windows) {
            clampWindow(window);
        }
    }

    /**
     * Returning false keeps the game running while the desktop is open.
     */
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
        // Keys reach only the focused window; a minimized focused window yields null here.
        DesktopWindow activeWindow = focusedWindow();
        // Tab and F5 are handled before any program sees the key, so no program can use them.
        if (event.key() == GLFW.GLFW_KEY_TAB && !windows.isEmpty()) {
            focusNextWindow();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_F5) {
            reloadScreenshots();
            return true;
        }
        // Keys go to the focused program first; a key it does not use falls through to super,
        // where Escape closes the desktop.
        if (activeWindow != null && activeWindow.program == Program.TERMINAL && handleTerminalKey(event, activeWindow)) {
            return true;
        }
        if (activeWindow != null && activeWindow.program == Program.FILES && handleFilesKey(event)) {
            return true;
        }
        if (activeWindow != null && activeWindow.program == Program.BLOCOTECH && handleBlocotechKey(event, activeWindow)) {
            return true;
        }
        if (activeWindow != null && activeWindow.program == Program.VOXELIER && handleVoxelKey(event, activeWindow)) {
            return true;
        }
        if (activeWindow != null && activeWindow.program == Program.NOTES && handleNotesKey(event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Typed characters go to one target in priority order: voxel rename field, voxel search field,
     * terminal line, then notes. Each has a length cap (48, 48, 80 and 1200 chars) checked before
     * appending; a character past the cap falls through to super.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        DesktopWindow activeWindow = focusedWindow();
        if (activeWindow != null && event.isAllowedChatCharacter()) {
            int codePoint = event.codepoint();
            if (activeWindow.program == Program.VOXELIER && voxelRenameFocused && voxelRenameText.length() < 48) {
                // Renaming is applied live on every keystroke, not only when Enter saves.
                renameVoxelProject(voxelRenameText + new String(Character.toChars(codePoint)));
                return true;
            }
            if (activeWindow.program == Program.VOXELIER && voxelSearchFocused && voxelPaletteSearch.length() < 48) {
                voxelPaletteSearch += new String(Character.toChars(codePoint));
                // Any change to the search text resets the palette scroll so results start at the
                // top.
                voxelPaletteScroll = 0;
                return true;
            }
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

    /**
     * Always returns true, so clicks never reach the base Screen handler.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        if (screenshotFullscreen) {
            // The left 58 px step back, the right 58 px step forward, anywhere else closes the
            // viewer.
            if (mouseX < 58) {
                selectScreenshot(-1);
            } else if (mouseX > width - 58) {
                selectScreenshot(1);
            } else {
                screenshotFullscreen = false;
            }
            return true;
        }
        // The taskbar is checked first; clampWindow keeps windows above it, so this order does not
        // hide any window area.
        if (handleTaskbarClick(mouseX, mouseY)) {
            return true;
        }
        // Walk from topmost to bottom so the visible window under the cursor gets the click.
        for (int index = windows.size() - 1; index >= 0; index--) {
            DesktopWindow window = windows.get(index);
            if (!window.minimized && inside(mouseX, mouseY, window.rect())) {
                // Focusing moves the window to the end of the list, which shifts indices, but
                // every branch below returns right away.
                focusWindow(window);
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
                // Maximized windows cannot be dragged. The controls are tested first because they
                // sit inside the title strip.
                if (!window.maximized && inside(mouseX, mouseY, titleRect(window))) {
                    draggingWindowId = window.id;
                    dragOffsetX = (int) mouseX - window.x;
                    dragOffsetY = (int) mouseY - window.y;
                    return true;
                }
                // The handler's result is ignored: any click inside a window is consumed, even on
                // blank content.
                handleProgramClick(window, mouseX, mouseY, doubleClick, event.button(), event.modifiers());
                return true;
            }
        }
        // Icons are only reached when no visible window covers the point.
        for (int index = 0; index < Program.DESKTOP_PROGRAMS.length; index++) {
            if (inside(mouseX, mouseY, iconRect(index))) {
                openProgram(Program.DESKTOP_PROGRAMS[index]);
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag priority: a voxel gesture, then a window move, then map panning.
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
            // Converts screen pixels to chunks by dividing by the zoom; dragging right moves the
            // view left, so the pan decreases. At 17 px per chunk a 34 px drag moves 2 chunks.
            double scale = Math.max(1.0, mapPixelsPerChunk);
            mapPanX -= dragX / scale;
            mapPanZ -= dragY / scale;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A voxel gesture ends first; window and map drags are then cleared together.
        if (handleVoxelRelease()) {
            return true;
        }
        if (draggingWindowId >= 0 || mapDraggingWindowId >= 0) {
            draggingWindowId = -1;
            mapDraggingWindowId = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling goes to the topmost window under the cursor, not to the focused one.
        DesktopWindow window = topWindowAt(mouseX, mouseY);
        if (window != null && window.program == Program.MAP && inside(mouseX, mouseY, mapArea(window))) {
            // Math.pow(1.28, scrollY): one notch up zooms in by 1.28, one down by 1/1.28, and
            // fractional trackpad values scale in between.
            zoomMapAt(window, mouseX, mouseY, Math.pow(MAP_SCROLL_ZOOM_FACTOR, scrollY));
            return true;
        }
        if (window != null && window.program == Program.BLOCOTECH && handleBlocotechScroll(window, mouseX, mouseY, scrollY)) {
            return true;
        }
        if (window != null && window.program == Program.VOXELIER && handleVoxelScroll(window, mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: wallpaper, icons, windows in list order so the last is on top, taskbar, then
        // the fullscreen viewer over everything.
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

    @Override
    public void removed() {
        // Frees the three dynamic textures; they are rebuilt on demand if the screen is shown
        // again.
        releaseScreenshotTexture();
        releaseMapTexture();
        releaseStatPieTexture();
        super.removed();
    }

    /**
     * Programs without click handling (Stats, Notes, Terminal) fall to default and return false.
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

    // controls
    private boolean handleMapClick(DesktopWindow window, double mouseX, double mouseY) {
        // Zoom buttons zoom about the map centre, so the centred chunk stays put.
        if (inside(mouseX, mouseY, mapZoomOutRect(window))) {
            Rect map = mapArea(window);
            zoomMapAt(window, map.x() + map.w() / 2.0D, map.y() + map.h() / 2.0D, 1.0D / MAP_BUTTON_ZOOM_FACTOR);
            return true;
        }
        if (inside(mouseX, mouseY, mapZoomInRect(window))) {
            Rect map = mapArea(window);
            zoomMapAt(window, map.x() + map.w() / 2.0D, map.y() + map.h() / 2.0D, MAP_BUTTON_ZOOM_FACTOR);
            return true;
        }
        if (inside(mouseX, mouseY, mapResetRect(window))) {
            // Reset only recentres on the player; the zoom is kept.
            mapPanX = 0.0D;
            mapPanZ = 0.0D;
            return true;
        }
        if (inside(mouseX, mouseY, mapArea(window))) {
            // Starts map panning, which lasts until mouseReleased clears the id.
            mapDraggingWindowId = window.id;
            return true;
        }
        return false;
    }

    private boolean handleSettingsClick(DesktopWindow window, double mouseX, double mouseY) {
        Rect content = contentRect(window);
        for (int index = 0; index < Wallpaper.values().length; index++) {
            Rect swatch = wallpaperSwatch(content, index);
            if (inside(mouseX, mouseY, swatch)) {
                // Stored in the static field, so the change applies at once and persists across
                // openings.
                rememberedWallpaper = index;
                return true;
            }
        }
        return false;
    }

    private boolean handleTaskbarClick(double mouseX, double mouseY) {
        // the taskbar is the bottom 28 pixels of the screen
        if (mouseY < height - TASKBAR) {
            // Above the taskbar: let windows and icons handle the click.
            return false;
        }

        for (int index = 0; index < windows.size(); index++) {
            Rect rect = taskbarWindowRect(index);
            if (inside(mouseX, mouseY, rect)) {
                focusWindow(windows.get(index));
                return true;
            }
        }
        // A click on empty taskbar space is still consumed, so it never reaches windows or icons.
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
            // Rows are 14 px starting 4 px below the list top, matching drawScreenshotList. With
            // list.y 60 and mouseY 90, row is (90-60-4)/14 = 1, the second entry.
            int row = ((int) mouseY - list.y() - 4) / 14;
            if (row >= 0 && row < screenshots.size()) {
                selectedScreenshotIndex = row;
                // Releasing the preview makes ensureScreenshotTexture load the new selection on
                // the next frame.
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
        return true;
    }

    private boolean handleBlocotechClick(DesktopWindow window, double mouseX, double mouseY) {
        // Rebuilds the entries first if the player or dimension changed, so the clicked row maps
        // to what is drawn.
        refreshBlocotechEntriesIfNeeded();

        Rect list = blocotechListArea(contentRect(window));
        if (!inside(mouseX, mouseY, list)) {
            return false;
        }

        int rowsTop = blocotechRowsTop(list);
        // Clicks on the 20 px header are consumed without selecting.
        if (mouseY < rowsTop) {
            return true;
        }

        // With rowsTop 100, mouseY 145 and scroll 5, row is 45/20 = 2 and the index is 7.
        int row = ((int) mouseY - rowsTop) / BLOCOTECH_ROW_HEIGHT;
        int index = blocotechListScroll + row;
        if (row >= 0 && index >= 0 && index < blocotechEntries.size()) {
            selectBlocotechEntry(index, window);
        }
        return true;
    }

    /**
     * Backspace removes one char; Enter runs the line. Other keys return false so the screen can
     * still handle them.
     */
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

    /**
     * Enter inserts a newline; wrap later splits the text on it.
     */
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

    /**
     * selectBlocotechEntry clamps the index, so Up on the first row and Down on the last row stay
     * put.
     */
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
            // Page keys move the scroll by one screenful without changing the selection.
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
            selectBlocotechEntry(blocotechEntries.size() - 1, window);
            return true;
        }
        return false;
    }

    /**
     * A notch up moves 3 rows toward the top. In the detail pane each step is 11 px (one text
     * line), so a notch moves 33 px; only the lower bound is enforced here and drawBlocotechDetail
     * clamps the upper bound.
     */
    private boolean handleBlocotechScroll(DesktopWindow window, double mouseX, double mouseY, double scrollY) {
        Rect content = contentRect(window);
        if (!inside(mouseX, mouseY, content)) {
            return false;
        }

        int delta = scrollY > 0.0D ? -3 : 3;
        Rect list = blocotechListArea(content);
        if (inside(mouseX, mouseY, list)) {
            scrollBlocotechList(window, delta);
            return true;
        }

        if (inside(mouseX, mouseY, blocotechDetailArea(content))) {
            blocotechDetailScroll = Math.max(0, blocotechDetailScroll + delta * 11);
            return true;
        }
        return false;
    }

    /**
     * Clamps the index, resets the detail scroll, then moves the list scroll just enough to show
     * the selection: above the view it becomes the top row, below it the bottom row. With 8
     * visible rows, scroll 0 and selection 10, scroll becomes 3.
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
        blocotechListScroll = clamp(blocotechListScroll, 0, blocotechMaxListScroll(window));
    }

    private void scrollBlocotechList(DesktopWindow window, int delta) {
        refreshBlocotechEntriesIfNeeded();
        blocotechListScroll = clamp(blocotechListScroll + delta, 0, blocotechMaxListScroll(window));
    }

    /**
     * While the rename or search field is focused only its editing keys are handled, and other
     * keys return false so they reach super. Undo, redo, view reset, layer keys, tool keys 1 to 7
     * and Enter apply only when neither field is focused.
     */
    private boolean handleVoxelKey(KeyEvent event, DesktopWindow window) {
        ensureVoxelEditor();
        if (voxelRenameFocused) {
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                // Enter saves the project under the new name and leaves the field.
                saveVoxelProject();
                voxelRenameFocused = false;
                return true;
            }
            // Escape only leaves the field; the name already changed keystroke by keystroke, so
            // nothing is reverted.
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                voxelRenameFocused = false;
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !voxelRenameText.isEmpty()) {
                renameVoxelProject(voxelRenameText.substring(0, voxelRenameText.length() - 1));
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_DELETE && !voxelRenameText.isEmpty()) {
                // Delete clears the whole name; the editor then holds "Sans titre".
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

        // Ctrl is detected through the modifier bitmask, so Ctrl with other modifiers also undoes.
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
            // Up and PageUp raise the layer, clamped to the project's height.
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

    /**
     * Scroll areas are tested in order gallery, palette, HSL picker, viewport; the first
     * containing the cursor wins.
     */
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
            // floorMod wraps the hue, so 356 plus 8 gives 4.
            voxelHue = Math.floorMod(voxelHue + (scrollY > 0.0D ? 8 : -8), 360);
            return true;
        }
        if (inside(mouseX, mouseY, voxelGridArea(content))) {
            // Zoom moves in 0.12 steps, clamped to 0.45..3.0.
            voxelZoom = clamp(voxelZoom + (scrollY > 0.0D ? 0.12D : -0.12D), 0.45D, 3.0D);
            return true;
        }
        return false;
    }

    private boolean handleVoxelDrag(MouseButtonEvent event, double dragX, double dragY) {
        // Slider drags follow the focused window; if focus moved to another program the drag still
        // consumes events but changes nothing.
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
            // Yaw is unbounded and wraps through the trigonometry; pitch stays between 0.18 and
            // 1.24 rad so the model is always seen from above.
            voxelYaw += dragX * 0.012D;
            voxelPitch = clamp(voxelPitch + dragY * 0.01D, 0.18D, 1.24D);
            return true;
        }
        if (voxelPanning) {
            voxelPanX += dragX;
            voxelPanY += dragY;
            return true;
        }
        if (voxelPainting) {
            DesktopWindow window = focusedWindow();
            if (window != null && window.program == Program.VOXELIER) {
                // Each drag event applies the tool again; every application that changes the model
                // pushes its own undo step.
                applyVoxelAtMouse(contentRect(window), event.x(), event.y());
            }
            return true;
        }
        return false;
    }

    private boolean handleVoxelRelease() {
        // Returns false when no voxel gesture is active, so window and map drags can end next.
        if (!voxelDraggingLayer && !voxelDraggingHue && !voxelRotating && !voxelPanning && !voxelPainting) {
            return false;
        }
        voxelDraggingLayer = false;
        voxelDraggingHue = false;
        voxelRotating = false;
        voxelPanning = false;
        voxelPainting = false;
        // A temporary remove ends with the press, restoring the chosen tool.
        voxelTemporaryRemoving = false;
        return true;
    }

    /**
     * Toolbar buttons, tools, gallery, palette and HSL picker are tested before the text fields
     * and viewport; those branches return early and leave text-field focus unchanged.
     */
    private boolean handleVoxelClick(DesktopWindow window, double mouseX, double mouseY, int button, int modifiers) {
        ensureVoxelEditor();
        Rect content = contentRect(window);
        if (inside(mouseX, mouseY, voxelRenameRect(content))) {
            voxelRenameFocused = true;
            voxelSearchFocused = false;
            // The field starts from the current name, so typing appends to it.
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
        // Any click reaching this point that misses the search box unfocuses search, and rename is
        // unfocused below.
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
            // Middle button or Shift pans; the left button applies the active tool; the right
            // button rotates.
            if (button == 2 || (modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
                voxelPanning = true;
                return true;
            }
            if (button == 0) {
                // Alt with the left button removes instead of using the chosen tool, so the Alt
                // test further down only applies to buttons above 2.
                voxelTemporaryRemoving = (modifiers & GLFW.GLFW_MOD_ALT) != 0;
                // Only brush and remove keep applying while dragging; other tools act once per
                // click.
                voxelPainting = voxelDragPaints(activeVoxelTool());
                applyVoxelAtMouse(content, mouseX, mouseY);
                return true;
            }
            if (button == 1 || (modifiers & GLFW.GLFW_MOD_ALT) != 0) {
                voxelRotating = true;
                return true;
            }
            return true;
        }
        return false;
    }

    private boolean handleVoxelGalleryClick(Rect content, double mouseX, double mouseY) {
        Rect area = voxelGalleryArea(content);
        if (!inside(mouseX, mouseY, area)) {
            return false;
        }
        // A 20 px header sits above 18 px rows, as drawn. With area.y=50, mouseY=110 and a scroll
        // of 2, the index is 2 + (110-70)/18 = 4.
        int rowTop = area.y() + 20;
        if (mouseY < rowTop) {
            return true;
        }
        int index = voxelGalleryScroll + ((int) mouseY - rowTop) / VOXEL_LIST_ROW_HEIGHT;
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
        // Indexes count rows of the filtered list, so they depend on the current search.
        List<BlocotechBlockEntry> palette = voxelVisiblePaletteEntries();
        int rowTop = area.y() + 20;
        if (mouseY < rowTop) {
            return true;
        }
        int index = voxelPaletteScroll + ((int) mouseY - rowTop) / VOXEL_LIST_ROW_HEIGHT;
        if (index >= 0 && index < palette.size()) {
            voxelSelectedPaletteIndex = index;
            voxelEditor.selectBlock(palette.get(index).id());
            voxelStatus = "Bloc: " + palette.get(index).name();
        }
        return true;
    }

    /**
     * Integer rectangle; right and bottom are exclusive edges, matching inside's strict less-than
     * tests.
     */
    private record Rect(int x, int y, int w, int h) {
        int right() {
            return this.x + this.w;
        }

        int bottom() {
            return this.y + this.h;
        }
    }

    private boolean handleVoxelHslClick(Rect content, double mouseX, double mouseY) {
        Rect area = voxelHslArea(content);
        if (!inside(mouseX, mouseY, area)) {
            return false;
        }
        // Clicking the hue strip also starts a hue drag.
        Rect hue = voxelHueSliderRect(area);
        if (inside(mouseX, mouseY, hue)) {
            voxelDraggingHue = true;
            setVoxelHueFromMouse(content, mouseY);
            return true;
        }
        Rect grid = voxelHslGridRect(area);
        if (!inside(mouseX, mouseY, grid)) {
            return true;
        }
        // 9x9 grid: columns set the saturation, rows set the lightness.
        int cell = Math.max(8, Math.min(grid.w(), grid.h()) / 9);
        // Cells are at least 8 px and the grid is centred horizontally but top-aligned, the same
        // formula drawVoxelHslPalette uses, so clicks land on drawn cells.
        int size = cell * 9;
        int startX = grid.x() + Math.max(0, (grid.w() - size) / 2);
        int col = ((int) mouseX - startX) / cell;
        int row = ((int) mouseY - grid.y()) / cell;
        if (col >= 0 && col < 9 && row >= 0 && row < 9) {
            // Columns 0..8 give saturation in eighths; row 0 is lightness 1 and row 8 is 0. Column
            // 4, row 2 gives saturation 0.5 and lightness 0.75.
            voxelSaturation = clamp(col / 8.0, 0.0, 1.0);
            voxelLightness = clamp(1.0 - row / 8.0, 0.0, 1.0);
            // Picks the visible palette block whose colour is nearest in RGB to the clicked cell's
            // colour.
            BlocotechBlockEntry nearest = nearestVoxelPaletteEntry(voxelVisiblePaletteEntries(),
                    hslPreviewColor(voxelHue, voxelSaturation, voxelLightness));
            if (nearest != null) {
                selectVoxelPaletteBlock(nearest.id());
                voxelStatus = "Bloc: " + nearest.name();
            }
            return true;
        }
        return true;
    }

    /**
     * Applies a flat-grid hit at the active layer: middle button or Shift picks the block there,
     * right button or Alt removes it, anything else applies the chosen tool with the selected
     * block. The editor's IllegalStateException is reported as a request to select a block.
     */
    private void applyVoxelGridHit(VoxelGridHit hit, int button, int modifiers) {
        String blockId = voxelEditor.blockAt(hit.x(), voxelLayer, hit.z());
        if (button == 2 || (modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
            if (blockId != null) {
                selectVoxelPaletteBlock(blockId);
            }
            return;
        }
        try {
            ComputerVoxelProject before = voxelEditor.export();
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

    /**
     * floorMod wraps, so -1 from the first entry goes to the last. An empty list just resets the
     * index.
     */
    private void selectScreenshot(int delta) {
        if (screenshots.isEmpty()) {
            selectedScreenshotIndex = 0;
            return;
        }
        selectedScreenshotIndex = Math.floorMod(selectedScreenshotIndex + delta, screenshots.size());
        releaseScreenshotTexture();
    }

    private void openScreenshotFullscreen() {
        ScreenshotEntry selected = selectedScreenshot();
        // Placeholder rows have no file, so the viewer never opens for them.
        if (selected != null && !selected.placeholder()) {
            screenshotFullscreen = true;
        }
    }

    /**
     * Echoes every line, even a blank one, then clears the input. Commands are matched
     * case-insensitively and several have aliases.
     */
    private void runTerminalCommand(DesktopWindow terminalWindow) {
        String raw = terminalInput.strip();
        terminalLines.add("> " + raw);
        terminalInput = "";
        if (raw.isBlank()) {
            return;
        }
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
                // Steps to the next wallpaper, wrapping after the last.
                rememberedWallpaper = (rememberedWallpaper + 1) % Wallpaper.values().length;
                terminalLines.add("Fond d'ecran: " + currentWallpaper().label);
            }
            case "clear" -> terminalLines.clear();
            // exit closes only the terminal window that ran the command.
            case "exit" -> closeWindow(terminalWindow);
            default -> terminalLines.add("Commande inconnue: " + raw);
        }
        // History is capped at 80 lines; the oldest are dropped first.
        while (terminalLines.size() > 80) {
            terminalLines.removeFirst();
        }
    }

    /**
     * One window per program: an open window, even a minimized one, is focused and restored
     * instead of opening another.
     */
    private void openProgram(Program program) {
        for (DesktopWindow window : windows) {
            if (window.program == program) {
                focusWindow(window);
                if (program == Program.BLOCOTECH) {
                    // Reopening Blocotech rebuilds its list, which also resets its selection and
                    // scrolls; Stats is not re-captured when refocused.
                    refreshBlocotechEntries();
                }
                if (program == Program.VOXELIER) {
                    ensureVoxelEditor();
                }
                return;
            }
        }
        // Each already open window shifts the new one 18 px right and down. On a 480x270 screen a
        // Minexplorer window is 410 px wide and starts at x = max(8, 35 + offset).
        int offset = windows.size() * 18;
        int windowWidth = Math.min(maxWindowWidth(), program.defaultWidth);
        int windowHeight = Math.min(maxWindowHeight(), program.defaultHeight);
        DesktopWindow window = new DesktopWindow(nextWindowId++, program,
                Math.max(8, (width - windowWidth) / 2 + offset),
                Math.max(24, (height - TASKBAR - windowHeight) / 2 + offset),
                Math.max(minWindowWidth(), windowWidth), Math.max(minWindowHeight(), windowHeight));
        clampWindow(window);
        windows.add(window);
        focusWindow(window);
        // Stats capture history and send the server request only when the window is created.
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

    /**
     * Removes the window and clears any focus or drag state pointing at it. Program state such as
     * notes, terminal history and the voxel editor lives in screen fields, so reopening a program
     * finds it as it was.
     */
    private void closeWindow(DesktopWindow window) {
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
     * The window stays in the list and on the taskbar; focus falls to the topmost visible window.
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

    private void toggleMaximizeWindow(DesktopWindow window) {
        // Maximizing or restoring also un-minimizes the window.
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

    /**
     * Maximized bounds start at (4, 8) and use the largest allowed size; clampWindow leaves that
     * position in place.
     */
    private void applyMaximizedBounds(DesktopWindow window) {
        window.x = 4;
        window.y = 8;
        window.w = maxWindowWidth();
        window.h = maxWindowHeight();
        clampWindow(window);
    }

    /**
     * Removing and re-adding moves the window to the top of the stacking order.
     */
    private void focusWindow(DesktopWindow window) {
        window.minimized = false;
        focusedWindowId = window.id;
        windows.remove(window);
        windows.add(window);
    }

    /**
     * Rotates the list, moving the front window to the back, until a visible one reaches the back.
     * [A, B, C] becomes [B, C, A] with A focused. After size rotations with all minimized the
     * order is unchanged and nothing is focused.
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
        // Null when nothing is focused, the id is stale or the window is minimized.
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

    /**
     * Maximized windows follow the screen size. Width and height are clamped first so the position
     * range is known; x stays in 4..width-w-4 and y in 8 up to 4 px above the taskbar, and a
     * window too large for the range is pinned at 4 or 8.
     */
    private void clampWindow(DesktopWindow window) {
        if (window.maximized) {
            window.w = maxWindowWidth();
            window.h = maxWindowHeight();
        }
        window.w = clamp(window.w, minWindowWidth(), maxWindowWidth());
        window.h = clamp(window.h, minWindowHeight(), maxWindowHeight());
        window.x = clamp(window.x, 4, Math.max(4, width - window.w - 4));
        window.y = clamp(window.y, 8, Math.max(8, height - TASKBAR - window.h - 4));
    }

    /**
     * Normally 180, shrinking to width-12 on narrow screens but never below 48: width 150 gives
     * 138.
     */
    private int minWindowWidth() {
        return Math.max(48, Math.min(180, Math.max(48, width - 12)));
    }

    /**
     * Normally 128, shrinking to the space above the taskbar minus 12, never below 32.
     */
    private int minWindowHeight() {
        return Math.max(32, Math.min(128, Math.max(32, height - TASKBAR - 12)));
    }

    /**
     * Screen width minus 16, never below the minimum, so min never exceeds max in clamp.
     */
    private int maxWindowWidth() {
        return Math.max(minWindowWidth(), width - 16);
    }

    private int maxWindowHeight() {
        return Math.max(minWindowHeight(), height - TASKBAR - 12);
    }

    /**
     * Lists regular png, jpg and jpeg files in the game folder's screenshots directory, newest
     * first, at most 32. A missing folder, an empty folder or a read error each leave a single
     * placeholder row. The selection index is kept but clamped, and the preview texture is kept
     * only if it still shows the selected file.
     */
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
        selectedScreenshotIndex = clamp(selectedScreenshotIndex, 0, Math.max(0, screenshots.size() - 1));
        ScreenshotEntry selected = selectedScreenshot();
        // The placeholder test comes before equals because placeholder paths are null.
        if (selected == null || selected.placeholder() || !selected.path().equals(loadedScreenshotPath)) {
            releaseScreenshotTexture();
        }
    }

    private void refreshBlocotechEntriesIfNeeded() {
        String sessionKey = statsSessionKey(minecraft);
        // Rebuilds on first use or when the player or dimension changed.
        if (!blocotechLoaded || !sessionKey.equals(blocotechSessionKey)) {
            refreshBlocotechEntries();
        }
    }

    /**
     * Walks every registered block and keeps those the player has touched, with stats, inventory
     * count, names, labels and colour, sorted by name. Resets selection and both scrolls on every
     * rebuild. Without a player the list stays empty but is marked loaded for this session key.
     */
    private void refreshBlocotechEntries() {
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
        // Descriptions are loaded on every rebuild.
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
            // Blocks with neither an item nor a description are skipped and not counted in the
            // total.
            if (!hasItem && descriptionEntry == null) {
                continue;
            }
            total++;
            long mined = stats.getValue(Stats.BLOCK_MINED, block);
            // Blocks without an item only have the mined counter; the item stats stay 0.
            long picked = hasItem ? stats.getValue(Stats.ITEM_PICKED_UP, item) : 0L;
            long crafted = hasItem ? stats.getValue(Stats.ITEM_CRAFTED, item) : 0L;
            long used = hasItem ? stats.getValue(Stats.ITEM_USED, item) : 0L;
            long inventoryCount = hasItem ? inventoryItemCount(inventory, item) : 0L;
            // Only blocks with some activity or a held stack are listed.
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
            // A description's primary colour wins; otherwise the colour comes from the family
            // guessed from the id.
            int color = descriptionEntry == null ? familyColor(family) : descriptionEntry.primaryArgb();
            entries.add(new BlocotechBlockEntry(blockId, name, item, descriptionEntry, color, category, family, hueGroup,
                    mined, picked, crafted, used, inventoryCount));
        }
        // Case-insensitive name order, with the id breaking ties between equal names.
        entries.sort(Comparator.comparing(BlocotechBlockEntry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(BlocotechBlockEntry::id));
        blocotechEntries = List.copyOf(entries);
        blocotechTotalBlocks = total;
        blocotechSelectedIndex = clamp(blocotechSelectedIndex, 0, Math.max(0, blocotechEntries.size() - 1));
    }

    /**
     * Sums counts of every stack of this item across all slots the inventory reports.
     */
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

    /**
     * Name priority: description display name, then the item's hover name, then a name built from
     * the id.
     */
    private String blocotechDisplayName(String blockId, Item item, BlocotechDescriptions.Entry descriptionEntry) {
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

    /**
     * "minecraft:oak_log" becomes "Oak Log". Empty pieces from doubled underscores are skipped,
     * and if nothing remains the raw id is returned.
     */
    private String humanizeBlockId(String blockId) {
        String[] words = blockPath(blockId).split("_");
        StringBuilder builder = new StringBuilder();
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

    /**
     * Adds a namespace so blockPath can strip it and turns dashes into underscores, so "deep-dark"
     * becomes "Deep Dark".
     */
    private String cleanDescriptionLabel(String label) {
        if (label == null || label.isBlank()) {
            return "";
        }
        return humanizeBlockId("minecraft:" + label.replace('-', '_'));
    }

    /**
     * Loads the gallery once per screen instance, opens the first saved project or a new blank one
     * when there is no editor, syncs the palette selection and clamps the layer.
     */
    private void ensureVoxelEditor() {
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
        voxelLayer = clamp(voxelLayer, 0, Math.max(0, voxelEditor.height() - 1));
    }

    /**
     * Cell of the flat top-down grid at the active layer.
     */
    private record VoxelGridHit(int x, int z) {}

    /**
     * Colours of one wallpaper's window, taskbar and selection styling.
     */
    private record Theme(int panel, int content, int titlebar, int titlebarActive, int border, int borderMuted,
            int accent, int taskbar, int button, int buttonActive, int selection) {}

    /**
     * The id is the current time in base 36, and the name is numbered from the gallery size plus
     * one. Index -1 marks it as unsaved, and undo history is cleared.
     */
    private void createVoxelProject() {
        String id = "vox-" + Long.toString(System.currentTimeMillis(), 36);
        String name = "Creation " + (voxelProjects.size() + 1);
        voxelEditor = ComputerVoxelEditor.blank(id, name);
        voxelRenameText = voxelEditor.name();
        voxelRenameFocused = false;
        voxelLayer = 0;
        voxelSelectedProjectIndex = -1;
        voxelStatus = "Nouveau projet";
        clearVoxelHistory();
        markVoxelCacheDirty();
        ensureVoxelPaletteSelection();
    }

    /**
     * Ignores out-of-range indexes. The layer is kept but clamped to the new project's height, and
     * history is cleared.
     */
    private void loadVoxelProject(int index) {
        if (index < 0 || index >= voxelProjects.size()) {
            return;
        }
        voxelSelectedProjectIndex = index;
        voxelEditor = ComputerVoxelEditor.fromProject(voxelProjects.get(index));
        voxelRenameText = voxelEditor.name();
        voxelRenameFocused = false;
        voxelLayer = clamp(voxelLayer, 0, Math.max(0, voxelEditor.height() - 1));
        voxelStatus = voxelEditor.name();
        clearVoxelHistory();
        markVoxelCacheDirty();
        ensureVoxelPaletteSelection();
    }

    /**
     * Empty projects are saved even when the validator rejects them; invalid non-empty projects
     * are refused with the validator's message. The project replaces the entry with the same id or
     * is appended, the list is sorted newest first then by name, and the whole gallery is written.
     */
    private void saveVoxelProject() {
        ensureVoxelEditor();
        ComputerVoxelProject project = voxelEditor.toProject(System.currentTimeMillis());
        ComputerVoxelValidator.ValidationResult validation = ComputerVoxelValidator.validate(project);
        if (!validation.valid() && !project.cells().isEmpty()) {
            voxelStatus = validation.message();
            return;
        }

        List<ComputerVoxelProject> next = new ArrayList<>(voxelProjects);
        int existing = voxelProjectIndex(project.id());
        // The index set in either branch is recomputed after sorting below.
        if (existing >= 0) {
            next.set(existing, project);
            voxelSelectedProjectIndex = existing;
        } else {
            next.add(project);
            voxelSelectedProjectIndex = next.size() - 1;
        }
        next.sort(Comparator.comparingLong(ComputerVoxelProject::updatedAt).reversed().thenComparing(ComputerVoxelProject::name));
        voxelProjects = List.copyOf(next);
        voxelSelectedProjectIndex = Math.max(0, voxelProjectIndex(project.id()));
        ComputerVoxelGallery.save(minecraft, voxelProjects);
        voxelStatus = "Sauve: " + project.cells().size() + " voxels";
    }

    private void renameVoxelProject(String value) {
        ensureVoxelEditor();
        // Only leading whitespace is removed; the text is cut to 48 chars.
        String clean = value == null ? "" : value.stripLeading();
        if (clean.length() > 48) {
            clean = clean.substring(0, 48);
        }

        voxelRenameText = clean;
        // A blank name is stored as "Sans titre" while the field keeps the raw text.
        voxelEditor.setName(clean.isBlank() ? "Sans titre" : clean);
        // A saved project's gallery entry is updated in memory only; the file is written on the
        // next save or delete.
        if (voxelSelectedProjectIndex >= 0 && voxelSelectedProjectIndex < voxelProjects.size()) {
            List<ComputerVoxelProject> next = new ArrayList<>(voxelProjects);
            next.set(voxelSelectedProjectIndex, voxelEditor.export());
            voxelProjects = List.copyOf(next);
        }
        voxelStatus = "Nom: " + voxelEditor.name();
    }

    /**
     * Only a saved project can be deleted; the removal is written at once. The same index is then
     * loaded, which now holds the following project, or a blank project if the gallery became
     * empty.
     */
    private void deleteVoxelProject() {
        ensureVoxelEditor();
        if (voxelSelectedProjectIndex >= 0 && voxelSelectedProjectIndex < voxelProjects.size()) {
            List<ComputerVoxelProject> next = new ArrayList<>(voxelProjects);
            ComputerVoxelProject removed = next.remove(voxelSelectedProjectIndex);
            voxelProjects = List.copyOf(next);
            ComputerVoxelGallery.save(minecraft, voxelProjects);
            if (voxelProjects.isEmpty()) {
                createVoxelProject();
            } else {
                loadVoxelProject(clamp(voxelSelectedProjectIndex, 0, voxelProjects.size() - 1));
            }
            voxelStatus = "Supprime: " + removed.name();
        } else {
            voxelStatus = "Projet non sauvegarde";
        }
    }

    /**
     * Moves the current state to redo and restores the newest undo snapshot; the layer is
     * re-clamped since the height may differ.
     */
    private void undoVoxelEdit() {
        if (voxelUndoStack.isEmpty()) {
            voxelStatus = "Rien a annuler";
            return;
        }
        voxelRedoStack.push(voxelEditor.export());
        voxelEditor.replaceProject(voxelUndoStack.pop());

        voxelLayer = clamp(voxelLayer, 0, Math.max(0, voxelEditor.height() - 1));
        markVoxelCacheDirty();
        voxelStatus = "Undo";
    }

    /**
     * Mirror of undo: the current state goes to undo and the newest redo snapshot is restored.
     */
    private void redoVoxelEdit() {
        if (voxelRedoStack.isEmpty()) {
            voxelStatus = "Rien a refaire";
            return;
        }
        voxelUndoStack.push(voxelEditor.export());
        voxelEditor.replaceProject(voxelRedoStack.pop());

        voxelLayer = clamp(voxelLayer, 0, Math.max(0, voxelEditor.height() - 1));
        markVoxelCacheDirty();
        voxelStatus = "Redo";
    }

    // Records an undo step only when the edit actually changed the project.
    private void finishVoxelMutation(ComputerVoxelProject before) {
        ComputerVoxelProject after = voxelEditor.export();
        // Same dimensions and same cells mean the edit was a no-op, such as painting a cell with
        // its own block.
        if (before.width() == after.width()
                && before.height() == after.height()
                && before.depth() == after.depth()
                && before.cells().equals(after.cells())) {
            return;
        }

        // New snapshots go to the front; removeLast drops the oldest once more than 64 are held.
        voxelUndoStack.push(before);
        while (voxelUndoStack.size() > VOXEL_HISTORY_LIMIT) {
            voxelUndoStack.removeLast();
        }
        // A new edit discards any redo branch.
        voxelRedoStack.clear();
        markVoxelCacheDirty();
    }

    private void clearVoxelHistory() {
        voxelUndoStack.clear();
        voxelRedoStack.clear();
    }

    /**
     * Also clears the hover, which may point at a cell that changed; updateVoxelHover sets it
     * again on the next frame.
     */
    private void markVoxelCacheDirty() {
        voxelCacheDirty = true;

        voxelHoverHit = null;
        voxelHoverX = -1;
        voxelHoverY = -1;
        voxelHoverZ = -1;
    }

    private void resetVoxelStudioView() {
        voxelYaw = -0.78;
        voxelPitch = 0.68;
        voxelZoom = 1.0;
        voxelPanX = 0.0;
        voxelPanY = 0.0;
        voxelStatus = "Vue recentree";
    }

    /**
     * Refuses empty or invalid projects with a status message; otherwise closes the desktop and
     * hands the project to ComputerBuildPlacementController. Unlike save, an empty project is
     * refused here.
     */
    private void startVoxelBlueprint() {
        ensureVoxelEditor();
        ComputerVoxelProject project = voxelEditor.toProject(System.currentTimeMillis());
        if (project.cells().isEmpty()) {
            voxelStatus = "Projet vide";
            return;
        }
        ComputerVoxelValidator.ValidationResult validation = ComputerVoxelValidator.validate(project);
        if (!validation.valid()) {
            voxelStatus = validation.message();
            return;
        }
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
        ComputerBuildPlacementController.startBlueprint(project);
    }

    /**
     * Same checks as the blueprint action, then starts placement through startCreativeDirect.
     */
    private void startVoxelCreativeDirect() {
        ensureVoxelEditor();
        ComputerVoxelProject project = voxelEditor.toProject(System.currentTimeMillis());
        if (project.cells().isEmpty()) {
            voxelStatus = "Projet vide";
            return;
        }
        ComputerVoxelValidator.ValidationResult validation = ComputerVoxelValidator.validate(project);
        if (!validation.valid()) {
            voxelStatus = validation.message();
            return;
        }
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
        ComputerBuildPlacementController.startCreativeDirect(project);
    }

    private int voxelProjectIndex(String id) {
        for (int index = 0; index < voxelProjects.size(); index++) {
            if (voxelProjects.get(index).id().equals(id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Keeps the editor's block if it is in the full palette and syncs the index to it; otherwise
     * selects the palette entry at the clamped index. With an empty palette it does nothing, so
     * the editor may have no block.
     */
    private void ensureVoxelPaletteSelection() {
        List<BlocotechBlockEntry> entries = voxelPaletteEntries();
        if (entries.isEmpty() || voxelEditor == null) {
            return;
        }
        voxelSelectedPaletteIndex = clamp(voxelSelectedPaletteIndex, 0, entries.size() - 1);
        String selected = voxelEditor.selectedBlockId();
        if (selected != null && entries.stream().anyMatch(entry -> entry.id().equals(selected))) {
            selectVoxelPaletteBlock(selected);
        } else {
            voxelEditor.selectBlock(entries.get(voxelSelectedPaletteIndex).id());
        }
    }

    /**
     * Ids not in the full palette are ignored, leaving the selection unchanged.
     */
    private void selectVoxelPaletteBlock(String blockId) {
        List<BlocotechBlockEntry> entries = voxelPaletteEntries();
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).id().equals(blockId)) {
                voxelSelectedPaletteIndex = index;
                voxelEditor.selectBlock(blockId);
                return;
            }
        }
    }

    /**
     * Blocotech entries that the validator accepts as buildable full blocks; a new list is built
     * on every call.
     */
    private List<BlocotechBlockEntry> voxelPaletteEntries() {
        refreshBlocotechEntriesIfNeeded();
        List<BlocotechBlockEntry> out = new ArrayList<>();
        for (BlocotechBlockEntry entry : blocotechEntries) {
            if (ComputerVoxelValidator.isBuildableFullBlock(entry.id())) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Case-insensitive substring match on name, id, family and category joined by spaces, so one
     * query can span two fields.
     */
    private List<BlocotechBlockEntry> voxelVisiblePaletteEntries() {
        List<BlocotechBlockEntry> base = voxelPaletteEntries();
        String search = voxelPaletteSearch == null ? "" : voxelPaletteSearch.strip().toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            return base;
        }
        List<BlocotechBlockEntry> out = new ArrayList<>();
        for (BlocotechBlockEntry entry : base) {
            String haystack = (entry.name() + " " + entry.id() + " " + entry.family() + " " + entry.category()).toLowerCase(Locale.ROOT);
            if (haystack.contains(search)) {
                out.add(entry);
            }
        }
        return out;
    }

    private static boolean isScreenshotFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    private void drawWallpaper(GuiGraphicsExtractor graphics) {
        Wallpaper wallpaper = currentWallpaper();
        // The base colour is always filled first, under the texture or pattern.
        graphics.fill(0, 0, width, height, wallpaper.base);
        if (wallpaper.texture != null) {
            drawTextureWallpaper(graphics, wallpaper.texture, wallpaper.textureWidth, wallpaper.textureHeight);
            return;
        }
        switch (wallpaper) {
            case SANCTUARY -> drawSanctuaryWallpaper(graphics);
            case MEADOW -> drawMeadowWallpaper(graphics);
            case REDSTONE -> drawRedstoneWallpaper(graphics);
            case VOID -> drawVoidWallpaper(graphics);
            default -> {
            }
        }
    }

    /**
     * Cover scaling: the larger ratio fills the area above the taskbar, centred, with overflow
     * off-screen. On 480x270 the area is 480x242; scale max(0.5, 0.403) = 0.5 gives 480x300 drawn
     * at y = -29.
     */
    private void drawTextureWallpaper(GuiGraphicsExtractor graphics, Identifier texture, int textureWidth, int textureHeight) {
        int targetHeight = Math.max(1, height - TASKBAR);
        double scale = Math.max((double) width / textureWidth, (double) targetHeight / textureHeight);
        int drawWidth = Math.max(1, (int) Math.round(textureWidth * scale));
        int drawHeight = Math.max(1, (int) Math.round(textureHeight * scale));
        int x = (width - drawWidth) / 2;
        int y = (targetHeight - drawHeight) / 2;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x,
                y,
                0.0F,
                0.0F,
                drawWidth,
                drawHeight,
                textureWidth,
                textureHeight,
                textureWidth,
                textureHeight
        );
    }

    private void drawSanctuaryWallpaper(GuiGraphicsExtractor graphics) {
        // A line every 14 px; rows at multiples of 28 use the first colour.
        for (int y = 20; y < height - TASKBAR; y += 14) {
            int color = y % 28 == 0 ? 0x224E7BC5 : 0x163E6AA8;
            graphics.fill(0, y, width, y + 1, color);
        }
        graphics.fill(0, height - TASKBAR - 50, width, height - TASKBAR, 0x44386455);
        graphics.fill(0, height - TASKBAR - 22, width, height - TASKBAR, 0x664D7C61);
    }

    private void drawMeadowWallpaper(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 20, width, height - TASKBAR, 0x442C5A45);
        // Overlapping rectangles every 46 px from x = -40, so the band covers both screen edges.
        for (int x = -40; x < width + 40; x += 46) {
            graphics.fill(x, height - TASKBAR - 44, x + 42, height - TASKBAR, 0x553C7C4B);
            graphics.fill(x + 18, height - TASKBAR - 74, x + 54, height - TASKBAR, 0x33346A55);
        }
    }

    private void drawRedstoneWallpaper(GuiGraphicsExtractor graphics) {
        for (int y = 24; y < height - TASKBAR; y += 28) {
            graphics.fill(0, y, width, y + 1, 0x55B64D4D);
        }
        for (int x = 0; x < width; x += 34) {
            graphics.fill(x, 20, x + 1, height - TASKBAR, 0x33F06A6A);
        }
        graphics.fill(width / 2 - 80, 34, width / 2 + 80, 38, 0x88FF5F5F);
    }

    private void drawVoidWallpaper(GuiGraphicsExtractor graphics) {
        // 80 single-pixel dots placed by multiplying the index by 73 and 41 modulo the area, so
        // the layout is fixed for a given screen size; every fifth dot uses the first colour.
        for (int index = 0; index < 80; index++) {
            int x = Math.floorMod(index * 73, Math.max(1, width));
            int y = 24 + Math.floorMod(index * 41, Math.max(1, height - TASKBAR - 28));
            int color = index % 5 == 0 ? 0xAA9CC7FF : 0x779BA8C8;
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    private void drawDesktopIcons(GuiGraphicsExtractor graphics) {
        int iconSize = desktopIconSize();
        for (int index = 0; index < Program.DESKTOP_PROGRAMS.length; index++) {
            Program program = Program.DESKTOP_PROGRAMS[index];
            Rect rect = iconRect(index);
            // Icons whose cell starts within 4 px of the taskbar are skipped.
            if (rect.y() >= height - TASKBAR - 4) {
                continue;
            }
            int iconX = rect.x() + rect.w() / 2 - iconSize / 2;
            int iconY = rect.y() + 8;
            drawProgramIcon(graphics, program, iconX, iconY, iconSize);
            drawCenteredWrappedText(graphics, program.title, rect.x(), iconY + iconSize + 7, rect.w(), 2, TEXT);
        }
    }

    /**
     * One button per window in stacking order, so focusing a window moves its button to the right
     * end.
     */
    private void drawTaskbar(GuiGraphicsExtractor graphics) {
        Theme theme = currentTheme();
        int y = height - TASKBAR;
        drawNineSlice(graphics, TASKBAR_TEXTURE, 0, y, width, TASKBAR, TASKBAR_TEXTURE_SIZE, TASKBAR_TEXTURE_SIZE, TASKBAR_TEXTURE_SLICE);
        graphics.fill(0, y, width, y + 1, theme.borderMuted());
        graphics.text(font, "OS", 8, y + 10, TEXT, false);
        String clock = CLOCK_FORMAT.format(new Date());
        graphics.text(font, clock, width - font.width(clock) - 8, y + 10, TEXT, false);

        for (int index = 0; index < windows.size(); index++) {
            DesktopWindow window = windows.get(index);
            Rect button = taskbarWindowRect(index);
            boolean focused = window.id == focusedWindowId;
            int color = focused ? theme.buttonActive() : theme.button();
            graphics.fill(button.x(), button.y(), button.right(), button.bottom(), color);
            graphics.outline(button.x(), button.y(), button.w(), button.h(), focused ? theme.accent() : theme.borderMuted());
            // Button icons are 8..16 px and labels appear only on buttons at least 48 px wide.
            int iconSize = Math.max(8, Math.min(16, button.w() - 4));
            drawProgramIcon(graphics, window.program, button.x() + 3, button.y() + Math.max(1, (button.h() - iconSize) / 2), iconSize);
            if (button.w() >= 48) {
                graphics.text(font, trim(window.program.title, button.w() - 24), button.x() + 23, button.y() + 5, focused ? TEXT : MUTED, false);
            }
        }
    }

    /**
     * Fit scaling: the smaller ratio keeps the whole icon inside the square, centred. A 12x12
     * texture in a 20 px box is scaled by 1.667 to 20x20.
     */
    private void drawProgramIcon(GuiGraphicsExtractor graphics, Program program, int x, int y, int size) {
        int sourceWidth = program.textureWidth;
        int sourceHeight = program.textureHeight;
        double scale = Math.min((double) size / sourceWidth, (double) size / sourceHeight);
        int drawWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
        int drawHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
        int drawX = x + (size - drawWidth) / 2;
        int drawY = y + (size - drawHeight) / 2;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                program.texture,
                drawX,
                drawY,
                0.0F,
                0.0F,
                drawWidth,
                drawHeight,
                sourceWidth,
                sourceHeight,
                sourceWidth,
                sourceHeight
        );
    }

    /**
     * The item is drawn at its 16 px base size under a pose scale, with the size clamped between 6
     * and the box. Push and pop keep the scale from leaking into later drawing.
     */
    private void drawScaledFakeItem(GuiGraphicsExtractor graphics, ItemStack stack, int boxX, int boxY, int boxSize, int itemSize) {
        if (stack.isEmpty()) {
            return;
        }
        int clampedSize = Math.max(6, Math.min(itemSize, boxSize));
        float scale = clampedSize / 16.0F;
        int x = boxX + (boxSize - clampedSize) / 2;
        int y = boxY + (boxSize - clampedSize) / 2;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.fakeItem(stack, 0, 0);
        graphics.pose().popMatrix();
    }

    private void drawWindow(GuiGraphicsExtractor graphics, DesktopWindow window, int mouseX, int mouseY) {
        Theme theme = currentTheme();
        boolean focused = window.id == focusedWindowId;
        // Shadow offset 3 px right and 4 px down.
        graphics.fill(window.x + 3, window.y + 4, window.x + window.w + 3, window.y + window.h + 4, 0x66000000);
        drawNineSlice(graphics, WINDOW_POPUP_TEXTURE, window.x, window.y, window.w, window.h, WINDOW_POPUP_TEXTURE_WIDTH, WINDOW_POPUP_TEXTURE_HEIGHT, WINDOW_POPUP_SLICE);

        Rect titlebar = titlebarInnerRect(window);
        graphics.fill(titlebar.x(), titlebar.y(), titlebar.right(), titlebar.bottom(), focused ? theme.titlebarActive() : theme.titlebar());
        Rect maximize = maximizeRect(window);
        Rect minimize = minimizeRect(window);
        Rect close = closeRect(window);
        int titleX = titlebar.x() + WINDOW_TITLE_TEXT_PADDING;
        // The title is cut to end 6 px before the controls, but keeps at least 20 px.
        graphics.text(font, trim(window.program.title, Math.max(20, maximize.x() - titleX - 6)), titleX, titlebar.y() + 3, TEXT, false);
        drawWindowControl(graphics, maximize, WINDOW_MAXIMIZE_TEXTURE, WINDOW_MAXIMIZE_TEXTURE_WIDTH, mouseX, mouseY);
        drawWindowControl(graphics, minimize, WINDOW_MINIMIZE_TEXTURE, WINDOW_MINIMIZE_TEXTURE_WIDTH, mouseX, mouseY);
        drawWindowControl(graphics, close, WINDOW_CLOSE_TEXTURE, WINDOW_CLOSE_TEXTURE_WIDTH, mouseX, mouseY);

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
     * The hover highlight extends 1 px beyond the control; the source height is the fixed 6 px
     * texture height.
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
        return textureWidth * WINDOW_CONTROL_SCALE;
    }

    private int controlRenderHeight() {
        return WINDOW_CONTROL_TEXTURE_HEIGHT * WINDOW_CONTROL_SCALE;
    }

    /**
     * Corners keep their slice size, the four edges stretch along one axis and the centre along
     * both. With the 34 px frame texture and slice 6, a 200 px wide window stretches a 22 px
     * source centre to 188 px.
     */
    private void drawNineSlice(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height, int textureWidth, int textureHeight, int slice) {
        int centerSourceWidth = Math.max(1, textureWidth - slice * 2);
        int centerSourceHeight = Math.max(1, textureHeight - slice * 2);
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

    /**
     * Draws the sourceWidth x sourceHeight region at (u, v) into a width x height destination,
     * which is how edges and centre get stretched.
     */
    private void blitRegion(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height, int u, int v, int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, sourceWidth, sourceHeight, textureWidth, textureHeight);
    }

    private void drawMapProgram(GuiGraphicsExtractor graphics, DesktopWindow window, Rect content) {
        Theme theme = currentTheme();
        // Zoom eases only while the map window is drawn.
        animateMapZoom();

        int titleRight = Math.max(content.x() + 20, mapResetRect(window).x() - 8);
        graphics.text(font, trim("Carte locale", titleRight - content.x() - 8), content.x() + 8, content.y() + 10, TEXT, false);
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
        // Right shift by 4 floors the block coordinate to its chunk, so block -1 is chunk -1.
        int playerChunkX = 0;
        int playerChunkZ = 0;
        if (minecraft != null && minecraft.player != null) {
            playerChunkX = minecraft.player.getBlockX() >> 4;
            playerChunkZ = minecraft.player.getBlockZ() >> 4;
        }
        ClientLevel level = minecraft == null ? null : minecraft.level;
        long now = System.currentTimeMillis();
        String dimension = level == null ? "" : dimensionKey(level);
        // Records newly loaded chunks before drawing so the texture sees them this frame.
        updateObservedChunksAroundPlayer(level, playerChunkX, playerChunkZ, now);
        graphics.enableScissor(map.x() + 1, map.y() + 1, map.right() - 1, map.bottom() - 1);
        // Solid fill when there is no level or no texture.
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
        // The centre is the player's chunk plus the pan, rounded for display.
        String line = "Centre: " + Math.round(playerChunkX + mapPanX) + ", " + Math.round(playerChunkZ + mapPanZ)
            + "  Vus: " + observedChunkCount()
            + "  Zoom: " + mapZoomLabel();
        graphics.text(font, trim(line, content.w() - 16), content.x() + 8, map.bottom() + 5, MUTED, false);
    }

    private void drawFilesProgram(GuiGraphicsExtractor graphics, Rect content) {
        Rect reload = screenshotReloadRect(content);
        graphics.text(font, trim("Poularoid", Math.max(20, reload.x() - content.x() - 14)), content.x() + 8, content.y() + 8, TEXT, false);
        drawMiniButton(graphics, reload, "Reload");
        drawScreenshotList(graphics, screenshotListArea(content));
        drawScreenshotPreview(graphics, screenshotPreviewArea(content));
    }

    private void drawScreenshotList(GuiGraphicsExtractor graphics, Rect list) {
        Theme theme = currentTheme();
        graphics.fill(list.x(), list.y(), list.right(), list.bottom(), 0x66101620);
        graphics.outline(list.x(), list.y(), list.w(), list.h(), theme.borderMuted());
        int y = list.y() + 5;
        // There is no list scroll: rows that would pass the bottom edge are not drawn.
        for (int index = 0; index < screenshots.size() && y + 12 <= list.bottom() - 3; index++, y += 14) {
            ScreenshotEntry entry = screenshots.get(index);
            if (index == selectedScreenshotIndex) {
                graphics.fill(list.x() + 3, y - 2, list.right() - 3, y + 11, theme.selection());
            } else if (index % 2 == 0) {
                graphics.fill(list.x() + 3, y - 2, list.right() - 3, y + 11, 0x222B3546);
            }
            graphics.text(font, trim(entry.name(), list.w() - 14), list.x() + 7, y, entry.placeholder() ? MUTED : TEXT, false);
        }
    }

    private void drawScreenshotPreview(GuiGraphicsExtractor graphics, Rect preview) {
        Theme theme = currentTheme();
        graphics.fill(preview.x(), preview.y(), preview.right(), preview.bottom(), 0xFF0C1118);
        graphics.outline(preview.x(), preview.y(), preview.w(), preview.h(), theme.border());
        ScreenshotEntry selected = selectedScreenshot();
        if (selected == null || selected.placeholder()) {
            graphics.centeredText(font, selected == null ? "Aucun screenshot" : selected.name(), preview.x() + preview.w() / 2, preview.y() + preview.h() / 2 - 4, MUTED);
            return;
        }

        // Loads the texture lazily and reloads only when the selected path changes.
        if (!ensureScreenshotTexture(selected)) {
            graphics.centeredText(font, "Preview indisponible", preview.x() + preview.w() / 2, preview.y() + preview.h() / 2 - 4, MUTED);
            return;
        }

        // 8 px padding around the image; fitImageRect also reserves a caption line.
        Rect image = fitImageRect(preview, loadedScreenshotWidth, loadedScreenshotHeight, 8);

        drawScreenshotTexture(graphics, image);
        String name = trim(selected.name(), preview.w() - 16);
        graphics.centeredText(font, name, preview.x() + preview.w() / 2, preview.bottom() - 13, TEXT);
    }

    private void drawScreenshotFullscreen(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0xF3000000);
        ScreenshotEntry selected = selectedScreenshot();
        if (selected == null || selected.placeholder() || !ensureScreenshotTexture(selected)) {
            graphics.centeredText(font, "Screenshot indisponible", width / 2, height / 2 - 4, TEXT);
            return;
        }

        // The 52 px side margins hold the arrow labels and the click zones for stepping.
        Rect screen = new Rect(52, 22, Math.max(1, width - 104), Math.max(1, height - 44));
        Rect image = fitImageRect(screen, loadedScreenshotWidth, loadedScreenshotHeight, 0);

        drawScreenshotTexture(graphics, image);
        graphics.centeredText(font, "<", 28, height / 2 - 4, TEXT);
        graphics.centeredText(font, ">", width - 28, height / 2 - 4, TEXT);
        graphics.centeredText(font, trim(selected.name(), width - 120), width / 2, height - 16, MUTED);
    }

    private void drawScreenshotTexture(GuiGraphicsExtractor graphics, Rect image) {
        // The whole image is the source region, scaled into the fitted rectangle.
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

    /**
     * Returns true when the texture for this entry is registered. It is reused while the path
     * matches; otherwise the old one is released and the file is decoded again. On any read or
     * decode error the texture is left released and false is returned.
     */
    private boolean ensureScreenshotTexture(ScreenshotEntry entry) {
        if (minecraft == null || entry == null || entry.placeholder()) {
            return false;
        }
        if (screenshotTexture != null && entry.path().equals(loadedScreenshotPath)) {
            return true;
        }

        releaseScreenshotTexture();
        try (InputStream input = Files.newInputStream(entry.path())) {
            NativeImage image = NativeImage.read(input);
            loadedScreenshotWidth = image.getWidth();
            loadedScreenshotHeight = image.getHeight();
            // The DynamicTexture takes the decoded image; the label is the name shown for the
            // texture.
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
     * Releases the registration under the fixed id when a client exists, otherwise closes the
     * texture directly, then clears the cached path and size.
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

    /**
     * Clears dimension and version too, so the next ensureMapTexture and coverage check rebuild
     * everything.
     */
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
        mapTextureObservedVersion = -1L;
    }

    /**
     * Clamps the stored index as a side effect before reading.
     */
    private ScreenshotEntry selectedScreenshot() {
        if (screenshots.isEmpty()) {
            return null;
        }
        selectedScreenshotIndex = clamp(selectedScreenshotIndex, 0, screenshots.size() - 1);
        return screenshots.get(selectedScreenshotIndex);
    }

    private void drawStatsProgram(GuiGraphicsExtractor graphics, Rect content) {
        graphics.text(font, "Statacraft", content.x() + 8, content.y() + 8, TEXT, false);
        StatSnapshot snapshot = statSnapshot();
        if (!snapshot.available()) {
            drawPanel(graphics, new Rect(content.x() + 8, content.y() + 28, content.w() - 16, Math.max(36, content.h() - 36)));
            drawWrappedText(graphics, "Aucun joueur actif.", content.x() + 16, content.y() + 38, content.w() - 32, 2, MUTED);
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

        int leftWidth = Math.max(130, (content.w() - 24) * 3 / 5);
        Rect chart = new Rect(content.x() + 8, top, leftWidth, Math.max(84, content.bottom() - top - 8));
        Rect right = new Rect(chart.right() + 8, top, Math.max(80, content.right() - chart.right() - 16), chart.h());
        Rect pie = new Rect(right.x(), right.y(), right.w(), Math.max(92, right.h() * 3 / 5));
        Rect bars = new Rect(right.x(), pie.bottom() + 8, right.w(), Math.max(50, right.bottom() - pie.bottom() - 8));
        drawProgressChart(graphics, chart, snapshot);
        drawBlockPie(graphics, pie, snapshot.blockSlices());
        drawVanillaStatsPanel(graphics, bars, snapshot);
    }

    /**
     * Server stats win when the payload belongs to this session and arrived after the last
     * request. Otherwise the snapshot taken when the window opened is used, and failing that a
     * fresh local snapshot is computed on every frame.
     */
    private StatSnapshot statSnapshot() {
        if (minecraft == null || minecraft.player == null) {
            return StatSnapshot.empty();
        }
        // Prefer server stats received for this session since the last request
        ComputerStatsPayload serverStats = latestServerStats;
        if (serverStats != null && statsSessionKey(minecraft).equals(latestServerStatsKey) && latestServerStatsMs >= statsViewRequestMs) {
            // Converts each payload once, keyed by its arrival time.
            if (latestServerStatsMs != statsViewServerSnapshotMs) {
                statsViewServerSnapshot = snapshotFromServer(serverStats);
                statsViewServerSnapshotMs = latestServerStatsMs;
            }
            return statsViewServerSnapshot;
        }
        if (statsViewFallback.available() && statsSessionKey(minecraft).equals(statsViewSessionKey)) {
            return statsViewFallback;
        }
        return localStatSnapshot();
    }

    private record PieSlice(String label, long value, int color) {
    }

    /**
     * Records the request time, takes a local snapshot as fallback, copies the history samples,
     * appends the current point if it differs from the last, then asks the server for fresh stats.
     */
    private void captureStatsView() {
        statsViewSessionKey = statsSessionKey(minecraft);
        statsViewRequestMs = System.currentTimeMillis();
        statsViewFallback = localStatSnapshot();
        statsViewServerSnapshot = StatSnapshot.empty();
        statsViewServerSnapshotMs = -1;
        statsViewSamples.clear();

        for (ComputerLiveStats.LiveSample sample : ComputerLiveStats.historySamples()) {
            statsViewSamples.add(new StatSample(
                    sample.playTimeTicks(),
                    sample.distanceCm(),
                    sample.minedBlocks(),
                    sample.craftedItems(),
                    sample.pickedBlocks(),
                    sample.mobKills()
            ));
        }
        if (statsViewFallback.available()) {
            StatSample fallbackSample = new StatSample(
                    statsViewFallback.playTimeTicks(),
                    statsViewFallback.distanceCm(),
                    statsViewFallback.minedBlocks(),
                    statsViewFallback.craftedItems(),
                    statsViewFallback.pickedBlocks(),
                    statsViewFallback.mobKills()
            );
            if (statsViewSamples.isEmpty() || !statsViewSamples.getLast().equals(fallbackSample)) {
                statsViewSamples.add(fallbackSample);
            }
        }
        requestStatsSnapshot();
    }

    /**
     * Sends only when connected and the server can receive the request payload; otherwise the
     * local fallback stays in use.
     */
    private void requestStatsSnapshot() {
        if (minecraft == null
                || minecraft.player == null
                || minecraft.getConnection() == null
                || !ClientPlayNetworking.canSend(ComputerStatsRequestPayload.TYPE)) {
            return;
        }
        ClientPlayNetworking.send(new ComputerStatsRequestPayload());
    }

    /**
     * Counters come from the server; name and dimension come from the client player and the pie
     * from the server's family counts.
     */
    private StatSnapshot snapshotFromServer(ComputerStatsPayload serverStats) {
        return new StatSnapshot(
                true,
                minecraft.player.getName().getString(),
                minecraft.player.level().dimension().identifier().toString(),
                serverStats.playTimeTicks(),
                serverStats.distanceCm(),
                serverStats.minedBlocks(),
                serverStats.craftedItems(),
                serverStats.pickedBlocks(),
                serverStats.usedItems(),
                serverStats.droppedItems(),
                serverStats.brokenItems(),
                serverStats.placedBlocks(),
                serverStats.mobKills(),
                serverStats.killedByMobs(),
                serverStats.deaths(),
                serverStats.damageTaken(),
                serverStats.jumps(),
                serverStats.health(),
                serverStats.maxHealth(),
                serverStats.xpLevel(),
                serverStats.totalExperience(),
                blockPickupSlices(serverStats)
        );
    }

    /**
     * Reads the player's own StatsCounter. Several totals go through ComputerLiveStats before use,
     * and most totals walk a whole registry, so each call touches every block or item.
     */
    private StatSnapshot localStatSnapshot() {
        if (minecraft == null || minecraft.player == null) {
            return StatSnapshot.empty();
        }

        StatsCounter stats = minecraft.player.getStats();
        long playTimeTicks = ComputerLiveStats.playTimeTicks(customStat(stats, Stats.PLAY_TIME));
        long distanceCm = ComputerLiveStats.distanceCm(distanceCentimeters(stats));
        long minedBlocks = ComputerLiveStats.minedBlocks(minedBlocks(stats));
        long craftedItems = craftedItems(stats);
        long pickedBlocks = ComputerLiveStats.pickedBlocks(pickedBlockItems(stats));
        long usedItems = usedItems(stats);
        long droppedItems = droppedItems(stats);
        long brokenItems = brokenItems(stats);
        long placedBlocks = ComputerLiveStats.placedBlocks(usedBlockItems(stats));
        long mobKills = customStat(stats, Stats.MOB_KILLS);
        long killedByMobs = killedByMobs(stats);
        long deaths = customStat(stats, Stats.DEATHS);
        long damageTaken = customStat(stats, Stats.DAMAGE_TAKEN);
        long jumps = customStat(stats, Stats.JUMP);
        int health = Math.round(minecraft.player.getHealth());
        // At least 1, matching StatSnapshot.empty.
        int maxHealth = Math.max(1, Math.round(minecraft.player.getMaxHealth()));
        int xpLevel = minecraft.player.experienceLevel;
        int totalExperience = minecraft.player.totalExperience;

        return new StatSnapshot(
                true,
                minecraft.player.getName().getString(),
                minecraft.player.level().dimension().identifier().toString(),
                playTimeTicks,
                distanceCm,
                minedBlocks,
                craftedItems,
                pickedBlocks,
                usedItems,
                droppedItems,
                brokenItems,
                placedBlocks,
                mobKills,
                killedByMobs,
                deaths,
                damageTaken,
                jumps,
                health,
                maxHealth,
                xpLevel,
                totalExperience,
                blockPickupSlices(stats)
        );
    }

    private void drawStatsMetrics(GuiGraphicsExtractor graphics, Rect rect, StatSnapshot snapshot) {
        drawPanel(graphics, rect);
        // Under 250 px the four metrics form a 2x2 grid with the second row 22 px lower; otherwise
        // they share one row. At 200 px each cell is 100 px wide and Mines sits at (x, y+22).
        int columns = rect.w() < 250 ? 2 : 4;
        int cellWidth = Math.max(1, rect.w() / columns);
        drawMetric(graphics, rect.x(), rect.y(), cellWidth, "Temps", ticksToClock(snapshot.playTimeTicks()));
        drawMetric(graphics, rect.x() + cellWidth, rect.y(), cellWidth, "Distance", meters(snapshot.distanceCm()));
        drawMetric(graphics, rect.x() + cellWidth * (columns == 2 ? 0 : 2), rect.y() + (columns == 2 ? 22 : 0), cellWidth, "Mines", compact(snapshot.minedBlocks()));
        drawMetric(graphics, rect.x() + cellWidth * (columns == 2 ? 1 : 3), rect.y() + (columns == 2 ? 22 : 0), cellWidth, "Crafts", compact(snapshot.craftedItems()));
    }

    private void drawMetric(GuiGraphicsExtractor graphics, int x, int y, int width, String label, String value) {
        graphics.text(font, trim(label, width - 8), x + 6, y + 6, MUTED, false);
        graphics.text(font, trim(value, width - 8), x + 6, y + 18, TEXT, false);
    }

    private void drawProgressChart(GuiGraphicsExtractor graphics, Rect rect, StatSnapshot snapshot) {
        drawPanel(graphics, rect);
        graphics.text(font, "Progression", rect.x() + 7, rect.y() + 6, TEXT, false);
        drawChartLegend(graphics, rect);
        // The plot is inset 10 px on the sides and 26 px from the top for the title and legend.
        Rect plot = new Rect(rect.x() + 10, rect.y() + 26, Math.max(20, rect.w() - 20), Math.max(24, rect.h() - 42));
        graphics.fill(plot.x(), plot.y(), plot.right(), plot.bottom(), 0x44000000);
        graphics.horizontalLine(plot.x(), plot.right(), plot.bottom() - 1, 0x665A6574);
        graphics.verticalLine(plot.x(), plot.y(), plot.bottom(), 0x665A6574);
        for (int i = 1; i < 4; i++) {
            int y = plot.y() + plot.h() * i / 4;
            graphics.horizontalLine(plot.x() + 1, plot.right(), y, 0x224C5868);
        }

        List<StatSample> samples = chartSamples(snapshot);
        if (samples.size() < 2) {
            graphics.centeredText(font, "En attente de donnees", plot.x() + plot.w() / 2, plot.y() + plot.h() / 2 - 4, MUTED);
            return;
        }
        // Each series is scaled to its own min and max, so lines compare shapes over time, not
        // magnitudes.
        drawStatSeries(graphics, plot, samples, GRAPH_DISTANCE, StatSample::distanceCm);
        drawStatSeries(graphics, plot, samples, GRAPH_BLOCKS, StatSample::minedBlocks);
        drawStatSeries(graphics, plot, samples, GRAPH_CRAFTS, StatSample::craftedItems);
        String footer = "Vus " + compact(snapshot.pickedBlocks()) + "  Kills " + compact(snapshot.mobKills());
        graphics.text(font, trim(footer, rect.w() - 14), rect.x() + 7, rect.bottom() - 12, MUTED, false);
    }

    private void drawChartLegend(GuiGraphicsExtractor graphics, Rect rect) {
        int x = Math.max(rect.x() + 74, rect.right() - 128);
        drawLegendDot(graphics, x, rect.y() + 7, GRAPH_DISTANCE, "dist");
        drawLegendDot(graphics, x + 42, rect.y() + 7, GRAPH_BLOCKS, "mines");
        drawLegendDot(graphics, x + 88, rect.y() + 7, GRAPH_CRAFTS, "crafts");
    }

    private void drawLegendDot(GuiGraphicsExtractor graphics, int x, int y, int color, String label) {
        graphics.fill(x, y + 2, x + 5, y + 7, color);
        graphics.text(font, label, x + 7, y, MUTED, false);
    }

    /**
     * With fewer than two history points the chart runs from a zero sample to the live one.
     * Otherwise the live point is appended unless it equals the last sample.
     */
    private List<StatSample> chartSamples(StatSnapshot snapshot) {
        StatSample live = new StatSample(
                snapshot.playTimeTicks(),
                snapshot.distanceCm(),
                snapshot.minedBlocks(),
                snapshot.craftedItems(),
                snapshot.pickedBlocks(),
                snapshot.mobKills()
        );
        if (statsViewSamples.size() < 2) {
            return List.of(new StatSample(0, 0, 0, 0, 0, 0), live);
        }

        boolean appendLive = !statsViewSamples.getLast().equals(live);
        return downsampleStatSamples(statsViewSamples, appendLive ? live : null);
    }

    private List<StatSample> downsampleStatSamples(List<StatSample> samples, StatSample appended) {
        int sourceSize = samples.size() + (appended == null ? 0 : 1);
        int targetSize = MAX_RENDERED_STAT_SAMPLES;
        if (sourceSize <= targetSize) {
            if (appended == null) {
                return samples;
            }
            List<StatSample> copy = new ArrayList<>(samples);
            copy.add(appended);
            return copy;
        }

        // Pick evenly spaced samples, treating the appended one as the last element
        List<StatSample> reduced = new ArrayList<>(targetSize);
        for (int i = 0; i < targetSize; i++) {
            // With 240 samples plus one appended (241) and 120 targets, i maps to
            // round(i*240/119): i=1 picks 2 and i=119 picks 240, the appended sample.
            int sourceIndex = (int) Math.round(i * (sourceSize - 1) / (double) (targetSize - 1));
            reduced.add(statSampleAt(samples, appended, sourceIndex));
        }
        return reduced;
    }

    /**
     * Index samples.size() stands for the appended sample.
     */
    private StatSample statSampleAt(List<StatSample> samples, StatSample appended, int index) {
        if (index < samples.size()) {
            return samples.get(index);
        }
        return appended == null ? samples.getLast() : appended;
    }

    /**
     * Maps values linearly from the series min and max onto the plot height minus 4 px. A flat
     * series has range 1 and runs along the bottom. In a 60 px plot, 50 in 0..100 lands 28 px
     * above bottom-2.
     */
    private void drawStatSeries(GuiGraphicsExtractor graphics, Rect plot, List<StatSample> samples, int color, StatValue value) {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (StatSample sample : samples) {
            long v = value.get(sample);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        long range = Math.max(1, max - min);
        for (int i = 1; i < samples.size(); i++) {
            int x1 = plot.x() + (i - 1) * Math.max(1, plot.w() - 1) / Math.max(1, samples.size() - 1);
            int x2 = plot.x() + i * Math.max(1, plot.w() - 1) / Math.max(1, samples.size() - 1);
            int y1 = plot.bottom() - 2 - (int) ((value.get(samples.get(i - 1)) - min) * Math.max(1, plot.h() - 4) / range);
            int y2 = plot.bottom() - 2 - (int) ((value.get(samples.get(i)) - min) * Math.max(1, plot.h() - 4) / range);
            drawLine(graphics, x1, y1, x2, y2, color);
        }
    }

    private void drawBlockPie(GuiGraphicsExtractor graphics, Rect rect, List<PieSlice> slices) {
        drawPanel(graphics, rect);
        graphics.text(font, "Blocs recuperes", rect.x() + 7, rect.y() + 6, TEXT, false);
        long total = slices.stream().mapToLong(PieSlice::value).sum();
        if (total <= 0) {
            graphics.centeredText(font, "Aucun bloc", rect.x() + rect.w() / 2, rect.y() + rect.h() / 2 - 4, MUTED);
            return;
        }
        // Radius is a third of the width or half the height, clamped to 14..42 px; the legend
        // lists at most 5 slices.
        int radius = Math.max(14, Math.min(Math.min(rect.w() / 3, rect.h() / 2), 42));
        int cx = rect.x() + radius + 10;
        int cy = rect.y() + rect.h() / 2 + 6;
        if (ensureStatPieTexture(radius, slices, total)) {
            int size = radius * 2 + 1;
            graphics.blit(RenderPipelines.GUI_TEXTURED, STAT_PIE_TEXTURE_ID, cx - radius, cy - radius, 0.0F, 0.0F, size, size, size, size, size, size);
        }
        graphics.outline(cx - radius, cy - radius, radius * 2, radius * 2, currentTheme().borderMuted());

        int legendX = cx + radius + 10;
        int legendY = rect.y() + 24;
        for (int i = 0; i < Math.min(5, slices.size()); i++) {
            PieSlice slice = slices.get(i);
            if (legendY + 10 > rect.bottom() - 4) {
                break;
            }
            graphics.fill(legendX, legendY + 2, legendX + 6, legendY + 8, slice.color());
            String line = slice.label() + " " + percent(slice.value(), total);
            graphics.text(font, trim(line, Math.max(20, rect.right() - legendX - 10)), legendX + 9, legendY, MUTED, false);
            legendY += 12;
        }
    }

    /**
     * Rebuilds only when radius or slice data change. The size is 2*radius+1 so the centre is a
     * whole pixel. Pixels inside the circle get their slice colour, the rest stay at fill value 0.
     */
    private boolean ensureStatPieTexture(int radius, List<PieSlice> slices, long total) {
        if (minecraft == null) {
            return false;
        }

        String key = statPieKey(radius, slices);
        if (statPieTexture != null && statPieTextureSize == radius * 2 + 1 && key.equals(statPieTextureKey)) {
            return true;
        }

        releaseStatPieTexture();
        int size = radius * 2 + 1;
        NativeImage image = new NativeImage(size, size, false);
        image.fillRect(0, 0, size, size, 0);
        for (int y = 0; y < size; y++) {
            int dy = y - radius;
            for (int x = 0; x < size; x++) {
                int dx = x - radius;
                if (dx * dx + dy * dy <= radius * radius) {
                    image.setPixel(x, y, pieColor(dx, dy, total, slices));
                }
            }
        }

        statPieTexture = new DynamicTexture(() -> "Statacraft block pie", image);
        minecraft.getTextureManager().register(STAT_PIE_TEXTURE_ID, statPieTexture);
        statPieTextureSize = size;
        statPieTextureKey = key;
        return true;
    }

    // Maps the pixel's angle around the center to the slice covering that share of the total
    private int pieColor(int dx, int dy, long total, List<PieSlice> slices) {
        double angle = Math.atan2(dy, dx);
        if (angle < 0.0) {
            angle += Math.PI * 2.0;
        }

        long cursor = 0;
        // Angles run from the +x axis toward +y, which is down on screen, so slices go clockwise.
        // With total 100 and angle pi/2 the target is 25; slices 20, 50, 30 give the second slice.
        long target = Math.max(0, Math.min(total - 1, (long) (angle / (Math.PI * 2.0) * total)));
        for (PieSlice slice : slices) {
            cursor += slice.value();
            if (target < cursor) {
                return slice.color();
            }
        }
        return GRAPH_MUTED;
    }

    /**
     * Radius plus each slice's label, value and colour; any change makes a new key.
     */
    private String statPieKey(int radius, List<PieSlice> slices) {
        StringBuilder builder = new StringBuilder().append(radius);
        for (PieSlice slice : slices) {
            builder.append('|')
                    .append(slice.label())
                    .append(':')
                    .append(slice.value())
                    .append(':')
                    .append(slice.color());
        }
        return builder.toString();
    }

    private void releaseStatPieTexture() {
        if (statPieTexture != null) {
            if (minecraft != null) {
                minecraft.getTextureManager().release(STAT_PIE_TEXTURE_ID);
            } else {
                statPieTexture.close();
            }
        }
        statPieTexture = null;
        statPieTextureSize = 0;
        statPieTextureKey = "";
    }

    private void drawVanillaStatsPanel(GuiGraphicsExtractor graphics, Rect rect, StatSnapshot snapshot) {
        drawPanel(graphics, rect);
        graphics.text(font, "Stats Minecraft", rect.x() + 7, rect.y() + 6, TEXT, false);
        int y = rect.y() + 22;
        // All bars share one maximum, so their lengths are comparable; at least 1 avoids dividing
        // by zero.
        long max = Math.max(1, Math.max(
                snapshot.minedBlocks(),
                Math.max(
                        snapshot.placedBlocks(),
                        Math.max(snapshot.craftedItems(),
                                Math.max(snapshot.usedItems(),
                                        Math.max(snapshot.droppedItems(), snapshot.mobKills())))
                )
        ));
        y += drawStatBar(graphics, rect.x() + 7, y, rect.w() - 14, "Blocs mines", snapshot.minedBlocks(), max, compact(snapshot.minedBlocks()), GRAPH_BLOCKS) + 3;
        // Each further bar is drawn only while a 12 px row still fits.
        if (y + 12 <= rect.bottom()) {
            y += drawStatBar(graphics, rect.x() + 7, y, rect.w() - 14, "Blocs poses", snapshot.placedBlocks(), max, compact(snapshot.placedBlocks()), GRAPH_BLOCKS) + 3;
        }
        if (y + 12 <= rect.bottom()) {
            y += drawStatBar(graphics, rect.x() + 7, y, rect.w() - 14, "Items crafts", snapshot.craftedItems(), max, compact(snapshot.craftedItems()), GRAPH_CRAFTS) + 3;
        }
        if (y + 12 <= rect.bottom()) {
            y += drawStatBar(graphics, rect.x() + 7, y, rect.w() - 14, "Items uses", snapshot.usedItems(), max, compact(snapshot.usedItems()), 0xFF7DA9FF) + 3;
        }
        if (y + 12 <= rect.bottom()) {
            y += drawStatBar(graphics, rect.x() + 7, y, rect.w() - 14, "Items jetes", snapshot.droppedItems(), max, compact(snapshot.droppedItems()), 0xFFFF7777) + 3;
        }
        if (y + 12 <= rect.bottom()) {
            y += drawStatBar(graphics, rect.x() + 7, y, rect.w() - 14, "Mobs kills", snapshot.mobKills(), max, compact(snapshot.mobKills()), 0xFF8AC9D4) + 3;
        }
        if (y + 10 <= rect.bottom()) {
            String line = "Morts " + snapshot.deaths() + "  Tue par " + snapshot.killedByMobs() + "  Sauts " + compact(snapshot.jumps());
            graphics.text(font, trim(line, rect.w() - 14), rect.x() + 7, y + 2, MUTED, false);
        }
    }

    /**
     * Returns the row height, 12 px. The label column is a third of the width, clamped to 24..44
     * px.
     */
    private int drawStatBar(GuiGraphicsExtractor graphics, int x, int y, int width, String label, long value, long max, String display, int color) {
        int labelWidth = Math.min(44, Math.max(24, width / 3));
        graphics.text(font, trim(label, labelWidth), x, y, MUTED, false);
        int barX = x + labelWidth;
        int barW = Math.max(12, width - labelWidth - 4);
        graphics.fill(barX, y + 1, barX + barW, y + 9, 0x55101620);
        int fill = (int) Math.round(clamp((double) value / Math.max(1, max), 0.0, 1.0) * barW);
        graphics.fill(barX, y + 1, barX + fill, y + 9, color);
        graphics.outline(barX, y + 1, barW, 8, currentTheme().borderMuted());
        graphics.text(font, trim(display, barW - 4), barX + 2, y, TEXT, false);
        return 12;
    }

    private void drawPanel(GuiGraphicsExtractor graphics, Rect rect) {
        Theme theme = currentTheme();
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x66101620);
        graphics.outline(rect.x(), rect.y(), rect.w(), rect.h(), theme.borderMuted());
    }

    // Bresenham line, one pixel at a time
    private void drawLine(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        // Each pixel is a 1x1 fill, so cost grows with line length.
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) {
                return;
            }
            int e2 = 2 * error;
            if (e2 >= dy) {
                error += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    @FunctionalInterface
    private interface StatValue {
        /**
         * Picks one counter from a sample, so drawStatSeries can plot any field.
         */
        long get(StatSample sample);
    }

    private void drawNotesProgram(GuiGraphicsExtractor graphics, Rect content) {
        graphics.text(this.font, "Bloc-Notes", content.x() + 8, content.y() + 8, TEXT, false);
        boolean caret = this.focusedWindow() != null && this.focusedWindow().program == Program.NOTES;
        // An underscore caret is appended while Notes has focus. There is no scrolling, so text
        // past the bottom is hidden.
        List<String> lines = this.wrap(this.notes + (caret ? "_" : ""), content.w() - 18);
        int y = content.y() + 26;
        for (String line : lines) {
            if (y + 10 > content.bottom() - 4) break;
            graphics.text(this.font, line, content.x() + 8, y, MUTED, false);
            y += 11;
        }
    }

    private void drawTerminalProgram(GuiGraphicsExtractor graphics, Rect content) {
        int y = content.y() + 8;
        int visibleLines = Math.max(1, (content.h() - 20) / 11);
        // One visible row is kept free for the input prompt.
        int first = Math.max(0, this.terminalLines.size() - visibleLines + 1);
        for (int i = first; i < this.terminalLines.size(); i++) {
            graphics.text(this.font, this.trim(this.terminalLines.get(i), content.w() - 14), content.x() + 7, y, 0xFF97F0A8, false);
            y += 11;
        }
        graphics.text(this.font, "> " + this.terminalInput + "_", content.x() + 7, content.bottom() - 13, TEXT, false);
    }

    private void drawSettingsProgram(GuiGraphicsExtractor graphics, Rect content) {
        Theme theme = this.currentTheme();
        graphics.text(this.font, "Settings", content.x() + 8, content.y() + 8, TEXT, false);
        graphics.text(this.font, "Fond d'ecran", content.x() + 8, content.y() + 28, MUTED, false);
        for (int i = 0; i < Wallpaper.values().length; i++) {
            Wallpaper wallpaper = Wallpaper.values()[i];
            Rect swatch = this.wallpaperSwatch(content, i);
            graphics.fill(swatch.x(), swatch.y(), swatch.right(), swatch.bottom(), wallpaper.base);
            // The selected wallpaper's swatch is outlined in the accent colour.
            graphics.outline(swatch.x(), swatch.y(), swatch.w(), swatch.h(), i == rememberedWallpaper ? theme.accent() : theme.border());
            this.drawWrappedText(graphics, wallpaper.label, swatch.x(), swatch.bottom() + 4, swatch.w(), 2, TEXT);
        }
        this.drawWrappedText(graphics, "Programmes ouverts: " + this.windows.size(), content.x() + 8, content.bottom() - 30, content.w() - 16, 1, MUTED);
        this.drawWrappedText(graphics, "Tab change la fenetre active.", content.x() + 8, content.bottom() - 16, content.w() - 16, 1, MUTED);
    }

    private void drawBlocotechProgram(GuiGraphicsExtractor graphics, DesktopWindow window, Rect content) {
        this.refreshBlocotechEntriesIfNeeded();
        String title = "Blocotech";
        // Shown over total, where total counts blocks that have an item or description; max keeps
        // it from reading below the shown count.
        String count = this.blocotechEntries.size() + "/" + Math.max(this.blocotechTotalBlocks, this.blocotechEntries.size()) + " blocs";
        graphics.text(this.font, this.trim(title, Math.max(20, content.w() - this.font.width(count) - 24)), content.x() + 8, content.y() + 8, TEXT, false);
        graphics.text(this.font, count, content.right() - this.font.width(count) - 8, content.y() + 8, MUTED, false);
        Rect list = this.blocotechListArea(content);
        Rect detail = this.blocotechDetailArea(content);
        this.drawBlocotechList(graphics, window, list);
        this.drawBlocotechDetail(graphics, detail);
    }

    private void drawBlocotechList(GuiGraphicsExtractor graphics, DesktopWindow window, Rect list) {
        Theme theme = this.currentTheme();
        this.drawPanel(graphics, list);
        graphics.text(this.font, "Decouvertes", list.x() + 6, list.y() + 6, TEXT, false);
        if (this.blocotechEntries.isEmpty()) {
            this.drawWrappedText(graphics, "Aucun bloc decouvert pour le moment.", list.x() + 7, list.y() + 23, list.w() - 14, 4, MUTED);
            return;
        }
        // Clamped again before drawing because a resize can shrink the visible rows.
        this.blocotechSelectedIndex = this.clamp(this.blocotechSelectedIndex, 0, this.blocotechEntries.size() - 1);
        this.blocotechListScroll = this.clamp(this.blocotechListScroll, 0, this.blocotechMaxListScroll(window));
        int top = this.blocotechRowsTop(list);
        int rows = this.blocotechVisibleRows(list);
        graphics.enableScissor(list.x() + 1, top, list.right() - 1, list.bottom() - 1);
        for (int row = 0; row < rows; ++row) {
            int index = this.blocotechListScroll + row;
            if (index >= this.blocotechEntries.size()) break;
            BlocotechBlockEntry entry = this.blocotechEntries.get(index);
            int rowY = top + row * BLOCOTECH_ROW_HEIGHT;
            if (index == this.blocotechSelectedIndex) {
                graphics.fill(list.x() + 3, rowY, list.right() - 4, rowY + BLOCOTECH_ROW_HEIGHT - 2, theme.selection());
            } else if (index % 2 == 0) {
                graphics.fill(list.x() + 3, rowY, list.right() - 4, rowY + BLOCOTECH_ROW_HEIGHT - 2, 0x222B3546);
            }
            this.drawBlocotechIcon(graphics, entry, list.x() + 6, rowY + 2, 16);
            String score = this.compact(entry.discoveryScore());
            int scoreW = this.font.width(score);
            int scoreX = list.right() - scoreW - 10;
            String familyText = this.trim(entry.shortFamily(), Math.max(18, list.w() / 4));
            int familyW = this.font.width(familyText);
            // Family sits just left of the score figure but never left of the name column start.
            // On narrow lists it can overlap the name, since the name keeps at least 12 px.
            int familyX = Math.max(list.x() + 28, scoreX - familyW - 8);
            int nameX = list.x() + 27;
            int nameW = Math.max(12, familyX - nameX - 6);
            graphics.text(this.font, this.trim(entry.name(), nameW), nameX, rowY + 5, TEXT, false);
            graphics.text(this.font, familyText, familyX, rowY + 5, MUTED, false);
            graphics.text(this.font, score, scoreX, rowY + 5, MUTED, false);
        }
        graphics.disableScissor();
        this.drawBlocotechScrollbar(graphics, list, rows);
    }

    private void drawBlocotechIcon(GuiGraphicsExtractor graphics, BlocotechBlockEntry entry, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0x55101620);
        // The block's colour fills the tile at alpha 102 of 255 behind the item.
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, this.withAlpha(entry.color(), 102));
        graphics.outline(x, y, size, size, this.currentTheme().borderMuted());
        if (entry.item() != Items.AIR) {
            this.drawScaledFakeItem(graphics, new ItemStack(entry.item()), x, y, size, Math.min(16, size));
        }
    }

    /**
     * The knob height is proportional to visible rows, at least 8 px. With 50 entries, 10 rows and
     * a 200 px track the knob is 40 px; scroll 20 of 40 puts it 80 px down.
     */
    private void drawBlocotechScrollbar(GuiGraphicsExtractor graphics, Rect list, int rows) {
        int total = this.blocotechEntries.size();
        if (total <= rows) {
            return;
        }
        int top = this.blocotechRowsTop(list);
        int trackH = Math.max(1, list.bottom() - top - 2);
        int knobH = Math.max(8, trackH * rows / total);
        int maxScroll = Math.max(1, total - rows);
        int knobY = top + (trackH - knobH) * this.blocotechListScroll / maxScroll;
        graphics.fill(list.right() - 5, top, list.right() - 3, list.bottom() - 2, 0x44101620);
        graphics.fill(list.right() - 5, knobY, list.right() - 3, knobY + knobH, this.currentTheme().accent());
    }

    private void drawBlocotechDetail(GuiGraphicsExtractor graphics, Rect detail) {
        Theme theme = this.currentTheme();
        this.drawPanel(graphics, detail);
        if (this.blocotechEntries.isEmpty()) {
            this.drawWrappedText(graphics, "Marche, mine ou ramasse un bloc pour l'ajouter ici.", detail.x() + 8, detail.y() + 8, detail.w() - 16, 5, MUTED);
            return;
        }
        BlocotechBlockEntry entry = this.blocotechEntries.get(this.clamp(this.blocotechSelectedIndex, 0, this.blocotechEntries.size() - 1));
        // The header is a quarter of the pane, clamped to 38..48 px.
        int headerHeight = Math.min(48, Math.max(38, detail.h() / 4));
        this.drawBlocotechIcon(graphics, entry, detail.x() + 8, detail.y() + 8, Math.min(28, Math.max(18, headerHeight - 16)));
        int textX = detail.x() + 44;
        int textW = Math.max(20, detail.right() - textX - 8);
        graphics.text(this.font, this.trim(entry.name(), textW), textX, detail.y() + 8, TEXT, false);
        graphics.text(this.font, this.trim(entry.id(), textW), textX, detail.y() + 20, MUTED, false);
        graphics.fill(textX, detail.y() + 34, Math.min(detail.right() - 8, textX + Math.max(16, textW)), detail.y() + 38, entry.color());
        graphics.outline(textX, detail.y() + 34, Math.min(textW, detail.right() - textX - 8), 4, theme.borderMuted());
        Rect flavor = new Rect(detail.x() + 8, detail.y() + headerHeight, Math.max(12, detail.w() - 16), Math.max(10, detail.h() - headerHeight - 6));
        List<BlocotechInfoLine> lines = this.blocotechDetailLines(entry);
        int totalHeight = this.blocotechInfoLinesHeight(lines, flavor.w());
        // The upper scroll bound is enforced here, from the wrapped text height.
        this.blocotechDetailScroll = this.clamp(this.blocotechDetailScroll, 0, Math.max(0, totalHeight - flavor.h()));
        graphics.enableScissor(flavor.x(), flavor.y(), flavor.right(), flavor.bottom());
        this.drawBlocotechInfoLines(graphics, lines, flavor.x(), flavor.y() - this.blocotechDetailScroll, flavor.w(), flavor.y(), flavor.bottom());
        graphics.disableScissor();
    }

    /**
     * Builds the detail text; the inventory line appears only when the player holds some.
     */
    private List<BlocotechInfoLine> blocotechDetailLines(BlocotechBlockEntry entry) {
        ArrayList<BlocotechInfoLine> lines = new ArrayList<>();
        lines.add(BlocotechInfoLine.heading("Description"));
        String description = entry.description();
        lines.add(BlocotechInfoLine.normal(description.isBlank() ? "Pas de description pour ce bloc." : description));
        lines.add(BlocotechInfoLine.blank());
        lines.add(BlocotechInfoLine.normal("ID: " + entry.id()));
        lines.add(BlocotechInfoLine.normal("Categorie: " + entry.category()));
        lines.add(BlocotechInfoLine.normal("Famille: " + entry.family()));
        lines.add(BlocotechInfoLine.normal("Couleur: " + entry.hueGroup()));
        lines.add(BlocotechInfoLine.normal("Mines: " + this.compact(entry.mined()) + "  Obtenus: " + this.compact(entry.obtained()) + "  Poses: " + this.compact(entry.used())));
        if (entry.inventory() > 0L) {
            lines.add(BlocotechInfoLine.normal("Dans l'inventaire: " + this.compact(entry.inventory())));
        }
        return lines;
    }

    /**
     * Must follow the same spacing as drawBlocotechInfoLines: 6 px per blank line, 11 px per
     * wrapped line, then 3 px after a heading or 1 px otherwise.
     */
    private int blocotechInfoLinesHeight(List<BlocotechInfoLine> lines, int width) {
        int height = 0;
        for (BlocotechInfoLine line : lines) {
            if (line.text().isBlank()) {
                height += 6;
                continue;
            }
            height += Math.max(1, this.wrap(line.text(), width).size()) * 11 + (line.heading() ? 3 : 1);
        }
        return height;
    }

    private void drawBlocotechInfoLines(GuiGraphicsExtractor graphics, List<BlocotechInfoLine> lines, int x, int startY, int width, int clipTop, int clipBottom) {
        int y = startY;
        for (BlocotechInfoLine line : lines) {
            if (line.text().isBlank()) {
                y += 6;
                continue;
            }
            int color = line.color();
            for (String wrapped : this.wrap(line.text(), width)) {
                // Lines outside the clip still advance y, so scrolling keeps positions consistent.
                if (y + 10 >= clipTop && y <= clipBottom) {
                    graphics.text(this.font, this.trim(wrapped, width), x, y, color, false);
                }
                y += 11;
            }
            y += line.heading() ? 3 : 1;
        }
    }

    private void drawVoxelProgram(GuiGraphicsExtractor graphics, DesktopWindow window, Rect content, int mouseX, int mouseY) {
        this.ensureVoxelEditor();
        String title = "Voxelier";
        // Model size and the active layer out of height-1.
        String info = this.voxelEditor.width() + "x" + this.voxelEditor.height() + "x" + this.voxelEditor.depth() + "  Y " + this.voxelLayer + "/" + Math.max(0, this.voxelEditor.height() - 1);
        graphics.text(this.font, title, content.x() + 8, content.y() + 8, TEXT, false);
        this.drawVoxelRenameField(graphics, this.voxelRenameRect(content));
        graphics.text(this.font, this.trim(info, content.w() / 2), content.right() - this.font.width(this.trim(info, content.w() / 2)) - 8, content.y() + 8, MUTED, false);
        this.drawVoxelToolbar(graphics, content);
        this.drawVoxelGallery(graphics, this.voxelGalleryArea(content));
        this.drawVoxelStudioViewport(graphics, content, mouseX, mouseY);
        this.drawVoxelSide(graphics, content);
        graphics.text(this.font, this.trim(this.voxelStatus, content.w() - 16), content.x() + 8, content.bottom() - 12, MUTED, false);
    }

    private void drawVoxelRenameField(GuiGraphicsExtractor graphics, Rect rect) {
        Theme theme = this.currentTheme();
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), this.voxelRenameFocused ? theme.selection() : theme.button());
        graphics.outline(rect.x(), rect.y(), rect.w(), rect.h(), this.voxelRenameFocused ? theme.accent() : theme.borderMuted());
        String text = this.voxelRenameFocused ? this.voxelRenameText : this.voxelEditor.name();
        String visible = this.trim(text == null || text.isBlank() ? "Sans titre" : text, rect.w() - 12);
        graphics.text(this.font, visible, rect.x() + 6, rect.y() + 5, TEXT, false);
        // The caret blinks in 450 ms halves.
        if (this.voxelRenameFocused && System.currentTimeMillis() / 450L % 2L == 0L) {
            int caretX = rect.x() + 6 + this.font.width(this.trim(this.voxelRenameText, rect.w() - 14));
            graphics.fill(Math.min(rect.right() - 5, caretX), rect.y() + 4, Math.min(rect.right() - 4, caretX + 1), rect.bottom() - 4, TEXT);
        }
    }

    private void drawVoxelToolbar(GuiGraphicsExtractor graphics, Rect content) {
        this.drawMiniButton(graphics, this.voxelNewRect(content), "Nouv");
        this.drawMiniButton(graphics, this.voxelSaveRect(content), "Save");
        this.drawMiniButton(graphics, this.voxelDeleteRect(content), "Del");
        this.drawMiniButton(graphics, this.voxelBlueprintRect(content), "Plan");
        this.drawMiniButton(graphics, this.voxelPlaceRect(content), "Pose");
        this.drawMiniButton(graphics, this.voxelUndoRect(content), "Undo");
        this.drawMiniButton(graphics, this.voxelRedoRect(content), "Redo");
        this.drawMiniButton(graphics, this.voxelResetViewRect(content), "Vue");
        this.drawMiniButton(graphics, this.voxelLayerDownRect(content), "-Y");
        this.drawMiniButton(graphics, this.voxelLayerUpRect(content), "+Y");
        for (ComputerVoxelEditor.Tool tool : this.voxelTools()) {
            Rect rect = this.voxelToolRect(content, tool);
            String label = switch (tool) {
                case ADD -> "Add";
                case BRUSH -> "Brush";
                case REMOVE -> "Cut";
                case PIPETTE -> "Pick";
                case SQUARE -> "Box";
                case ROUND -> "Round";
                case FILL -> "Fill";
                default -> tool.label();
            };
            this.drawMiniButton(graphics, rect, label);
            if (tool == this.voxelTool) {
                graphics.outline(rect.x() - 1, rect.y() - 1, rect.w() + 2, rect.h() + 2, this.currentTheme().accent());
            }
        }
    }

    private void drawVoxelGallery(GuiGraphicsExtractor graphics, Rect area) {
        this.drawPanel(graphics, area);
        graphics.text(this.font, "Galerie", area.x() + 6, area.y() + 6, TEXT, false);
        if (this.voxelProjects.isEmpty()) {
            this.drawWrappedText(graphics, "Aucune creation sauvegardee.", area.x() + 7, area.y() + 24, area.w() - 14, 4, MUTED);
            return;
        }
        int top = area.y() + 20;
        int rows = Math.max(1, (area.bottom() - top - 3) / VOXEL_LIST_ROW_HEIGHT);
        this.voxelGalleryScroll = this.clamp(this.voxelGalleryScroll, 0, this.voxelMaxGalleryScroll(area));
        graphics.enableScissor(area.x() + 1, top, area.right() - 1, area.bottom() - 2);
        for (int row = 0; row < rows; ++row) {
            int index = this.voxelGalleryScroll + row;
            if (index >= this.voxelProjects.size()) break;
            ComputerVoxelProject project = this.voxelProjects.get(index);
            int y = top + row * VOXEL_LIST_ROW_HEIGHT;
            if (index == this.voxelSelectedProjectIndex) {
                graphics.fill(area.x() + 3, y, area.right() - 4, y + VOXEL_LIST_ROW_HEIGHT - 2, this.currentTheme().selection());
            } else if (index % 2 == 0) {
                graphics.fill(area.x() + 3, y, area.right() - 4, y + VOXEL_LIST_ROW_HEIGHT - 2, 0x222B3546);
            }
            graphics.text(this.font, this.trim(project.name(), area.w() - 14), area.x() + 7, y + 3, TEXT, false);
        }
        graphics.disableScissor();
    }

    /**
     * A detail text line with its colour; heading lines get extra spacing below.
     */
    private record BlocotechInfoLine(String text, int color, boolean heading) {
        private static BlocotechInfoLine normal(String text) {
            return new BlocotechInfoLine(text, MUTED, false);
        }

        private static BlocotechInfoLine muted(String text) {
            return new BlocotechInfoLine(text, 0xFF9FA8B7, false);
        }

        private static BlocotechInfoLine accent(String text) {
            return new BlocotechInfoLine(text, TEXT, false);
        }

        private static BlocotechInfoLine heading(String text) {
            return new BlocotechInfoLine(text, TEXT, true);
        }

        private static BlocotechInfoLine blank() {
            return new BlocotechInfoLine("", MUTED, false);
        }
    }

    /**
     * Flat top-down view of the active layer: x runs across, z runs down, one square per cell;
     * cell outlines appear only at 7 px or more.
     */
    private void drawVoxelGrid(GuiGraphicsExtractor graphics, Rect area) {
        drawPanel(graphics, area);
        Rect board = voxelBoardRect(area);
        int cell = voxelCellSize(area);
        graphics.text(font, trim("Couche " + (voxelLayer + 1), area.w() - 12), area.x() + 6, area.y() + 6, TEXT, false);
        graphics.fill(board.x(), board.y(), board.right(), board.bottom(), 0x66101620);
        graphics.outline(board.x(), board.y(), board.w(), board.h(), currentTheme().borderMuted());
        for (int z = 0; z < voxelEditor.depth(); z++) {
            for (int x = 0; x < voxelEditor.width(); x++) {
                int px = board.x() + x * cell;
                int py = board.y() + z * cell;
                String blockId = voxelEditor.blockAt(x, voxelLayer, z);
                if (blockId != null) {
                    graphics.fill(px + 1, py + 1, px + cell, py + cell, voxelColor(blockId));
                }
                if (cell >= 7) {
                    graphics.outline(px, py, cell, cell, 0x332F3D50);
                }
            }
        }
        String selected = voxelEditor.selectedBlockId();
        if (selected != null) {
            graphics.text(font, trim(ComputerVoxelRequirements.shortId(selected), area.w() - 12), area.x() + 6, area.bottom() - 13, MUTED, false);
        }
    }

    private void drawVoxelStudioViewport(GuiGraphicsExtractor graphics, Rect content, int mouseX, int mouseY) {
        Rect panel = voxelGridArea(content);
        drawPanel(graphics, panel);
        Rect view = voxelViewportRect(content);
        // The hover is recomputed before drawing so highlight and HUD match this frame.
        updateVoxelHover(content, mouseX, mouseY);
        drawVoxelViewportBatch(graphics, view);
        drawVoxelLayerSlider(graphics, content);
        drawVoxelViewportHud(graphics, view);
    }

    private void drawVoxelViewportHud(GuiGraphicsExtractor graphics, Rect view) {
        String selected = voxelEditor.selectedBlockId();
        String block = selected == null || selected.isBlank() ? "aucun bloc" : ComputerVoxelRequirements.shortId(selected);
        graphics.text(font, "Y " + voxelLayer + " / " + Math.max(0, voxelEditor.height() - 1), view.x() + 8, view.y() + 8, TEXT, false);
        graphics.text(font, trim(activeVoxelTool().label() + " - " + block, Math.max(80, view.w() - 28)), view.x() + 8, view.y() + 21, MUTED, false);
        if (voxelHoverX >= 0 && voxelHoverY >= 0 && voxelHoverZ >= 0) {
            String position = voxelHoverX + "," + voxelHoverY + "," + voxelHoverZ;
            graphics.text(font, position, view.right() - font.width(position) - 8, view.y() + 8, MUTED, false);
        }
    }

    /**
     * Submits three passes through StudioGuiRenderAccess: background and layer grid, faces
     * (textured when the block atlas is available, flat colours otherwise), then the hover
     * overlay. If any submission fails, later passes are skipped and a line-drawn wireframe is
     * drawn instead.
     */
    private void drawVoxelViewportBatch(GuiGraphicsExtractor graphics, Rect view) {
        var builder = StudioViewportRenderState.builder();
        builder.rect(view.x(), view.y(), view.right(), view.bottom(), 0x66101520);
        appendVoxelStudioGrid(builder, view);
        ScreenRectangle scissor = new ScreenRectangle(view.x(), view.y(), view.w(), view.h());
        // The background rect makes this builder non-empty, so the first submit always runs.
        boolean submitted = !builder.isEmpty() && StudioGuiRenderAccess.submit(graphics, builder.build(graphics.pose(), scissor));
        TextureSetup blockAtlas = voxelBlockAtlasTextureSetup();
        if (blockAtlas != null) {
            var textureBuilder = StudioViewportRenderState.texturedBuilder(blockAtlas);
            appendTexturedVoxelFaces(textureBuilder, view);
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
     * Null when there is no client or the block atlas lacks a view or sampler, which selects the
     * flat-colour path.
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
            // Faces without a sprite fall back to a flat quad in the shaded block colour.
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
        // The wireframe uses every voxel, without the thinning of the batched path.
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
        // Lines along both axes on the plane of the active layer, one per cell edge.
        int gridColor = 0x556B7897;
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
        // A hit face gets a translucent fill and outline; without a face the target cell on the
        // layer is marked by a square lifted 0.03 above the layer plane.
        if (voxelHoverHit != null) {
            VoxelProjectedPoint[] points = voxelFacePoints(voxelHoverHit.x(), voxelHoverHit.y(), voxelHoverHit.z(), voxelHoverHit.face(), view);
            builder.quad(points[0].x(), points[0].y(), points[1].x(), points[1].y(), points[2].x(), points[2].y(), points[3].x(), points[3].y(), 0x44FFFFFF);
            appendVoxelFaceOutline(builder, points[0], points[1], points[2], points[3], 0xEEFFFFFF);
        } else if (voxelHoverX >= 0 && voxelHoverY >= 0 && voxelHoverZ >= 0) {
            VoxelProjectedPoint a = voxelProjectExact(voxelHoverX, voxelHoverY + 0.03, voxelHoverZ, view);
            VoxelProjectedPoint b = voxelProjectExact(voxelHoverX + 1.0, voxelHoverY + 0.03, voxelHoverZ, view);
            VoxelProjectedPoint c = voxelProjectExact(voxelHoverX + 1.0, voxelHoverY + 0.03, voxelHoverZ + 1.0, view);
            VoxelProjectedPoint d = voxelProjectExact(voxelHoverX, voxelHoverY + 0.03, voxelHoverZ + 1.0, view);
            builder.quad(a.x(), a.y(), b.x(), b.y(), c.x(), c.y(), d.x(), d.y(), 0x33FFFFFF);
            appendVoxelFaceOutline(builder, a, b, c, d, 0xDDFFFFFF);
        }
    }

    /**
     * Collects camera-facing, unhidden faces and sorts them by depth ascending, so later faces
     * overwrite earlier ones. When limitContext is set and the model has over 1800 voxels, voxels
     * off the active layer are thinned by a coordinate hash to about a quarter, then capped at
     * roughly 1800.
     */
    private List<VoxelRenderedFace> visibleVoxelFaces(Rect view, boolean limitContext) {
        List<VoxelRenderedFace> faces = new ArrayList<>();
        rebuildVoxelCacheIfNeeded();
        Set<String> occupied = occupiedVoxelKeys();
        int contextBudget = 1800;
        int contextCount = 0;
        for (CachedVoxel voxel : voxelCachedVoxels) {
            boolean activeLayer = voxel.y() == voxelLayer;
            // Large models: thin out voxels outside the active layer, then cap how many are drawn.
            if (limitContext && !activeLayer && voxelCachedVoxels.size() > contextBudget && Math.floorMod(
                voxel.x() * 31 + voxel.y() * 17 + voxel.z() * 13, 4
            ) != 0) {
                continue;
            }
            if (limitContext && !activeLayer && contextCount++ > contextBudget) {
                continue;
            }
            appendVoxelCubeFaces(faces, voxel, activeLayer, occupied, view);
        }
        faces.sort(Comparator.comparingDouble(VoxelRenderedFace::depth));
        return faces;
    }

    /**
     * Adds up to six faces of one voxel; each face's depth is the mean of its four corners.
     */
    private void appendVoxelCubeFaces(List<VoxelRenderedFace> faces, CachedVoxel voxel, boolean activeLayer, Set<String> occupied, Rect view) {
        int baseColor = voxelColorFor(voxel.blockId(), activeLayer);
        for (VoxelFace face : VoxelFace.values()) {
            if (!isVoxelFaceVisible(voxel, face, occupied)) {
                continue;
            }
            VoxelProjectedPoint[] points = voxelFacePoints(voxel.x(), voxel.y(), voxel.z(), face, view);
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

    /**
     * A face is hidden when it faces away or the neighbouring cell across it is occupied, so only
     * outer surfaces are drawn.
     */
    private boolean isVoxelFaceVisible(CachedVoxel voxel, VoxelFace face, Set<String> occupied) {
        if (!isVoxelCameraFacing(face)) {
            return false;
        }
        return !occupied.contains(voxelCacheKey(voxel.x() + face.dx(), voxel.y() + face.dy(), voxel.z() + face.dz()));
    }

    /**
     * Corners in a fixed order per face; hit tests split each quad into triangles a-b-c and a-c-d.
     */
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
        // Applies the same yaw and pitch rotation as voxelProjectExact to the face normal and
        // keeps faces whose depth is above 0.001, dropping edge-on faces.
        double cosYaw = Math.cos(voxelYaw);
        double sinYaw = Math.sin(voxelYaw);
        double cosPitch = Math.cos(voxelPitch);
        double sinPitch = Math.sin(voxelPitch);
        double z1 = face.dx() * sinYaw + face.dz() * cosYaw;
        double depth = face.dy() * sinPitch + z1 * cosPitch;
        return depth > 0.001;
    }

    /**
     * Centres the model at the origin, rotates around the vertical axis by yaw and tilts by pitch,
     * then scales without perspective. Screen y is subtracted so higher model y goes up; the
     * rotated z is returned as depth for sorting and facing tests.
     */
    private VoxelProjectedPoint voxelProjectExact(double x, double y, double z, Rect view) {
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
        double z2 = centeredY * sinPitch + z1 * cosPitch;
        double scale = voxelScale(view);
        float sx = (float) (view.x() + view.w() / 2.0 + voxelPanX + x1 * scale);
        float sy = (float) (view.y() + view.h() / 2.0 + voxelPanY - y1 * scale);
        return new VoxelProjectedPoint(sx, sy, z2);
    }

    /**
     * Same projection rounded to whole pixels, for grid lines and cell picking.
     */
    private VoxelScreenPoint voxelProject(double x, double y, double z, Rect view) {
        VoxelProjectedPoint point = voxelProjectExact(x, y, z, view);
        return new VoxelScreenPoint(Math.round(point.x()), Math.round(point.y()), point.depth());
    }

    /**
     * Fits the largest model side times 1.4 into the smaller viewport side, multiplied by zoom, at
     * least 7 px per unit. A 300x260 view and a 16-cell model give 260/22.4, about 11.6 at zoom 1.
     */
    private double voxelScale(Rect view) {
        int maxDimension = Math.max(voxelEditor.width(), Math.max(voxelEditor.height(), voxelEditor.depth()));
        return Math.max(7.0, Math.min(view.w(), view.h()) / Math.max(6.0, maxDimension * 1.4) * voxelZoom);
    }

    private void drawVoxelLayerSlider(GuiGraphicsExtractor graphics, Rect content) {
        Rect slider = voxelLayerSliderRect(content);
        graphics.fill(slider.x(), slider.y(), slider.right(), slider.bottom(), 0xAA000000);
        int max = Math.max(1, voxelEditor.height() - 1);
        // Layer 0 puts the thumb at the bottom and the top layer at the top. With a 100 px slider
        // and 16 layers, layer 5 sits 84*5/15 = 28 px above the bottom position.
        int thumbY = slider.bottom() - 8 - ((slider.h() - 16) * voxelLayer / max);
        graphics.fill(slider.x() + 2, thumbY, slider.right() - 2, thumbY + 8, 0xFFCED8EA);
    }

    private void setVoxelLayerFromMouse(Rect content, double mouseY) {
        Rect slider = voxelLayerSliderRect(content);
        // Inverse of the drawn thumb with 4 px insets: the top maps to the highest layer and the
        // bottom to 0.
        double normal = 1.0 - ((mouseY - slider.y() - 4.0) / Math.max(1.0, slider.h() - 8.0));
        voxelLayer = clamp((int) Math.round(normal * Math.max(0, voxelEditor.height() - 1)), 0, Math.max(0, voxelEditor.height() - 1));
    }

    private void setVoxelHueFromMouse(Rect content, double mouseY) {
        Rect slider = voxelHueSliderRect(voxelHslArea(content));
        // Top of the strip is hue 0 and the bottom is 359, matching how the strip is painted.
        double normal = (mouseY - slider.y()) / Math.max(1.0, slider.h());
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
     * source is the cell under the cursor; edit is the cell a tool changes. adjacent edits the
     * neighbour across the hit face, and layer is a flat pick with no face.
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

        private static VoxelPaintTarget layer(int x, int y, int z) {
            return new VoxelPaintTarget(x, y, z, x, y, z, null);
        }
    }

    private record VoxelRenderedFace(VoxelProjectedPoint a, VoxelProjectedPoint b, VoxelProjectedPoint c, VoxelProjectedPoint d, double depth, int fallbackColor, int textureColor, TextureAtlasSprite sprite, CachedVoxel voxel, VoxelFace face) {
    }

    /**
     * Unit normal of each cube face plus a shade amount: shadeVoxelColor lightens positive amounts
     * and darkens negative ones.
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

    private record VoxelCellTarget(int x, int z) {}

    /**
     * Pipette copies the block of the source cell and caches its colour. Other non-remove tools
     * need a selected block. Remove clears the source cell and the other tools act on the edit
     * cell; a snapshot taken first lets finishVoxelMutation record undo.
     */
    private void applyVoxelAtMouse(Rect content, double mouseX, double mouseY) {
        ComputerVoxelEditor.Tool activeTool = activeVoxelTool();
        VoxelPaintTarget target = voxelPaintTargetAt(content, mouseX, mouseY);
        if (target == null) return;
        if (activeTool == ComputerVoxelEditor.Tool.PIPETTE) {
            String sampled = voxelEditor.blockAt(target.sourceX(), target.sourceY(), target.sourceZ());
            if (sampled != null && !sampled.isBlank()) {
                selectVoxelPaletteBlock(sampled);
                voxelColorByBlock.putIfAbsent(sampled, voxelColor(sampled));
            }
            return;
        }
        if (activeTool != ComputerVoxelEditor.Tool.REMOVE) {
            ensureVoxelPaletteSelection();
            if (voxelEditor.selectedBlockId() == null || voxelEditor.selectedBlockId().isBlank()) {
                voxelStatus = "Selectionne un bloc";
                return;
            }
        }
        try {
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

    private ComputerVoxelEditor.Tool activeVoxelTool() {
        return voxelTemporaryRemoving ? ComputerVoxelEditor.Tool.REMOVE : voxelTool;
    }

    /**
     * Only brush and remove keep painting while the mouse is dragged.
     */
    private boolean voxelDragPaints(ComputerVoxelEditor.Tool activeTool) {
        return activeTool == ComputerVoxelEditor.Tool.BRUSH
                || activeTool == ComputerVoxelEditor.Tool.REMOVE;
    }

    /**
     * Without a face under the cursor, the nearest cell centre on the active layer within a
     * threshold is used. Placing on the top face of (2,0,3) edits (2,1,3); a neighbour outside the
     * model gives null.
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
        // Hit testing uses all voxels, without the thinning applied to the textured view.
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

    private boolean pointInVoxelQuad(double x, double y, VoxelProjectedPoint a, VoxelProjectedPoint b,
            VoxelProjectedPoint c, VoxelProjectedPoint d) {
        // The quad is split along the a-c diagonal into two triangles.
        return pointInVoxelTriangle(x, y, a, b, c) || pointInVoxelTriangle(x, y, a, c, d);
    }

    private boolean pointInVoxelTriangle(double x, double y, VoxelProjectedPoint a, VoxelProjectedPoint b,
            VoxelProjectedPoint c) {
        // Inside when the three edge signs do not disagree; the 0.001 tolerance counts points on
        // an edge as inside.
        double d1 = voxelTriangleSign(x, y, a, b);
        double d2 = voxelTriangleSign(x, y, b, c);
        double d3 = voxelTriangleSign(x, y, c, a);
        boolean hasNegative = d1 < -0.001 || d2 < -0.001 || d3 < -0.001;
        boolean hasPositive = d1 > 0.001 || d2 > 0.001 || d3 > 0.001;
        return !hasNegative || !hasPositive;
    }

    /**
     * Sign of the 2D cross product telling which side of edge b-a the point lies on.
     */
    private double voxelTriangleSign(double x, double y, VoxelProjectedPoint a, VoxelProjectedPoint b) {
        return (x - b.x()) * (a.y() - b.y()) - (a.x() - b.x()) * (y - b.y());
    }

    /**
     * Checks every cell of the active layer. The threshold radius is 0.72 of the scale, at least 8
     * px, compared squared: scale 12 gives about 8.6 px.
     */
    private VoxelCellTarget voxelCellAt(Rect content, double mouseX, double mouseY) {
        Rect view = voxelViewportRect(content);
        if (!inside(mouseX, mouseY, view)) return null;
        double bestDistance = Double.MAX_VALUE;
        int bestX = -1;
        int bestZ = -1;
        double threshold = Math.pow(Math.max(8.0D, voxelScale(view) * 0.72D), 2.0D);
        for (int x = 0; x < voxelEditor.width(); x++) {
            for (int z = 0; z < voxelEditor.depth(); z++) {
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
     * Parses the editor's cell keys into coordinates, skipping keys parseCell cannot read, and
     * sorts by y, then z, then x.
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

    /**
     * String keys "x,y,z", as built by voxelCacheKey, for neighbour lookups in face culling.
     */
    private Set<String> occupiedVoxelKeys() {
        Set<String> occupied = new HashSet<>(voxelCachedVoxels.size() * 2);
        for (CachedVoxel voxel : voxelCachedVoxels) {
            occupied.add(voxelCacheKey(voxel.x(), voxel.y(), voxel.z()));
        }
        return occupied;
    }

    /**
     * Colours are cached per block id. Voxels off the active layer are darkened by 28 per channel,
     * and alpha is forced opaque.
     */
    private int voxelColorFor(String blockId, boolean activeLayer) {
        int color = voxelColorByBlock.computeIfAbsent(blockId, this::voxelColor);
        int rgb = color & 0x00FFFFFF;
        return 0xFF000000 | (activeLayer ? rgb : darken(rgb, 28));
    }

    /**
     * Keeps alpha and shifts each channel by the amount, clipped to 0..255: 0x806040 with 34 gives
     * 0xA28262.
     */
    private int shadeVoxelColor(int color, int amount) {
        int alpha = color & 0xFF000000;
        int rgb = color & 0x00FFFFFF;
        return alpha | (amount >= 0 ? lighten(rgb, amount) : darken(rgb, -amount));
    }

    /**
     * Only negative shades darken the white tint, so top faces show the texture untinted. EAST
     * (-38) gives 217 per channel, and faces off the active layer lose 22 more.
     */
    private int voxelTextureTint(boolean activeLayer, int amount) {
        int shade = Math.min(0, amount);
        int rgb = shade < 0 ? darken(0x00FFFFFF, -shade) : 0x00FFFFFF;
        if (!activeLayer) rgb = darken(rgb, 22);
        return 0xFF000000 | rgb;
    }

    /**
     * Null ids share the "" key. A loader result of null is not stored by computeIfAbsent, so such
     * ids are looked up again on each call.
     */
    private TextureAtlasSprite voxelSpriteFor(String blockId) {
        return voxelSpriteByBlock.computeIfAbsent(
                blockId == null ? "" : blockId,
                this::loadVoxelBlockSprite);
    }

    /**
     * Uses the particle sprite of the block's default state; ids that are not registered blocks
     * get the atlas' missing sprite.
     */
    private TextureAtlasSprite loadVoxelBlockSprite(String blockId) {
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

    /**
     * Fixed order for the toolbar; keys 1 to 7 select these tools in the same order.
     */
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

    /**
     * Each of the 81 cells shows the visible palette block nearest in colour to that HSL value, so
     * the grid picks blocks by colour. The hue strip is painted one pixel row at a time with full
     * saturation and lightness 0.52.
     */
    private void drawVoxelHslPalette(GuiGraphicsExtractor graphics, Rect area) {
        drawPanel(graphics, area);
        graphics.text(font, "Nuancier HSL", area.x() + 6, area.y() + 6, TEXT, false);
        Rect grid = voxelHslGridRect(area);
        Rect hue = voxelHueSliderRect(area);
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
            double normal = (y - hue.y()) / Math.max(1.0D, hue.h() - 1.0D);
            graphics.fill(hue.x(), y, hue.right(), y + 1, hslPreviewColor((int) Math.round(normal * 359.0D), 1.0D, 0.52D));
        }
        // The thumb is 4 px high and travels h-4 px: hue 180 in a 100 px strip sits 48 px down.
        int thumbY = hue.y() + ((hue.h() - 4) * voxelHue / 359);
        graphics.fill(hue.x() - 2, thumbY, hue.right() + 2, thumbY + 4, 0xFFFFFFFF);
    }

    private void drawVoxelSearch(GuiGraphicsExtractor graphics, Rect area) {
        drawPanel(graphics, area);
        String value = voxelPaletteSearch.isBlank() ? "Recherche blocs" : voxelPaletteSearch;
        int color = voxelPaletteSearch.isBlank() && !voxelSearchFocused ? MUTED : TEXT;
        graphics.text(font, trim(value, area.w() - 14), area.x() + 7, area.y() + 6, color, false);
        // Blinking text cursor
        if (voxelSearchFocused && (System.currentTimeMillis() / 450L) % 2L == 0L) {
            int cursorX = area.x() + 7 + font.width(trim(voxelPaletteSearch, area.w() - 16));
            graphics.fill(cursorX, area.y() + 5, cursorX + 1, area.bottom() - 5, TEXT);
        }
    }

    private void drawVoxelTextureSwatch(GuiGraphicsExtractor graphics, BlocotechBlockEntry entry, int x, int y,
            int cell, int fallbackColor) {
        // Dark border, then the block colour forced opaque, then the item icon when the block has
        // one.
        graphics.fill(x, y, x + cell - 1, y + cell - 1, 0xFF10131B);
        int color = entry == null ? fallbackColor : entry.color();
        graphics.fill(x + 1, y + 1, x + cell - 2, y + cell - 2, 0xFF000000 | (color & 0x00FFFFFF));
        if (entry != null && entry.item() != Items.AIR) {
            drawScaledFakeItem(graphics, new ItemStack(entry.item()), x + 1, y + 1, Math.max(1, cell - 2), Math.max(6, cell - 2));
        }
    }

    /**
     * Squared RGB distance ignoring alpha; strict less-than keeps the first entry on ties.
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

    /**
     * Standard HSL to RGB with hue in degrees 0..359: hue 0, saturation 1, lightness 0.5 give
     * chroma 1 and 0xFFFF0000.
     */
    private int hslPreviewColor(int hue, double saturation, double lightness) {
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

    private int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Isometric dot view of the project's ordered cells. A stride keeps about 260 cells, so 1000
     * cells draw every 4th; tile size is 2..6 px.
     */
    private void drawVoxelPreview(GuiGraphicsExtractor graphics, Rect area) {
        drawPanel(graphics, area);
        graphics.text(font, "Apercu", area.x() + 6, area.y() + 6, TEXT, false);
        List<ComputerVoxelPlacement.Cell> cells = ComputerVoxelPlacement.orderedCells(voxelEditor.project());
        if (cells.isEmpty()) {
            graphics.centeredText(font, "Vide", area.x() + area.w() / 2, area.y() + area.h() / 2 - 4, MUTED);
            return;
        }
        // Draw at most about 260 cells by skipping with a fixed stride
        int stride = Math.max(1, (int) Math.ceil(cells.size() / 260.0D));
        int tile = clamp(Math.min(area.w(), area.h()) / Math.max(12, voxelEditor.width() + voxelEditor.depth()), 2, 6);
        int centerX = area.x() + area.w() / 2;
        int baseY = area.y() + Math.max(28, area.h() * 2 / 3);
        for (int index = 0; index < cells.size(); index += stride) {
            ComputerVoxelPlacement.Cell cell = cells.get(index);
            int sx = centerX + (cell.x() - cell.z()) * tile;
            int sy = baseY + ((cell.x() + cell.z()) * tile / 2) - cell.y() * tile;
            int color = voxelColor(cell.blockId());
            graphics.fill(sx, sy, sx + Math.max(2, tile + 1), sy + Math.max(2, tile + 1), color);
            if (tile >= 4) {
                graphics.outline(sx, sy, tile + 1, tile + 1, 0xAA000000);
            }
        }
    }

    /**
     * Lists at most the first 4 required blocks in the map's iteration order.
     */
    private void drawVoxelRequirements(GuiGraphicsExtractor g, Rect area) {
        drawPanel(g, area);
        g.text(font, "Blocs", area.x() + 6, area.y() + 6, TEXT, false);
        Map<String, Integer> requirements = ComputerVoxelRequirements.requiredBlockCounts(voxelEditor.project());
        if (requirements.isEmpty()) {
            g.text(font, "aucun", area.x() + 7, area.y() + 22, MUTED, false);
            return;
        }
        int y = area.y() + 22;
        int shown = 0;
        for (Map.Entry<String, Integer> entry : requirements.entrySet()) {
            if (shown >= 4 || y + 10 > area.bottom() - 4) {
                break;
            }
            String label = ComputerVoxelRequirements.shortId(entry.getKey()) + " x" + entry.getValue();
            g.text(font, trim(label, area.w() - 14), area.x() + 7, y, MUTED, false);
            y += 11;
            shown++;
        }
    }

    private void drawVoxelPalette(GuiGraphicsExtractor g, Rect area) {
        drawPanel(g, area);
        g.text(font, "Blocs decouverts", area.x() + 6, area.y() + 6, TEXT, false);
        List<BlocotechBlockEntry> palette = voxelVisiblePaletteEntries();
        if (palette.isEmpty()) {
            drawWrappedText(g, voxelPaletteSearch.isBlank() ? "Aucun bloc plein decouvert." : "Aucun resultat.",
                    area.x() + 7,
                    area.y() + 24,
                    area.w() - 14,
                    4,
                    MUTED
            );
            return;
        }
        voxelPaletteScroll = clamp(voxelPaletteScroll, 0, voxelMaxPaletteScroll(area));
        int rowTop = area.y() + 20;
        int rows = Math.max(1, (area.bottom() - rowTop - 3) / VOXEL_LIST_ROW_HEIGHT);
        g.enableScissor(area.x() + 1, rowTop, area.right() - 1, area.bottom() - 2);
        for (int row = 0; row < rows; row++) {
            int index = voxelPaletteScroll + row;
            if (index >= palette.size()) {
                break;
            }
            BlocotechBlockEntry entry = palette.get(index);
            int y = rowTop + row * VOXEL_LIST_ROW_HEIGHT;
            // The row is highlighted by block id, not by the stored index, so the highlight
            // follows the editor's selection under any filter.
            if (voxelEditor != null && entry.id().equals(voxelEditor.selectedBlockId())) {
                g.fill(area.x() + 3, y, area.right() - 4, y + 16, currentTheme().selection());
            }
            drawBlocotechIcon(g, entry, area.x() + 6, y + 1, 14);
            g.text(font, trim(entry.name(), area.w() - 30), area.x() + 24, y + 4, TEXT, false);
        }
        g.disableScissor();
    }

    /**
     * Each entry wraps to at most 3 lines with 2 px between entries, stopping at the bottom.
     */
    private void drawLineList(GuiGraphicsExtractor g, Rect content, String title, List<String> lines) {
        g.text(font, title, content.x() + 8, content.y() + 8, TEXT, false);
        int y = content.y() + 28;
        for (String line : lines) {
            if (y + 10 > content.bottom() - 4) {
                break;
            }
            y += drawWrappedText(g, line, content.x() + 8, y, content.w() - 16, 3, MUTED) + 2;
        }
    }

    private void drawMiniButton(GuiGraphicsExtractor g, Rect bounds, String label) {
        Theme theme = currentTheme();
        g.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), theme.button());
        g.outline(bounds.x(), bounds.y(), bounds.w(), bounds.h(), theme.border());
        g.centeredText(font, trim(label, bounds.w() - 4), bounds.x() + bounds.w() / 2, bounds.y() + 4, TEXT);
    }

    /**
     * Icons fill columns top to bottom. With a 480x270 screen, icons are 16 px, cells 62 px tall
     * and 2 rows fit, so index 3 is column 1, row 1 at (108, 100).
     */
    private Rect iconRect(int index) {
        int iconHeight = desktopIconHeight();
        int rows = desktopIconRows(iconHeight);
        int column = index / rows;
        int row = index % rows;
        int x = DESKTOP_PADDING + column * (ICON_WIDTH + LAYOUT_GAP);
        int y = 30 + row * (iconHeight + LAYOUT_GAP);
        return new Rect(x, y, ICON_WIDTH, iconHeight);
    }

    private int desktopIconRows(int iconHeight) {
        int available = Math.max(iconHeight, height - TASKBAR - 30 - DESKTOP_PADDING);
        return Math.max(1, available / (iconHeight + LAYOUT_GAP));
    }

    private int desktopIconHeight() {
        return desktopIconSize() + 30 + 16;
    }

    // Icons grow with the screen size, from 16 up to 28 pixels.
    private int desktopIconSize() {
        // Width 1000 with 600 usable height gives a bonus of min(640, 380)/30 = 12, and 16+12+2 =
        // 30 is clamped to 28.
        int usableHeight = height - TASKBAR;
        if (width < 340 || usableHeight < 230) {
            return MIN_ICON_SIZE;
        }
        int sizeBonus = Math.min(width - 360, usableHeight - 220) / 30;
        if (width < 900 || usableHeight < 520) {
            return clamp(MIN_ICON_SIZE + sizeBonus, MIN_ICON_SIZE, MAX_ICON_SIZE);
        }
        return clamp(MIN_ICON_SIZE + sizeBonus + 2, MIN_ICON_SIZE, MAX_ICON_SIZE);
    }

    /**
     * Buttons share the width between a 36 px left reserve for the OS label and a 48 px right
     * reserve for the clock. Width 480 with 3 windows gives gaps of 5 and 125 px buttons; button 1
     * starts at 171.
     */
    private Rect taskbarWindowRect(int index) {
        int count = Math.max(1, windows.size());
        int startMenuWidth = 36;
        int rightReservedWidth = 48;
        int gap = Math.max(2, Math.min(6, width / 96));
        int availableWidth = Math.max(count, width - startMenuWidth - rightReservedWidth - gap * (count + 1));
        int availableWidthPerButton = Math.max(12, availableWidth / count);
        int x = startMenuWidth + gap + index * (availableWidthPerButton + gap);
        int maxRight = Math.max(x + 8, width - rightReservedWidth - gap);
        return new Rect(x, height - TASKBAR + 5, Math.max(8, Math.min(availableWidthPerButton, maxRight - x)), 18);
    }

    /**
     * The 20 px draggable strip; controls inside it are tested before it in mouseClicked.
     */
    private Rect titleRect(DesktopWindow window) {
        return new Rect(window.x, window.y, window.w, TITLEBAR);
    }

    /**
     * Title bar inset by the frame slice on every side but the bottom.
     */
    private Rect titlebarInnerRect(DesktopWindow window) {
        return new Rect(window.x + WINDOW_TITLEBAR_INSET_X, window.y + WINDOW_TITLEBAR_INSET_Y, Math.max(1, window.w - WINDOW_TITLEBAR_INSET_X * 2), WINDOW_TITLEBAR_HEIGHT);
    }

    /**
     * Controls are right-aligned left to right: maximize, minimize, close, 6 px apart.
     */
    private Rect maximizeRect(DesktopWindow window) {
        Rect inner = titlebarInnerRect(window);
        return new Rect(
                controlStartX(window),
                inner.y() + (inner.h() - controlRenderHeight()) / 2,
                controlRenderWidth(WINDOW_MAXIMIZE_TEXTURE_WIDTH),
                controlRenderHeight()
        );
    }

    private Rect minimizeRect(DesktopWindow window) {
        Rect maximize = maximizeRect(window);
        return new Rect(
                maximize.right() + WINDOW_CONTROL_GAP,
                maximize.y(),
                controlRenderWidth(WINDOW_MINIMIZE_TEXTURE_WIDTH),
                controlRenderHeight()
        );
    }

    private Rect closeRect(DesktopWindow window) {
        Rect minimize = minimizeRect(window);
        return new Rect(
                minimize.right() + WINDOW_CONTROL_GAP,
                minimize.y(),
                controlRenderWidth(WINDOW_CLOSE_TEXTURE_WIDTH),
                controlRenderHeight()
        );
    }

    /**
     * Controls take 3*6 + 2*6 = 30 px. A window at x 100, 300 wide, starts them at 100+300-6-3-30
     * = 361.
     */
    private int controlStartX(DesktopWindow window) {
        int controlsWidth = controlRenderWidth(WINDOW_MAXIMIZE_TEXTURE_WIDTH)
                + controlRenderWidth(WINDOW_MINIMIZE_TEXTURE_WIDTH)
                + controlRenderWidth(WINDOW_CLOSE_TEXTURE_WIDTH)
                + WINDOW_CONTROL_GAP * 2;
        return window.x + window.w - WINDOW_TITLEBAR_INSET_X - 3 - controlsWidth;
    }

    /**
     * 6 px margins on each side, below the 20 px title strip.
     */
    private Rect contentRect(DesktopWindow window) {
        return new Rect(window.x + 6, window.y + TITLEBAR + 6, window.w - 12, window.h - TITLEBAR - 12);
    }

    private Rect mapArea(DesktopWindow window) {
        Rect content = contentRect(window);
        // Space above for the title and buttons and below for the status line.
        return new Rect(content.x() + 8, content.y() + 34, Math.max(24, content.w() - 16), Math.max(32, content.h() - 58));
    }

    private Rect mapResetRect(DesktopWindow window) {
        Rect content = contentRect(window);
        // Reset, zoom out and zoom in sit in a row 90 px from the right edge, never left of the
        // title margin.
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
        // Under 260 px the list sits above the preview; otherwise it is a left column of 96..180
        // px.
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
        // A third of the width, clamped to 34..62 px, at the top right.
        int width = Math.min(62, Math.max(34, content.w() / 3));
        return new Rect(Math.max(content.x() + 8, content.right() - width - 8), content.y() + 4, width, 16);
    }

    private Rect blocotechListArea(Rect content) {
        int top = content.y() + 28;
        // Under 320 px the list sits above the detail pane; otherwise it is a left column of
        // 132..210 px.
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

    /**
     * With a 200 px list, (200-20-2)/20 gives 8 rows, never fewer than 1.
     */
    private int blocotechVisibleRows(Rect list) {
        return Math.max(1, (list.bottom() - blocotechRowsTop(list) - 2) / BLOCOTECH_ROW_HEIGHT);
    }

    private int blocotechMaxListScroll(DesktopWindow window) {
        // The largest first row that still fills the list; 0 when everything fits.
        return Math.max(0, blocotechEntries.size() - blocotechVisibleRows(blocotechListArea(contentRect(window))));
    }

    private Rect voxelRenameRect(Rect content) {
        int x = content.x() + 64;
        // Starts after the title and leaves 126 px on the right for the size info, 54..190 px
        // wide.
        int right = Math.max(x + 54, content.right() - 126);
        return new Rect(x, content.y() + 4, Math.max(54, Math.min(190, right - x)), 18);
    }

    private Rect voxelNewRect(Rect content) {
        // Toolbar buttons chain left to right from their predecessor, 4 px apart within a group
        // and 8 px between groups: New at +8, Save +46, Del +86, Plan +124, Pose +162, Undo +204,
        // Redo +244, Vue +284.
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
        // Layer buttons are pinned to the right end of the toolbar row.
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
        int index = Math.max(0, tools.indexOf(tool));
        // Buttons are 28..44 px wide with 3 px gaps. When the space is narrower than seven 28 px
        // buttons, the minimum width is used and the row runs past the end.
        int start = Math.max(grid.x(), voxelResetViewRect(content).right() + 8);
        int end = Math.min(grid.right(), voxelLayerDownRect(content).x() - 8);
        int available = Math.max(tools.size() * 28 + (tools.size() - 1) * 3, end - start);
        int width = Math.max(28, Math.min(44, (available - (tools.size() - 1) * 3) / tools.size()));
        return new Rect(start + index * (width + 3), content.y() + 28, width, 16);
    }

    private Rect voxelGalleryArea(Rect content) {
        // Gallery, viewport and side panel share a row starting 50 px below the content top,
        // leaving 16 px at the bottom for the status line.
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
        // When under 90 px remain between gallery and side panel, the viewport starts at the
        // content's left edge instead.
        if (right - x < 90) {
            x = content.x() + 8;
        }
        int top = content.y() + 50;
        return new Rect(x, top, Math.max(60, right - x), Math.max(70, content.bottom() - top - 16));
    }

    private Rect voxelViewportRect(Rect content) {
        Rect grid = voxelGridArea(content);
        // 26 px are taken from the width so the layer slider fits at the right.
        return new Rect(grid.x() + 6, grid.y() + 6, Math.max(20, grid.w() - 26), Math.max(24, grid.h() - 12));
    }

    private Rect voxelLayerSliderRect(Rect content) {
        Rect view = voxelViewportRect(content);
        // The slider starts 30 px below the viewport top, clear of the HUD text.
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
        return new Rect(side.x(), top, side.w(), Math.max(50, side.bottom() - top));
    }

    private Rect voxelHslArea(Rect content) {
        Rect side = voxelSideArea(content);
        // The HSL picker takes a third of the side panel, clamped to 86..142 px; the search box
        // and palette follow below.
        int height = Math.max(86, Math.min(142, side.h() / 3));
        return new Rect(side.x(), side.y(), side.w(), height);
    }

    private Rect voxelHslGridRect(Rect area) {
        int top = area.y() + 22;
        // 20 px are kept on the right for the hue strip.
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
     * Cell size that fits the model's width and depth into the area, clamped to 3..22 px; 4 before
     * an editor exists.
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

    private Rect voxelBoardRect(Rect gridArea) {
        int size = voxelCellSize(gridArea);
        int boardWidth = Math.max(1, voxelEditor.width() * size);
        int boardHeight = Math.max(1, voxelEditor.depth() * size);
        int x = gridArea.x() + (gridArea.w() - boardWidth) / 2;
        // Centred, with 24 px at the top for the layer label and 14 at the bottom for the block
        // name.
        int y = gridArea.y() + 24 + Math.max(0, (gridArea.h() - 38 - boardHeight) / 2);
        return new Rect(x, y, boardWidth, boardHeight);
    }

    /**
     * Maps a click to a flat-grid cell, or null outside the board or model.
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
        int x = ((int) mouseX - board.x()) / size;
        int z = ((int) mouseY - board.y()) / size;
        if (x < 0 || z < 0 || x >= voxelEditor.width() || z >= voxelEditor.depth()) {
            return null;
        }
        return new VoxelGridHit(x, z);
    }

    private int voxelMaxGalleryScroll(Rect area) {
        // 23 px cover the 20 px header and 3 px bottom margin, matching the drawn rows.
        int rows = Math.max(1, (area.bottom() - area.y() - 23) / 18);
        return Math.max(0, voxelProjects.size() - rows);
    }

    private int voxelMaxPaletteScroll(Rect area) {
        int rows = Math.max(1, (area.bottom() - area.y() - 23) / VOXEL_LIST_ROW_HEIGHT);
        return Math.max(0, voxelVisiblePaletteEntries().size() - rows);
    }

    private static String voxelCacheKey(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    private Rect wallpaperSwatch(Rect content, int index) {
        // Columns allow about 70 px each, at most one per wallpaper; swatches are 24..54 px and
        // rows leave 28 px for labels. Content 338 wide gives 4 columns of 54 px.
        int columns = Math.max(1, Math.min(Wallpaper.values().length, Math.max(1, (content.w() - 16) / 70)));
        int spacing = 8;
        int size = Math.max(24, Math.min(54, (content.w() - 16 - spacing * (columns - 1)) / columns));
        int column = index % columns;
        int row = index / columns;
        return new Rect(content.x() + 8 + column * (size + spacing), content.y() + 44 + row * (size + 28), size, size);
    }

    // Scales the image to fit the area, keeping its aspect ratio and leaving room for a caption line.
    private Rect fitImageRect(Rect area, int imageWidth, int imageHeight, int pad) {
        // A 300x200 area with pad 8 and a 1920x1080 image has 284x170 free; scale min(0.148,
        // 0.157) gives 284x160.
        int availableWidth = Math.max(1, area.w() - pad * 2);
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

	/**
	 * Keeps the chunk under the cursor in place. Pan is solved with the target zoom, not the
	 * animated one, so the point lines up once easing ends. Cursor 40 px right of centre at 16 px
	 * per chunk points 2.5 chunks from the player; at 20.48 the pan becomes 2.5 - 40/20.48, about
	 * 0.55.
	 */
	private void zoomMapAt(DesktopWindow window, double mouseX, double mouseY, double factor) {
		Rect map = mapArea(window);
		int playerChunkX = minecraft != null && minecraft.player != null ? minecraft.player.getBlockX() >> 4 : 0;
		int playerChunkZ = minecraft != null && minecraft.player != null ? minecraft.player.getBlockZ() >> 4 : 0;
		double beforeChunkX = screenToChunkX(map, mouseX, playerChunkX, mapPanX, mapPixelsPerChunk);
		double beforeChunkZ = screenToChunkZ(map, mouseY, playerChunkZ, mapPanZ, mapPixelsPerChunk);
		mapTargetPixelsPerChunk = clamp(mapTargetPixelsPerChunk * factor, MIN_MAP_PIXELS_PER_CHUNK, MAX_MAP_PIXELS_PER_CHUNK);
		mapPanX = beforeChunkX - playerChunkX - (mouseX - mapCenterX(map)) / mapTargetPixelsPerChunk;
		mapPanZ = beforeChunkZ - playerChunkZ - (mouseY - mapCenterY(map)) / mapTargetPixelsPerChunk;
	}

	/**
	 * Closes 32% of the gap per frame and snaps when under 0.015: from 17 toward 27.2 the next
	 * value is 20.264.
	 */
	private void animateMapZoom() {
		double delta = mapTargetPixelsPerChunk - mapPixelsPerChunk;
		if (Math.abs(delta) < 0.015) {
			mapPixelsPerChunk = mapTargetPixelsPerChunk;
			return;
		}
		mapPixelsPerChunk += delta * MAP_ZOOM_EASE;
	}

	/**
	 * Whole values print as "17px/chunk", others with one decimal such as "20.3px/chunk".
	 */
	private String mapZoomLabel() {
		if (Math.abs(mapPixelsPerChunk - Math.rint(mapPixelsPerChunk)) < 0.05) {
			return ((int) Math.rint(mapPixelsPerChunk)) + "px/chunk";
		}
		return String.format(Locale.ROOT, "%.1fpx/chunk", mapPixelsPerChunk);
	}

	/**
	 * The texture holds one texel per chunk. The visible span plus 2 chunks on each side is cut
	 * from it at the view's offset from the texture origin and stretched by the zoom.
	 */
	private boolean drawMapTexture(GuiGraphicsExtractor graphics, Rect map, String dimension, int playerChunkX, int playerChunkZ) {
		int textureSize = desiredMapTextureSize(map);
		if (!ensureMapTexture(textureSize)) {
			return false;
		}

		double scale = Math.max(1.0, mapPixelsPerChunk);
		double centerChunkX = playerChunkX + mapPanX;
		double centerChunkZ = playerChunkZ + mapPanZ;
		double visibleChunkWidth = Math.max(1.0, (map.w() - 2) / scale);
		double visibleChunkHeight = Math.max(1.0, (map.h() - 2) / scale);
		int firstChunkX = (int) Math.floor(centerChunkX - visibleChunkWidth / 2.0) - 2;
		int firstChunkZ = (int) Math.floor(centerChunkZ - visibleChunkHeight / 2.0) - 2;
		int sourceWidth = Math.max(1, (int) Math.ceil(visibleChunkWidth) + 4);
		int sourceHeight = Math.max(1, (int) Math.ceil(visibleChunkHeight) + 4);
		ensureMapTextureCoverage(dimension, centerChunkX, centerChunkZ, firstChunkX, firstChunkZ, sourceWidth, sourceHeight);

		int drawX = (int) Math.round(mapCenterX(map) + (firstChunkX - centerChunkX) * scale);
		int drawY = (int) Math.round(mapCenterY(map) + (firstChunkZ - centerChunkZ) * scale);
		int drawWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
		int drawHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
		graphics.blit(
			RenderPipelines.GUI_TEXTURED,
			MAP_TEXTURE_ID,
			drawX,
			drawY,
			firstChunkX - mapTextureOriginChunkX,
			firstChunkZ - mapTextureOriginChunkZ,
			drawWidth,
			drawHeight,
			sourceWidth,
			sourceHeight,
			mapTextureSize,
			mapTextureSize
		);
		return true;
	}

	/**
	 * Chunks visible at 1 px per chunk plus the margin on both sides: a 394x240 map gives 392+128
	 * = 520.
	 */
	private int desiredMapTextureSize(Rect map) {
		int visibleAtMinZoom = Math.max(map.w(), map.h()) - 2;
		return clamp(visibleAtMinZoom + MAP_TEXTURE_MARGIN * 2, MAP_TEXTURE_MIN_SIZE, MAP_TEXTURE_MAX_SIZE);
	}

	/**
	 * A size change creates a new texture filled with the unknown colour; clearing the dimension
	 * forces a recentre and full redraw.
	 */
	private boolean ensureMapTexture(int textureSize) {
		if (minecraft == null) {
			return false;
		}
		if (mapTexture != null && mapTextureSize == textureSize) {
			return true;
		}
		releaseMapTexture();
		NativeImage image = new NativeImage(textureSize, textureSize, false);
		image.fillRect(0, 0, textureSize, textureSize, UNKNOWN_CHUNK_COLOR);
		mapTexture = new DynamicTexture(() -> "Minexplorer chunk map", image);
		minecraft.getTextureManager().register(MAP_TEXTURE_ID, mapTexture);
		mapTextureSize = textureSize;
		mapTextureObservedVersion = -1L;
		mapTextureDimension = "";
		return true;
	}

	/**
	 * Recentres when the dimension changes or the view comes within 32 texels of an edge, putting
	 * the view centre in the texture middle. A recentre or a newer observed version triggers a
	 * full rebuild.
	 */
	private void ensureMapTextureCoverage(String dimension, double centerChunkX, double centerChunkZ, int firstChunkX, int firstChunkZ, int sourceWidth, int sourceHeight) {
		boolean needsRecenter = !dimension.equals(mapTextureDimension);
		int sourceX = firstChunkX - mapTextureOriginChunkX;
		int sourceZ = firstChunkZ - mapTextureOriginChunkZ;
		if (sourceX < 32 || sourceZ < 32) {
			needsRecenter = true;
		}
		if (sourceX + sourceWidth > mapTextureSize - 32 || sourceZ + sourceHeight > mapTextureSize - 32) {
			needsRecenter = true;
		}
		if (needsRecenter) {
			mapTextureOriginChunkX = (int) Math.floor(centerChunkX - mapTextureSize / 2.0);
			mapTextureOriginChunkZ = (int) Math.floor(centerChunkZ - mapTextureSize / 2.0);
			mapTextureDimension = dimension;
			mapTextureObservedVersion = -1L;
		}
		if (mapTextureObservedVersion != observedChunkVersion) {
			rebuildMapTexture();
		}
	}

	/**
	 * A full pass over size x size texels: texel (x, y) shows chunk (originX + x, originZ + y), or
	 * the unknown colour when never observed. The upload then pushes the pixels to the GPU.
	 */
	private void rebuildMapTexture() {
		if (mapTexture == null || mapTextureDimension.isBlank()) {
			return;
		}
		NativeImage image = mapTexture.getPixels();
		Map<Long, ObservedChunk> dimensionChunks = OBSERVED_CHUNKS.get(mapTextureDimension);
		for (int y = 0; y < mapTextureSize; y++) {
			for (int x = 0; x < mapTextureSize; x++) {
				int color = UNKNOWN_CHUNK_COLOR;
				if (dimensionChunks != null) {
					ObservedChunk chunk = dimensionChunks.get(ChunkPos.pack(mapTextureOriginChunkX + x, mapTextureOriginChunkZ + y));
					if (chunk != null) {
						color = chunk.color();
					}
				}
				image.setPixel(x, y, color);
			}
		}
		mapTexture.upload();
		mapTextureObservedVersion = observedChunkVersion;
	}

	private void drawMapGridOverlay(GuiGraphicsExtractor graphics, Rect map, int playerChunkX, int playerChunkZ) {
		// Below 4 px per chunk the lines would crowd together, so none are drawn.
		if (mapPixelsPerChunk < 4.0) {
			return;
		}
		int gridColor = 0x222F3D50;
		double centerChunkX = playerChunkX + mapPanX;
		double centerChunkZ = playerChunkZ + mapPanZ;
		int startChunkX = (int) Math.floor(centerChunkX - map.w() / (2.0 * mapPixelsPerChunk)) - 1;
		int endChunkX = (int) Math.ceil(centerChunkX + map.w() / (2.0 * mapPixelsPerChunk)) + 1;
		int startChunkZ = (int) Math.floor(centerChunkZ - map.h() / (2.0 * mapPixelsPerChunk)) - 1;
		int endChunkZ = (int) Math.ceil(centerChunkZ + map.h() / (2.0 * mapPixelsPerChunk)) + 1;
		for (int chunkX = startChunkX; chunkX <= endChunkX; chunkX++) {
			int x = (int) Math.round(mapCenterX(map) + (chunkX - centerChunkX) * mapPixelsPerChunk);
			if (x < map.x() || x > map.right()) {
				continue;
			}
			graphics.verticalLine(x, map.y(), map.bottom(), gridColor);
		}
		for (int chunkZ = startChunkZ; chunkZ <= endChunkZ; chunkZ++) {
			int y = (int) Math.round(mapCenterY(map) + (chunkZ - centerChunkZ) * mapPixelsPerChunk);
			if (y < map.y() || y > map.bottom()) {
				continue;
			}
			graphics.horizontalLine(map.x(), map.right(), y, gridColor);
		}
	}

	private void drawMapPlayerMarker(GuiGraphicsExtractor graphics, Rect map) {
		// With zero pan the marker sits at the map centre; panning moves it away by pan times
		// zoom.
		int x = (int) Math.round(mapCenterX(map) - mapPanX * mapPixelsPerChunk);
		int y = (int) Math.round(mapCenterY(map) - mapPanZ * mapPixelsPerChunk);
		int size = clamp((int) Math.round(mapPixelsPerChunk), 2, 12);
		graphics.outline(x - size / 2, y - size / 2, size + 1, size + 1, 0xFFFFF08A);
		graphics.fill(x - 1, y - 1, x + 2, y + 2, 0xFFFFF08A);
	}

	private double screenToChunkX(Rect map, double mouseX, int playerChunkX, double panX, double scale) {
		return playerChunkX + panX + (mouseX - mapCenterX(map)) / Math.max(1.0, scale);
	}

	private double screenToChunkZ(Rect map, double mouseY, int playerChunkZ, double panZ, double scale) {
		return playerChunkZ + panZ + (mouseY - mapCenterY(map)) / Math.max(1.0, scale);
	}

	private double mapCenterX(Rect map) {
		return map.x() + map.w() / 2.0;
	}

	private double mapCenterY(Rect map) {
		return map.y() + map.h() / 2.0;
	}

	/**
	 * Skips the whole sweep while the player stays in the same chunk and dimension for less than
	 * the refresh interval. Otherwise scans a square around the player, skipping chunks scanned
	 * recently and chunks not loaded; unloaded chunks keep their last colour.
	 */
	private void updateObservedChunksAroundPlayer(ClientLevel level, int playerChunkX, int playerChunkZ, long now) {
		if (level == null) {
			return;
		}
		String dimension = dimensionKey(level);
		if (dimension.equals(lastMapRefreshDimension) && playerChunkX == lastMapRefreshChunkX && playerChunkZ == lastMapRefreshChunkZ && now - lastMapRefreshMs < MAP_REFRESH_INTERVAL_MS) {
			return;
		}
		lastMapRefreshDimension = dimension;
		lastMapRefreshChunkX = playerChunkX;
		lastMapRefreshChunkZ = playerChunkZ;
		lastMapRefreshMs = now;

		int radius = loadedRefreshRadius(level);
		Map<Long, ObservedChunk> dimensionChunks = OBSERVED_CHUNKS.computeIfAbsent(dimension, key -> new HashMap<>());
		for (int chunkZ = playerChunkZ - radius; chunkZ <= playerChunkZ + radius; chunkZ++) {
			for (int chunkX = playerChunkX - radius; chunkX <= playerChunkX + radius; chunkX++) {
				long key = ChunkPos.pack(chunkX, chunkZ);
				ObservedChunk observed = dimensionChunks.get(key);
				if (observed != null && now - observed.scannedAtMs() < MAP_REFRESH_INTERVAL_MS) {
					continue;
				}
				LevelChunk loadedChunk = loadedChunk(level, chunkX, chunkZ);
				if (loadedChunk == null) {
					continue;
				}
				putObservedChunk(dimensionChunks, key, sampleChunkColor(level, loadedChunk), now);
			}
		}
	}

	/**
	 * The version changes only for a new chunk or a new colour, so rescans with the same colour do
	 * not rebuild the map texture.
	 */
	private void putObservedChunk(Map<Long, ObservedChunk> dimensionChunks, long key, int color, long now) {
		ObservedChunk previous = dimensionChunks.put(key, new ObservedChunk(color, now));
		if (previous == null || previous.color() != color) {
			observedChunkVersion++;
		}
	}

	/**
	 * The square root of the loaded chunk count estimates the loaded area's side. Half of it plus
	 * 3, clamped to 8..32: 441 chunks give 21/2 + 3 = 13.
	 */
	private int loadedRefreshRadius(ClientLevel level) {
		int loadedChunks = Math.max(1, level.getChunkSource().getLoadedChunksCount());
		int estimatedSide = (int) Math.ceil(Math.sqrt(loadedChunks));
		return clamp(estimatedSide / 2 + 3, 8, 32);
	}

	/**
	 * Asks only for chunks the client already holds (load flag false); null or an exception means
	 * the chunk is skipped.
	 */
	private LevelChunk loadedChunk(ClientLevel level, int chunkX, int chunkZ) {
		try {
			return level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/**
	 * Samples 16 columns and returns the most frequent colour. Ties go to the first colour reached
	 * with the top count in HashMap iteration order; no sample gives the empty colour.
	 */
	private int sampleChunkColor(ClientLevel level, LevelChunk chunk) {
		if (chunk instanceof EmptyLevelChunk || chunk.isEmpty()) {
			return EMPTY_CHUNK_COLOR;
		}
		Map<Integer, Integer> counts = new HashMap<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int samples = 0;
		ChunkPos chunkPos = chunk.getPos();
		for (int localX = 2; localX < 16; localX += MAP_SAMPLE_STEP) {
			for (int localZ = 2; localZ < 16; localZ += MAP_SAMPLE_STEP) {
				int blockX = chunkPos.getBlockX(localX);
				int blockZ = chunkPos.getBlockZ(localZ);
				int topY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ) - 1;
				int color = sampleColumnColor(level, chunk, pos, blockX, blockZ, topY);
				if (color != 0) {
					counts.merge(color, 1, Integer::sum);
					samples++;
				}
			}
		}
		if (samples == 0 || counts.isEmpty()) {
			return EMPTY_CHUNK_COLOR;
		}
		int dominantColor = 0xFF000000;
		int dominantCount = -1;
		for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
			if (entry.getValue() > dominantCount) {
				dominantColor = entry.getKey();
				dominantCount = entry.getValue();
			}
		}
		return dominantColor;
	}

	/**
	 * Walks down from the top surface block through 25 positions, never below the chunk's minimum
	 * y. Air without fluid is skipped; the first block with a map colour other than NONE gives the
	 * colour, and 0 means none was found.
	 */
	private int sampleColumnColor(ClientLevel level, LevelChunk chunk, BlockPos.MutableBlockPos pos, int blockX, int blockZ, int topY) {
		int minY = chunk.getMinY();
		int bottomY = Math.max(minY, topY - 24);
		for (int y = topY; y >= bottomY; y--) {
			pos.set(blockX, y, blockZ);
			BlockState state = chunk.getBlockState(pos);
			if (state.isAir() && state.getFluidState().isEmpty()) {
				continue;
			}
			MapColor mapColor = state.getMapColor(level, pos);
			if (mapColor != MapColor.NONE) {
				return mapColor.calculateARGBColor(MapColor.Brightness.NORMAL);
			}
		}
		return 0;
	}

	private String dimensionKey(ClientLevel level) {
		return level.dimension().identifier().toString();
	}

	/**
	 * Counts chunks in the current dimension, or all dimensions when no level is loaded.
	 */
	private int observedChunkCount() {
		if (minecraft != null && minecraft.level != null) {
			String dimension = dimensionKey(minecraft.level);
			Map<Long, ObservedChunk> dimensionChunks = OBSERVED_CHUNKS.get(dimension);
			return dimensionChunks == null ? 0 : dimensionChunks.size();
		}
		int count = 0;
		for (Map<Long, ObservedChunk> dimensionChunks : OBSERVED_CHUNKS.values()) {
			count += dimensionChunks.size();
		}
		return count;
	}

	private long customStat(StatsCounter stats, Identifier id) {
		return stats.getValue(Stats.CUSTOM.get(id));
	}

	/**
	 * Sum of eleven movement counters, all in centimetres.
	 */
	private long distanceCentimeters(StatsCounter stats) {
		return customStat(stats, Stats.WALK_ONE_CM)
			+ customStat(stats, Stats.CROUCH_ONE_CM)
			+ customStat(stats, Stats.SPRINT_ONE_CM)
			+ customStat(stats, Stats.WALK_ON_WATER_ONE_CM)
			+ customStat(stats, Stats.WALK_UNDER_WATER_ONE_CM)
			+ customStat(stats, Stats.SWIM_ONE_CM)
			+ customStat(stats, Stats.FLY_ONE_CM)
			+ customStat(stats, Stats.AVIATE_ONE_CM)
			+ customStat(stats, Stats.BOAT_ONE_CM)
			+ customStat(stats, Stats.MINECART_ONE_CM)
			+ customStat(stats, Stats.HORSE_ONE_CM);
	}

	/**
	 * Each of these totals walks its whole registry on every call.
	 */
	private long minedBlocks(StatsCounter stats) {
		long total = 0;
		for (Block block : BuiltInRegistries.BLOCK) {
			total += stats.getValue(Stats.BLOCK_MINED, block);
		}
		return total;
	}

	private long craftedItems(StatsCounter stats) {
		long total = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			total += stats.getValue(Stats.ITEM_CRAFTED, item);
		}
		return total;
	}

	/**
	 * Counts pickups of block items only.
	 */
	private long pickedBlockItems(StatsCounter stats) {
		long total = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof BlockItem) {
				total += stats.getValue(Stats.ITEM_PICKED_UP, item);
			}
		}
		return total;
	}

	private long usedItems(StatsCounter stats) {
		long total = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			total += stats.getValue(Stats.ITEM_USED, item);
		}
		return total;
	}

	private long droppedItems(StatsCounter stats) {
		long total = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			total += stats.getValue(Stats.ITEM_DROPPED, item);
		}
		return total;
	}

	private long brokenItems(StatsCounter stats) {
		long total = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			total += stats.getValue(Stats.ITEM_BROKEN, item);
		}
		return total;
	}

	/**
	 * Uses of block items; this total feeds placedBlocks, shown as blocks placed.
	 */
	private long usedBlockItems(StatsCounter stats) {
		long total = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof BlockItem) {
				total += stats.getValue(Stats.ITEM_USED, item);
			}
		}
		return total;
	}

	/**
	 * Deaths caused by each entity type, summed.
	 */
	private long killedByMobs(StatsCounter stats) {
		long total = 0;
		for (EntityType<?> entityType : BuiltInRegistries.ENTITY_TYPE) {
			total += stats.getValue(Stats.ENTITY_KILLED_BY, entityType);
		}
		return total;
	}

	/**
	 * Seven fixed families from the server, with zero families dropped; when all are zero the pie
	 * falls back to the blocks in the inventory.
	 */
	private List<PieSlice> blockPickupSlices(ComputerStatsPayload stats) {
		Map<String, Long> counts = new LinkedHashMap<>();
		putFamilyCount(counts, "Minerais", stats.familyMinerais());
		putFamilyCount(counts, "Bois", stats.familyBois());
		putFamilyCount(counts, "Roche", stats.familyRoche());
		putFamilyCount(counts, "Sols", stats.familySols());
		putFamilyCount(counts, "Vegetal", stats.familyVegetal());
		putFamilyCount(counts, "Construits", stats.familyConstruits());
		putFamilyCount(counts, "Autres", stats.familyAutres());
		if (counts.isEmpty()) {
			counts = inventoryBlockCounts();
		}
		return pieSlices(counts);
	}

	private void putFamilyCount(Map<String, Long> counts, String family, long value) {
		if (value > 0) {
			counts.put(family, value);
		}
	}

    /**
     * Groups picked-up block items by family from the id, passes the map through
     * ComputerLiveStats, and falls back to the inventory when the result is empty.
     */
    private List<PieSlice> blockPickupSlices(StatsCounter stats) {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem blockItem)) {
                continue;
            }
            long pickedUp = stats.getValue(Stats.ITEM_PICKED_UP, item);
            if (pickedUp <= 0L) {
                continue;
            }
            addBlockFamilyCount(counts, blockItem.getBlock(), pickedUp);
        }
        counts = ComputerLiveStats.pickedBlockFamilies(counts);
        if (counts.isEmpty()) {
            counts = inventoryBlockCounts();
        }
        return pieSlices(counts);
    }

    private Map<String, Long> inventoryBlockCounts() {
        Map<String, Long> counts = new LinkedHashMap<>();
        if (minecraft == null || minecraft.player == null) {
            return counts;
        }

        Inventory inventory = minecraft.player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) {
                continue;
            }
            addBlockFamilyCount(counts, blockItem.getBlock(), stack.getCount());
        }
        return counts;
    }

    /**
     * Families come from the registry id; an unregistered block is classed from an empty id and
     * lands in Autres.
     */
    private void addBlockFamilyCount(Map<String, Long> counts, Block block, long count) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        String family = blockFamily(id == null ? "" : id.toString());
        counts.merge(family, count, Long::sum);
    }

    /**
     * Largest first; the sort is stable, so equal values keep insertion order.
     */
    private List<PieSlice> pieSlices(Map<String, Long> counts) {
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .map(entry -> new PieSlice(entry.getKey(), entry.getValue(), familyColor(entry.getKey())))
                .toList();
    }

    /**
     * The first matching group wins, so order matters: "redstone_ore" is Minerais, "stone_bricks"
     * and "sandstone" are Roche before the brick and sand tests, and "grass_block" is Sols before
     * Vegetal's "grass".
     */
    private String blockFamily(String blockId) {
        String path = blockPath(blockId);
        if (path.contains("ore")
                || path.contains("raw_")
                || path.contains("coal")
                || path.contains("copper")
                || path.contains("iron")
                || path.contains("gold")
                || path.contains("diamond")
                || path.contains("emerald")
                || path.contains("lapis")
                || path.contains("redstone")
                || path.contains("quartz")
                || path.contains("ancient_debris")) {
            return "Minerais";
        }
        if (path.contains("log")
                || path.contains("wood")
                || path.contains("planks")
                || path.contains("stem")
                || path.contains("hyphae")
                || path.contains("bamboo")) {
            return "Bois";
        }
        if (path.contains("stone")
                || path.contains("deepslate")
                || path.contains("granite")
                || path.contains("andesite")
                || path.contains("diorite")
                || path.contains("tuff")
                || path.contains("basalt")
                || path.contains("blackstone")
                || path.contains("netherrack")) {
            return "Roche";
        }
        if (path.contains("dirt")
                || path.contains("grass_block")
                || path.contains("sand")
                || path.contains("gravel")
                || path.contains("clay")
                || path.contains("mud")
                || path.contains("soul")) {
            return "Sols";
        }
        if (path.contains("leaves")
                || path.contains("sapling")
                || path.contains("flower")
                || path.contains("moss")
                || path.contains("grass")
                || path.contains("vine")
                || path.contains("roots")
                || path.contains("crop")) {
            return "Vegetal";
        }
        if (path.contains("glass")
                || path.contains("wool")
                || path.contains("concrete")
                || path.contains("terracotta")
                || path.contains("brick")) {
            return "Construits";
        }
        return "Autres";
    }

    private int familyColor(String family) {
        return switch (family) {
            case "Minerais" -> 0xFF8AC9D4;
            case "Bois" -> 0xFFC8955B;
            case "Roche" -> 0xFF8A8F96;
            case "Sols" -> 0xFF9A6C43;
            case "Vegetal" -> 0xFF78C76F;
            case "Construits" -> 0xFFFFC76F;
            // Covers "Autres" and any label not listed above. Values are ARGB with an opaque
            // alpha.
            default -> MUTED;
        };
    }

    private int voxelColor(String blockId) {
        Identifier id = Identifier.tryParse(blockId == null ? "" : blockId);
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        // Without a known block or a loaded level, use the block family's colour instead.
        if (block == null || minecraft == null || minecraft.level == null) {
            return familyColor(blockFamily(blockId == null ? "" : blockId));
        }

        MapColor mapColor = block.defaultBlockState().getMapColor(minecraft.level, BlockPos.ZERO);
        // & binds before |, so the map colour's alpha is replaced by an opaque one.
        return 0xFF000000 | mapColor.calculateARGBColor(MapColor.Brightness.NORMAL) & 0x00FFFFFF;
    }

    /**
     * Drops the namespace before the first colon and lowercases the rest.
     */
    private String blockPath(String blockId) {
        int split = blockId.indexOf(':');
        String path = split >= 0 ? blockId.substring(split + 1) : blockId;
        return path.toLowerCase(Locale.ROOT);
    }

    /**
     * 20 ticks per second and seconds are dropped: 90000 ticks is 4500 s, shown as "1h 15m".
     */
    private String ticksToClock(long ticks) {
        long totalSeconds = ticks / 20L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    /**
     * Whole metres, switching to kilometres with one decimal from 1000 m: 123456 cm gives "1.2km".
     */
    private String meters(long centimeters) {
        long meters = centimeters / 100L;
        return meters >= 1000L ? String.format(Locale.ROOT, "%.1fkm", meters / 1000.0) : meters + "m";
    }

    /**
     * 1500 gives "1.5k", 25000 gives "25k", 2500000 gives "2.5M"; negative values print in full.
     */
    private String compact(long value) {
        if (value >= 1000000L) {
            return String.format(Locale.ROOT, "%.1fM", value / 1000000.0);
        }
        if (value >= 10000L) {
            return value / 1000L + "k";
        }
        if (value >= 1000L) {
            return String.format(Locale.ROOT, "%.1fk", value / 1000.0);
        }
        return Long.toString(value);
    }

    /**
     * Rounded per slice, so legend percentages may not add up to 100.
     */
    private String percent(long value, long total) {
        if (total <= 0L) {
            return "0%";
        }
        return Math.round(value * 100.0 / total) + "%";
    }

    private Wallpaper currentWallpaper() {
        Wallpaper[] values = Wallpaper.values();
        // floorMod keeps any stored index within the enum.
        return values[Math.floorMod(rememberedWallpaper, values.length)];
    }

    private Theme currentTheme() {
        return currentWallpaper().theme();
    }

    /**
     * Left and top edges are inside, right and bottom edges are not.
     */
    private boolean inside(double mouseX, double mouseY, Rect rect) {
        return mouseX >= rect.x() && mouseX < rect.right() && mouseY >= rect.y() && mouseY < rect.bottom();
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Per-channel shift clipped to 0..255; alpha is dropped and callers add it back.
     */
    private int lighten(int rgb, int amount) {
        int r = Math.min(255, ((rgb >> 16) & 0xFF) + amount);
        int g = Math.min(255, ((rgb >> 8) & 0xFF) + amount);
        int b = Math.min(255, (rgb & 0xFF) + amount);
        return (r << 16) | (g << 8) | b;
    }

    private int darken(int rgb, int amount) {
        int r = Math.max(0, ((rgb >> 16) & 0xFF) - amount);
        int g = Math.max(0, ((rgb >> 8) & 0xFF) - amount);
        int b = Math.max(0, (rgb & 0xFF) - amount);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Alpha is clamped to 0..255, so 102 becomes 0x66 in the top byte.
     */
    private int withAlpha(int argb, int alpha) {
        return (clamp(alpha, 0, 255) << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Returns the text if it fits; otherwise removes one char at a time until the rest plus "..."
     * fits. If nothing fits, only "..." remains.
     */
    private String trim(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (maxWidth <= 0) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }

        String suffix = "...";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return text.substring(0, Math.max(0, end)) + suffix;
    }

    /**
     * Returns the height drawn, 11 px per line, so callers can stack blocks.
     */
    private int drawWrappedText(GuiGraphicsExtractor graphics, String text, int x, int y, int maxWidth, int maxLines, int color) {
        List<String> lines = wrap(text, maxWidth);
        int drawn = 0;
        for (String line : lines) {
            if (drawn >= maxLines) {
                break;
            }
            graphics.text(font, trim(line, maxWidth), x, y + drawn * 11, color, false);
            drawn++;
        }
        return Math.max(0, drawn * 11);
    }

    private int drawCenteredWrappedText(GuiGraphicsExtractor graphics, String text, int x, int y, int maxWidth, int maxLines, int color) {
        List<String> lines = wrap(text, maxWidth);
        int drawn = 0;
        for (String line : lines) {
            if (drawn >= maxLines) {
                break;
            }
            String fitted = trim(line, maxWidth);
            graphics.centeredText(font, fitted, x + maxWidth / 2, y + drawn * 11, color);
            drawn++;
        }
        return Math.max(0, drawn * 11);
    }

    /**
     * Splits on newlines keeping empty lines, then packs words greedily; runs of whitespace
     * collapse to one space and words wider than the limit are broken across lines.
     */
    private List<String> wrap(String text, int maxWidth) {
        if (maxWidth <= 0) {
            return List.of("");
        }

        List<String> lines = new ArrayList<>();
        for (String rawLine : text.split("\\n", -1)) {
            if (rawLine.isBlank()) {
                lines.add("");
                continue;
            }

            String current = "";
            for (String word : rawLine.split("\\s+")) {
                String candidate = current.isBlank() ? word : current + " " + word;
                if (font.width(candidate) <= maxWidth) {
                    current = candidate;
                    continue;
                }

                if (!current.isBlank()) {
                    lines.add(current);
                }
                if (font.width(word) <= maxWidth) {
                    current = word;
                } else {
                    current = addWrappedWord(lines, word, maxWidth);
                }
            }
            if (!current.isBlank()) {
                lines.add(current);
            }
        }
        return lines;
    }

    /**
     * Emits prefixes that fit as full lines and returns the remainder to start the next line.
     */
    private String addWrappedWord(List<String> lines, String word, int maxWidth) {
        String remaining = word;
        while (font.width(remaining) > maxWidth && remaining.length() > 1) {
            String fitted = fitLongWord(remaining, maxWidth);
            lines.add(fitted);
            remaining = remaining.substring(fitted.length());
        }
        return remaining;
    }

    /**
     * Always keeps at least one char, so the caller's loop makes progress even when one char is
     * wider than the limit.
     */
    private String fitLongWord(String word, int maxWidth) {
        int end = word.length();
        while (end > 1 && font.width(word.substring(0, end)) > maxWidth) {
            end--;
        }
        return word.substring(0, Math.max(1, end));
    }

    /**
     * Each program's window title, icon texture and size, and default window size; openProgram
     * shrinks the default to the screen.
     */
    private enum Program {
        MAP("Minexplorer", ComputerMod.id("textures/gui/os/icon_minexplorer.png"), 12, 12, 410, 300),
        FILES("Poularoid", ComputerMod.id("textures/gui/os/icon_poularoid.png"), 15, 15, 420, 300),
        STATS("Statacraft", ComputerMod.id("textures/gui/os/icon_statacraft.png"), 15, 15, 470, 330),
        BLOCOTECH("Blocotech", ComputerMod.id("textures/gui/os/icon_blocotech.png"), 16, 16, 520, 340),
        VOXELIER("Voxelier", ComputerMod.id("textures/gui/os/icon_voxelier.png"), 16, 16, 640, 420),
        NOTES("Bloc-Notes", ComputerMod.id("textures/gui/os/icon_notes.png"), 14, 14, 360, 260),
        TERMINAL("terminal", ComputerMod.id("textures/gui/os/icon_terminal.png"), 16, 16, 390, 250),
        SETTINGS("Settings", ComputerMod.id("textures/gui/os/icon_computer.png"), 15, 15, 350, 240);

        private final String title;
        private final Identifier texture;
        private final int textureWidth;
        private final int textureHeight;
        private final int defaultWidth;
        private final int defaultHeight;

        Program(String title, Identifier texture, int textureWidth, int textureHeight, int defaultWidth, int defaultHeight) {
            this.title = title;
            this.texture = texture;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.defaultWidth = defaultWidth;
            this.defaultHeight = defaultHeight;
        }

        /**
         * Order of the desktop icons, column by column.
         */
        private static final Program[] DESKTOP_PROGRAMS = {
                MAP, FILES, STATS, BLOCOTECH, VOXELIER, NOTES, TERMINAL, SETTINGS
        };

    }

    /**
     * Each wallpaper's label, base colour, optional texture and theme; the declaration order
     * defines the index stored in rememberedWallpaper.
     */
    private enum Wallpaper {
        SANCTUARY("Sanctuary", 0xFF172033, new Theme(0xEE1B2230, 0xAA111722, 0xFF223452, 0xFF2E496F, 0xFF64758F, 0x6659677A, 0xFF7DA9FF, 0xEE111722, 0xAA222B3A, 0xFF2E476C, 0x88476586)),
        MEADOW("Meadow", 0xFF1B3327, new Theme(0xEE1D2B25, 0xAA121D18, 0xFF264834, 0xFF356646, 0xFF6A8D72, 0x665B765F, 0xFF9BD28B, 0xEE101A15, 0xAA223329, 0xFF355A42, 0x884D7C61)),
        REDSTONE("Redstone", 0xFF2B171B, new Theme(0xEE2E1E25, 0xAA1B1014, 0xFF552735, 0xFF793343, 0xFF9A5C62, 0x666E464C, 0xFFFF7777, 0xEE1B1014, 0xAA3A1E26, 0xFF65303D, 0x887B3945)),
        VOID("Void", 0xFF090B13, new Theme(0xEE161823, 0xAA0A0C12, 0xFF22253A, 0xFF303656, 0xFF626E9E, 0x66454B6F, 0xFFA9B8FF, 0xEE080A12, 0xAA171A28, 0xFF282E4A, 0x88556086)),
        DONF("Donf", 0xFF242621, ComputerMod.id("textures/gui/wallpapers/donf1.png"), DONF_WALLPAPER_WIDTH, DONF_WALLPAPER_HEIGHT, new Theme(0xEE252821, 0xAA151713, 0xFF3D4035, 0xFF4A5148, 0xFF8A8D79, 0x66737566, 0xFF8AC9D4, 0xEE151711, 0xAA303329, 0xFF465146, 0x88606B5E)),
        SKYBLOCK("Skyblock", 0xFF08111A, ComputerMod.id("textures/gui/wallpapers/layer.png"), SKYBLOCK_WALLPAPER_WIDTH, SKYBLOCK_WALLPAPER_HEIGHT, new Theme(0xEE102033, 0xAA07111D, 0xFF19324D, 0xFF25557A, 0xFF6B8AA0, 0x66536E7C, 0xFF9BE382, 0xEE06101A, 0xAA10263A, 0xFF255170, 0x884C855B));

        private final String label;
        private final int base;
        private final Identifier texture;
        private final int textureWidth;
        private final int textureHeight;
        private final Theme theme;

        /**
         * Pattern wallpapers have no texture; drawWallpaper tests the null texture to pick the
         * drawn pattern.
         */
        Wallpaper(String label, int base, Theme theme) {
            this(label, base, null, 0, 0, theme);
        }

        Wallpaper(String label, int base, Identifier texture, int textureWidth, int textureHeight, Theme theme) {
            this.label = label;
            this.base = base;
            this.texture = texture;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.theme = theme;
        }

        private Theme theme() {
            return theme;
        }

    }
}
