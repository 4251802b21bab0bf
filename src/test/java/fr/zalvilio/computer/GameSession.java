package fr.zalvilio.computer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.main.Main;

/**
 * The stand-in game started with the mod, as the launcher starts it, driven by a player's actions. The game keeps
 * static state, so one session runs in each test JVM (surefire forks one JVM a test class).
 */
public final class GameSession {
	private final Main game;

	private GameSession(Main game) {
		this.game = game;
	}

	public static GameSession start(File gameDirectory) {
		try {
			return new GameSession(Main.start(gameDirectory));
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	/**
	 * Plays the actions in order and returns the lines the game printed meanwhile.
	 */
	public List<String> play(String... actions) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			for (String action : actions) {
				game.play(action);
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		} finally {
			System.setOut(out);
		}
		List<String> lines = printed.toString(StandardCharsets.UTF_8).lines().toList();
		return lines;
	}

	/**
	 * Plays the actions, then returns the texts of the frame the player sees, without their positions.
	 */
	public List<String> screenTexts(String... actions) {
		play(actions);
		return texts(play("screen"));
	}

	/**
	 * The texts among the lines printed by the screen action, without their positions.
	 */
	public static List<String> texts(List<String> lines) {
		return lines.stream().filter(line -> line.startsWith("[text] ")).map(line -> line.split(" ", 4)[3]).toList();
	}

	/**
	 * Gives, places and uses the computer block in front of the player, which opens the desktop.
	 */
	public List<String> openDesktop() {
		return play("give computer:computer", "use 0 -61 2", "use 0 -60 2");
	}
}
