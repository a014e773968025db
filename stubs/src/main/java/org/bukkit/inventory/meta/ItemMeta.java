/* Stand-in for the Paper API: an item's display name and lore as Adventure components. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemMeta {

    private Component displayName;
    private List<Component> lore;

    public ItemMeta() {}

    ItemMeta(ItemMeta other) {
        displayName = other.displayName;
        lore = other.lore;
    }

    public Component displayName() { return displayName; }

    public void displayName(Component name) { this.displayName = name; }

    public List<Component> lore() { return lore; }

    public void lore(List<Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    /** A copy, as Bukkit hands out. */
    public ItemMeta copy() { return new ItemMeta(this); }
}
