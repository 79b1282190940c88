// Stand-in for Minecraft's chat component: a text that a reader can get back with its formatting.
package net.minecraft.network.chat;

import java.util.Set;

import net.minecraft.ChatFormatting;

public interface Component {
    // The shown text: translations resolved through the loaded language, then the appended parts.
    String getString();

    Set<ChatFormatting> getFormats();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }
}
