// Stand-in for Minecraft's client singleton: player, level, open screen, font, game directory, texture and sound
// managers, the connection's player list, and the integrated server. The GUI-scaled window is 640x360
// (1920x1080 at GUI scale 3). execute() runs at once on the game thread (the thread that first asked for the
// instance); from other threads it queues the task until the launcher calls runTasks().
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public File gameDirectory = new File(".");
    /** The integrated server when playing single player (set by the launcher); null stands for a remote server. */
    public MinecraftServer singleplayerServer;

    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final ClientPacketListener connection = new ClientPacketListener();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft() {}

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public void setScreen(Screen newScreen) {
        if (screen != null && newScreen != screen) screen.removed();
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else tasks.add(task);
    }

    /** Runs the tasks queued from other threads; the launcher calls this on the game thread every loop/tick. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }

    /** The connection while a player is in a world, else null. */
    public ClientPacketListener getConnection() { return player == null ? null : connection; }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public boolean isSingleplayer() { return singleplayerServer != null; }
    /** The server joined over the network: none in single player, else the launcher's stand-in address. */
    public ServerData getCurrentServer() { return player == null || isSingleplayer() ? null : new ServerData("Minecraft Server", "localhost"); }
}
