/* Stand-in of the server API's OfflinePlayer. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    boolean isOnline();
}
