// Stand-in for Minecraft's client-side player. A plain one has no Jobs+ data.
package net.minecraft.client.player;

public class LocalPlayer {
}
