/* Stand-in of Paper's ScheduledTask: a task handed to a region or entity scheduler. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
