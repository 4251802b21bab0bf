package fr.zalvilio.computer.client.gui;

import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.client.ComputerLiveStats;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

public final class ComputerDesktopScreen extends Screen {
    private static int rememberedWallpaper = 0;

    private List<PieSlice> blockPickupSlices(StatsCounter stats) {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem blockItem)) {
                continue;
            }
            // Only block items with at least one pickup are counted. Families merge, so every log
            // adds to "Bois".
            long pickedUp = stats.getValue(Stats.ITEM_PICKED_UP, item);
            if (pickedUp <= 0L) {
                continue;
            }
            addBlockFamilyCount(counts, blockItem.getBlock(), pickedUp);
        }
        counts = ComputerLiveStats.pickedBlockFamilies(counts);
        // With no positive pickup counts left, the pie falls back to the block items currently in
        // the inventory.
        if (counts.isEmpty()) {
            counts = inventoryBlockCounts();
        }
        return pieSlices(counts);
    }

    private Map<String, Long> inventoryBlockCounts() {
        Map<String, Long> counts = new LinkedHashMap<>();
        // Returns an empty map when there is no client or player yet.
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

    private void addBlockFamilyCount(Map<String, Long> counts, Block block, long count) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        // A block with no registry key gets an empty id and falls into "Autres".
        String family = blockFamily(id == null ? "" : id.toString());
        counts.merge(family, count, Long::sum);
    }

    private List<PieSlice> pieSlices(Map<String, Long> counts) {
        // Largest family first. The sort is stable, so ties keep the map's insertion order.
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .map(entry -> new PieSlice(entry.getKey(), entry.getValue(), familyColor(entry.getKey())))
                .toList();
    }

    private String blockFamily(String blockId) {
        String path = blockPath(blockId);
        // Tests run in order and the first match wins, so "redstone" lands here before the "stone"
        // test below can claim it, and any path containing "ore" anywhere is counted as a mineral.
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
        // This group comes before the built-blocks group, so stone bricks count as rock.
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
        // This group comes before the plant group, so "grass_block" is counted as soil even though
        // the plant group also matches "grass".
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
            case "Minerais" -> -7681580;
            case "Bois" -> -3631781;
            case "Roche" -> -7696490;
            case "Sols" -> -6656957;
            case "Vegetal" -> -8861841;
            case "Construits" -> -14481;
            // Covers "Autres" and any label not listed above. Values are ARGB with an opaque
            // alpha, hence negative.
            default -> -4800306;
        };
    }

    private int voxelColor(String blockId) {
        Identifier id = Identifier.tryParse(blockId == null ? "" : blockId);
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        // Without a known block or a loaded level, use the block family's colour instead.
        if (block == null || minecraft == null || minecraft.level == null) {
            return familyColor(blockFamily(blockId == null ? "" : blockId));
        }

        // The map colour comes from the block's default state at the origin, so the result ignores
        // any real position.
        MapColor mapColor = block.defaultBlockState().getMapColor(minecraft.level, BlockPos.ZERO);
        // & binds tighter than |, so this keeps only the RGB bits of the map colour and then
        // forces full opacity.
        return 0xFF000000 | mapColor.calculateARGBColor(MapColor.Brightness.NORMAL) & 0x00FFFFFF;
    }

    private String blockPath(String blockId) {
        int split = blockId.indexOf(':');
        String path = split >= 0 ? blockId.substring(split + 1) : blockId;
        // The namespace before ':' is dropped, and an id without ':' is used whole. Locale.ROOT
        // keeps lowercasing independent of the user's locale.
        return path.toLowerCase(Locale.ROOT);
    }

    private String ticksToClock(long ticks) {
        // 20 ticks per second, and leftover seconds are dropped. For example, 90000 ticks is 4500
        // s, shown as "1h 15m". Anything under a minute shows "0m".
        long totalSeconds = ticks / 20L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    private String meters(long centimeters) {
        // Centimetres are truncated to whole metres before formatting. For example, 123456 cm is
        // 1234 m, shown as "1.2km".
        long meters = centimeters / 100L;
        return meters >= 1000L ? String.format(Locale.ROOT, "%.1fkm", meters / 1000.0) : meters + "m";
    }

    private String compact(long value) {
        // From 1000 to 9999 the value gets one decimal (1500 gives "1.5k"), from 10000 it is
        // truncated to whole thousands (999999 gives "999k"), and from a million it gets one
        // decimal in M. Negative values print unchanged.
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

    private String percent(long value, long total) {
        // A zero or negative total gives "0%" instead of dividing by zero. Otherwise the result is
        // rounded, so 1 of 3 gives "33%".
        if (total <= 0L) {
            return "0%";
        }
        return Math.round(value * 100.0 / total) + "%";
    }

    private Wallpaper currentWallpaper() {
        Wallpaper[] values = Wallpaper.values();
        // floorMod keeps the index in range even when the remembered value is negative or past the
        // last wallpaper. The field is static, so the choice outlives this screen instance.
        return values[Math.floorMod(rememberedWallpaper, values.length)];
    }

    private Theme currentTheme() {
        return currentWallpaper().theme();
    }

    private boolean inside(double mouseX, double mouseY, Rect rect) {
        // Right and bottom edges are exclusive, so rectangles that share an edge never both claim
        // a point.
        return mouseX >= rect.x() && mouseX < rect.right() && mouseY >= rect.y() && mouseY < rect.bottom();
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private int lighten(int rgb, int amount) {
        // Each channel saturates at 255. The alpha byte is dropped, so the result is plain RGB
        // with zero alpha.
        int r = Math.min(255, ((rgb >> 16) & 0xFF) + amount);
        int g = Math.min(255, ((rgb >> 8) & 0xFF) + amount);
        int b = Math.min(255, (rgb & 0xFF) + amount);
        return (r << 16) | (g << 8) | b;
    }

    private int darken(int rgb, int amount) {
        // Each channel saturates at 0. As with lighten, the alpha byte is dropped.
        int r = Math.max(0, ((rgb >> 16) & 0xFF) - amount);
        int g = Math.max(0, ((rgb >> 8) & 0xFF) - amount);
        int b = Math.max(0, (rgb & 0xFF) - amount);
        return (r << 16) | (g << 8) | b;
    }

    private int withAlpha(int argb, int alpha) {
        // Alpha is clamped to 0..255 and replaces the top byte. The RGB bits are kept.
        return (clamp(alpha, 0, 255) << 24) | (argb & 0x00FFFFFF);
    }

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
        // Drops one character at a time until text plus "..." fits. If nothing fits, the result is
        // "..." alone, even when that is wider than maxWidth.
        while (end > 0 && font.width(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return text.substring(0, Math.max(0, end)) + suffix;
    }

    private int drawWrappedText(GuiGraphicsExtractor graphics, String text, int x, int y, int maxWidth, int maxLines, int color) {
        List<String> lines = wrap(text, maxWidth);
        int drawn = 0;
        for (String line : lines) {
            if (drawn >= maxLines) {
                break;
            }
            // Lines are trimmed again here because a single-character chunk from wrap can still be
            // wider than maxWidth. Each line advances by 11 pixels.
            graphics.text(font, trim(line, maxWidth), x, y + drawn * 11, color, false);
            drawn++;
        }
        // Returns the height used, 11 pixels per drawn line, so three lines give 33.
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

    private List<String> wrap(String text, int maxWidth) {
        // A non-positive width yields one empty line rather than an empty list.
        if (maxWidth <= 0) {
            return List.of("");
        }

        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so trailing newlines and blank paragraphs
        // still produce empty lines.
        for (String rawLine : text.split("\\n", -1)) {
            if (rawLine.isBlank()) {
                lines.add("");
                continue;
            }

            String current = "";
            // Leading whitespace yields an empty first word, which the isBlank checks absorb
            // without emitting a line.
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
                    // A word wider than the whole line is cut into chunks. Its last chunk stays
                    // open, so the next word can follow it on the same line.
                    current = addWrappedWord(lines, word, maxWidth);
                }
            }
            if (!current.isBlank()) {
                lines.add(current);
            }
        }
        return lines;
    }

    private String addWrappedWord(List<String> lines, String word, int maxWidth) {
        String remaining = word;
        // Stops at one character so a single glyph wider than maxWidth cannot loop forever.
        while (font.width(remaining) > maxWidth && remaining.length() > 1) {
            String fitted = fitLongWord(remaining, maxWidth);
            lines.add(fitted);
            remaining = remaining.substring(fitted.length());
        }
        return remaining;
    }

    private String fitLongWord(String word, int maxWidth) {
        int end = word.length();
        // Always keeps at least one character, so every call consumes input and the caller makes
        // progress.
        while (end > 1 && font.width(word.substring(0, end)) > maxWidth) {
            end--;
        }
        return word.substring(0, Math.max(1, end));
    }

    private record Rect(int x, int y, int w, int h) {
        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }

    }

    private record ObservedChunk(int color, long scannedAtMs) {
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
            // available=false marks this as a placeholder. maxHealth is 1 rather than 0, so a
            // health ratio stays defined.
            return new StatSnapshot(false, "", "", 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                    0L, 0L, 0L, 0L, 0L, 0, 1, 0, 0, List.of());
        }
    }

    private record StatSample(
            long playTimeTicks,
            long distanceCm,
            long minedBlocks,
            long craftedItems,
            long pickedBlocks,
            long mobKills
    ) {}

    private record PieSlice(String label, long value, int color) {
    }

    private record BlocotechBlockEntry(
    String id,
    String name,
    Item item,
    fr.zalvilio.computer.client.gui.BlocotechDescriptions.Entry descriptionEntry,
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
         * Counts only ways of holding the item. Mined and used are left out, unlike
         * discoveryScore.
         */
        long obtained() {
            return picked + crafted + inventory;
        }

        long discoveryScore() {
            return mined + picked + crafted + used + inventory;
        }

        String shortFamily() {
            // An empty or missing family shows as "Bloc".
            return family == null || family.isBlank() ? "Bloc" : family;
        }

        String description() {
            return descriptionEntry == null ? "" : descriptionEntry.description();
        }

    }

    private record BlocotechInfoLine(String text, int color, boolean heading) {
        private static BlocotechInfoLine normal(String text) {
            return new BlocotechInfoLine(text, -4800306, false);
        }

        private static BlocotechInfoLine muted(String text) {
            return new BlocotechInfoLine(text, -6313801, false);
        }

        private static BlocotechInfoLine accent(String text) {
            return new BlocotechInfoLine(text, -1511947, false);
        }

        private static BlocotechInfoLine heading(String text) {
            // Same colour as accent. Only the heading flag differs.
            return new BlocotechInfoLine(text, -1511947, true);
        }

        private static BlocotechInfoLine blank() {
            return new BlocotechInfoLine("", -4800306, false);
        }

    }

    private record VoxelGridHit(int x, int z) {
    }

    private record VoxelScreenPoint(int x, int y, double depth) {
    }

    private record VoxelProjectedPoint(float x, float y, double depth) {
    }

    private record VoxelCellTarget(int x, int z) {
    }

    private record VoxelFaceHit(int x, int y, int z, VoxelFace face, double depth) {
    }

    private record VoxelPaintTarget(int sourceX, int sourceY, int sourceZ, int editX, int editY, int editZ, VoxelFaceHit hit) {
        private static VoxelPaintTarget source(VoxelFaceHit hit) {
            return new VoxelPaintTarget(hit.x(), hit.y(), hit.z(), hit.x(), hit.y(), hit.z(), hit);
        }

        /**
         * The edit position is the neighbour across the hit face, while the source stays the hit
         * voxel.
         */
        private static VoxelPaintTarget adjacent(VoxelFaceHit hit) {
            return new VoxelPaintTarget(
                    hit.x(),
                    hit.y(),
                    hit.z(),
                    hit.x() + hit.face().dx(),
                    hit.y() + hit.face().dy(),
                    hit.z() + hit.face().dz(),
                    hit
            );
        }

        /**
         * A layer target has no face hit, so hit is null.
         */
        private static VoxelPaintTarget layer(int x, int y, int z) {
            return new VoxelPaintTarget(x, y, z, x, y, z, null);
        }

    }

    private record VoxelRenderedFace(
            VoxelProjectedPoint a,
            VoxelProjectedPoint b,
            VoxelProjectedPoint c,
            VoxelProjectedPoint d,
            double depth,
            int fallbackColor,
            int textureColor,
            TextureAtlasSprite sprite,
            CachedVoxel voxel,
            VoxelFace face
    ) {
    }

    private record CachedVoxel(int x, int y, int z, String blockId) {
    }

    private enum VoxelFace {
        /**
         * dx, dy and dz form the face's unit normal. The shade is a brightness offset, highest for
         * TOP and lowest for BOTTOM.
         */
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

    @FunctionalInterface
    private interface StatValue {
        long get(StatSample sample);

    }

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
            // The restore bounds start equal to the initial bounds, so restoring a window that was
            // never maximized returns it to where it opened.
            this.restoreX = x;
            this.restoreY = y;
            this.restoreW = w;
            this.restoreH = h;
        }

        private Rect rect() {
            return new Rect(x, y, w, h);
        }
    }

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
         * Listed explicitly, so reordering the constants does not change this array.
         */
        private static final Program[] DESKTOP_PROGRAMS = {
                MAP, FILES, STATS, BLOCOTECH, VOXELIER, NOTES, TERMINAL, SETTINGS
        };

    }

    private enum Wallpaper {
        SANCTUARY("Sanctuary", -15261645, new Theme(-300211664, -1441720542, -14535598, -13743761, -10193521, 1717135226, -8541697, -300869854, -1440601286, -13744276, -2008586874)),
        MEADOW("Meadow", -14994649, new Theme(-300078299, -1441653480, -14268364, -13277626, -9794190, 1717270111, -6565237, -300934635, -1440599255, -13280702, -2008187807)),
        REDSTONE("Redstone", -13953253, new Theme(-298967515, -1441066988, -11196619, -8834237, -6661022, 1718502988, -34953, -300216300, -1439031770, -10145731, -2005190331)),
        VOID("Void", -16184557, new Theme(-300541917, -1442182126, -14539462, -13617578, -10326370, 1715817327, -5654273, -301463022, -1441326552, -14143926, -2007670650)),
        DONF("Donf", -14408159, ComputerMod.id("textures/gui/wallpapers/donf1.png"), 960, 600, new Theme(-299554783, -1441458413, -12763083, -11906744, -7697031, 1718842726, -7681580, -300607727, -1439681751, -12168890, -2006946978)),
        SKYBLOCK("Skyblock", -16248550, ComputerMod.id("textures/gui/wallpapers/layer.png"), 960, 600, new Theme(-300933069, -1442377443, -15125939, -14330502, -9729376, 1716743804, -6560894, -301592550, -1441782214, -14331536, -2008251045));

        private final String label;
        private final int base;
        private final Identifier texture;
        private final int textureWidth;
        private final int textureHeight;
        private final Theme theme;

        Wallpaper(String label, int base, Theme theme) {
            // Wallpapers built this way have no texture: a null identifier and a 0×0 size.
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
}
