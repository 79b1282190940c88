// Stand-in for Minecraft's item type; its id is kept by BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public final class Item {
}
