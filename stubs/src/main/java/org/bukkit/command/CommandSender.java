/* Stand-in of the server API's CommandSender (with the Permissible members that plug-ins call). */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    boolean isPermissionSet(String name);
}
