/*
 * Stand-in Minecraft server (Paper flavour): loads the plug-ins found on the class path and enables them,
 * ticks their tasks, fires their events, delivers plug-in messages and runs their commands. What players
 * and the console receive is printed through print(), where the console shows it and tests read it.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager, Messenger {

    private record Registration(Plugin plugin, Listener listener, Method method, EventPriority priority,
            boolean ignoreCancelled) {}

    private record Channel(Plugin plugin, String name, PluginMessageListener listener) {}

    private final boolean echo;
    private final List<String> output = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final Ticks ticks = new Ticks(logger);
    private final List<JavaPlugin> plugins;
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Map<String, Boolean>> permissions = new HashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[to CONSOLE] " + plain(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        // True for every node, unlike Bukkit's console, which is an operator and so lacks a node
        // whose default is false.
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        // Always true here; in Bukkit it is true only for a node set explicitly on the sender.
        @Override
        public boolean isPermissionSet(String name) {
            return true;
        }
    };

    /** Starts in the folder given (plug-ins under its plugins/) and enables every plug-in; echo prints to stdout. */
    public StandInServer(File folder, boolean echo) throws IOException {
        this.echo = echo;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        File pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        plugins = JavaPluginLoader.loadAll(this, pluginsFolder, permissionDefaults);
        for (JavaPlugin plugin : plugins) {
            enablePlugin(plugin);
        }
        logger.info("Done: " + plugins.size() + " plug-ins loaded.");
    }

    // --- what the console prints and tests read ------------------------------

    /** One line of output, kept and (with echo) printed. */
    public synchronized void print(String line) {
        output.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    /** Every line printed so far. */
    public synchronized List<String> output() {
        return List.copyOf(output);
    }

    /** The text without its colour and format codes. */
    static String plain(String text) {
        return text == null ? "" : text.replaceAll("\u00a7[0-9a-fk-orxA-FK-ORX]", "");
    }

    void printInventory(String player, StandInInventory inventory) {
        print("[menu " + player + "] " + plain(inventory.title));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder line = new StringBuilder("[menu " + player + "]   " + slot + ": " + item.getType());
            if (item.getItemMeta().getDisplayName() != null) {
                line.append(" \"").append(plain(item.getItemMeta().getDisplayName())).append('"');
            }
            if (item.getItemMeta().getLore() != null) {
                item.getItemMeta().getLore().forEach(lore -> line.append(" | ").append(plain(lore)));
            }
            print(line.toString());
        }
    }

    // --- ticks and stop ------------------------------------------------------

    public void tick() {
        ticks.tick();
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            ticks.tick();
        }
    }

    Ticks ticks() {
        return ticks;
    }

    /** Disables the plug-ins, the last loaded first. */
    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
        logger.info("Server stopped.");
    }

    // --- players ---------------------------------------------------------------

    /** A client connects with that brand (null for none) and those registered channels. */
    public StandInPlayer join(String name, String brand, List<String> listening) {
        StandInPlayer old = player(name);
        if (old != null) {
            old.kickPlayer("You logged in from another location");
        }
        StandInPlayer player = new StandInPlayer(this, name, brand, listening);
        online.put(name.toLowerCase(Locale.ROOT), player);
        logger.info(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        if (online.remove(player.getName().toLowerCase(Locale.ROOT), player)) {
            player.closeInventory();
            callEvent(new PlayerQuitEvent(player));
            player.online = false;
            logger.info(player.getName() + " left the game");
        }
    }

    /** The online player of that name (any case), else null. */
    public StandInPlayer player(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized void setOp(String name, boolean op) {
        if (op) {
            ops.add(name.toLowerCase(Locale.ROOT));
        } else {
            ops.remove(name.toLowerCase(Locale.ROOT));
        }
    }

    public synchronized void setPermission(String name, String node, boolean value) {
        permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new HashMap<>())
                .put(node.toLowerCase(Locale.ROOT), value);
    }

    synchronized Boolean explicitPermission(String name, String node) {
        return permissions.getOrDefault(name.toLowerCase(Locale.ROOT), Map.of()).get(node.toLowerCase(Locale.ROOT));
    }

    /** An explicit value first, else the plugin.yml default, else whether the player is op. */
    synchronized boolean hasPermission(String name, String node) {
        Boolean explicit = explicitPermission(name, node);
        if (explicit != null) {
            return explicit;
        }
        boolean op = ops.contains(name.toLowerCase(Locale.ROOT));
        String fallback = permissionDefaults.getOrDefault(node.toLowerCase(Locale.ROOT), "op");
        return switch (fallback.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Only these three spellings mean not-op here; Bukkit also reads !operator,
            // notoperator, !admin and notadmin that way, which this switch treats as op.
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    /** The client sends a plug-in message on that channel. */
    void pluginMessage(StandInPlayer player, String channel, byte[] message) {
        for (Channel registration : channels) {
            if (registration.name().equals(channel)) {
                try {
                    registration.listener().onPluginMessageReceived(channel, player, message);
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "Could not pass a message on " + channel + " to "
                            + registration.plugin().getName(), e);
                }
            }
        }
    }

    // --- commands ----------------------------------------------------------------

    /** Runs a command line (no leading slash); false when no command of that name exists. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (label.equals("say")) {
            String line = "[" + (sender == console ? "Server" : sender.getName()) + "] " + String.join(" ", args);
            logger.info(line);
            online.values().forEach(player -> player.sendMessage(line));
            return true;
        }
        PluginCommand command = command(label);
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, label, args);
        } catch (RuntimeException e) {
            // The exception is logged and true returned; Bukkit's command map wraps it in a
            // CommandException and throws it instead.
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in "
                    + command.getPlugin().getName(), e);
        }
        return true;
    }

    /** The completions of the last word of a command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = command(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            for (PluginCommand command : JavaPluginLoader.commands(plugin)) {
                if (command.getName().equalsIgnoreCase(label)
                        || command.getAliases().stream().anyMatch(label::equalsIgnoreCase)) {
                    return command;
                }
            }
        }
        return null;
    }

    // --- Server ------------------------------------------------------------------

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return ticks;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return ticks;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy; CraftBukkit returns a live, unmodifiable view of the online players.
        return List.copyOf(online.values());
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    // --- PluginManager -------------------------------------------------------------

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** Finds the listener's @EventHandler methods. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found and a disabled plug-in is accepted; Bukkit also registers
        // the class's own non-public handlers and throws for a plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Registration(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
            }
        }
    }

    /** Calls each handler of the event's type, LOWEST first and MONITOR last. */
    @Override
    public void callEvent(Event event) {
        // A handler gets every event that is an instance of its parameter type, subclasses
        // included; Bukkit dispatches through the HandlerList of the declared event class instead.
        List<Registration> due = handlers.stream()
                .filter(registration -> registration.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Registration::priority))
                .toList();
        for (Registration registration : due) {
            if (!registration.plugin().isEnabled()
                    || registration.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + registration.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                logger.log(Level.SEVERE, "Cannot call " + registration.method(), e);
            }
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, true);
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /** onDisable runs with isEnabled() already false; the plug-in's tasks, listeners and channels go after. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        logger.info("Disabling " + plugin.getName());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        ticks.cancel(plugin);
        handlers.removeIf(registration -> registration.plugin() == plugin);
        channels.removeIf(channel -> channel.plugin() == plugin);
    }

    // --- Messenger -------------------------------------------------------------------

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Any name and duplicates are accepted here; Bukkit's messenger validates the channel name
        // and rejects reserved channels.
        channels.add(new Channel(plugin, channel, listener));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        channels.removeIf(channel -> channel.plugin() == plugin);
    }
}
