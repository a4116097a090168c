/* Stand-in server's tick scheduler: BukkitScheduler and Paper's GlobalRegionScheduler over the same ticks. */
package standin;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

final class Ticks implements BukkitScheduler, GlobalRegionScheduler {

    private record Task(long due, long order, Plugin plugin, Runnable run) {}

    private final Logger logger;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong(Task::due).thenComparingLong(Task::order));
    private long now;
    private long order;

    Ticks(Logger logger) {
        this.logger = logger;
    }

    /** Queues a task, from any thread, for the tick that comes after the delay (at least the next one). */
    synchronized void later(Plugin plugin, Runnable run, long delay) {
        queue.add(new Task(now + Math.max(1, delay), order++, plugin, run));
    }

    synchronized void cancel(Plugin plugin) {
        queue.removeIf(task -> task.plugin() == plugin);
    }

    /** One tick: runs every task that is due, in the order they were queued. */
    void tick() {
        long current;
        synchronized (this) {
            current = ++now;
        }
        while (true) {
            Task task;
            synchronized (this) {
                task = queue.peek();
                if (task == null || task.due() > current) {
                    return;
                }
                queue.poll();
            }
            // Tasks of a disabled plugin are silently dropped when they come due, whereas Bukkit
            // refuses to schedule for a disabled plugin and throws IllegalPluginAccessException.
            if (task.plugin() != null && !task.plugin().isEnabled()) {
                continue;
            }
            try {
                task.run().run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "A task of " + (task.plugin() == null ? "the server" : task.plugin().getName())
                        + " threw an exception", e);
            }
        }
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        later(plugin, task, 1);
    }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        later(plugin, task, delay);
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        later(plugin, run, 1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        ScheduledTask scheduled = new ScheduledTask() {
        };
        // Delays below one tick are raised to one here, while Paper's runDelayed rejects a delay
        // under one with IllegalArgumentException.
        later(plugin, () -> task.accept(scheduled), delayTicks);
        return scheduled;
    }
}
