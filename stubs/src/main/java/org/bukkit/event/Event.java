/* Stand-in of the server API's Event: the base of everything that listeners receive. */
package org.bukkit.event;

public abstract class Event {
}
