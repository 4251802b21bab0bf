// Stand-in of Minecraft 26.x's net.minecraft.client.Minecraft (written from the mod's call sites; not the game's code).
// The one client of the process, driven by the launcher: no window, the GUI is painted into an image on demand.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
	private static Minecraft instance;
	public final File gameDirectory;
	public final Options options = new Options();
	public final Font font = new Font();
	public LocalPlayer player;
	public ClientLevel level;
	public Screen screen;
	private final ResourceManager resourceManager = new ResourceManager();
	private final TextureManager textureManager = new TextureManager(resourceManager);
	private final ModelManager modelManager = new ModelManager(textureManager, resourceManager);
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private final List<GizmoProperties> perTickGizmos = new ArrayList<>();
	private int guiWidth = 640;
	private int guiHeight = 360;

	// Stand-in constructor: the client, with its files under gameDirectory; getInstance() returns it from now on.
	public Minecraft(File gameDirectory) {
		this.gameDirectory = gameDirectory;
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public ModelManager getModelManager() {
		return modelManager;
	}

	// Null outside a world.
	public ClientPacketListener getConnection() {
		return player == null ? null : player.connection;
	}

	public Entity getCameraEntity() {
		return player;
	}

	// The old screen is told it was removed; the new one (null closes) is built for the GUI size.
	public void setScreen(Screen screen) {
		if (this.screen != null) {
			this.screen.removed();
		}
		this.screen = screen;
		if (screen != null) {
			screen.init(guiWidth, guiHeight);
		}
	}

	// Queued for the client thread; the launcher runs the queue with runPendingTasks().
	public void execute(Runnable task) {
		tasks.add(task);
	}

	// Stand-in: runs every queued task, those queued meanwhile too; true if any ran.
	public boolean runPendingTasks() {
		boolean ran = false;
		for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
			task.run();
			ran = true;
		}
		return ran;
	}

	// Gizmos emitted while the collection is open last one tick.
	public Gizmos.TemporaryCollection collectPerTickGizmos() {
		return Gizmos.withCollector(perTickGizmos::add);
	}

	// Stand-in: a client tick starts; the gizmos of the previous tick are dropped (call before END_CLIENT_TICK).
	public void startTick() {
		perTickGizmos.clear();
	}

	// Stand-in: the gizmos of the last tick, in the order emitted.
	public List<GizmoProperties> getTickGizmos() {
		return perTickGizmos;
	}

	// Stand-in: sets the GUI size in GUI pixels (default 640x360); an open screen is built again for it.
	public void resizeGui(int width, int height) {
		guiWidth = width;
		guiHeight = height;
		if (screen != null) {
			screen.init(width, height);
		}
	}

	// Stand-in: renders one frame of the open screen (black without one) with the mouse at that GUI position;
	// the result's image() and texts() give the frame and the texts drawn.
	public GuiGraphicsExtractor renderFrame(int mouseX, int mouseY) {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this, guiWidth, guiHeight);
		if (screen != null) {
			screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
		}
		return graphics;
	}
}
