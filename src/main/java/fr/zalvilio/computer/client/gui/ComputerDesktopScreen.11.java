package fr.zalvilio.computer.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import fr.zalvilio.computer.ComputerMod;
import fr.zalvilio.computer.network.ComputerStatsPayload;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

	public final class ComputerDesktopScreen extends Screen {
	private static final Identifier MAP_TEXTURE_ID = ComputerMod.id("minexplorer/map");
	/**
	 * Shared by every screen instance and kept after the screen closes. Keys are the dimension id,
	 * then the packed chunk position.
	 */
	private static final Map<String, Map<Long, ObservedChunk>> OBSERVED_CHUNKS = new HashMap<>();
	private static long observedChunkVersion;

	private double mapPixelsPerChunk = 17.0;
	private double mapTargetPixelsPerChunk = 17.0;
	private double mapPanX;
	private double mapPanZ;
	private long lastMapRefreshMs;
	private int lastMapRefreshChunkX = Integer.MIN_VALUE;
	private int lastMapRefreshChunkZ = Integer.MIN_VALUE;
	private String lastMapRefreshDimension = "";
	private DynamicTexture mapTexture;
	private int mapTextureSize;
	private int mapTextureOriginChunkX;
	private int mapTextureOriginChunkZ;
	private String mapTextureDimension = "";
	private long mapTextureObservedVersion = -1L;

	private record Rect(int x, int y, int w, int h) {
		int right() { return x + w; }
		int bottom() { return y + h; }


	}

	private record ObservedChunk(int color, long scannedAtMs) {
	}

	private record PieSlice(String label, long value, int color) {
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
			// The restore geometry starts as the opening geometry.
			restoreX = x;
			restoreY = y;
			restoreW = w;
			restoreH = h;
		}

		private Rect rect() {
			return new Rect(x, y, w, h);
		}


	}

	private void zoomMapAt(DesktopWindow window, double mouseX, double mouseY, double factor) {
		Rect map = mapArea(window);
		int playerChunkX = minecraft != null && minecraft.player != null ? minecraft.player.getBlockX() >> 4 : 0;
		int playerChunkZ = minecraft != null && minecraft.player != null ? minecraft.player.getBlockZ() >> 4 : 0;
		double beforeChunkX = screenToChunkX(map, mouseX, playerChunkX, mapPanX, mapPixelsPerChunk);
		double beforeChunkZ = screenToChunkZ(map, mouseY, playerChunkZ, mapPanZ, mapPixelsPerChunk);
		// Zooms toward the cursor: the chunk under the mouse stays put on screen. Pan is solved
		// against the target scale, not the animated one, so the point is fixed once the animation
		// settles. Example: at 17 px/chunk with the cursor 34 px right of centre, doubling to 32
		// px (clamped) puts that chunk 34/32 ≈ 1.06 chunks from centre.
		mapTargetPixelsPerChunk = clamp(mapTargetPixelsPerChunk * factor, 1.0, 32.0);
		mapPanX = beforeChunkX - playerChunkX - (mouseX - mapCenterX(map)) / mapTargetPixelsPerChunk;
		mapPanZ = beforeChunkZ - playerChunkZ - (mouseY - mapCenterY(map)) / mapTargetPixelsPerChunk;
	}

	private void animateMapZoom() {
		double delta = mapTargetPixelsPerChunk - mapPixelsPerChunk;
		if (Math.abs(delta) < 0.015) {
			mapPixelsPerChunk = mapTargetPixelsPerChunk;
			return;
		}
		// Eases toward the target by 32% of the remaining gap each call. Below 0.015 it snaps to
		// the target, so the loop ends on an exact value.
		mapPixelsPerChunk += delta * 0.32;
	}

	private String mapZoomLabel() {
		// Values within 0.05 of a whole number show as integers, otherwise with one decimal.
		if (Math.abs(mapPixelsPerChunk - Math.rint(mapPixelsPerChunk)) < 0.05) {
			return ((int) Math.rint(mapPixelsPerChunk)) + "px/chunk";
		}
		return String.format(Locale.ROOT, "%.1fpx/chunk", mapPixelsPerChunk);
	}

	private boolean drawMapTexture(GuiGraphicsExtractor graphics, Rect map, String dimension, int playerChunkX, int playerChunkZ) {
		int textureSize = desiredMapTextureSize(map);
		if (!ensureMapTexture(textureSize)) {
			return false;
		}

		// One texture pixel stands for one chunk. Scales below 1 are drawn at 1, the same floor
		// that screenToChunkX/Z use.
		double scale = Math.max(1.0, mapPixelsPerChunk);
		double centerChunkX = playerChunkX + mapPanX;
		double centerChunkZ = playerChunkZ + mapPanZ;
		double visibleChunkWidth = Math.max(1.0, (map.w() - 2) / scale);
		double visibleChunkHeight = Math.max(1.0, (map.h() - 2) / scale);
		// Adds 2 chunks of slack on each side (4 in total) so partly visible edge chunks are
		// drawn.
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

	private int desiredMapTextureSize(Rect map) {
		// At the 1 px/chunk floor, visible chunks equal map pixels. Example: a 600×400 map gives
		// 598+128 = 726, which lies inside 256..1024.
		int visibleAtMinZoom = Math.max(map.w(), map.h()) - 2;
		return clamp(visibleAtMinZoom + 128, 256, 1024);
	}

	private boolean ensureMapTexture(int textureSize) {
		if (minecraft == null) {
			return false;
		}
		if (mapTexture != null && mapTextureSize == textureSize) {
			return true;
		}
		releaseMapTexture();
		NativeImage image = new NativeImage(textureSize, textureSize, false);
		image.fillRect(0, 0, textureSize, textureSize, 0xFF000000);
		mapTexture = new DynamicTexture(() -> "Minexplorer chunk map", image);
		minecraft.getTextureManager().register(MAP_TEXTURE_ID, mapTexture);
		mapTextureSize = textureSize;
		// A new texture starts black with no dimension set, so the next coverage check recentres
		// it and rebuilds it.
		mapTextureObservedVersion = -1L;
		mapTextureDimension = "";
		return true;
	}

	private void ensureMapTextureCoverage(String dimension, double centerChunkX, double centerChunkZ, int firstChunkX, int firstChunkZ, int sourceWidth, int sourceHeight) {
		boolean needsRecenter = !dimension.equals(mapTextureDimension);
		int sourceX = firstChunkX - mapTextureOriginChunkX;
		int sourceZ = firstChunkZ - mapTextureOriginChunkZ;
		// Keeps a 32-chunk margin inside each edge of the texture. When the view reaches that
		// margin, the origin is recentred on the view and the version is reset to -1.
		// observedChunkVersion only counts up from 0, so -1 forces a full rebuild.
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

	private void rebuildMapTexture() {
		// A blank dimension means coverage was never set, so there is no origin to draw from.
		if (mapTexture == null || mapTextureDimension.isBlank()) {
			return;
		}
		NativeImage image = mapTexture.getPixels();
		Map<Long, ObservedChunk> dimensionChunks = OBSERVED_CHUNKS.get(mapTextureDimension);
		for (int y = 0; y < mapTextureSize; y++) {
			for (int x = 0; x < mapTextureSize; x++) {
				int color = 0xFF000000;
				if (dimensionChunks != null) {
					// Pixel (x, y) is the chunk at origin + x, origin + y. Chunks never observed
					// stay black.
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
		// Below 4 px per chunk the lines would crowd together, so no grid is drawn.
		if (mapPixelsPerChunk < 4.0) {
			return;
		}
		int gridColor = 0x222F3D50;
		double centerChunkX = playerChunkX + mapPanX;
		double centerChunkZ = playerChunkZ + mapPanZ;
		// One extra chunk on each side makes the edge lines fall on or past the map border. Lines
		// outside the border are skipped below.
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
		// The player's chunk sits at the centre offset by minus the pan.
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

	private void updateObservedChunksAroundPlayer(ClientLevel level, int playerChunkX, int playerChunkZ, long now) {
		if (level == null) {
			return;
		}
		String dimension = dimensionKey(level);
		// Skips the refresh if the player is in the same chunk of the same dimension and less than
		// 1.8 s has passed. The initial MIN_VALUE and empty fields never match, so the first call
		// always scans.
		if (dimension.equals(lastMapRefreshDimension) && playerChunkX == lastMapRefreshChunkX && playerChunkZ == lastMapRefreshChunkZ && now - lastMapRefreshMs < 1800L) {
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
				// Each chunk is rescanned at most every 1.8 s. Unloaded chunks are skipped and
				// keep their last colour.
				if (observed != null && now - observed.scannedAtMs() < 1800L) {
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

	private void putObservedChunk(Map<Long, ObservedChunk> dimensionChunks, long key, int color, long now) {
		ObservedChunk previous = dimensionChunks.put(key, new ObservedChunk(color, now));
		if (previous == null || previous.color() != color) {
			// The version only rises for a new chunk or a colour change. A rescan that finds the
			// same colour does not trigger a texture rebuild.
			observedChunkVersion++;
		}
	}

	private int loadedRefreshRadius(ClientLevel level) {
		int loadedChunks = Math.max(1, level.getChunkSource().getLoadedChunksCount());
		// Estimates the loaded area as a square. Example: 441 loaded chunks gives a side of 21, so
		// the radius is 21/2+3 = 13, clamped to 8..32.
		int estimatedSide = (int) Math.ceil(Math.sqrt(loadedChunks));
		return clamp(estimatedSide / 2 + 3, 8, 32);
	}

	private LevelChunk loadedChunk(ClientLevel level, int chunkX, int chunkZ) {
		try {
			// Passing false only reads chunks that are already loaded and never asks for one to
			// load. Any runtime error counts as not loaded.
			return level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
		} catch (RuntimeException exception) {
			return null;
		}
	}

	private int sampleChunkColor(ClientLevel level, LevelChunk chunk) {
		if (chunk instanceof EmptyLevelChunk || chunk.isEmpty()) {
			return 0xFF000000;
		}
		Map<Integer, Integer> counts = new HashMap<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int samples = 0;
		ChunkPos chunkPos = chunk.getPos();
		// Samples a 4×4 grid at local 2, 6, 10, 14, which is 16 columns. The most common colour
		// wins. Ties go to whichever comes first in HashMap order, because the test is a strict
		// greater-than.
		for (int localX = 2; localX < 16; localX += 4) {
			for (int localZ = 2; localZ < 16; localZ += 4) {
				int blockX = chunkPos.getBlockX(localX);
				int blockZ = chunkPos.getBlockZ(localZ);
				// The heightmap gives the first y above the top block, hence the -1.
				int topY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ) - 1;
				int color = sampleColumnColor(level, chunk, pos, blockX, blockZ, topY);
				if (color != 0) {
					counts.merge(color, 1, Integer::sum);
					samples++;
				}
			}
		}
		if (samples == 0 || counts.isEmpty()) {
			return 0xFF000000;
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

	private int sampleColumnColor(ClientLevel level, LevelChunk chunk, BlockPos.MutableBlockPos pos, int blockX, int blockZ, int topY) {
		int minY = chunk.getMinY();
		// Looks at no more than 25 blocks down from the top and never below the chunk's minimum y.
		int bottomY = Math.max(minY, topY - 24);
		for (int y = topY; y >= bottomY; y--) {
			pos.set(blockX, y, blockZ);
			BlockState state = chunk.getBlockState(pos);
			// Air is skipped unless it holds a fluid.
			if (state.isAir() && state.getFluidState().isEmpty()) {
				continue;
			}
			MapColor mapColor = state.getMapColor(level, pos);
			if (mapColor != MapColor.NONE) {
				return mapColor.calculateARGBColor(MapColor.Brightness.NORMAL);
			}
		}
		// 0 means no colour was found. The caller drops it instead of counting it.
		return 0;
	}

	private String dimensionKey(ClientLevel level) {
		return level.dimension().identifier().toString();
	}

	private int observedChunkCount() {
		// With a level loaded, only the current dimension is counted; without one, all dimensions
		// are summed.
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

	private long pickedBlockItems(StatsCounter stats) {
		long total = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			// Only items that place blocks are counted.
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

	private long usedBlockItems(StatsCounter stats) {
		long total = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof BlockItem) {
				total += stats.getValue(Stats.ITEM_USED, item);
			}
		}
		return total;
	}

	private long killedByMobs(StatsCounter stats) {
		long total = 0;
		for (EntityType<?> entityType : BuiltInRegistries.ENTITY_TYPE) {
			total += stats.getValue(Stats.ENTITY_KILLED_BY, entityType);
		}
		return total;
	}

	private List<PieSlice> blockPickupSlices(ComputerStatsPayload stats) {
		// Insertion order is kept, so slices follow the listed family order. If every family is
		// zero, counts from the inventory are used instead.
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
		// Zero and negative counts are left out, so they never become empty slices.
		if (value > 0) {
			counts.put(family, value);
		}
	}

}
