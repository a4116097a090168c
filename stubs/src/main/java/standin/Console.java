/*
 * Stand-in server console: starts the stand-in server in a folder, ticks it 20 times a second and handles
 * one console line at a time on the server thread between ticks, until "stop" or the end of input.
 *
 *   join <name> [<brand>|-] [<channel>...]   quit <name>   brand <name> <text>
 *   register <name> <channel>   unregister <name> <channel>   op <name>   deop <name>
 *   perm <name> <node> <true|false>   as <name> <command line>   tab <name|console> <command line>
 *   click <name> <slot>   papi <name> <text>   wait <ticks>   anything else: a console command
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.CommandSender;

public final class Console {

    private final StandInServer server;

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"), true);
        Console console = new Console(server);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (IOException e) {
                System.err.println("Console input failed: " + e);
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long hold = 0;
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            server.tick();
            hold = Math.max(0, hold - 1);
            for (String line = hold > 0 ? null : input.poll(); line != null; line = hold > 0 ? null : input.poll()) {
                String[] words = line.trim().split("\\s+");
                server.print("> " + line);
                if (words[0].equals("stop")) {
                    server.shutdown();
                    System.exit(0);
                } else if (words[0].equals("wait") && words.length > 1 && words[1].matches("\\d{1,9}")) {
                    hold = Long.parseLong(words[1]);
                } else {
                    console.handle(line);
                }
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    /** Handles one console line; a mistake in it is printed, not thrown. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> server.join(words[1], words.length > 2 && !words[2].equals("-") ? words[2] : null,
                        Arrays.asList(words).subList(Math.min(3, words.length), words.length));
                case "quit" -> server.quit(player(words[1]));
                case "brand" -> player(words[1]).sendBrand(rest(line, 2));
                case "register" -> player(words[1]).register(words[2]);
                case "unregister" -> player(words[1]).unregister(words[2]);
                case "op", "deop" -> server.setOp(words[1], words[0].equals("op"));
                case "perm" -> server.setPermission(words[1], words[2], Boolean.parseBoolean(words[3]));
                case "as" -> {
                    StandInPlayer player = player(words[1]);
                    if (!server.dispatchCommand(player, command(rest(line, 2)))) {
                        player.sendMessage("Unknown command. Type \"/help\" for help.");
                    }
                }
                case "tab" -> {
                    CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(words[1]);
                    server.print("[tab " + sender.getName() + "] "
                            + String.join(", ", server.tabComplete(sender, command(rest(line, 2)))));
                }
                case "click" -> player(words[1]).click(Integer.parseInt(words[2]));
                case "papi" -> server.print("[papi " + words[1] + "] "
                        + PlaceholderAPI.setPlaceholders(player(words[1]), rest(line, 2)));
                default -> {
                    if (!server.dispatchCommand(server.getConsoleSender(), command(line.trim()))) {
                        server.getConsoleSender().sendMessage("Unknown command. Type \"help\" for help.");
                    }
                }
            }
        } catch (RuntimeException e) {
            server.print("[console] Cannot do '" + line.trim() + "': " + e);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    /** The line after its first words; trailing spaces stay, so a tab line can end in an empty word. */
    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split("\\s+", words + 1);
        if (parts.length <= words) {
            throw new IllegalArgumentException("too few words");
        }
        return parts[words];
    }

    private static String command(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }
}
