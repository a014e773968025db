/*
 * Stand-in for the Paper API: the materials the plugin names, its menus show and its default
 * config.yml allows, each with the usual max stack size.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, CLAY_BALL, GLASS,
    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, OAK_PLANKS, SPRUCE_PLANKS,
    BIRCH_PLANKS, STICK, COAL, CHARCOAL, IRON_INGOT, GOLD_INGOT, COPPER_INGOT, DIAMOND, EMERALD,
    LAPIS_LAZULI, REDSTONE, QUARTZ, AMETHYST_SHARD, NETHERITE_SCRAP, WHEAT, WHEAT_SEEDS, CARROT, POTATO,
    BEETROOT, PUMPKIN, MELON_SLICE, SUGAR_CANE, BAMBOO, CACTUS, APPLE, BREAD, COOKED_BEEF,
    COOKED_PORKCHOP, COOKED_CHICKEN, LEATHER, FEATHER, STRING, BONE, GUNPOWDER, SLIME_BALL,
    ROTTEN_FLESH, SPIDER_EYE, BLAZE_ROD, OBSIDIAN, WHITE_WOOL, BOOK, PAPER, GOLD_NUGGET, ARROW,
    CHEST, HOPPER, CLOCK, BARRIER, LIME_DYE, RED_CONCRETE, LIME_CONCRETE, GRAY_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    ENDER_PEARL(16), EGG(16), SNOWBALL(16),
    IRON_PICKAXE(1), DIAMOND_SWORD(1), BOW(1), SADDLE(1);

    private final int maxStackSize;

    Material() { this(64); }

    Material(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }

    /** The material for a name such as "oak_log", "OAK LOG" or "minecraft:oak_log", or null. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
