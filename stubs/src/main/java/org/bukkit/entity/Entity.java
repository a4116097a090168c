/* Stand-in of the server API's Entity (with Paper's entity scheduler). */
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity {

    UUID getUniqueId();

    EntityScheduler getScheduler();
}
