package fr.zalvilio.computer.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.client.ComputerLiveStats;
import fr.zalvilio.computer.network.ComputerStatsPayload;
import fr.zalvilio.computer.network.ComputerStatsRequestPayload;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;

public final class ComputerDesktopScreen extends Screen {
    private static final Identifier STAT_PIE_TEXTURE_ID = ComputerMod.id("statacraft/pie");

    private final List<StatSample> statsViewSamples = new ArrayList<>();
    private StatSnapshot statsViewFallback = StatSnapshot.empty();
    private StatSnapshot statsViewServerSnapshot = StatSnapshot.empty();
    private long statsViewServerSnapshotMs = -1;
    private String statsViewSessionKey = "";
    private long statsViewRequestMs = -1;
    private DynamicTexture statPieTexture;
    private int statPieTextureSize;
    private String statPieTextureKey = "";

    /**
     * right() and bottom() are exclusive edges, as fill expects.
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
            // Marked unavailable, with max health 1 rather than 0.
            return new StatSnapshot(false, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, List.of());
        }
    }

    /**
     * The subset of a snapshot kept for the chart. Record equality drives the duplicate checks.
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

    private record PieSlice(String label, long value, int color) {
    }

    private void captureStatsView() {
        // Clears any server snapshot left from an earlier view before a new request is sent, so
        // old server values are never shown against the new history.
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
        // The local values are only added to the history when a player exists.
        if (statsViewFallback.available()) {
            StatSample fallbackSample = new StatSample(
                    statsViewFallback.playTimeTicks(),
                    statsViewFallback.distanceCm(),
                    statsViewFallback.minedBlocks(),
                    statsViewFallback.craftedItems(),
                    statsViewFallback.pickedBlocks(),
                    statsViewFallback.mobKills()
            );
            // Same rule as in chartSamples: the local values are only added when they differ from
            // the last history sample.
            if (statsViewSamples.isEmpty() || !statsViewSamples.getLast().equals(fallbackSample)) {
                statsViewSamples.add(fallbackSample);
            }
        }
        requestStatsSnapshot();
    }

    private void requestStatsSnapshot() {
        // Returns without sending when there is no player or connection, or when the server cannot
        // receive the request. The server snapshot then stays empty.
        if (minecraft == null
                || minecraft.player == null
                || minecraft.getConnection() == null
                || !ClientPlayNetworking.canSend(ComputerStatsRequestPayload.TYPE)) {
            return;
        }
        ClientPlayNetworking.send(new ComputerStatsRequestPayload());
    }

    /**
     * Takes the numbers from the server, but the name and dimension come from the client player,
     * which must not be null here.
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
        // Max health is kept at least 1, which matches the value used by empty().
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
        // Narrow panels under 250 px use a 2x2 grid whose second row is 22 px lower. Wider panels
        // use a single row of four cells.
        int columns = rect.w() < 250 ? 2 : 4;
        int cellWidth = Math.max(1, rect.w() / columns);
        drawMetric(graphics, rect.x(), rect.y(), cellWidth, "Temps", ticksToClock(snapshot.playTimeTicks()));
        drawMetric(graphics, rect.x() + cellWidth, rect.y(), cellWidth, "Distance", meters(snapshot.distanceCm()));
        drawMetric(graphics, rect.x() + cellWidth * (columns == 2 ? 0 : 2), rect.y() + (columns == 2 ? 22 : 0), cellWidth, "Mines", compact(snapshot.minedBlocks()));
        drawMetric(graphics, rect.x() + cellWidth * (columns == 2 ? 1 : 3), rect.y() + (columns == 2 ? 22 : 0), cellWidth, "Crafts", compact(snapshot.craftedItems()));
    }

    private void drawMetric(GuiGraphicsExtractor graphics, int x, int y, int width, String label, String value) {
        graphics.text(font, trim(label, width - 8), x + 6, y + 6, 0xFFB6C0CE, false);
        graphics.text(font, trim(value, width - 8), x + 6, y + 18, 0xFFE8EDF5, false);
    }

    private void drawProgressChart(GuiGraphicsExtractor graphics, Rect rect, StatSnapshot snapshot) {
        drawPanel(graphics, rect);
        graphics.text(font, "Progression", rect.x() + 7, rect.y() + 6, 0xFFE8EDF5, false);
        drawChartLegend(graphics, rect);
        // The plot keeps a minimum size of 20x24 even when the panel is smaller.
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
            graphics.centeredText(font, "En attente de donnees", plot.x() + plot.w() / 2, plot.y() + plot.h() / 2 - 4, 0xFFB6C0CE);
            return;
        }
        drawStatSeries(graphics, plot, samples, 0xFF7DA9FF, StatSample::distanceCm);
        drawStatSeries(graphics, plot, samples, 0xFF9BE382, StatSample::minedBlocks);
        drawStatSeries(graphics, plot, samples, 0xFFFFC76F, StatSample::craftedItems);
        String footer = "Vus " + compact(snapshot.pickedBlocks()) + "  Kills " + compact(snapshot.mobKills());
        graphics.text(font, trim(footer, rect.w() - 14), rect.x() + 7, rect.bottom() - 12, 0xFFB6C0CE, false);
    }

    private void drawChartLegend(GuiGraphicsExtractor graphics, Rect rect) {
        // The legend sits 128 px from the right edge but never starts closer than 74 px to the
        // left edge, so it stays clear of the title.
        int x = Math.max(rect.x() + 74, rect.right() - 128);
        drawLegendDot(graphics, x, rect.y() + 7, 0xFF7DA9FF, "dist");
        drawLegendDot(graphics, x + 42, rect.y() + 7, 0xFF9BE382, "mines");
        drawLegendDot(graphics, x + 88, rect.y() + 7, 0xFFFFC76F, "crafts");
    }

    private void drawLegendDot(GuiGraphicsExtractor graphics, int x, int y, int color, String label) {
        graphics.fill(x, y + 2, x + 5, y + 7, color);
        graphics.text(font, label, x + 7, y, 0xFFB6C0CE, false);
    }

    private List<StatSample> chartSamples(StatSnapshot snapshot) {
        StatSample live = new StatSample(
                snapshot.playTimeTicks(),
                snapshot.distanceCm(),
                snapshot.minedBlocks(),
                snapshot.craftedItems(),
                snapshot.pickedBlocks(),
                snapshot.mobKills()
        );
        // With fewer than two history samples, the chart draws a line from all zeros to the
        // current values so that there are always two points to connect.
        if (statsViewSamples.size() < 2) {
            return List.of(new StatSample(0, 0, 0, 0, 0, 0), live);
        }

        // Leaves out the live sample when it equals the last history entry, so the line does not
        // end on a duplicate point.
        boolean appendLive = !statsViewSamples.getLast().equals(live);
        return downsampleStatSamples(statsViewSamples, appendLive ? live : null);
    }

    private List<StatSample> downsampleStatSamples(List<StatSample> samples, StatSample appended) {
        int sourceSize = samples.size() + (appended == null ? 0 : 1);
        int targetSize = 120;
        if (sourceSize <= targetSize) {
            if (appended == null) {
                // Hands back the history list itself rather than a copy, so callers must only read
                // the result.
                return samples;
            }
            List<StatSample> copy = new ArrayList<>(samples);
            copy.add(appended);
            return copy;
        }

        // Pick evenly spaced samples, treating the appended one as the last element
        List<StatSample> reduced = new ArrayList<>(targetSize);
        for (int i = 0; i < targetSize; i++) {
            // Spreads the indexes evenly from 0 to sourceSize - 1, so the first and last samples
            // are always kept. Example: 241 sources and 120 targets give i * 240 / 119, so i = 119
            // maps to 240, which is the appended sample.
            int sourceIndex = (int) Math.round(i * (sourceSize - 1) / (double) (targetSize - 1));
            reduced.add(statSampleAt(samples, appended, sourceIndex));
        }
        return reduced;
    }

    private StatSample statSampleAt(List<StatSample> samples, StatSample appended, int index) {
        // An index equal to samples.size() can only come from the final pick, and that slot
        // belongs to the appended sample.
        if (index < samples.size()) {
            return samples.get(index);
        }
        return appended == null ? samples.getLast() : appended;
    }

    private void drawStatSeries(GuiGraphicsExtractor graphics, Rect plot, List<StatSample> samples, int color, StatValue value) {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (StatSample sample : samples) {
            long v = value.get(sample);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // The range is at least 1, so a flat series does not divide by zero. All of its points
        // then sit on the baseline at bottom - 2.
        long range = Math.max(1, max - min);
        for (int i = 1; i < samples.size(); i++) {
            int x1 = plot.x() + (i - 1) * Math.max(1, plot.w() - 1) / Math.max(1, samples.size() - 1);
            int x2 = plot.x() + i * Math.max(1, plot.w() - 1) / Math.max(1, samples.size() - 1);
            // Maps min to bottom - 2 and max to bottom - 2 - (h - 4). Example: with a plot height
            // of 60, the max value sits 56 px above the baseline, which leaves a 2 px margin at
            // the top.
            int y1 = plot.bottom() - 2 - (int) ((value.get(samples.get(i - 1)) - min) * Math.max(1, plot.h() - 4) / range);
            int y2 = plot.bottom() - 2 - (int) ((value.get(samples.get(i)) - min) * Math.max(1, plot.h() - 4) / range);
            drawLine(graphics, x1, y1, x2, y2, color);
        }
    }

    private void drawBlockPie(GuiGraphicsExtractor graphics, Rect rect, List<PieSlice> slices) {
        drawPanel(graphics, rect);
        graphics.text(font, "Blocs recuperes", rect.x() + 7, rect.y() + 6, 0xFFE8EDF5, false);
        long total = slices.stream().mapToLong(PieSlice::value).sum();
        if (total <= 0) {
            graphics.centeredText(font, "Aucun bloc", rect.x() + rect.w() / 2, rect.y() + rect.h() / 2 - 4, 0xFFB6C0CE);
            return;
        }
        // The radius is a third of the width or half of the height, kept between 14 and 42.
        // Example: a 120x70 rect gives min(40, 35) = 35.
        int radius = Math.max(14, Math.min(Math.min(rect.w() / 3, rect.h() / 2), 42));
        int cx = rect.x() + radius + 10;
        int cy = rect.y() + rect.h() / 2 + 6;
        if (ensureStatPieTexture(radius, slices, total)) {
            // An odd size of 2r + 1 puts the center on pixel (r, r).
            int size = radius * 2 + 1;
            graphics.blit(RenderPipelines.GUI_TEXTURED, STAT_PIE_TEXTURE_ID, cx - radius, cy - radius, 0.0F, 0.0F, size, size, size, size, size, size);
        }
        // The outline is 2r wide, one pixel less than the texture.
        graphics.outline(cx - radius, cy - radius, radius * 2, radius * 2, currentTheme().borderMuted());

        int legendX = cx + radius + 10;
        int legendY = rect.y() + 24;
        // Shows at most five legend rows and stops early when the next 10 px row would pass bottom
        // - 4.
        for (int i = 0; i < Math.min(5, slices.size()); i++) {
            PieSlice slice = slices.get(i);
            if (legendY + 10 > rect.bottom() - 4) {
                break;
            }
            graphics.fill(legendX, legendY + 2, legendX + 6, legendY + 8, slice.color());
            String line = slice.label() + " " + percent(slice.value(), total);
            graphics.text(font, trim(line, Math.max(20, rect.right() - legendX - 10)), legendX + 9, legendY, 0xFFB6C0CE, false);
            legendY += 12;
        }
    }

    private boolean ensureStatPieTexture(int radius, List<PieSlice> slices, long total) {
        if (minecraft == null) {
            return false;
        }

        String key = statPieKey(radius, slices);
        // The key starts with the radius and lists every slice's label, value and color, so the
        // texture is rebuilt only when the drawn pie would change.
        if (statPieTexture != null && statPieTextureSize == radius * 2 + 1 && key.equals(statPieTextureKey)) {
            return true;
        }

        // Frees the previous texture before a new one is registered under the same identifier.
        releaseStatPieTexture();
        int size = radius * 2 + 1;
        NativeImage image = new NativeImage(size, size, false);
        // Starts fully transparent so that the corners outside the circle stay clear.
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
        // The y axis points down in the image, so the angle starts at the right of the center and
        // grows clockwise on screen. The center pixel gives atan2(0, 0) = 0 and takes the first
        // slice's color.
        double angle = Math.atan2(dy, dx);
        if (angle < 0.0) {
            angle += Math.PI * 2.0;
        }

        long cursor = 0;
        // Scales the angle's share of a full turn onto the running slice totals, clamped to
        // 0..total-1 so an angle that rounds to a full turn still lands in the last slice.
        // Example: total 10 with slices 3, 4, 3, angle π gives target 5, and the cursor passes 3
        // and then 7, so the second slice is chosen.
        long target = Math.max(0, Math.min(total - 1, (long) (angle / (Math.PI * 2.0) * total)));
        for (PieSlice slice : slices) {
            cursor += slice.value();
            if (target < cursor) {
                return slice.color();
            }
        }
        return 0xFF6B7483;
    }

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
            // After register, disposal goes through the texture manager. The texture is closed
            // directly only when there is no client.
            if (minecraft != null) {
                minecraft.getTextureManager().release(STAT_PIE_TEXTURE_ID);
            } else {
                statPieTexture.close();
            }
        }
        // Clearing the cache fields forces the next ensureStatPieTexture call to rebuild the
        // texture.
        statPieTexture = null;
        statPieTextureSize = 0;
        statPieTextureKey = "";
    }

    private void drawVanillaStatsPanel(GuiGraphicsExtractor graphics, Rect rect, StatSnapshot snapshot) {
        drawPanel(graphics, rect);
        graphics.text(font, "Stats Minecraft", rect.x() + 7, rect.y() + 6, 0xFFE8EDF5, false);
        int y = rect.y() + 22;
        // One shared maximum, at least 1, so the bars can be compared with each other. Deaths and
        // jumps are not part of it and appear only as text.
        long max = Math.max(1, Math.max(
                snapshot.minedBlocks(),
                Math.max(
                        snapshot.placedBlocks(),
                        Math.max(snapshot.craftedItems(),
                                Math.max(snapshot.usedItems(),
                                        Math.max(snapshot.droppedItems(), snapshot.mobKills())))
                )
        ));
        y += drawStatBar(graphics, rect.x() + 7, y, rect.w() - 14, "Blocs mines", snapshot.minedBlocks(), max, compact(snapshot.minedBlocks()), 0xFF9BE382) + 3;
        // Each further bar is drawn only if its 12 px row still fits inside the panel.
        if (y + 12 <= rect.bottom()) {
            y += drawStatBar(graphics, rect.x() + 7, y, rect.w() - 14, "Blocs poses", snapshot.placedBlocks(), max, compact(snapshot.placedBlocks()), 0xFF9BE382) + 3;
        }
        if (y + 12 <= rect.bottom()) {
            y += drawStatBar(graphics, rect.x() + 7, y, rect.w() - 14, "Items crafts", snapshot.craftedItems(), max, compact(snapshot.craftedItems()), 0xFFFFC76F) + 3;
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
            graphics.text(font, trim(line, rect.w() - 14), rect.x() + 7, y + 2, 0xFFB6C0CE, false);
        }
    }

    private int drawStatBar(GuiGraphicsExtractor graphics, int x, int y, int width, String label, long value, long max, String display, int color) {
        // The label takes a third of the width, kept between 24 and 44. Example: width 150 gives
        // 44.
        int labelWidth = Math.min(44, Math.max(24, width / 3));
        graphics.text(font, trim(label, labelWidth), x, y, 0xFFB6C0CE, false);
        int barX = x + labelWidth;
        int barW = Math.max(12, width - labelWidth - 4);
        graphics.fill(barX, y + 1, barX + barW, y + 9, 0x55101620);
        // The ratio is clamped to 0..1, so a value above max or below zero stays inside the bar.
        int fill = (int) Math.round(clamp((double) value / Math.max(1, max), 0.0, 1.0) * barW);
        graphics.fill(barX, y + 1, barX + fill, y + 9, color);
        graphics.outline(barX, y + 1, barW, 8, currentTheme().borderMuted());
        graphics.text(font, trim(display, barW - 4), barX + 2, y, 0xFFE8EDF5, false);
        // Fixed row height; the caller adds 3 px of spacing after each bar.
        return 12;
    }

    private void drawPanel(GuiGraphicsExtractor graphics, Rect rect) {
        Theme theme = currentTheme();
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x66101620);
        graphics.outline(rect.x(), rect.y(), rect.w(), rect.h(), theme.borderMuted());
    }

    // Bresenham line, one pixel at a time
    private void drawLine(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        // Combined error term. Both steps can fire in the same pass, which produces a diagonal
        // move. Both endpoints are drawn.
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
        long get(StatSample sample);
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
