/*
 * Decides once, when the class loads, whether Folia is running by looking for a Folia-only class.
 * Each method then uses either Folia's entity or global region scheduler or the classic
 * BukkitScheduler, with matching timing.
 */
package net.beltaza.moddetector.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the right thread: on Folia through the entity and global region schedulers, elsewhere
 * on the main thread through the BukkitScheduler.
 */
public final class Scheduler {

    private static final boolean FOLIA = detectFolia();

    /**
     * Static helpers only; no instances.
     */
    private Scheduler() {
    }

    private static boolean detectFolia() {
        try {
            // Only whether the class exists matters; it is looked up by name and never used.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** On the entity's own thread, next tick. On Folia the task is dropped once the entity is gone. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            // The null retired callback means nothing runs in place of the task when the entity is
            // removed first; the delay is one tick.
            entity.getScheduler().execute(plugin, task, null, 1L);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** After the given number of ticks, on the global region or main thread. */
    public static void later(Plugin plugin, Runnable task, long ticks) {
        if (FOLIA) {
            // Folia's delayed tasks need a delay of at least one tick, so 0 or a negative value
            // becomes 1; the BukkitScheduler branch passes ticks on unchanged.
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1, ticks));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
        }
    }

    /** On the global region or main thread, next tick. */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
