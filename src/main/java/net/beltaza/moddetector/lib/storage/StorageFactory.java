/*
 * Builds the one Storage kind available, a YAML file in the plugin's data folder. baue resolves
 * the file name from the settings and loads the file when it exists. If the file cannot be read it
 * fails, so stored data is never replaced by an empty tree. YamlStorage then keeps everything in
 * one in-memory YamlConfiguration: writes mark it dirty, reads go against memory, and flush saves
 * the whole tree only after a change. Every data method is synchronized on the storage, so callers
 * on different threads never interleave.
 */
package net.beltaza.moddetector.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Opens the storage that the {@code storage:} settings describe: a YAML file in the plugin's folder.
 */
public final class StorageFactory {

    /** Used when {@code storage.file} is not set. */
    private static final String DEFAULT_FILE = "clients.yml";

    /**
     * Static helpers only; no instances.
     */
    private StorageFactory() {
    }

    /**
     * The storage for these settings; a null section means the defaults.
     *
     * @throws IllegalStateException when the file exists but cannot be read - it is never written over
     */
    public static Storage baue(Plugin plugin, ConfigurationSection settings) {
        String name = settings == null ? DEFAULT_FILE : settings.getString("file", DEFAULT_FILE);
        // A null section, a missing key and a blank name all end at clients.yml; spaces around a
        // name are trimmed.
        File file = new File(plugin.getDataFolder(), name == null || name.isBlank() ? DEFAULT_FILE : name.trim());
        YamlConfiguration data = new YamlConfiguration();
        // A file that does not exist yet starts as an empty tree and is created on the first flush
        // that has changes.
        if (file.isFile()) {
            try {
                data.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                // Thrown instead of starting empty, because a later flush would save the empty
                // tree over the unreadable file.
                throw new IllegalStateException("Cannot read " + file + " - fix or remove it: " + e.getMessage(), e);
            }
        }
        return new YamlStorage(file, data);
    }

    /** One section per namespace and key, one string per field; written to the file on flush. */
    private static final class YamlStorage implements Storage {

        private final File file;
        private final YamlConfiguration data;
        private boolean dirty;

        YamlStorage(File file, YamlConfiguration data) {
            this.file = file;
            this.data = data;
        }

        @Override
        public synchronized void write(String namespace, String key, Map<String, String> fields) {
            String path = namespace + "." + key;
            // Clearing the record first makes write a replace: writing {name} over {name, brand}
            // leaves only name.
            data.set(path, null);
            // Namespace, key and field form one nested path with '.' as the separator, for example
            // moddetector-clients.<uuid>.name.
            fields.forEach((field, value) -> data.set(path + "." + field, value));
            dirty = true;
        }

        @Override
        public synchronized Map<String, String> read(String namespace, String key) {
            ConfigurationSection section = data.getConfigurationSection(namespace + "." + key);
            if (section == null) {
                return null;
            }
            // A fresh map is built on every call, so callers may change what they get back.
            Map<String, String> fields = new HashMap<>();
            for (String field : section.getKeys(false)) {
                fields.put(field, section.getString(field, ""));
            }
            return fields;
        }

        @Override
        public synchronized Map<String, Map<String, String>> readAll(String namespace) {
            // LinkedHashMap keeps the keys in the order the section lists them.
            Map<String, Map<String, String>> all = new LinkedHashMap<>();
            ConfigurationSection section = data.getConfigurationSection(namespace);
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    // Calling the synchronized read while holding the same lock is allowed,
                    // because Java monitors are reentrant; a key holding a plain value rather than
                    // a section gives null and is skipped.
                    Map<String, String> fields = read(namespace, key);
                    if (fields != null) {
                        all.put(key, fields);
                    }
                }
            }
            return all;
        }

        @Override
        public synchronized void flush() {
            // Without a change since the last save nothing is written, so frequent flushes cost
            // little.
            if (!dirty) {
                return;
            }
            try {
                file.getParentFile().mkdirs();
                data.save(file);
                // dirty is cleared only after a successful save, so a failed write is tried again
                // on the next flush.
                dirty = false;
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot write " + file, e);
            }
        }

        /** Nothing stays open between flushes. */
        @Override
        public void close() {
        }
    }
}
