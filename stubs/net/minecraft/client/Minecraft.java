// Stand-in for Minecraft's game client: holds the player and the open singleplayer world.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    private IntegratedServer singleplayerServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    // Null when no singleplayer world is open: multiplayer or the title screen.
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        singleplayerServer = server;
    }
}
