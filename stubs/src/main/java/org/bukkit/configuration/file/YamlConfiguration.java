/* Stand-in of the server API's YamlConfiguration: a configuration read from and written to YAML by SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Replaces the content with the YAML read; on an error the content stays as it was. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map.");
        }
        values.clear();
        if (root != null) {
            ((Map<?, ?>) root).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()), StandardCharsets.UTF_8);
    }

    /** Loads a file; a missing or broken file gives what could be read, as the real API does after logging. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
