/* Stand-in of the server API's Material: the few materials that the menu file uses. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    STONE,
    PLAYER_HEAD,
    GRAY_STAINED_GLASS_PANE,
    ARROW,
    BARRIER;

    /** The material of that name, any case, with or without "minecraft:"; null for an unknown one. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        key = key.replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
