package net.beltaza.moddetector.lib.config;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One configuration file of one plugin: loading it, creating it from the JAR, and adding keys the
 * JAR has gained since.
 *
 * <ul>
 *   <li>Missing files are taken from the JAR (incl. subfolders).</li>
 *   <li>Later additions to the JAR land in existing files WITHOUT overwriting existing values.</li>
 *   <li>A file with a YAML error is never written over.</li>
 * </ul>
 * <p>The language of localised files is switched with {@code language: EN|DE} in config.yml -
 * that happens in {@link #language}; this class otherwise only sees the finished paths.
 */
public class ConfigFile {

    /** Language used when none is set in config.yml. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The file holding the language toggle. */
    private static final String TOGGLE = "config.yml";

    /**
     * Maps a plugin name to its upper-case language code, kept for as long as this class is
     * loaded.
     */
    private static final java.util.Map<String, String> LANGUAGES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Which language a plugin writes in, and therefore which folder it lives under.
     *
     * <p>The answer is read once per plugin and kept: <b>it cannot change during a run.</b>
     */
    public static String language(Plugin plugin) {
        // The lookup runs inside computeIfAbsent, so liesSprache must never call language() again;
        // the map rejects such a recursive update.
        return LANGUAGES.computeIfAbsent(plugin.getName(), n -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        // The toggle always lives at the top of the data folder, never under lang/.
        File file = new File(plugin.getDataFolder(), TOGGLE);
        // Migration and defaults only happen when config.yml is missing; an existing one is only
        // read.
        if (!file.exists()) {
            plugin.getDataFolder().mkdirs();

            // A language set in the old settings.yml is carried over into the new config.yml.
            String alt = alteSprache(plugin);
            if (imJar(plugin, TOGGLE)) {
                // The language is patched in after the copy, because setzeSprache edits the text
                // that was just written.
                plugin.saveResource(TOGGLE, false);
                if (alt != null) {
                    setzeSprache(plugin, file, alt);
                }
            } else {
                // A plugin without its own config.yml still gets one.
                schreibeStandardToggle(plugin, file);
                if (alt != null) {
                    setzeSprache(plugin, file, alt);
                }
            }
        }
        // Example: "language: de " gives "DE"; a missing or blank value gives EN.
        String wert = YamlConfiguration.loadConfiguration(file).getString("language", DEFAULT_LANGUAGE);
        return wert == null || wert.isBlank() ? DEFAULT_LANGUAGE : wert.trim().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * The {@code language} an older version wrote into settings.yml, or {@code null} if there is
     * none or it is the default anyway.
     */
    private static String alteSprache(Plugin plugin) {
        File file = new File(plugin.getDataFolder(), "settings.yml");
        if (!file.isFile()) {
            return null;
        }
        String wert = YamlConfiguration.loadConfiguration(file).getString("language");
        if (wert == null || wert.isBlank()) {
            return null;
        }
        wert = wert.trim().toUpperCase(java.util.Locale.ROOT);
        // EN yields null, so nothing is rewritten when the old setting equals the default.
        return DEFAULT_LANGUAGE.equals(wert) ? null : wert;
    }

    /**
     * Sets the value in the file text instead of rewriting the file, so its comments survive.
     * {@code replace}, not {@code replaceAll}: a regex replacement string treats {@code $} and
     * {@code \} as references.
     */
    private static void setzeSprache(Plugin plugin, File file, String sprache) {
        try {
            String inhalt = java.nio.file.Files.readString(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            // Every occurrence of the exact text "language: EN" is replaced; a line written any
            // other way is left as it is.
            java.nio.file.Files.writeString(file.toPath(), inhalt.replace("language: "
                    + DEFAULT_LANGUAGE, "language: " + sprache), java.nio.charset.StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + sprache + ") over into " + TOGGLE + ".");
        } catch (java.io.IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + sprache + " in " + TOGGLE + " yourself.");
        }
    }

    /**
     * Writes the default config.yml for a plugin that ships none.
     */
    private static void schreibeStandardToggle(Plugin plugin, File file) {
        // The line "language: EN" must stay written exactly like that, or setzeSprache has nothing
        // to replace.
        String inhalt = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            java.nio.file.Files.writeString(file.toPath(), inhalt, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Without the file, the language read afterwards falls back to EN.
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e + " - ich bleibe auf " + DEFAULT_LANGUAGE + ".");
        }
    }

    private final Plugin plugin;
    /**
     * The path as the plugin names it, without the language prefix.
     */
    private final String path;
    /**
     * The path with {@code lang/<sprache>/} in front for localised files - where the file is read
     * from and written to.
     */
    private final String realPath;
    private final File file;
    private YamlConfiguration config;

    /**
     * Manages ONE localised yml file, under {@code lang/<language>/}.
     *
     * @param plugin       der Besitzer (JAR-Herkunft, Datenordner)
     * @param path         Pfad relativ zum Datenordner UND im JAR - ohne trennendes "/"
     *                     (also "messages.yml", "subfolder/some_file.yml")
     */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean lokalisiert) {
        this.plugin = plugin;
        this.path = path;
        // Example: "messages.yml" with language DE lives at "lang/DE/messages.yml", while shared
        // files keep the plain path. Calling language() here may create config.yml on first use.
        this.realPath = lokalisiert ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), this.realPath);
    }

    /**
     * A file that is NOT translated - it lives directly under the plugin folder.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /** Whether the last load found this file damaged. */
    private boolean kaputt;

    /**
     * Loads the file, leaving the given sections alone when adding new keys.
     *
     * @param eigeneAbschnitte sections that belong to the buyer: once present in the file, no
     *   key below them is added from the JAR. Dotted paths.
     */
    public ConfigFile load(boolean ergaenzen, String... eigeneAbschnitte) {
        // A null array counts as no sections. The sections stay set for later load(boolean) calls
        // on this object.
        this.eigeneAbschnitte = eigeneAbschnitte == null ? new String[0] : eigeneAbschnitte;
        return load(ergaenzen);
    }

    private String[] eigeneAbschnitte = new String[0];

    /** Whether a key lies at or below one of the buyer's sections. */
    private static boolean gehoertDemKaeufer(String path, java.util.Set<String> eigeneAbschnitte) {
        for (String abschnitt : eigeneAbschnitte) {
            // Matches on a dot boundary: section "menus" covers "menus" and "menus.main", but not
            // "menusextra".
            if (path.equals(abschnitt) || path.startsWith(abschnitt + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plugin and path of every file whose additions were already reported and saved in this run.
     */
    private static final java.util.Set<String> SCHON_GESCHRIEBEN =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Whether a path is there and not just an empty section.
     */
    private boolean istBelegt(String path) {
        if (!config.contains(path)) {
            return false;
        }
        ConfigurationSection s = config.getConfigurationSection(path);
        // An empty section counts as absent, so a buyer section emptied to {} is filled from the
        // JAR again.
        return s == null || !s.getKeys(false).isEmpty();
    }

    /** Which of the buyer's sections really exist in the file. */
    private java.util.Set<String> vorhandeneEigeneAbschnitte() {
        java.util.Set<String> v = new java.util.HashSet<>();
        for (String a : eigeneAbschnitte) {
            if (istBelegt(a)) {
                v.add(a);
            }
        }
        return v;
    }

    public ConfigFile load(boolean ergaenzen) {
        // Runs first, so a file it moves into place is found by the existence check below.
        holeAlteDatei();

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // A missing file is copied as-is from the JAR, so its comments stay intact.
            String quelle = quelle();
            // With no JAR entry at all, no file is created and the config loads empty.
            if (quelle != null) {
                schreibe(quelle);
            }
        }
        // A fresh object on every load, so a reload drops keys that were removed from the file.
        config = new YamlConfiguration();
        kaputt = false;
        try {
            if (file.isFile()) {
                config.load(file);
            }
        } catch (InvalidConfigurationException e) {
            // Keep the damaged file untouched and run on the JAR defaults instead.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. "
                    + "Fix the error and reload.");
            String quelle = quelle();
            if (quelle != null) {
                // Errors in the packaged copy are ignored; the config then stays empty or only
                // partly filled.
                try (java.io.InputStream in = plugin.getResource(quelle)) {
                    if (in != null) {
                        config.load(new java.io.InputStreamReader(in,
                                java.nio.charset.StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignore) {
                }
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }
        // A damaged file gets no additions.
        if (ergaenzen && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /**
     * Which JAR entry delivers the file: the active language's, else the English one, else the
     * plain path.
     *
     * <p>{@code null} when there is no entry at all.</p>
     */
    private String quelle() {
        // The lookup order for a DE messages.yml is lang/DE/messages.yml, then
        // lang/EN/messages.yml, then messages.yml.
        if (imJar(plugin, realPath)) {
            return realPath;
        }
        String fallback = "lang/EN/" + path;
        if (!realPath.equals(fallback) && imJar(plugin, fallback)) {
            // Warned once per plugin and language, not on every load.
            String schluessel = plugin.getName() + "/" + language(plugin);
            // add() is true only the first time, which limits the warning to once.
            if (GEWARNT.add(schluessel)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin - "
                        + "using English. Set language: EN in " + TOGGLE + " to silence this.");
            }
            return fallback;
        }
        return imJar(plugin, path) ? path : null;
    }

    /** Whether the JAR holds the entry; the stream opened to find out is closed again. */
    private static boolean imJar(Plugin plugin, String eintrag) {
        try (java.io.InputStream in = plugin.getResource(eintrag)) {
            return in != null;
        } catch (IOException e) {
            // Only close() throws here, so the entry was there.
            return true;
        }
    }

    private void schreibe(String quelle) {
        // saveResource writes an entry to its own path, so an entry from another path is copied to
        // realPath by hand.
        if (quelle.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (java.io.InputStream in = plugin.getResource(quelle)) {
            if (in != null) {
                // Only reached when the file did not exist.
                java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    private static final java.util.Set<String> GEWARNT =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Adds keys the JAR has and the file lacks - first from the chosen entry, then from the
     * English one.
     */
    private void ergaenze() {
        // quelle() may be null; then only the English entry is tried.
        boolean neu = ergaenzeAus(quelle());
        String englisch = "lang/EN/" + path;
        // Skips a second pass when the chosen entry already is the English one.
        if (!englisch.equals(quelle())) {
            neu |= ergaenzeAus(englisch);
        }
        // Reported and saved once per file and run.
        boolean erstmals = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (neu && erstmals) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /** Fills up from ONE entry. Returns whether anything was added. */
    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) {
            return false;
        }
        java.io.InputStream in = plugin.getResource(quelle);
        if (in == null) {
            return false;
        }
        YamlConfiguration def = YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        boolean geaendert = false;
        // What belongs to the BUYER stays untouched.
        java.util.Set<String> vorhandeneEigene = vorhandeneEigeneAbschnitte();
        for (String key : def.getKeys(true)) {
            // Only leaves are copied. A parent section appears through its leaves, and an empty
            // section in the JAR is never added.
            boolean leaf = !def.isConfigurationSection(key);
            // Existing keys are never overwritten, whatever their value.
            if (leaf && !config.contains(key) && !gehoertDemKaeufer(key, vorhandeneEigene)) {
                config.set(key, def.get(key));
                config.setComments(key, def.getComments(key));
                geaendert = true;
            }
        }
        return geaendert;
    }

    /**
     * Moves a localised file that still sits directly in the plugin folder to
     * {@code lang/EN/}.
     */
    private void holeAlteDatei() {
        if (realPath.equals(path)) {
            return; // not localised - the file already sits where it belongs
        }
        File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile()) {
            return; // nothing to carry over - the usual case
        }
        // The old flat file always goes to lang/EN/, whatever language is active.
        File neu = new File(plugin.getDataFolder(), "lang/EN/" + path);
        if (neu.exists()) {
            // Both exist: the old one is ignored, and that is said once.
            if (VERWAISTE_GEWARNT.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. "
                        + "Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            neu.getParentFile().mkdirs();
            // ATOMIC_MOVE fails with an IOException where the file system cannot move atomically;
            // the file then stays where it was.
            java.nio.file.Files.move(alt.toPath(), neu.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/EN/" + path
                    + " - that is where anything with text in it lives now.");

            // realPath then lies in another language folder, so load() creates it from the JAR
            // instead of using the moved file.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so " + realPath
                        + " was created fresh from the plugin. Anything you had changed is kept in "
                        + "lang/EN/" + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            // The old file stays put, so the next load tries the move again.
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    private static final java.util.Set<String> VERWAISTE_GEWARNT =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public YamlConfiguration yaml() {
        // Reading before any load() is a programming error, not a missing file.
        if (config == null) {
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    public void save() {
        // A file with a YAML error is never overwritten.
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            // Writes the whole in-memory tree, including values added by ergaenze.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    /** The path as the plugin knows it - without the language prefix. */
    public String path() {
        return path;
    }

    /** The actual path under the plugin folder, prefix included. */
    public String realPath() {
        return realPath;
    }
}
