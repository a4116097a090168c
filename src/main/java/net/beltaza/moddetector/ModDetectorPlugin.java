package net.beltaza.moddetector;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.beltaza.moddetector.lib.config.ConfigFile;
import net.beltaza.moddetector.lib.gui.Menu;
import net.beltaza.moddetector.lib.gui.MenuListener;
import net.beltaza.moddetector.lib.gui.Menus;
import net.beltaza.moddetector.lib.platform.Scheduler;
import net.beltaza.moddetector.lib.sound.Sounds;
import net.beltaza.moddetector.lib.storage.StorageFactory;
import net.beltaza.moddetector.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerUnregisterChannelEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * SKModDetector - detects mods and vanilla-affecting mods on join.
 *
 * <p>For every player joining, the client brand (from the server API or the
 * {@code minecraft:brand} plugin message) and all registered plugin
 * channels are matched against {@code mods.yml}. No known mods: nothing
 * happens. Mods: log, notify, kick and/or console commands, all optional.</p>
 *
 * <p><b>What this is not:</b> an anticheat. Brands and channels are what a
 * client <i>says</i> about itself. A cheat client can claim to be vanilla.
 * Everything shown is explicitly presented as self-reported.</p>
 *
 * <p>Performance: one lookup after the join has settled, nothing per tick,
 * no packet listeners. Per-player state is dropped on leave.</p>
 */
public final class ModDetectorPlugin extends ModDetectorBase implements Listener, PluginMessageListener {

    static final String BRAND_CHANNEL = "minecraft:brand";

    static final String PERM_ALERTS = "skmoddetector.alerts";
    static final String PERM_CHECK = "skmoddetector.check";
    static final String PERM_RELOAD = "skmoddetector.reload";
    static final String PERM_BYPASS = "skmoddetector.bypass";
    /** {@code skmoddetector.allow.<rule-id>} whitelists one player for one rule. */
    static final String PERM_ALLOW = "skmoddetector.allow.";

    /** Channels shown in a message before it gets unreadable. */
    private static final int CHANNELS_SHOWN = 30;
    /**
     * Brands seen through the plugin-message channel are remembered for this
     * long after the player left.
     */
    private static final long HEARD_TTL_MILLIS = 10L * 60 * 1000;

    /** What was done about one matched rule. */
    enum Outcome {
        LOG("action-log"),
        NOTIFY("action-notify"),
        KICK("action-kick"),
        COMMAND("action-command"),
        EXEMPT("action-exempt"),
        ALLOWED("action-allowed");

        final String key;

        Outcome(String key) {
            this.key = key;
        }

        /** Whether this outcome triggers the staff alert. */
        boolean alerts() {
            // LOG, EXEMPT and ALLOWED are only recorded and never reach staff chat.
            return this == NOTIFY || this == KICK || this == COMMAND;
        }
    }

    /** A brand heard on the plugin channel, kept for the session checks. */
    private record Heard(String brand, long at) {}

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by player and may outlive the session by up to HEARD_TTL_MILLIS. Stale entries are
     * pruned only when someone joins.
     */
    private final Map<UUID, Heard> heard = new ConcurrentHashMap<>();
    private final Set<UUID> muted = ConcurrentHashMap.newKeySet();

    private ClientStore store;
    private DetectionLog detectionLog;
    private boolean brandChannel;

    private volatile Rules rules = Rules.empty();
    private volatile MenuFile menuFile;
    private volatile Sounds sounds;

