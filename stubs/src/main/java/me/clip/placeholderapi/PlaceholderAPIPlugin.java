/* Stand-in of the PlaceholderAPI plug-in: it holds the registered expansions by identifier. */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** False while disabled or when the identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        return isEnabled() && expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier);
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }
}
