/*
 * Parses each entry of a sounds section once, at construction, into a sound key with a volume and
 * a pitch. play looks an entry up by id and plays it at the player's position; an unknown id plays
 * nothing.
 */
package net.beltaza.moddetector.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The sounds of the {@code sounds:} section: each key is "&lt;sound key&gt; [volume] [pitch]".
 * A missing key or an empty value is silent.
 */
public final class Sounds {

    /**
     * Volume and pitch default to 1 when they are absent or cannot be read.
     */
    private record Sound(String key, float volume, float pitch) {}

    private final Map<String, Sound> sounds = new HashMap<>();

    /** A null section gives a set that plays nothing. */
    public Sounds(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            String value = section.getString(id, "");
            if (value == null || value.isBlank()) {
                continue;
            }
            // Split on runs of whitespace after trimming, so "ui.button.click  0.5 2" gives the
            // key ui.button.click, volume 0.5 and pitch 2; words after the pitch are ignored.
            String[] parts = value.trim().split("\\s+");
            sounds.put(id, new Sound(parts[0], number(parts, 1), number(parts, 2)));
        }
    }

    /** A missing or unreadable volume or pitch is 1. */
    private static float number(String[] parts, int index) {
        try {
            // "x 0.5 loud" gives volume 0.5 and pitch 1.
            return index < parts.length ? Float.parseFloat(parts[index]) : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /** Plays the sound of that id to the player, at the player. */
    public void play(Player player, String id) {
        Sound sound = sounds.get(id);
        if (sound != null) {
            player.playSound(player, sound.key(), sound.volume(), sound.pitch());
        }
    }
}
