// Stand-in for Minecraft's mutable chat component: a literal or translated text with appended
// parts and formats.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;

public final class MutableComponent implements Component {
    private final String text;
    private final String translationKey;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text, String translationKey) {
        this.text = text;
        this.translationKey = translationKey;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formatting) {
        // Every format is kept here, two colours included. In Minecraft a later colour replaces
        // the earlier one.
        formats.addAll(List.of(formatting));
        return this;
    }

    @Override
    public String getString() {
        StringBuilder shown = new StringBuilder(translationKey == null ? text : I18n.get(translationKey));
        for (Component sibling : siblings) {
            shown.append(sibling.getString());
        }
        return shown.toString();
    }

    @Override
    public Set<ChatFormatting> getFormats() {
        return formats;
    }
}
