/*
 * Builds compiled match rules from the `rules` section of a config and tests a client brand and
 * channel list against them. `read` walks each key under `rules` and skips, with a warning, any
 * entry that is not a section or has no pattern that compiles; entries marked `enabled: false` are
 * skipped silently. It turns pattern text into `Pattern`s through `compile` and `pattern`,
 * resolves the action name, and wraps the result in an immutable `Rules`. `match` then asks
 * `matchOne` about every rule in list order and collects at most one `Match` per rule.
 */
package net.beltaza.moddetector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.ConfigurationSection;

/**
 * What is matched against a client, where, and what happens when something fits.
 *
 * <p>The detection logic knows nothing about {@code mods.yml}'s shape - it hands over a brand and
 * a channel list and gets hit lists back.
 *
 * <p>Patterns are globs ({@code *}, {@code ?}), matched case-insensitively against the whole
 * string; anything else goes in as an explicit {@code regex:} pattern. A bad pattern is reported
 * and skipped.
 */
final class Rules {

    /** What to do when a rule matches. */
    enum Action {
        LOG,     // console only
        NOTIFY,  // staff alert - the default
        KICK,    // kick the client, with the rule's message
        COMMAND  // run the rule's commands
    }

    /** One rule, compiled and ready. Patterns are matched case-insensitively. */
    record Rule(
            String id,
            String name,
            List<Pattern> brands,
            List<Pattern> channels,
            List<String> brandText,
            List<String> channelText,
            Action action,
            List<String> commands,
            String kickMessage) {}

    /** One rule that fired, and what it fired on. */
    record Match(Rule rule, boolean byBrand, String value) {}

    private final List<Rule> rules;

    private Rules(List<Rule> rules) {
        // `List.copyOf` gives an unmodifiable copy, so `all()` can return the field directly
        // without callers altering the rule set.
        this.rules = List.copyOf(rules);
    }

    static Rules empty() {
        return new Rules(List.of());
    }

    List<Rule> all() {
        return rules;
    }

    int size() {
        return rules.size();
    }

    /** Every rule that matches, in config order. */
    List<Match> match(String brand, Collection<String> channels) {
        // A fresh list each call; when no rule fits, the result is empty, not null.
        List<Match> hit = new ArrayList<>();
        for (Rule rule : rules) {
            Match match = matchOne(rule, brand, channels);
            if (match != null) {
                hit.add(match);
            }
        }
        return hit;
    }

    /**
     * Brand patterns are tried before channels, and the first pattern that fits ends the search,
     * so a rule fitting both is reported as a brand hit. The brand is trimmed for matching only:
     * brand " fabric " fits glob "fabric", yet the `Match` records " fabric ". A null brand skips
     * the brand patterns, but `channels` must not be null.
     */
    private static Match matchOne(Rule rule, String brand, Collection<String> channels) {
        if (brand != null) {
            for (Pattern pattern : rule.brands()) {
                if (pattern.matcher(brand.trim()).matches()) {
                    return new Match(rule, true, brand);
                }
            }
        }
        for (String channel : channels) {
            for (Pattern pattern : rule.channels()) {
                if (pattern.matcher(channel).matches()) {
                    return new Match(rule, false, channel);
                }
            }
        }
        return null;
    }

    static Rules read(ConfigurationSection config, Logger log) {
        List<Rule> rules = new ArrayList<>();
        // A null config is treated like a missing section: a warning, then an empty rule set.
        ConfigurationSection section = config == null ? null : config.getConfigurationSection("rules");
        if (section == null) {
            log.warning("mods.yml has no `rules:` section - no client is matched against anything.");
            return new Rules(rules);
        }

        for (String id : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(id);
            if (s == null) {
                log.warning("mods.yml rules." + id + " is not a section - skipped.");
                continue;
            }
            // Only an explicit false disables a rule; a missing key counts as enabled.
            if (!s.getBoolean("enabled", true)) {
                continue;
            }

            List<String> brandText = clean(s.getStringList("brands"));
            List<String> channelText = clean(s.getStringList("channels"));
            List<Pattern> brands = compile(brandText, "rules." + id + ".brands", log);
            List<Pattern> channels = compile(channelText, "rules." + id + ".channels", log);
            // A rule survives if at least one brand or channel pattern compiled; one whose every
            // pattern failed is dropped here.
            if (brands.isEmpty() && channels.isEmpty()) {
                log.warning("mods.yml rules." + id + " has no usable brand or channel pattern - skipped.");
                continue;
            }

            // An unknown action falls back to notify.
            String actionName = s.getString("action", "notify");
            Action action = action(actionName);
            if (action == null) {
                log.warning("mods.yml rules." + id + ".action '" + actionName + "' is not log, notify, kick "
                        + "or command - using notify.");
                action = Action.NOTIFY;
            }
            List<String> commands = clean(s.getStringList("commands"));
            // The rule is still kept with action COMMAND; only the warning marks that it has
            // nothing to run.
            if (action == Action.COMMAND && commands.isEmpty()) {
                log.warning("mods.yml rules." + id
                        + " has action: command but no `commands:` - only the staff alert goes out.");
            }

            // The name falls back to the id both when the key is absent and when it is blank.
            String name = s.getString("name", id);
            rules.add(new Rule(
                    id,
                    name == null || name.isBlank() ? id : name,
                    brands,
                    channels,
                    brandText,
                    channelText,
                    action,
                    commands,
                    s.getString("kick-message", "")));
        }
        return new Rules(rules);
    }

    private static Action action(String name) {
        if (name == null) {
            return null;
        }
        // Trimmed and lower-cased with `Locale.ROOT`, so " KICK " resolves to KICK under any
        // default locale. "alert" and "commands" are accepted as aliases.
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "log" -> Action.LOG;
            case "notify", "alert" -> Action.NOTIFY;
            case "kick" -> Action.KICK;
            case "command", "commands" -> Action.COMMAND;
            default -> null;
        };
    }

    /**
     * Null and blank entries are dropped and the rest trimmed, so `compile` never sees surrounding
     * spaces.
     */
    private static List<String> clean(List<String> raw) {
        List<String> out = new ArrayList<>();
        for (String entry : raw) {
            if (entry != null && !entry.isBlank()) {
                out.add(entry.trim());
            }
        }
        return out;
    }

    /**
     * One bad pattern is logged and left out while the others in the same list still compile.
     */
    private static List<Pattern> compile(List<String> patterns, String path, Logger log) {
        List<Pattern> out = new ArrayList<>();
        for (String pattern : patterns) {
            try {
                out.add(pattern(pattern));
            } catch (PatternSyntaxException e) {
                log.warning("mods.yml " + path + ": '" + pattern + "' is not a valid pattern ("
                        + e.getDescription() + ") - this pattern is skipped, the rest of the rule works.");
            }
        }
        return out;
    }

    /** A {@code regex:} pattern as written, otherwise a glob where {@code *} and {@code ?} are wildcards. */
    static Pattern pattern(String pattern) {
        // The prefix check ignores case, so "REGEX:" also counts. The text after its six
        // characters is compiled unchanged, without DOTALL.
        if (pattern.regionMatches(true, 0, "regex:", 0, 6)) {
            return Pattern.compile(pattern.substring(6), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        // Runs of ordinary characters are wrapped in `Pattern.quote`, so characters like "." stay
        // literal: "fab.ric*" becomes `\Qfab.ric\E.*` and "a?b" becomes `\Qa\E.\Qb\E`.
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets `*` and `?` also match line terminators; callers use `matches()`, so the
        // glob must cover the whole string.
        return Pattern.compile(regex.toString(),
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    }
}
