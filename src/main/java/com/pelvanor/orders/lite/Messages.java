/*
 * Player-facing texts, read from messages.yml in the data folder and parsed with MiniMessage. The
 * k, v pairs that callers pass fill the <k> tags. A key missing from the file shows as the key.
 * Item names and lore are not italic, unlike the client's default for custom names.
 */
package com.pelvanor.orders.lite;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** messages.yml, turned into components. */
public final class Messages {

    private final FileConfiguration file;

    public Messages(File file) {
        this.file = YamlConfiguration.loadConfiguration(file);
    }

    /** The unparsed MiniMessage text of a key. */
    public String raw(String key) {
        return file.getString(key, key);
    }

    public Component get(String key, String... pairs) {
        return parse(raw(key), pairs);
    }

    /** An item name. */
    public Component item(String key, String... pairs) {
        return notItalic(get(key, pairs));
    }

    /** Item lore: one component a line of the key's list (a single text gives one line). */
    public List<Component> itemLore(String key, String... pairs) {
        List<String> lines = file.isList(key) ? file.getStringList(key) : List.of(raw(key));
        return lines.stream().map(line -> notItalic(parse(line, pairs))).toList();
    }

    public void send(CommandSender to, String key, String... pairs) {
        to.sendMessage(get(key, pairs));
    }

    private static Component parse(String text, String... pairs) {
        TagResolver.Builder tags = TagResolver.builder();
        for (int i = 0; i + 1 < pairs.length; i += 2) tags.resolver(Placeholder.parsed(pairs[i], pairs[i + 1]));
        return MiniMessage.miniMessage().deserialize(text, tags.build());
    }

    private static Component notItalic(Component component) {
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
