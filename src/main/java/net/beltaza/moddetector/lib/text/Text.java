/*
 * Static helpers for legacy chat text. apply fills %key% placeholders from a map, chat turns
 * &-codes into section-sign codes, and strip removes both kinds. sendClickable wraps a coloured
 * line in a BungeeCord component that runs a command when clicked. Callers apply before chat, so
 * filled values can carry colour too.
 */
package net.beltaza.moddetector.lib.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Chat text: colour codes, placeholders and clickable lines.
 */
public final class Text {

    /** A %key% placeholder: no spaces and no percent sign inside. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    /** A colour or format code written with '&'. */
    private static final Pattern AMPERSAND_CODE = Pattern.compile("&([0-9a-fk-orxA-FK-ORX])");

    /** Colour and format codes after '&' or the section sign. */
    private static final Pattern CODE = Pattern.compile("[&\u00a7][0-9a-fk-orxA-FK-ORX]");

    /**
     * Static helpers only; no instances.
     */
    private Text() {
    }

    /** Turns &-codes into the section sign the client reads. */
    public static String chat(String text) {
        if (text == null) {
            return "";
        }
        // Lower-cased, so "&A" becomes the section sign followed by "a"; an & before any other
        // character stays as written.
        return AMPERSAND_CODE.matcher(text).replaceAll(code -> "\u00a7" + code.group(1).toLowerCase(Locale.ROOT));
    }

    /** Fills every %key% that the map knows; unknown ones stay as written. */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) {
            return "";
        }
        // The pattern skips "%a b%" because of the space, and "%%" because it needs at least one
        // character between the signs, so stray percent signs pass through unchanged.
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in values literal, and an unknown key is replaced by
            // its own match, so "%x%" survives when the map has no x.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Drops & and section-sign codes, for plain log lines. */
    public static String strip(String text) {
        // Covers x, the hex marker, along with the k to o formats and r, with either & or the
        // section sign before them.
        return text == null ? "" : CODE.matcher(text).replaceAll("");
    }

    /**
     * Sends the line, coloured, so that a click runs the command; the hover text shows when it is not null.
     */
    @SuppressWarnings("deprecation")
    public static void sendClickable(Player player, String line, String command, String hover) {
        // fromLegacyText splits the coloured string into components, so the section-sign codes
        // show as colours rather than as raw characters.
        TextComponent message = new TextComponent(TextComponent.fromLegacyText(chat(line)));
        message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        if (hover != null) {
            message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacyText(chat(hover)))));
        }
        player.spigot().sendMessage(message);
    }
}
