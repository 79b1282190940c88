// Stand-in for Minecraft's client translations: answers from the language the client loaded.
package net.minecraft.client.resources.language;

import java.util.Map;

public final class I18n {
    private static Map<String, String> language = Map.of();

    private I18n() {
    }

    public static void setLanguage(Map<String, String> entries) {
        language = Map.copyOf(entries);
    }

    public static boolean exists(String key) {
        return language.containsKey(key);
    }

    // A missing key is shown as the key itself, as the game does.
    public static String get(String key) {
        return language.getOrDefault(key, key);
    }
}
