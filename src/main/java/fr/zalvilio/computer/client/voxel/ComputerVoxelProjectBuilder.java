/*
 * Turns a registered block or item into a ComputerVoxelProject on a 16-cell grid, where each cell
 * names a palette block picked by colour. build sends blocks through blockstate and model
 * resolution, which merges textures and elements along each model's parent chain, then turns each
 * model element into voxels in one of three modes. Items instead take one texture from their model
 * and sample it into a single 16x16 layer at z = 0. Each voxel's colour is sampled from the
 * resolved face texture; pixels with alpha under 24 are skipped, and the rest are matched by
 * squared RGB distance against the caller's palette, whose colours come from a fixed concrete
 * table or from block map colours. The cell map, the ordered palette set and the texture cache are
 * local to one build call, and inputs the code cannot use are rejected with
 * IllegalArgumentException.
 */
package fr.zalvilio.computer.client.voxel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import fr.zalvilio.computer.voxel.ComputerVoxelPlacement;
import fr.zalvilio.computer.voxel.ComputerVoxelProject;
import fr.zalvilio.computer.voxel.ComputerVoxelValidator;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

public final class ComputerVoxelProjectBuilder {
    /**
     * Cells per axis. It matches the 0..16 range of model element coordinates, so one model unit
     * maps to one cell.
     */
    private static final int GRID = 16;

    /**
     * FACE keeps one projected layer, HOLLOW keeps only the outer shell of each model element, and
     * FULL fills every cell of each element; id goes into the project id and label into the
     * project name.
     */
    public enum BuildMode {
        FACE("face", "Face"),
        HOLLOW("hollow", "Vide"),
        FULL("full", "Plein");

        private final String id;
        private final String label;

