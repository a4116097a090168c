/* Stand-in of the server API's Command: a name, its aliases and its usage text. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }
}