    /**
     * These defaults hold until applySettings overwrites them in start() and on every reload.
     */
    private volatile long delayTicks = 40;
    private volatile long recheckTicks = 20;
    private volatile boolean recheckOnReload = true;
    private volatile boolean clickable = true;
    private volatile boolean logConsole = true;
    private volatile DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    @Override
    protected void start() {
        // applySettings calls detectionLog.configure, so the log has to exist before it runs.
        store = new ClientStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));
        detectionLog = new DetectionLog(this);
        applySettings();

        var pm = getServer().getPluginManager();
        pm.registerEvents(new MenuListener(this), this);
        pm.registerEvents(this, this);

        // Fallback source for the brand where the server API does not provide it.
        try {
            getServer().getMessenger().registerIncomingPluginChannel(this, BRAND_CHANNEL, this);
            // Set only on success, so stop() unregisters only a channel that was really
            // registered.
            brandChannel = true;
        } catch (RuntimeException e) {
            getLogger().warning("Could not listen on " + BRAND_CHANNEL + " (" + e
                    + ") - brands come from the server API only.");
        }

        PluginCommand command = getCommand("moddetector");
        if (command == null) {
            getLogger().severe("Command /moddetector is missing from plugin.yml.");
        } else {
            DetectorCommand handler = new DetectorCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (ModDetectorPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skmoddetector_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // Players already online: begin() restarts their session and they
        // are checked right away.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            begin(player);
            // No join delay here: these players were already online.
            Scheduler.atEntity(this, player, () -> check(player));
        }

        getLogger().info("SKModDetector ready - " + rules.size() + " rules, client brand "
                + (Brand.fromApi() ? "from the server API" : "only as a plugin message")
                + (Scheduler.folia() ? ", running on Folia." : "."));
        if (!Brand.fromApi()) {
            getLogger().warning("This server software (Spigot/CraftBukkit) does not pass the client brand to plugins. "
                    + "Rules that match brands only work on Paper, Purpur or Folia; channel rules work everywhere.");
        }
        getLogger().info("Reminder: brands and channels are what a client says about itself. A cheat client can claim "
                + "to be vanilla - this is an overview, not an anticheat.");
    }

    @Override
    protected void stop() {
        // Only menus owned by this plugin.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        if (brandChannel) {
            getServer().getMessenger().unregisterIncomingPluginChannel(this);
        }
        // stop() can run after a start() that failed before these were created.
        if (store != null) {
            store.shutdown();
        }
        if (detectionLog != null) {
            detectionLog.close();
        }
    }

    // --- settings -----------------------------------------------------------

    private void applySettings() {
        YamlConfiguration config = config().yaml();

        Sounds loaded = new Sounds(config.getConfigurationSection("sounds"));
        sounds = loaded;
        MenuListener.useSounds(this, loaded);

        delayTicks = ticks(config.getDouble("detection.delay-seconds", 2.0));
        recheckTicks = ticks(config.getDouble("detection.recheck-delay-seconds", 1.0));
        recheckOnReload = config.getBoolean("detection.recheck-on-reload", true);
        clickable = config.getBoolean("alerts.clickable", true);
        logConsole = config.getBoolean("log.console", true);
        detectionLog.configure(config.getBoolean("log.file", true),
                config.getDouble("log.max-size-mb", 5.0));

        String date = config.getString("date-format", "yyyy-MM-dd HH:mm");
        try {
            // A null or blank pattern falls back to the default instead of building an empty
            // formatter.
            dateFormat = DateTimeFormatter.ofPattern(date == null || date.isBlank() ? "yyyy-MM-dd HH:mm" : date);
        } catch (IllegalArgumentException e) {
            getLogger().warning("date-format '" + date + "' is not a valid pattern - using yyyy-MM-dd HH:mm.");
            dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        }

        // Replaced in a single write, so a check running meanwhile sees either the old rule set or
        // the new one, never a mix.
        rules = Rules.read(ConfigFile.shared(this, "mods.yml").load(false).yaml(), getLogger());
        menuFile = new MenuFile(this, "menu-clients.yml");
    }

    /** Seconds to ticks: never zero. */
    private static long ticks(double seconds) {
        // Seconds times 20, rounded, at least 1. For example, 2.0 gives 40, and 0.01 rounds to 0
        // and becomes 1. Negative, NaN and infinite values also give 1.
        if (!Double.isFinite(seconds)) {
            return 1;
        }
        return Math.max(1, Math.round(seconds * 20.0));
    }

    /**
     * Reloads the config files, the rules and every open menu, and re-checks
     * all players online when configured.
     *
     * @return the number of players being re-checked
     */
    int reload() {
        reloadConfigFile();
        applySettings();
        // Open menus hold the old rules - they are closed and reopen from the new layout.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        store.flush();

        int scheduled = 0;
        if (recheckOnReload) {
            // Copied so joins and quits do not disturb the loop. Rules already fired in a session
            // never fire again, so a reload re-check acts only on rule ids not yet handled for
            // that player.
            for (Session session : List.copyOf(sessions.values())) {
                Scheduler.atEntity(this, session.player, () -> check(session.player));
                scheduled++;
            }
        }
        return scheduled;
    }

    // --- join, leave, channels ----------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        begin(player);
        // Drops remembered brands of players who left long ago.
        forgetStaleBrands();
        // Waits delayTicks, then hops to the player's own thread. check() validates the session
        // again, so a player who left or rejoined meanwhile is skipped.
        Scheduler.later(this, () -> Scheduler.atEntity(this, player, () -> check(player)), delayTicks);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        Session current = sessions.get(id);
        // Without a session there is nothing to keep, so the remembered brand goes too.
        if (current == null) {
            heard.remove(id);
            return;
        }
        // A reconnecting player may already hold a NEW session - only the
        // session's own player may close it.
        if (current.player != event.getPlayer()) {
            return;
        }
        // Removes only if the map still holds this exact session. The brand is then kept only if
        // it is newer than joinedAt. For example, a brand heard before this session began is
        // dropped, while one heard during it survives a reconnect for up to HEARD_TTL_MILLIS.
        sessions.remove(id, current);
        // The brand stays only if it was heard during this session.
        heard.computeIfPresent(id, (k, h) -> h.at() > current.joinedAt ? h : null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegisterChannel(PlayerRegisterChannelEvent event) {
        // Channels of players without a matching session are dropped.
        Session session = sessions.get(event.getPlayer().getUniqueId());
        // Identity, not UUID: events for a replaced connection must not touch the new session.
        if (session == null || session.player != event.getPlayer()) {
            return;
        }
        // Capped at 256 so a client registering channels without end cannot grow the session
        // without bound.
        if (session.lateChannels.size() < Session.MAX_LATE) {
            session.lateChannels.add(event.getChannel());
        }
        // Before the first check nothing is scheduled; that check reads lateChannels anyway.
        if (session.checked) {
            recheck(session);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUnregisterChannel(PlayerUnregisterChannelEvent event) {
        // No re-check on removal: a rule fires once per session and a
        // re-run could not remove anything.
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) {
            // Only lateChannels shrink here; channels from the server API are read fresh at each
            // check.
            session.lateChannels.remove(event.getChannel());
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!BRAND_CHANNEL.equals(channel) || player == null) {
            return;
        }
        String brand = Brand.decode(message);
        if (brand == null) {
            return;
        }
        UUID id = player.getUniqueId();
        // Stored even without a session, so a brand arriving before the join is ready for the
        // first check.
        heard.put(id, new Heard(brand, System.currentTimeMillis()));
        // The brand can arrive after the check ran: re-match so the rules still fire.
        Session session = sessions.get(id);
        if (session != null && session.checked) {
            recheck(session);
        }
    }

    private void begin(Player player) {
        sessions.put(player.getUniqueId(), new Session(player));
    }

    private void forgetStaleBrands() {
        long cutoff = System.currentTimeMillis() - HEARD_TTL_MILLIS;
        // Drops entries older than ten minutes whose player has no session. For example, a brand
        // heard 11 minutes ago from a player who left is removed, while the same brand of an
        // online player stays.
        heard.entrySet().removeIf(e -> e.getValue().at() < cutoff && !sessions.containsKey(e.getKey()));
    }

    /** Debounced re-check for data that arrives after the join. */
    private void recheck(Session session) {
        // Only the first caller schedules. Further channels or brands arriving within recheckTicks
        // are covered by that one check.
        if (!session.recheckPending.compareAndSet(false, true)) {
            return;
        }
        Scheduler.later(this, () -> Scheduler.atEntity(this, session.player, () -> {
            // Cleared before the check runs, so data arriving during or after it schedules a fresh
            // re-check.
            session.recheckPending.set(false);
            check(session.player);
        }), recheckTicks);
    }

    // --- the check ----------------------------------------------------------

    /**
     * Matches one player and executes everything due about the new findings.
     * Runs on the player's own thread (or the main thread where regions do
     * not apply).
     */
    void check(Player player) {
        Session current = sessions.get(player.getUniqueId());
        // Identity, not UUID: a task queued for the earlier connection of a rejoined player finds
        // a different Player object and stops.
        if (current == null || current.player != player || !player.isOnline()) {
            return;
        }

        // The server API brand wins; the plugin-message brand is only the fallback.
        String brand = Brand.fromPlayer(player);
        if (brand == null) {
            Heard seen = heard.get(current.id);
            brand = seen == null ? null : seen.brand();
        }

        // Channels sorted: stable display and reports across reruns.
        TreeSet<String> channels = new TreeSet<>();
        try {
            channels.addAll(player.getListeningPluginChannels());
        } catch (RuntimeException e) {
            // A failed read still lets brand rules and late channels match.
            getLogger().fine("Channels of " + current.name + " not readable: " + e);
        }
        channels.addAll(current.lateChannels);

        List<Rules.Match> found = rules.match(brand, channels);
        // One permission lookup per check, used for all new matches alike.
        boolean exempt = player.hasPermission(PERM_BYPASS);

        // Everything is stored before checked is set; checked gates sessions(), placeholders and
        // re-checks.
        current.brand = brand;
        current.channels = List.copyOf(channels);
        current.matches = List.copyOf(found);
        current.exempt = exempt;
        current.checkedAt = System.currentTimeMillis();
        current.checked = true;

        // Only the first kick rule's message is used.
        String kickMessage = null;
        for (Rules.Match match : found) {
            // add() is false for a rule handled earlier in this session, so re-checks act only on
            // new matches.
            if (!current.fired.add(match.rule().id())) {
                continue;
            }
            Outcome outcome = outcome(player, match.rule(), exempt);
            Map<String, String> values = values(current, match, outcome);
            record(values);
            if (outcome.alerts()) {
                alert(current, outcome, values);
            }
            if (outcome == Outcome.COMMAND) {
                runCommands(match.rule(), values);
            }
            if (outcome == Outcome.KICK && kickMessage == null) {
                String template = match.rule().kickMessage();
                if (template == null || template.isEmpty()) {
                    // The rule's own message comes first, then messages.kick; either may be empty.
                    template = config().yaml().getString("messages.kick", "");
                }
                kickMessage = Text.chat(Text.apply(template == null ? "" : template, values));
            }
        }

        // The brand is capped at 256 characters and the channels at a 4000-character budget.
        store.save(current.id, new ClientRecord(current.name,
                brand == null ? "" : Brand.safe(brand, Brand.MAX_LENGTH),
                String.join(", ", current.modNames()),
                joinChannels(channels, 4000), current.checkedAt));

        // The kick waits for the loop and store.save. That way every match is logged and alerted,
        // and the record is saved, before the quit removes the session.
        if (kickMessage != null) {
            player.kickPlayer(kickMessage);
        }
    }

    /**
     * What happens for one rule: the bypass exempts from everything, the
     * allow node spares the rule alone, anything else happens per config.
     */
    private Outcome outcome(Player player, Rules.Rule rule, boolean exempt) {
        if (exempt) {
            return Outcome.EXEMPT;
        }
        // One node per rule, lower-cased: a rule "MyRule" checks skmoddetector.allow.myrule.
        String allow = PERM_ALLOW + rule.id().toLowerCase(Locale.ROOT);
        // isPermissionSet demands an explicit grant, so operators do not pass through the default
        // of an unregistered node.
        if (player.isPermissionSet(allow) && player.hasPermission(allow)) {
            return Outcome.ALLOWED;
        }
        return switch (rule.action()) {
            case LOG -> Outcome.LOG;
            case NOTIFY -> Outcome.NOTIFY;
            case KICK -> Outcome.KICK;
            case COMMAND -> Outcome.COMMAND;
        };
    }

    /** Placeholder values for one finding. */
    private Map<String, String> values(Session session, Rules.Match match, Outcome outcome) {
        Map<String, String> values = new HashMap<>();
        values.put("player", session.name);
        values.put("uuid", session.id.toString());
        values.put("rule", match.rule().id());
        values.put("mod", match.rule().name());
        values.put("brand", brandText(session.brand));
        // Client-supplied text is capped at 64 characters before it reaches chat or logs.
        values.put("value", Brand.safe(match.value(), 64));
        values.put("signal", text(match.byBrand() ? "signal-brand" : "signal-channel",
                Map.of("value", Brand.safe(match.value(), 64))));
        values.put("action", text(outcome.key, Map.of("rule", match.rule().id())));
        return values;
    }

    /** Writes one finding to the log file and (optionally) the console. */
    private void record(Map<String, String> values) {
        // Formatting is stripped for plain log lines. An empty log-entry text turns recording off.
        String line = Text.strip(text("log-entry", values));
        if (line.isEmpty()) {
            return;
        }
        if (logConsole) {
            getLogger().info(line);
        }
        detectionLog.append(line);
    }

    /** Alerts the staff group about one finding. */
    private void alert(Session current, Outcome outcome, Map<String, String> values) {
        Alert alert = alertFor(current, outcome, values);
        if (alert == null) {
            return;
        }
        // Recipients are collected on the global thread; each message is then sent on that
        // player's own thread.
        Scheduler.global(this, () -> deliver(List.copyOf(Bukkit.getOnlinePlayers()), alert));
    }

    /** One prepared alert: chat line, hover text and the player it is about. */
    record Alert(String line, String hover, String target) {}

    /** The alert for one finding, or {@code null} without a template. */
    Alert alertFor(Session session, Outcome outcome, Map<String, String> values) {
        String key = switch (outcome) {
            case KICK -> "alert-kick";
            case COMMAND -> "alert-command";
            default -> "alert";
        };
        String template = text(key, values);
        if (template.isEmpty()) {
            return null;
        }
        return new Alert(prefix() + template, text("alert-hover", values), session.name);
    }

    /** Delivers one alert to the given staff on each player's own thread. */
    void deliver(Collection<? extends Player> online, Alert alert) {
        // Read once so all recipients get the same form.
        boolean clicks = clickable;
        for (Player player : online) {
            if (!player.hasPermission(PERM_ALERTS) || muted.contains(player.getUniqueId())) {
                continue;
            }
            Scheduler.atEntity(this, player, () -> {
                // The task runs later, and the recipient may have left by then.
                if (!player.isOnline()) {
                    return;
                }
                // Without a target name the click has nothing to run, so the plain line is sent.
                if (clicks && !alert.target().isEmpty()) {
                    Text.sendClickable(player, alert.line(),
                            "/moddetector check " + alert.target(),
                            alert.hover().isEmpty() ? null : alert.hover());
                } else {
                    player.sendMessage(Text.chat(alert.line()));
                }
                sound(player, "alert");
            });
        }
    }

    /** Runs the rule's console commands as the console. */
    private void runCommands(Rules.Rule rule, Map<String, String> values) {
        if (rule.commands().isEmpty()) {
            return;
        }
        // Expanded now, dispatched later: the values belong to this check.
        List<String> expanded = new ArrayList<>();
        for (String command : rule.commands()) {
            String line = Text.apply(command, values).trim();
            // Bukkit.dispatchCommand takes the line without a leading slash: "/kick Steve" becomes
            // "kick Steve".
            expanded.add(line.startsWith("/") ? line.substring(1) : line);
        }
        Scheduler.global(this, () -> {
            for (String command : expanded) {
                try {
                    // False means the server knows no command by that name.
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                        getLogger().warning("Rule " + rule.id() + ": the server did not know the command /" + command);
                    }
                } catch (RuntimeException e) {
                    // A broken command line must not keep the next one from running.
                    getLogger().log(Level.WARNING, "Rule " + rule.id() + ": the command /" + command + " failed", e);
                }
            }
        });
    }

    // --- accessors ----------------------------------------------------------

    Rules rules() {
        return rules;
    }

    MenuFile menuFile() {
        return menuFile;
    }

    ClientStore store() {
        return store;
    }

    Session session(UUID id) {
        return sessions.get(id);
    }

    /** All checked online sessions, sorted by name. */
    List<Session> sessions() {
        List<Session> result = new ArrayList<>();
        for (Session session : sessions.values()) {
            // Unchecked sessions are left out so lists never show empty results.
            if (session.checked) {
                result.add(session);
            }
        }
        // Lower-cased so the order ignores case.
        result.sort(Comparator.comparing(s -> s.name.toLowerCase(Locale.ROOT)));
        return result;
    }

    /** The session of an online player by name. */
    Session sessionByName(String name) {
        for (Session session : sessions.values()) {
            // Linear scan returning the first case-insensitive match; null when nobody matches.
            if (session.name.equalsIgnoreCase(name)) {
                return session;
            }
        }
        return null;
    }

    /** Toggles the muted state of a staff and returns the new value. */
    boolean toggleMute(UUID id) {
        // A successful remove means the staff member was muted and is now unmuted.
        if (muted.remove(id)) {
            return false;
        }
        muted.add(id);
        return true;
    }

    /** Plays a configured sound for the player. */
    void sound(Player player, String id) {
        Sounds loaded = sounds;
        if (loaded != null) {
            loaded.play(player, id);
        }
    }

    // --- formatting ---------------------------------------------------------

    /** The brand for display, a note when this server software cannot know it. */
    String brandText(String brand) {
        if (brand == null || brand.isBlank()) {
            return text(Brand.fromApi() ? "brand-none" : "brand-unavailable", Map.of());
        }
        return Brand.safe(brand, 64);
    }

    /** Known mods, none word when the client looks clean. */
    String modsText(List<String> mods) {
        return mods.isEmpty() ? text("none", Map.of()) : String.join(", ", mods);
    }

    /** Timestamp in the configured pattern, {@code ?} without one. */
    String date(long epochMillis) {
        // Zero or negative means no time was recorded.
        if (epochMillis <= 0) {
            return "?";
        }
        return dateFormat.format(Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.systemDefault()));
    }

    /** Channels joined under a character budget, never splitting one channel. */
    static String joinChannels(Collection<String> channels, int budget) {
        StringBuilder builder = new StringBuilder();
        for (String channel : channels) {
            // Each channel is capped at 100 characters first.
            String safe = Brand.safe(channel, 100);
            // The +2 counts a separator even for the first channel. For example, with budget 12
            // and three 4-character channels: 6 ≤ 12 adds the first, 10 ≤ 12 the second, 16 > 12
            // stops, leaving 10 characters. The loop stops at the first channel that does not fit,
            // even if a shorter one follows.
            if (builder.length() + safe.length() + 2 > budget) {
                break;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(safe);
        }
        return builder.toString();
    }

    /** Channel list for chat, capped hard enough to stay readable. */
    String channelsText(List<String> channels) {
        if (channels.isEmpty()) {
            return text("none", Map.of());
        }
        // For example, 45 channels show the first 30 plus "more" with count 15.
        List<String> shown = channels.size() > CHANNELS_SHOWN
                ? channels.subList(0, CHANNELS_SHOWN) : channels;
        String joined = joinChannels(shown, 4000);
        if (channels.size() > shown.size()) {
            joined += " " + text("more", Map.of("count", String.valueOf(channels.size() - shown.size())));
        }
        return joined;
    }

    /** Prints a live session as /moddetector check does. */
    void printSession(CommandSender sender, Session session) {
        Map<String, String> values = new HashMap<>();
        values.put("player", session.name);
        values.put("uuid", session.id.toString());
        values.put("brand", brandText(session.brand));
        values.put("mods", modsText(session.modNames()));
        values.put("count", String.valueOf(session.channels.size()));
        values.put("channels", channelsText(session.channels));
        values.put("date", date(session.checkedAt));
        message(sender, "check-online", values);
        message(sender, "check-brand", values);
        message(sender, "check-mods", values);
        message(sender, "check-channels", values);
        if (session.exempt) {
            message(sender, "check-exempt", values);
        }
    }

    /** Prints a stored record as /moddetector check does for offline players. */
    void printRecord(CommandSender sender, UUID id, ClientRecord record) {
        Map<String, String> values = new HashMap<>();
        // Records saved without a name show the UUID instead.
        values.put("player", record.name().isEmpty() ? id.toString() : record.name());
        values.put("uuid", id.toString());
        values.put("brand", brandText(record.brand()));
        values.put("mods", record.mods().isEmpty() ? text("none", Map.of()) : record.mods());
        List<String> channels = record.channels().isEmpty()
                ? List.of() : List.of(record.channels().split(", "));
        values.put("count", String.valueOf(channels.size()));
        values.put("channels", channelsText(channels));
        values.put("date", date(record.seen()));
        message(sender, "check-offline", values);
        message(sender, "check-brand", values);
        message(sender, "check-mods", values);
        message(sender, "check-channels", values);
    }

    /** Placeholder values for the overview head of a session. */
    Map<String, String> headValues(Session session) {
        Map<String, String> values = new HashMap<>();
        values.put("player", session.name);
        values.put("brand", brandText(session.brand));
        values.put("mods", modsText(session.modNames()));
        // Here count is the number of matched rules, and channels is only a number.
        values.put("count", String.valueOf(session.matches.size()));
        values.put("channels", String.valueOf(session.channels.size()));
        values.put("exempt", text(session.exempt ? "word-yes" : "word-no", Map.of()));
        return values;
    }

    /**
     * PlaceholderAPI values - a cheap read of the session cache.
     *
     * @return the value, or {@code ""} while no check has run
     */
    String placeholder(OfflinePlayer player, String params) {
        if (player == null || params == null) {
            return "";
        }
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !session.checked) {
            return "";
        }
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "brand" -> brandText(session.brand);
            case "mods" -> modsText(session.modNames());
            case "modded" -> String.valueOf(!session.matches.isEmpty());
            case "count" -> String.valueOf(session.matches.size());
            case "channels" -> String.valueOf(session.channels.size());
            // Null tells PlaceholderAPI the placeholder is unknown, and the text stays as written.
            default -> null;
        };
    }
}
