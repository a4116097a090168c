/* Stand-in of the server API's BukkitScheduler: tasks on the server thread, queued from any thread. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Both methods return void here, while Bukkit's runTask and runTaskLater return a BukkitTask.
 */
public interface BukkitScheduler {

    /** Runs the task on the next tick. */
    void runTask(Plugin plugin, Runnable task);

    void runTaskLater(Plugin plugin, Runnable task, long delay);
}