        BuildMode(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        /**
         * Cycles in declaration order, so FULL wraps round to FACE.
         */
        public BuildMode next() {
            BuildMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    private ComputerVoxelProjectBuilder() {
    }

    /**
     * Defaults to FACE mode and an empty palette id list.
     */
    public static ComputerVoxelProject build(String entryId, String displayName) {
        return build(entryId, displayName, BuildMode.FACE, List.of());
    }

    public static ComputerVoxelProject build(String entryId, String displayName, BuildMode mode) {
        return build(entryId, displayName, mode, List.of());
    }

    public static ComputerVoxelProject build(String entryId, String displayName, BuildMode mode, List<String> paletteBlockIds) {
        // tryParse gives null for a malformed id, which is reported here instead of failing later
        // in the registry lookups.
        Identifier id = Identifier.tryParse(entryId);
        if (id == null) {
            throw new IllegalArgumentException("Identifiant invalide: " + entryId);
        }

        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        ColorPalette colorPalette = ColorPalette.from(paletteBlockIds);

        // The block registry is checked first, so an id registered as both block and item takes
        // the block route. A null mode falls back to FACE only on this route.
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
        if (block.isPresent()) {
            return blockProject(resources, id, block.get(), displayName, mode == null ? BuildMode.FACE : mode, colorPalette);
        }

        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        // Air is excluded here, so an id that only resolves to air ends in the final rejection.
        if (item.isPresent() && item.get() != Items.AIR) {
            return itemProject(resources, id, displayName, colorPalette);
        }

        throw new IllegalArgumentException("Entree non voxelisable pour l'instant: " + entryId);
    }

    private static ComputerVoxelProject blockProject(ResourceManager resources, Identifier id, Block block, String displayName, BuildMode mode, ColorPalette colorPalette) {
        String blockId = id.toString();
        // Only ids the shared validator accepts as full buildable blocks go on to model reading.
        if (!ComputerVoxelValidator.isBuildableFullBlock(blockId)) {
            throw new IllegalArgumentException("Bloc non constructible plein: " + blockId);
        }
        // Checked before any asset is read, so an empty palette fails fast.
        colorPalette.requireUsable();

        // Keys come from ComputerVoxelPlacement.cellKey, so a later element that covers the same
        // cell overwrites the earlier block id. The insertion-ordered set keeps palette ids in
        // first-use order.
        Map<String, String> cells = new LinkedHashMap<>();
        Set<String> palette = new LinkedHashSet<>();
        // Shared by every element of this block, so a texture used by several faces is decoded
        // once per build.
        Map<String, BufferedImage> textureCache = new LinkedHashMap<>();

        // readJson throws when the blockstate file is missing, so models is empty only when the
        // blockstate lists no usable refs or none of them resolve.
        List<JsonObject> models = blockModels(resources, id);
        if (models.isEmpty()) {
            addFallbackBlock(resources, id, cells, palette, textureCache, mode, colorPalette);
        } else {
            for (JsonObject model : models) {
                JsonArray elements = array(model, "elements");
                // A model with no elements, for example one that only sets textures, is replaced
                // by a full cube textured from namespace:block/path. Repeating this writes the
                // same cells again.
                if (elements.isEmpty()) {
                    addFallbackBlock(resources, id, cells, palette, textureCache, mode, colorPalette);
                    continue;
                }
                for (JsonElement element : elements) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    addTexturedElement(resources, model, element.getAsJsonObject(), cells, palette, textureCache, mode, colorPalette);
                }
            }
        }

        // Happens when every sampled pixel was below the alpha threshold or had no resolvable
        // texture.
        if (cells.isEmpty()) {
            throw new IllegalArgumentException("Aucun voxel opaque a generer: " + blockId);
        }

        // FACE writes every cell at z = 0, so its depth is 1; the other modes use the full 16
        // layers.
        return new ComputerVoxelProject(
                projectId(id, mode),
                projectName(id, displayName, mode),
                GRID,
                GRID,
                mode == BuildMode.FACE ? 1 : GRID,
                List.copyOf(palette),
                cells,
                0L,
                System.currentTimeMillis()
        );
    }

    private static ComputerVoxelProject itemProject(ResourceManager resources, Identifier id, String displayName, ColorPalette colorPalette) {
        colorPalette.requireUsable();
        JsonObject itemModel = itemModel(resources, id);
        JsonObject textures = object(itemModel, "textures");
        // Tries layer0, then all, then particle, taking the first key that resolves to a texture
        // id.
        String textureRef = resolveTexture(textures, "#layer0");
        if (textureRef == null) {
            textureRef = resolveTexture(textures, "#all");
        }
        if (textureRef == null) {
            textureRef = resolveTexture(textures, "#particle");
        }
        if (textureRef == null) {
            throw new IllegalArgumentException("Texture item introuvable: " + id);
        }

        BufferedImage image = readTexture(resources, textureRef);
        Map<String, String> cells = new LinkedHashMap<>();
        Set<String> palette = new LinkedHashSet<>();
        for (int x = 0; x < GRID; x++) {
            for (int y = 0; y < GRID; y++) {
                // Nearest-neighbour downscale: on a 32-pixel-wide texture, cell x = 5 reads pixel
                // 5 * 32 / 16 = 10, and on an 8-pixel texture it reads 40 / 16 = 2. The min keeps
                // the index inside the image.
                int sampleX = Math.min(image.getWidth() - 1, x * image.getWidth() / GRID);
                int sampleY = Math.min(image.getHeight() - 1, y * image.getHeight() / GRID);
                int argb = image.getRGB(sampleX, sampleY);
                int alpha = (argb >>> 24) & 0xFF;
                // Pixels with alpha below 24 count as empty and produce no cell.
                if (alpha < 24) {
                    continue;
                }
                String blockId = colorPalette.nearest(argb & 0xFFFFFF);
                palette.add(blockId);
                // Image rows grow downward, so image row 0 becomes the top cell y = 15.
                cells.put(ComputerVoxelPlacement.cellKey(x, GRID - 1 - y, 0), blockId);
            }
        }

        if (cells.isEmpty()) {
            throw new IllegalArgumentException("Aucun pixel opaque a voxeliser: " + id);
        }

        // Unlike block projects, the name gets no mode label, and the id always ends in the FACE
        // id.
        return new ComputerVoxelProject(
                projectId(id, BuildMode.FACE),
                displayName == null || displayName.isBlank() ? title(id) : displayName,
                GRID,
                GRID,
                1,
                List.copyOf(palette),
                cells,
                0L,
                System.currentTimeMillis()
        );
    }

    private static List<JsonObject> blockModels(ResourceManager resources, Identifier id) {
        // Reads assets/<namespace>/blockstates/<path>.json; unlike the model and item lookups, a
        // missing file throws here.
        JsonObject blockstate = readJson(resources, Identifier.fromNamespaceAndPath(id.getNamespace(), "blockstates/" + id.getPath() + ".json"));
        List<String> refs = new ArrayList<>();

        JsonObject variants = object(blockstate, "variants");
        // Only the first variant entry is used, so other block states never add models.
        if (!variants.entrySet().isEmpty()) {
            JsonElement first = variants.entrySet().iterator().next().getValue();
            addModelRefs(refs, first);
        }

        // Every multipart part contributes its apply models whatever its when condition says, so
        // all parts are stacked into one shape.
        JsonArray multipart = array(blockstate, "multipart");
        for (JsonElement element : multipart) {
            if (!element.isJsonObject()) {
                continue;
            }
            addModelRefs(refs, element.getAsJsonObject().get("apply"));
        }

        List<JsonObject> models = new ArrayList<>();
        for (String ref : refs) {
            // Each ref gets a fresh seen set, so a parent shared by several refs is resolved again
            // for each; refs that fail to resolve are dropped.
            resolveModel(resources, ref, new LinkedHashSet<>()).ifPresent(models::add);
        }
        return models;
    }

    private static JsonObject itemModel(ResourceManager resources, Identifier id) {
        String modelRef = null;
        // An items/<path>.json definition is optional. Its model ref is used only when its model
        // object has type minecraft:model.
        Optional<JsonObject> itemDefinition = maybeReadJson(resources, Identifier.fromNamespaceAndPath(id.getNamespace(), "items/" + id.getPath() + ".json"));
        if (itemDefinition.isPresent()) {
            JsonObject model = object(itemDefinition.get(), "model");
            if ("minecraft:model".equals(string(model, "type", ""))) {
                modelRef = string(model, "model", null);
            }
        }
        // Without a usable ref, namespace:item/path is used, for example minecraft:item/stick for
        // minecraft:stick.
        if (modelRef == null || modelRef.isBlank()) {
            modelRef = id.getNamespace() + ":item/" + id.getPath();
        }
        // Copied into an effectively final local so the exception lambda can capture it.
        String resolvedModelRef = modelRef;
        return resolveModel(resources, resolvedModelRef, new LinkedHashSet<>())
                .orElseThrow(() -> new IllegalArgumentException("Modele item introuvable: " + resolvedModelRef));
    }

    /**
     * Arrays, such as weighted variant lists, are walked recursively so every option is added.
     * Objects add their model string if it is not blank, and other JSON kinds are ignored.
     */
    private static void addModelRefs(List<String> refs, JsonElement element) {
        if (element == null) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                addModelRefs(refs, child);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        String model = string(element.getAsJsonObject(), "model", "");
        if (!model.isBlank()) {
            refs.add(model);
        }
    }

    /**
     * Returns a model that holds only textures and elements; display settings and other keys are
     * not carried over.
     */
    private static Optional<JsonObject> resolveModel(ResourceManager resources, String ref, Set<String> seen) {
        Ref split = splitRef(ref);
        String key = split.namespace + ":" + split.path;
        // seen is shared along one parent chain, so a model that names itself or a loop of parents
        // resolves to empty instead of recursing forever.
        if (!seen.add(key)) {
            return Optional.empty();
        }

        Optional<JsonObject> maybeRaw = maybeReadJson(resources, Identifier.fromNamespaceAndPath(split.namespace, "models/" + split.path + ".json"));
        if (maybeRaw.isEmpty()) {
            return Optional.empty();
        }

        JsonObject raw = maybeRaw.get();
        JsonObject merged = new JsonObject();
        JsonObject textures = new JsonObject();
        String parent = string(raw, "parent", "");
        if (!parent.isBlank()) {
            // The parent is resolved first so that the child's textures and elements, copied next,
            // override it.
            resolveModel(resources, parent, seen).ifPresent(parentModel -> {
                copyObject(object(parentModel, "textures"), textures);
                if (parentModel.has("elements")) {
                    merged.add("elements", parentModel.get("elements").deepCopy());
                }
            });
        }
        // A child texture key with the same name replaces the parent's value, which keeps
        // references such as #all pointing at the most specific texture.
        copyObject(object(raw, "textures"), textures);
        merged.add("textures", textures);
        // Child elements replace the parent's whole array; the two arrays are not merged.
        if (raw.has("elements")) {
            merged.add("elements", raw.get("elements").deepCopy());
        }
        return Optional.of(merged);
    }

    /**
     * Builds a one-element cube from 0,0,0 to 16,16,16 whose six faces all use #all, then
     * voxelizes it like any other model element.
     */
    private static void addFallbackBlock(ResourceManager resources, Identifier id, Map<String, String> cells, Set<String> palette, Map<String, BufferedImage> textureCache, BuildMode mode, ColorPalette colorPalette) {
        JsonObject model = new JsonObject();
        JsonObject textures = new JsonObject();
        textures.addProperty("all", id.getNamespace() + ":block/" + id.getPath());
        textures.addProperty("particle", "#all");
        model.add("textures", textures);
        JsonObject element = new JsonObject();
        element.add("from", coordsArray(0, 0, 0));
        element.add("to", coordsArray(16, 16, 16));
        JsonObject faces = new JsonObject();
        for (String face : List.of("north", "south", "east", "west", "up", "down")) {
            JsonObject faceObject = new JsonObject();
            faceObject.addProperty("texture", "#all");
            faces.add(face, faceObject);
        }
        element.add("faces", faces);
        addTexturedElement(resources, model, element, cells, palette, textureCache, mode, colorPalette);
    }

    /**
     * Element bounds use floor for from and ceil for to, and min and max make reversed corners
     * work. An element that is flat on any axis gives an empty range and adds no voxels in HOLLOW
     * or FULL.
     */
    private static void addTexturedElement(ResourceManager resources, JsonObject model, JsonObject element, Map<String, String> cells, Set<String> palette, Map<String, BufferedImage> textureCache, BuildMode mode, ColorPalette colorPalette) {
        int[] from = coords(element.get("from"), 0, true);
        int[] to = coords(element.get("to"), 16, false);
        int startX = clamp(Math.min(from[0], to[0]));
        int startY = clamp(Math.min(from[1], to[1]));
        int startZ = clamp(Math.min(from[2], to[2]));
        int endX = clamp(Math.max(from[0], to[0]));
        int endY = clamp(Math.max(from[1], to[1]));
        int endZ = clamp(Math.max(from[2], to[2]));
        JsonObject faces = object(element, "faces");

        // FACE mode projects one face of the element onto z = 0 instead of filling its volume.
        if (mode == BuildMode.FACE) {
            addProjectedFace(resources, model, faces, startX, startY, startZ, endX, endY, endZ, cells, palette, textureCache, colorPalette);
            return;
        }

        // Ranges are half-open, so an element from 0 to 16 fills cells 0..15.
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                for (int z = startZ; z < endZ; z++) {
                    if (mode == BuildMode.HOLLOW && !isBoundary(x, y, z, startX, startY, startZ, endX, endY, endZ)) {
                        continue;
                    }
                    // Each voxel takes its colour from the face of its element nearest to it, so
                    // inner cells in FULL mode show the colour of the closest outer surface.
                    String face = nearestFace(x, y, z, startX, startY, startZ, endX, endY, endZ);
                    String blockId = blockForFace(resources, model, faces, face, x, y, z, startX, startY, startZ, endX, endY, endZ, textureCache, colorPalette);
                    if (blockId == null) {
                        continue;
                    }
                    palette.add(blockId);
                    cells.put(ComputerVoxelPlacement.cellKey(x, y, z), blockId);
                }
            }
        }
    }

