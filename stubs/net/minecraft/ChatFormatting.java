// Stand-in for Minecraft's text formatting codes: only the ones the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GOLD,
    GREEN,
    RED,
    BOLD
}
