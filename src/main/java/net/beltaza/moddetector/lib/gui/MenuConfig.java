/*
 * Reads a menu layout and its items from YAML and renders them into an inventory. load flattens
 * the pattern rows into one string with one symbol per slot, making each row nine symbols long and
 * keeping at most six rows. For each single-character key under items it collects an ItemSpec and
 * an optional lower-case action. render fills every slot but the content slots from its symbol,
 * paging turns previous and next into filler at the ends, and actionAt tells a click handler what
 * a slot does. Nothing changes after load.
 */
package net.beltaza.moddetector.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;

/**
 * A menu's layout from its file. The layout section holds {@code title}, {@code pattern} (one string of
 * 9 symbols per inventory row, 1 to 6 rows) and {@code filler-symbol}; the item of each symbol sits
 * under the file's top-level {@code items:} section, keyed by the symbol (material, name, lore and an
 * optional {@code action}: previous, next or close). A broken layout is warned about and still opens.
 */
public final class MenuConfig {

    /** Where each symbol stands. */
    public static final class Layout {

        /**
         * One char per slot, row after row, so slot 9 is the first symbol of the second row; the
         * length is always a multiple of 9.
         */
        private final String symbols;

        private Layout(String symbols) {
            this.symbols = symbols;
        }

        /** The slots that show this symbol, in slot order. */
        public List<Integer> slotsOf(char symbol) {
            // For the pattern "<p#####x>", slotsOf('p') gives [1] and slotsOf('#') gives slots 2
            // to 6.
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < symbols.length(); slot++) {
                if (symbols.charAt(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }
    }

    private static final char DEFAULT_FILLER = '#';

    private final String title;
    private final Layout layout;
    private final char fillerSymbol;
    private final Map<Character, ItemSpec> items;
    private final Map<Character, String> actions;

    private MenuConfig(String title, Layout layout, char fillerSymbol, Map<Character, ItemSpec> items,
            Map<Character, String> actions) {
        this.title = title;
        this.layout = layout;
        this.fillerSymbol = fillerSymbol;
        this.items = items;
        this.actions = actions;
    }

    /**
     * Never fails on a broken layout: each problem is logged and replaced by a default, so the
     * result always has between one and six rows.
     */
    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger log) {
        ConfigurationSection section = yaml.getConfigurationSection(layoutPath);
        if (section == null) {
            log.warning("`" + layoutPath + "` is missing - the menu opens as one row of filler.");
            // An empty section makes every read below take its default: filler '#', no pattern and
            // an empty title.
            section = new YamlConfiguration();
        }
        String filler = section.getString("filler-symbol", String.valueOf(DEFAULT_FILLER));
        // Only the first character counts, so "##" gives '#'; a null or empty value gives the
        // default.
        char fillerSymbol = filler == null || filler.isEmpty() ? DEFAULT_FILLER : filler.charAt(0);

        List<String> pattern = section.getStringList("pattern");
        if (pattern.isEmpty()) {
            log.warning("`" + layoutPath + ".pattern` has no rows - using one row of filler.");
            pattern = List.of(String.valueOf(fillerSymbol).repeat(9));
        } else if (pattern.size() > 6) {
            log.warning("`" + layoutPath + ".pattern` has " + pattern.size() + " rows - only the first 6 are used.");
            // The first six rows are kept and the rest dropped; the list is only read afterwards.
            pattern = pattern.subList(0, 6);
        }
        StringBuilder symbols = new StringBuilder();
        for (int row = 0; row < pattern.size(); row++) {
            String line = pattern.get(row);
            if (line.length() != 9) {
                log.warning("`" + layoutPath + ".pattern` row " + (row + 1) + " has " + line.length()
                        + " symbols, not 9 - it is cut or filled up with '" + fillerSymbol + "'.");
            }
            // Appending nine filler symbols and then taking the first nine characters pads short
            // rows and cuts long ones in one step: with filler '#', "ab" becomes "ab#######" and
            // "0123456789" becomes "012345678".
            symbols.append(line + String.valueOf(fillerSymbol).repeat(9), 0, 9);
        }

        Map<Character, ItemSpec> items = new HashMap<>();
        Map<Character, String> actions = new HashMap<>();
        // Items come from the file's top level, not from the layout section, so any layout in the
        // same file draws on the same item set.
        ConfigurationSection itemSection = yaml.getConfigurationSection("items");
        if (itemSection != null) {
            for (String key : itemSection.getKeys(false)) {
                ConfigurationSection item = itemSection.getConfigurationSection(key);
                // A key of more than one character could never match a pattern symbol, so it is
                // skipped with a warning.
                if (item == null || key.length() != 1) {
                    log.warning("`items." + key + "` is not an item of one symbol - skipped.");
                    continue;
                }
                items.put(key.charAt(0), ItemSpec.from(item, "items." + key, log));
                String action = item.getString("action");
                if (action != null && !action.isBlank()) {
                    // Trimmed and lower-cased, so " Next " matches the "next" that paging and
                    // click handlers compare against.
                    actions.put(key.charAt(0), action.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return new MenuConfig(section.getString("title", ""), new Layout(symbols.toString()), fillerSymbol, items, actions);
    }

    public Layout layout() {
        return layout;
    }

    public char fillerSymbol() {
        return fillerSymbol;
    }

    public String title() {
        return title;
    }

    public int rows() {
        // Exact because every row was made nine symbols long: 27 symbols give 3 rows.
        return layout.symbols.length() / 9;
    }

    /** Builds every slot's item with the values; the content slots are left to the menu. */
    public void render(Inventory inventory, Map<String, String> values, char contentSymbol) {
        // The bound covers both a smaller inventory and a shorter layout. A symbol with no item
        // clears its slot, while content-symbol slots are neither set nor cleared, so what the
        // menu puts there stays.
        for (int slot = 0; slot < Math.min(inventory.getSize(), layout.symbols.length()); slot++) {
            char symbol = layout.symbols.charAt(slot);
            if (symbol != contentSymbol) {
                ItemSpec spec = items.get(symbol);
                inventory.setItem(slot, spec == null ? null : spec.build(values));
            }
        }
    }

    /** Shows previous only after the first page and next only before the last; the filler item otherwise. */
    public void paging(Inventory inventory, int page, int pages) {
        ItemSpec filler = items.get(fillerSymbol);
        for (int slot = 0; slot < Math.min(inventory.getSize(), layout.symbols.length()); slot++) {
            String action = actionAt(slot);
            // && binds tighter than ||, so each button is checked against its own end. On page 0
            // of 3 only previous is replaced, and on page 2 of 3 only next; with a single page
            // (pages 1) both are.
            if ("previous".equals(action) && page <= 0 || "next".equals(action) && page >= pages - 1) {
                // The filler is built with no values, so any placeholder in it stays as written.
                inventory.setItem(slot, filler == null ? null : filler.build(Map.of()));
            }
        }
    }

    /** The action of the item in that slot, or {@code null}. */
    public String actionAt(int slot) {
        // Negative slots and slots past the layout, such as clicks below the menu, give null
        // instead of throwing.
        return slot >= 0 && slot < layout.symbols.length() ? actions.get(layout.symbols.charAt(slot)) : null;
    }
}
