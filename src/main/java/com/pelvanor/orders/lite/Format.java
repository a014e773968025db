/*
 * Turns materials, durations and order progress into the short texts that menus show.
 */
package com.pelvanor.orders.lite;

import com.pelvanor.orders.core.model.Order;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.Material;

public final class Format {

    private Format() {}

    /** OAK_LOG becomes "Oak Log". */
    public static String itemName(Material material) {
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    /** The two largest units, such as "2h 5m" or "45s"; "expired" once the time is past. */
    public static String timeLeft(long millis) {
        if (millis <= 0) return "expired";
        long seconds = millis / 1000;
        long days = seconds / 86_400;
        long hours = seconds / 3600 % 24;
        long minutes = seconds / 60 % 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + seconds % 60 + "s";
        return seconds + "s";
    }

    /** Delivered against ordered, as "[###-------] 16/64". */
    public static String progressBar(Order order) {
        int filled = (int) (order.progress() * 10);
        return "[" + "#".repeat(filled) + "-".repeat(10 - filled) + "] "
                + order.amountDelivered() + "/" + order.amountTotal();
    }
}
