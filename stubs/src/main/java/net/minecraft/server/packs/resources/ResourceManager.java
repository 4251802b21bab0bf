// Stand-in of Minecraft 26.x's net.minecraft.server.packs.resources.ResourceManager (written from the mod's call sites; not the game's code).
// A class here (`new ResourceManager()`): class-path assets first (/assets/<namespace>/<path>), then, for the stand-in's
// minecraft blocks and items, small generated data in the vanilla shapes: blockstates, block and item models, item
// definitions and 16x16 textures coloured after the block.
package net.minecraft.server.packs.resources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;

/**
 * Unlike the game's resource manager, which returns only what loaded resource packs hold, this
 * stub builds JSON or PNG data in generate from the stub's block and item registries when a
 * minecraft-namespace asset is missing, so a lookup the game would answer empty can succeed here.
 */
public class ResourceManager {
	private static final Pattern GENERATED = Pattern.compile("(blockstates|models/block|items|models/item|textures/block|textures/item)/([a-z0-9_]+)\\.(json|png)");
	private static final String SIDES = "\"north\":%1$s,\"south\":%1$s,\"east\":%1$s,\"west\":%1$s";
	// The parent models the generated block models use.
	private static final Map<String, String> PARENTS = Map.of(
			"models/block/cube.json", "{\"elements\":[{\"from\":[0,0,0],\"to\":[16,16,16],\"faces\":{\"down\":{\"texture\":\"#down\"},\"up\":{\"texture\":\"#up\"},"
					+ "\"north\":{\"texture\":\"#north\"},\"south\":{\"texture\":\"#south\"},\"east\":{\"texture\":\"#east\"},\"west\":{\"texture\":\"#west\"}}}]}",
			"models/block/cube_all.json", "{\"parent\":\"minecraft:block/cube\",\"textures\":{\"particle\":\"#all\",\"down\":\"#all\",\"up\":\"#all\"," + SIDES.formatted("\"#all\"") + "}}",
			"models/block/cube_column.json", "{\"parent\":\"minecraft:block/cube\",\"textures\":{\"particle\":\"#side\",\"down\":\"#end\",\"up\":\"#end\"," + SIDES.formatted("\"#side\"") + "}}",
			"models/block/template_torch.json", "{\"elements\":[{\"from\":[7,0,7],\"to\":[9,10,9],\"faces\":{\"up\":{\"uv\":[7,6,9,8],\"texture\":\"#torch\"},"
					+ SIDES.formatted("{\"uv\":[7,6,9,16],\"texture\":\"#torch\"}") + "}}]}");
	// Texture colours of the blocks without a map colour and of the plain items.
	private static final Map<String, Integer> COLORS = Map.of("glass", 0x90D8F0F8, "torch", 0xFFFFC84A, "stick", 0xFF7A5A32, "diamond", 0xFF4AEDD9);

	public Optional<Resource> getResource(Identifier id) {
		// This stub reads the whole asset during the lookup, while the game's Resource opens its
		// stream only when open is called, so a read failure here comes out of getResource itself
		// as an UncheckedIOException.
		try (InputStream stream = ResourceManager.class.getResourceAsStream("/assets/" + id.getNamespace() + "/" + id.getPath())) {
			if (stream != null) {
				return Optional.of(new Resource(stream.readAllBytes()));
			}
			return id.getNamespace().equals("minecraft") ? Optional.ofNullable(generate(id.getPath())).map(Resource::new) : Optional.empty();
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	private static byte[] generate(String path) throws IOException {
		if (PARENTS.containsKey(path)) {
			return json(PARENTS.get(path));
		}
		Matcher matcher = GENERATED.matcher(path);
		if (!matcher.matches()) {
			return null;
		}
		String name = matcher.group(2);
		Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(name)).filter(b -> !b.defaultBlockState().isAir()).orElse(null);
		Item item = BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(name)).filter(i -> i != Items.AIR).orElse(null);
		boolean cube = block != null && block.defaultBlockState().isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
		String texture = "minecraft:" + (block != null ? "block/" : "item/") + name;
		switch (matcher.group(1) + "." + matcher.group(3)) {
			case "blockstates.json":
				return block == null ? null : json("{\"variants\":{\"\":{\"model\":\"minecraft:block/" + name + "\"}}}");
			case "models/block.json":
				return block == null ? null : json(!cube ? "{\"parent\":\"minecraft:block/template_torch\",\"textures\":{\"torch\":\"" + texture + "\"}}"
						: name.endsWith("_log") ? "{\"parent\":\"minecraft:block/cube_column\",\"textures\":{\"end\":\"" + texture + "_top\",\"side\":\"" + texture + "\"}}"
						: "{\"parent\":\"minecraft:block/cube_all\",\"textures\":{\"all\":\"" + texture + "\"}}");
			case "items.json":
				return item == null ? null : json("{\"model\":{\"type\":\"minecraft:model\",\"model\":\"minecraft:" + (cube ? "block/" : "item/") + name + "\"}}");
			case "models/item.json":
				return item == null || cube ? null : json("{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"" + texture + "\"}}");
			case "textures/block.png":
				String log = name.endsWith("_log_top") ? name.substring(0, name.length() - 4) : "";
				if (BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(log)).isPresent()) {
					return png(lighter(color(log)), true);
				}
				return block == null ? null : png(color(name), cube);
			case "textures/item.png":
				return item == null || item instanceof BlockItem ? null : png(color(name), false);
			default:
				return null;
		}
	}

	// The block's map colour, else a colour of its own.
	private static int color(String name) {
		int rgb = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(name)).map(block -> block.defaultMapColor().col).orElse(0);
		return rgb != 0 ? 0xFF000000 | rgb : COLORS.getOrDefault(name, 0xFF808080);
	}

	// A third of the way to white.
	private static int lighter(int argb) {
		int result = argb & 0xFF000000;
		for (int shift = 0; shift < 24; shift += 8) {
			int channel = argb >> shift & 0xFF;
			result |= (channel + (255 - channel) / 3) << shift;
		}
		return result;
	}

	private static byte[] json(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	// A full square, or a diamond shape on transparency for items and blocks that are not full.
	private static byte[] png(int argb, boolean square) throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				if (square || Math.abs(x - 7.5) + Math.abs(y - 7.5) <= 7) {
					image.setRGB(x, y, argb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
