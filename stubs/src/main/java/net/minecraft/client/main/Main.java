// Stand-in launcher of Minecraft 26.x with Fabric Loader (not the game's code): it does what the game and its loader
// do for a mod, then plays a player's actions read from standard input, one a line (see the README).
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.impl.networking.StandInConnection;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
	private final File gameDirectory;
	private MinecraftServer server;
	private ServerPlayer serverPlayer;
	private Minecraft client;
	private int mouseX;
	private int mouseY;
	private GuiGraphicsExtractor lastFrame;

	private Main(File gameDirectory) {
		this.gameDirectory = gameDirectory;
	}

	public static void main(String[] args) throws IOException {
		File gameDirectory = new File(".");
		// Only --gameDir is read and every other argument is ignored, unlike the game's launcher,
		// which parses its full set of options, such as the user name and version, before the game
		// starts.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--gameDir")) {
				gameDirectory = new File(args[i + 1]);
			}
		}
		run(gameDirectory, System.in);
	}

	// Loads the mods, makes the world and plays every action of the input until it ends.
	public static void run(File gameDirectory, InputStream actions) throws IOException {
		Main game = start(gameDirectory);
		BufferedReader reader = new BufferedReader(new InputStreamReader(actions, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			game.play(line);
		}
	}

	// Loads the mods and makes the world (once a process: the game's registries and events are static).
	public static Main start(File gameDirectory) throws IOException {
		Main game = new Main(gameDirectory);
		game.start();
		return game;
	}

	// Plays one action, then runs the queued tasks and renders the open screen.
	public void play(String line) throws IOException {
		line = line.strip();
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		try {
			act(line);
		} catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
			System.out.println("[error] " + line + ": " + exception.getMessage());
		}
		runTasksAndRender();
	}

	private void start() throws IOException {
		gameDirectory.mkdirs();
		Bootstrap.bootStrap();
		client = new Minecraft(gameDirectory);
		List<JsonObject> mods = new ArrayList<>();
		// Mods are found only as fabric.mod.json resources on the class path and start in the
		// order found, with no dependency or version checks, which Fabric Loader performs before
		// it runs any entrypoint.
		for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
			try (InputStream in = url.openStream()) {
				mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
			}
		}
		for (JsonObject mod : mods) {
			for (Object entrypoint : entrypoints(mod, "main")) {
				((ModInitializer) entrypoint).onInitialize();
			}
		}
		for (JsonObject mod : mods) {
			for (Object entrypoint : entrypoints(mod, "client")) {
				((ClientModInitializer) entrypoint).onInitializeClient();
			}
		}
		server = new MinecraftServer();
		CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), new CommandBuildContext(), Commands.CommandSelection.INTEGRATED);

		// One flat world and one player, in survival with permission level 2 (a single-player world with cheats on).
		UUID uuid = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
		Inventory inventory = new Inventory();
		serverPlayer = new ServerPlayer(server.overworld(), uuid, "Player", inventory);
		server.overworld().addNewPlayer(serverPlayer);
		client.level = new ClientLevel(server.overworld());
		client.player = new LocalPlayer(client.level, new ClientPacketListener(), uuid, "Player", inventory);
		serverPlayer.clientStats = client.player.getStats();
		for (Entity player : List.of(serverPlayer, client.player)) {
			player.moveTo(0.5, -60.0, 0.5, 0.0F, 0.0F);
		}
		StandInConnection.connect(server, serverPlayer, client);
		System.out.println("[game] world ready; player at 0.5 -60 0.5 (ground y=-61), survival, permission level 2");
	}

	private static List<Object> entrypoints(JsonObject mod, String side) {
		List<Object> result = new ArrayList<>();
		JsonElement list = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints").get(side) : null;
		if (list != null) {
			for (JsonElement name : list.getAsJsonArray()) {
				try {
					result.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException exception) {
					throw new IllegalStateException("Cannot create entrypoint " + name.getAsString(), exception);
				}
			}
		}
		return result;
	}

	private void act(String line) throws IOException {
		String[] words = line.split("\\s+");
		String action = words[0];
		if (line.startsWith("/")) {
			requirePlayer();
			server.runCommand(line.substring(1), serverPlayer.createCommandSourceStack());
			return;
		}
		switch (action) {
			case "give" -> {
				requirePlayer();
				Item item = BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(words[1]))
						.orElseThrow(() -> new IllegalArgumentException("unknown item " + words[1]));
				serverPlayer.pickUp(new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1));
			}
			case "select" -> serverPlayer.getInventory().setSelectedSlot(Integer.parseInt(words[1]));
			case "use" -> use(position(words, 1), face(words, 4));
			case "attack" -> attack(position(words, 1), face(words, 4));
			case "useitem" -> {
				requirePlayer();
				if (UseItemCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND) == InteractionResult.PASS) {
					UseItemCallback.EVENT.invoker().interact(serverPlayer, serverPlayer.level(), InteractionHand.MAIN_HAND);
				}
			}
			case "tp" -> {
				requirePlayer();
				double x = Double.parseDouble(words[1]);
				double y = Double.parseDouble(words[2]);
				double z = Double.parseDouble(words[3]);
				float yaw = words.length > 4 ? Float.parseFloat(words[4]) : client.player.getYRot();
				float pitch = words.length > 5 ? Float.parseFloat(words[5]) : client.player.getXRot();
				// The stand-in has no walking: a move counts as walked distance.
				serverPlayer.checkMovementStatistics(x - serverPlayer.getX(), y - serverPlayer.getY(), z - serverPlayer.getZ());
				serverPlayer.moveTo(x, y, z, yaw, pitch);
				client.player.moveTo(x, y, z, yaw, pitch);
			}
			case "gamemode" -> {
				requirePlayer();
				// Only creative and survival are known here, where the game also has adventure and
				// spectator.
				boolean creative = switch (words[1]) {
					case "creative" -> true;
					case "survival" -> false;
					default -> throw new IllegalArgumentException("game mode is creative or survival");
				};
				serverPlayer.setCreative(creative);
				client.player.setCreative(creative);
			}
			case "permission" -> serverPlayer.permissionLevel = Integer.parseInt(words[1]);
			case "tick" -> {
				int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
				for (int i = 0; i < ticks; i++) {
					tick();
				}
			}
			case "key" -> key(words[1].toLowerCase(Locale.ROOT));
			case "type" -> {
				if (client.screen != null) {
					line.substring(line.indexOf(' ') + 1).codePoints().forEach(codepoint -> client.screen.charTyped(new CharacterEvent(codepoint, 0)));
				}
			}
			case "click" -> {
				moveMouse(words);
				if (client.screen != null) {
					boolean doubleClick = words.length > 4 && words[4].equals("double");
					client.screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, button(words, 3), 0), doubleClick);
				}
			}
			case "drag" -> {
				moveMouse(words);
				if (client.screen != null) {
					client.screen.mouseDragged(new MouseButtonEvent(mouseX, mouseY, button(words, 5), 0), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
				}
			}
			case "release" -> {
				moveMouse(words);
				if (client.screen != null) {
					client.screen.mouseReleased(new MouseButtonEvent(mouseX, mouseY, button(words, 3), 0));
				}
			}
			case "scroll" -> {
				moveMouse(words);
				if (client.screen != null) {
					client.screen.mouseScrolled(mouseX, mouseY, 0.0, Double.parseDouble(words[3]));
				}
			}
			case "size" -> client.resizeGui(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
			case "screen" -> {
				System.out.println("[screen] " + (client.screen == null ? "none" : client.screen.getClass().getName()));
				if (client.screen != null && lastFrame != null) {
					lastFrame.texts().forEach(text -> System.out.println("[text] " + text.x() + " " + text.y() + " " + text.text()));
				}
			}
			case "screenshot" -> screenshot(words.length > 1 ? new File(line.substring(line.indexOf(' ') + 1)) : null);
			case "gizmos" -> client.getTickGizmos().forEach(gizmo -> System.out.println("[gizmo] " + gizmo));
			case "block" -> {
				BlockPos pos = position(words, 1);
				System.out.println("[block] " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " "
						+ BuiltInRegistries.BLOCK.getKey(server.overworld().getBlockState(pos).getBlock()));
			}
			case "disconnect" -> {
				requirePlayer();
				ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
				StandInConnection.disconnect();
				// No screen is left open after leaving the world here, where the game returns to
				// its title screen.
				client.setScreen(null);
				client.player = null;
				client.level = null;
				serverPlayer = null;
				System.out.println("[game] disconnected");
			}
			default -> throw new IllegalArgumentException("unknown action");
		}
	}

	// Right-click on a block: UseBlockCallback on the client, then on the server; if all pass, the server's own use
	// (the block's use, else the held block item placed against the face).
	private void use(BlockPos pos, Direction face) {
		requirePlayer();
		BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), face, pos, false);
		if (UseBlockCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND, hit) != InteractionResult.PASS) {
			return;
		}
		if (UseBlockCallback.EVENT.invoker().interact(serverPlayer, serverPlayer.level(), InteractionHand.MAIN_HAND, hit) != InteractionResult.PASS) {
			return;
		}
		serverPlayer.useItemOn(hit);
	}

	// Left-click on a block: AttackBlockCallback on the client, then on the server; if all pass, the block breaks.
	private void attack(BlockPos pos, Direction face) {
		requirePlayer();
		if (AttackBlockCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND, pos, face) != InteractionResult.PASS) {
			return;
		}
		if (AttackBlockCallback.EVENT.invoker().interact(serverPlayer, serverPlayer.level(), InteractionHand.MAIN_HAND, pos, face) != InteractionResult.PASS) {
			return;
		}
		// One attack breaks the block at once in either game mode, whereas in the game a survival
		// player must keep hitting for a time set by the block's hardness and the tool, and only
		// creative breaks blocks instantly.
		BlockState state = client.level.getBlockState(pos);
		if (serverPlayer.destroyBlock(pos)) {
			ClientPlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(client.level, client.player, pos, state);
		}
	}

	/**
	 * Time moves only when the tick action asks for it, with server and client ticking in turn on
	 * one thread; in the game the integrated server runs on its own thread at about 20 ticks a
	 * second, apart from the client's frames.
	 */
	private void tick() {
		if (serverPlayer != null) {
			server.tickServer();
		}
		runTasks();
		client.startTick();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
		runTasks();
	}

	// A key press: to the open screen, else to the key mappings bound to it ("use" is the right mouse button).
	private void key(String name) {
		int modifiers = 0;
		String key = name;
		for (int plus; (plus = key.indexOf('+')) > 0; key = key.substring(plus + 1)) {
			modifiers |= switch (key.substring(0, plus)) {
				case "shift" -> 1;
				case "ctrl" -> 2;
				case "alt" -> 4;
				default -> throw new IllegalArgumentException("unknown modifier in " + name);
			};
		}
		if (key.equals("use")) {
			client.options.keyUse.click();
			return;
		}
		int code = keyCode(key);
		if (client.screen != null) {
			client.screen.keyPressed(new KeyEvent(code, 0, modifiers));
			return;
		}
		for (KeyMapping mapping : KeyMappingHelper.registered()) {
			if (mapping.matches(code)) {
				mapping.click();
			}
		}
	}

	// GLFW key codes (the values of org.lwjgl.glfw.GLFW's constants).
	private static int keyCode(String key) {
		if (key.length() == 1 && (Character.isLetter(key.charAt(0)) || Character.isDigit(key.charAt(0)))) {
			return Character.toUpperCase(key.charAt(0));
		}
		return switch (key) {
			case "space" -> 32;
			case "escape" -> 256;
			case "enter" -> 257;
			case "tab" -> 258;
			case "backspace" -> 259;
			case "delete" -> 261;
			case "right" -> 262;
			case "left" -> 263;
			case "down" -> 264;
			case "up" -> 265;
			case "page_up" -> 266;
			case "page_down" -> 267;
			case "home" -> 268;
			case "end" -> 269;
			case "f5" -> 294;
			case "kp_enter" -> 335;
			default -> throw new IllegalArgumentException("unknown key " + key);
		};
	}

	private void screenshot(File file) throws IOException {
		if (file == null) {
			File folder = new File(gameDirectory, "screenshots");
			folder.mkdirs();
			String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
			file = new File(folder, name + ".png");
			for (int i = 1; file.exists(); i++) {
				file = new File(folder, name + "_" + i + ".png");
			}
		}
		ImageIO.write(client.renderFrame(mouseX, mouseY).image(), "png", file);
		System.out.println("[screenshot] " + file.getPath());
	}

	private void runTasks() {
		boolean ran = true;
		while (ran) {
			ran = StandInConnection.deliverPending() | server.runPendingTasks() | client.runPendingTasks();
		}
	}

	private void runTasksAndRender() {
		runTasks();
		lastFrame = client.screen == null ? null : client.renderFrame(mouseX, mouseY);
		runTasks();
	}

	private void requirePlayer() {
		if (serverPlayer == null) {
			throw new IllegalArgumentException("not in a world");
		}
	}

	private void moveMouse(String[] words) {
		mouseX = Integer.parseInt(words[1]);
		mouseY = Integer.parseInt(words[2]);
	}

	private static int button(String[] words, int index) {
		return words.length > index && !words[index].equals("double") ? Integer.parseInt(words[index]) : 0;
	}

	private static BlockPos position(String[] words, int index) {
		return new BlockPos(Integer.parseInt(words[index]), Integer.parseInt(words[index + 1]), Integer.parseInt(words[index + 2]));
	}

	private static Direction face(String[] words, int index) {
		return words.length > index ? Direction.valueOf(words[index].toUpperCase(Locale.ROOT)) : Direction.UP;
	}
}
