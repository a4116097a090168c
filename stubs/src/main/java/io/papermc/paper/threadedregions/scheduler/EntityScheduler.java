/* Stand-in of Paper's EntityScheduler: tasks on the thread that owns one entity. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {

    /** False when the entity is gone; then neither task runs. */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
}