    private static void addProjectedFace(ResourceManager resources, JsonObject model, JsonObject faces, int startX, int startY, int startZ, int endX, int endY, int endZ, Map<String, String> cells, Set<String> palette, Map<String, BufferedImage> textureCache, ColorPalette colorPalette) {
        String face = projectedFace(faces);
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                // South reads the last layer of the element and every other face reads the first,
                // but all results are written to z = 0.
                int sourceZ = face.equals("south") ? endZ - 1 : startZ;
                String blockId = blockForFace(resources, model, faces, face, x, y, sourceZ, startX, startY, startZ, endX, endY, endZ, textureCache, colorPalette);
                if (blockId == null) {
                    continue;
                }
                palette.add(blockId);
                cells.put(ComputerVoxelPlacement.cellKey(x, y, 0), blockId);
            }
        }
    }

    /**
     * Picks the first face present in the fixed order north, south, east, west, up, down, and uses
     * north when the element lists none.
     */
    private static String projectedFace(JsonObject faces) {
        for (String face : List.of("north", "south", "east", "west", "up", "down")) {
            if (faces.has(face)) {
                return face;
            }
        }
        return "north";
    }

    /**
     * Returns null when the face has no resolvable texture or the sampled pixel has alpha below
     * 24, and callers then leave the cell unset.
     */
    private static String blockForFace(ResourceManager resources, JsonObject model, JsonObject faces, String face, int x, int y, int z, int startX, int startY, int startZ, int endX, int endY, int endZ, Map<String, BufferedImage> textureCache, ColorPalette colorPalette) {
        JsonObject faceObject = object(faces, face);
        String textureRef = faceTexture(model, faces, face);
        if (textureRef == null) {
            return null;
        }
        BufferedImage image = readTextureCached(resources, textureRef, textureCache);
        int[] uv = uv(faceObject);
        int[] faceUv = faceUv(face, x, y, z, startX, startY, startZ, endX, endY, endZ);
        int argb = sampleTexture(image, uv, faceUv[0], faceUv[1]);
        int alpha = (argb >>> 24) & 0xFF;
        if (alpha < 24) {
            return null;
        }
        return colorPalette.nearest(argb & 0xFFFFFF);
    }

    /**
     * The face's own texture ref wins; otherwise the face-specific fallback keys are tried in
     * order against the model's textures.
     */
    private static String faceTexture(JsonObject model, JsonObject faces, String face) {
        JsonObject textures = object(model, "textures");
        JsonObject faceObject = object(faces, face);
        String ref = string(faceObject, "texture", "");
        String texture = resolveTexture(textures, ref);
        if (texture != null) {
            return texture;
        }
        for (String fallback : textureFallbacks(face)) {
            texture = resolveTexture(textures, fallback);
            if (texture != null) {
                return texture;
            }
        }
        return null;
    }

    /**
     * Top and bottom faces prefer up, top or bottom, and end keys; side faces prefer their own
     * name and then side. All of them end at all and particle.
     */
    private static List<String> textureFallbacks(String face) {
        return switch (face) {
            case "up" -> List.of("#up", "#top", "#end", "#all", "#side", "#particle");
            case "down" -> List.of("#down", "#bottom", "#end", "#all", "#side", "#particle");
            default -> List.of("#" + face, "#side", "#all", "#particle", "#top");
        };
    }

    /**
     * Start corners are floored and end corners are ceiled, then each is clamped to 0..16. A face
     * without at least four uv values uses the whole texture.
     */
    private static int[] uv(JsonObject faceObject) {
        JsonArray uv = array(faceObject, "uv");
        if (uv.size() >= 4) {
            return new int[] {
                    clampTexture((int) Math.floor(uv.get(0).getAsDouble())),
                    clampTexture((int) Math.floor(uv.get(1).getAsDouble())),
                    clampTexture((int) Math.ceil(uv.get(2).getAsDouble())),
                    clampTexture((int) Math.ceil(uv.get(3).getAsDouble()))
            };
        }
        return new int[] {0, 0, 16, 16};
    }

    /**
     * Maps a voxel to a 0..15 column and row in the face's 16x16 texture grid. Vertical axes are
     * flipped because texture rows grow downward while y grows upward. North and east also mirror
     * the horizontal axis so the texture reads correctly from outside.
     */
    private static int[] faceUv(String face, int x, int y, int z, int startX, int startY, int startZ, int endX, int endY, int endZ) {
        // Rescales an offset inside the element to 0..15; for an element from 4 to 12 (span 8), x
        // = 7 gives (3 * 16) / 8 = 6.
        int localX = scaleToGrid(x - startX, endX - startX);
        int localY = scaleToGrid(y - startY, endY - startY);
        int localZ = scaleToGrid(z - startZ, endZ - startZ);
        return switch (face) {
            case "south" -> new int[] {localX, GRID - 1 - localY};
            case "east" -> new int[] {GRID - 1 - localZ, GRID - 1 - localY};
            case "west" -> new int[] {localZ, GRID - 1 - localY};
            case "up" -> new int[] {localX, localZ};
            case "down" -> new int[] {localX, GRID - 1 - localZ};
            default -> new int[] {GRID - 1 - localX, GRID - 1 - localY};
        };
    }

    /**
     * uv is in model units (0..16) and is scaled to the image's real size, so textures larger than
     * 16 pixels are sampled at the same relative spots.
     */
    private static int sampleTexture(BufferedImage image, int[] uv, int uIndex, int vIndex) {
        double uStart = uv[0];
        double vStart = uv[1];
        double uEnd = uv[2];
        double vEnd = uv[3];
        // Samples the centre of sub-cell uIndex. With uv 0..16 and uIndex 3, u = 3.5, which reads
        // pixel 3 of a 16-pixel image and pixel 14 of a 64-pixel one; with uv 4..8, u = 4 + 3.5 *
        // 4 / 16 = 4.875, which reads pixel 4. A uv whose end is below its start samples mirrored.
        double u = uStart + ((uIndex + 0.5) * (uEnd - uStart) / GRID);
        double v = vStart + ((vIndex + 0.5) * (vEnd - vStart) / GRID);
        int sampleX = Math.max(0, Math.min(image.getWidth() - 1, (int) Math.floor(u * image.getWidth() / 16.0)));
        int sampleY = Math.max(0, Math.min(image.getHeight() - 1, (int) Math.floor(v * image.getHeight() / 16.0)));
        return image.getRGB(sampleX, sampleY);
    }

    /**
     * True when the voxel lies on any of the six outer layers of the element box; HOLLOW keeps
     * only these.
     */
    private static boolean isBoundary(int x, int y, int z, int startX, int startY, int startZ, int endX, int endY, int endZ) {
        return x == startX || x == endX - 1
                || y == startY || y == endY - 1
                || z == startZ || z == endZ - 1;
    }

    /**
     * Strict comparisons keep the earlier face on ties, in the order north, south, west, east,
     * down, up. Voxel 0,0,0 of a 0..16 box ties north, west and down at 0 and gets north; voxel
     * 5,15,8 gets up at distance 0.
     */
    private static String nearestFace(int x, int y, int z, int startX, int startY, int startZ, int endX, int endY, int endZ) {
        int bestDistance = z - startZ;
        String best = "north";

        int south = endZ - 1 - z;
        if (south < bestDistance) {
            bestDistance = south;
            best = "south";
        }
        int west = x - startX;
        if (west < bestDistance) {
            bestDistance = west;
            best = "west";
        }
        int east = endX - 1 - x;
        if (east < bestDistance) {
            bestDistance = east;
            best = "east";
        }
        int down = y - startY;
        if (down < bestDistance) {
            bestDistance = down;
            best = "down";
        }
        int up = endY - 1 - y;
        if (up < bestDistance) {
            best = "up";
        }
        return best;
    }

    /**
     * A missing or too-short array gives the fallback on all three axes. Values are floored for a
     * from corner and ceiled for a to corner, so from 0.5 gives 0 and to 15.2 gives 16.
     */
    private static int[] coords(JsonElement element, int fallback, boolean min) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() < 3) {
            return new int[] {fallback, fallback, fallback};
        }
        JsonArray values = element.getAsJsonArray();
        return new int[] {
                clamp((int) (min ? Math.floor(values.get(0).getAsDouble()) : Math.ceil(values.get(0).getAsDouble()))),
                clamp((int) (min ? Math.floor(values.get(1).getAsDouble()) : Math.ceil(values.get(1).getAsDouble()))),
                clamp((int) (min ? Math.floor(values.get(2).getAsDouble()) : Math.ceil(values.get(2).getAsDouble())))
        };
    }

    private static JsonArray coordsArray(int x, int y, int z) {
        JsonArray array = new JsonArray();
        array.add(x);
        array.add(y);
        array.add(z);
        return array;
    }

    /**
     * Keyed by the resolved namespace:path ref, so two faces that reach the same texture through
     * different keys share one image.
     */
    private static BufferedImage readTextureCached(ResourceManager resources, String textureRef, Map<String, BufferedImage> cache) {
        BufferedImage cached = cache.get(textureRef);
        if (cached != null) {
            return cached;
        }
        BufferedImage image = readTexture(resources, textureRef);
        cache.put(textureRef, image);
        return image;
    }

    /**
     * Maps a ref such as minecraft:block/stone to assets/minecraft/textures/block/stone.png; a
     * missing resource throws.
     */
    private static BufferedImage readTexture(ResourceManager resources, String textureRef) {
        Ref split = splitRef(textureRef);
        Identifier textureId = Identifier.fromNamespaceAndPath(split.namespace, "textures/" + split.path + ".png");
        Resource resource = resources.getResource(textureId)
                .orElseThrow(() -> new IllegalArgumentException("Texture introuvable: " + textureRef));
        try (InputStream stream = resource.open()) {
            BufferedImage image = ImageIO.read(stream);
            // ImageIO.read returns null when no installed reader accepts the data, which is
            // reported like a read failure.
            if (image == null) {
                throw new IllegalArgumentException("Texture illisible: " + textureRef);
            }
            return image;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Texture illisible: " + textureRef, exception);
        }
    }

    /**
     * Same as maybeReadJson but treats every failure as a missing asset and throws.
     */
    private static JsonObject readJson(ResourceManager resources, Identifier id) {
        return maybeReadJson(resources, id)
                .orElseThrow(() -> new IllegalArgumentException("Asset introuvable: " + id));
    }

    /**
     * A missing resource, a non-object top level, malformed JSON, an IOException or an
     * IllegalStateException all give empty.
     */
    private static Optional<JsonObject> maybeReadJson(ResourceManager resources, Identifier id) {
        Optional<Resource> resource = resources.getResource(id);
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (Reader reader = resource.get().openAsReader()) {
            JsonElement parsed = JsonParser.parseReader(reader);
            return parsed.isJsonObject() ? Optional.of(parsed.getAsJsonObject()) : Optional.empty();
        } catch (IOException | IllegalStateException | JsonParseException exception) {
            return Optional.empty();
        }
    }

    /**
     * Follows # links through the texture map: #side mapping to #all, which maps to
     * minecraft:block/stone, returns minecraft:block/stone. A loop, a missing key or a
     * non-primitive value gives null, and a ref without # is only normalized by splitRef.
     */
    private static String resolveTexture(JsonObject textures, String ref) {
        if (ref == null || ref.isBlank()) {
            return null;
        }
        String current = ref;
        Set<String> seen = new LinkedHashSet<>();
        while (current.startsWith("#")) {
            String key = current.substring(1);
            if (!seen.add(key) || !textures.has(key) || !textures.get(key).isJsonPrimitive()) {
                return null;
            }
            current = textures.get(key).getAsString();
        }
        Ref split = splitRef(current);
        return split.namespace + ":" + split.path;
    }

    /**
     * The concrete table is consulted first. Otherwise a registered block's map colour at normal
     * brightness is used with alpha stripped, and 0x7F7F7F is returned when the id does not parse,
     * the block is not registered or no client level is loaded.
     */
    private static int fallbackColor(String blockId) {
        Integer concrete = FALLBACK_CONCRETE_COLORS.get(blockId);
        if (concrete != null) {
            return concrete;
        }
        Identifier id = Identifier.tryParse(blockId);
        if (id == null) {
            return 0x7F7F7F;
        }
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null || Minecraft.getInstance().level == null) {
            return 0x7F7F7F;
        }
        MapColor mapColor = block.defaultBlockState().getMapColor(Minecraft.getInstance().level, BlockPos.ZERO);
        return mapColor.calculateARGBColor(MapColor.Brightness.NORMAL) & 0xFFFFFF;
    }

    /**
     * Squared Euclidean distance in RGB. For rgb 0x102030 against 0x000000 it is 16² + 32² + 48² =
     * 3584. Strict comparison keeps the earliest entry on ties. entries must not be empty, since
     * getFirst throws on an empty list; requireUsable is what guarantees this.
     */
    private static String nearestColor(int rgb, List<PaletteEntry> entries) {
        String best = entries.getFirst().blockId();
        long bestDistance = Long.MAX_VALUE;
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        for (PaletteEntry entry : entries) {
            int color = entry.rgb();
            long dr = r - ((color >> 16) & 0xFF);
            long dg = g - ((color >> 8) & 0xFF);
            long db = b - (color & 0xFF);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry.blockId();
            }
        }
        return best;
    }

    /**
     * Returns a detached empty object for a missing or wrong-typed key, so callers can chain
     * lookups without null checks.
     */
    private static JsonObject object(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * JSON null, objects and arrays are not primitives and give the fallback; numbers and booleans
     * come back as their string form.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * Deep copies so the merged model never shares mutable JSON with the parsed source; existing
     * keys in target are overwritten.
     */
    private static void copyObject(JsonObject source, JsonObject target) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            target.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    /**
     * Limits grid coordinates to 0..GRID; GRID itself is allowed because it is used as an
     * exclusive end.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(GRID, value));
    }

    /**
     * Limits uv values to the 0..16 model-unit range of a texture.
     */
    private static int clampTexture(int value) {
        return Math.max(0, Math.min(16, value));
    }

    /**
     * A span of 0 or 1 always maps to column 0, which also prevents division by zero.
     */
    private static int scaleToGrid(int value, int span) {
        if (span <= 1) {
            return 0;
        }
        return Math.max(0, Math.min(GRID - 1, (value * GRID) / span));
    }

    /**
     * For minecraft:stone in HOLLOW mode this gives asset/minecraft/stone/hollow, so each mode of
     * an entry gets its own id.
     */
    private static String projectId(Identifier id, BuildMode mode) {
        return "asset/" + id.getNamespace() + "/" + id.getPath() + "/" + mode.id();
    }

    /**
     * For minecraft:stone with no display name in FULL mode this gives Stone (Plein).
     */
    private static String projectName(Identifier id, String displayName, BuildMode mode) {
        String base = displayName == null || displayName.isBlank() ? title(id) : displayName;
        return base + " (" + mode.label() + ")";
    }

    /**
     * Slashes and underscores both become spaces and each word is capitalized, so block/oak_log
     * becomes Block Oak Log. If no word is left, the raw id string is used.
     */
    private static String title(Identifier id) {
        String[] parts = id.getPath().replace('/', '_').replace('_', ' ').split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.isEmpty() ? id.toString() : builder.toString();
    }

    /**
     * Splits at the first colon; without one the namespace defaults to minecraft, so block/stone
     * becomes minecraft:block/stone. A null ref yields an empty path under minecraft.
     */
    private static Ref splitRef(String ref) {
        String clean = ref == null ? "" : ref;
        int split = clean.indexOf(':');
        if (split >= 0) {
            return new Ref(clean.substring(0, split), clean.substring(split + 1));
        }
        return new Ref("minecraft", clean);
    }

    /**
     * RGB values for the sixteen concrete blocks, checked before map colours; they also work when
     * no client level is loaded.
     */
    private static final Map<String, Integer> FALLBACK_CONCRETE_COLORS = Map.ofEntries(
            Map.entry("minecraft:white_concrete", 0xF9FFFE),
            Map.entry("minecraft:orange_concrete", 0xF9801D),
            Map.entry("minecraft:magenta_concrete", 0xC74EBD),
            Map.entry("minecraft:light_blue_concrete", 0x3AB3DA),
            Map.entry("minecraft:yellow_concrete", 0xFED83D),
            Map.entry("minecraft:lime_concrete", 0x80C71F),
            Map.entry("minecraft:pink_concrete", 0xF38BAA),
            Map.entry("minecraft:gray_concrete", 0x474F52),
            Map.entry("minecraft:light_gray_concrete", 0x9D9D97),
            Map.entry("minecraft:cyan_concrete", 0x169C9C),
            Map.entry("minecraft:purple_concrete", 0x8932B8),
            Map.entry("minecraft:blue_concrete", 0x3C44AA),
            Map.entry("minecraft:brown_concrete", 0x835432),
            Map.entry("minecraft:green_concrete", 0x5E7C16),
            Map.entry("minecraft:red_concrete", 0xB02E26),
            Map.entry("minecraft:black_concrete", 0x1D1D21)
    );

    /**
     * A namespace and path pair from splitRef.
     */
    private record Ref(String namespace, String path) {
    }

    /**
     * The caller's palette with one colour per block id, fixed when it is built.
     */
    private record ColorPalette(List<PaletteEntry> entries) {
        /**
         * Null, blank and repeated ids are skipped, keeping the first occurrence and its order.
         */
        private static ColorPalette from(List<String> blockIds) {
            List<PaletteEntry> entries = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (String blockId : blockIds == null ? List.<String>of() : blockIds) {
                if (blockId == null || blockId.isBlank() || !seen.add(blockId)) {
                    continue;
                }
                // Ids the validator does not accept as opaque palette blocks are dropped.
                if (!ComputerVoxelValidator.isOpaquePaletteBlock(blockId)) {
                    continue;
                }
                entries.add(new PaletteEntry(blockId, fallbackColor(blockId)));
            }
            return new ColorPalette(List.copyOf(entries));
        }

        /**
         * Every build path calls this before matching colours, so nearestColor never sees an empty
         * list.
         */
        private void requireUsable() {
            if (entries.isEmpty()) {
                throw new IllegalArgumentException("Palette Minecraft vide: decouvre des blocs dans Blocotech.");
            }
        }

        /**
         * Returns the block id whose colour is nearest to the 24-bit rgb value.
         */
        private String nearest(int rgb) {
            return ComputerVoxelProjectBuilder.nearestColor(rgb, entries);
        }
    }

    /**
     * A palette block id with its 24-bit RGB colour, without alpha.
     */
    private record PaletteEntry(String blockId, int rgb) {
    }
}
