package net.beltaza.moddetector;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;

/**
 * Everything known about one connected player.
 */
final class Session {

    /**
     * Taken from the player once, at construction.
     */
    final UUID id;
    final Player player;
    final String name;

    /** Channels that arrived after the initial check. */
    final Set<String> lateChannels = ConcurrentHashMap.newKeySet();

    /** Keys of what already alerted for this player. */
    final Set<String> fired = ConcurrentHashMap.newKeySet();

    /** A re-check is queued but has not run yet. */
    final AtomicBoolean recheckPending = new AtomicBoolean();

    /** Cap on how many late channels one client may add. */
    static final int MAX_LATE = 256;

    /**
     * Epoch millis, set when the session object is created.
     */
    final long joinedAt = System.currentTimeMillis();

    volatile boolean checked;
    volatile String brand;
    /**
     * These lists start empty rather than null.
     */
    volatile List<String> channels = List.of();
    volatile List<Rules.Match> matches = List.of();
    volatile boolean exempt;
    /** Epoch millis of the last check. */
    volatile long checkedAt;

    Session(Player player) {
        this.player = player;
        this.id = player.getUniqueId();
        this.name = player.getName();
    }

    /** The names of every rule the client matched. */
    List<String> modNames() {
        // Gives one name per matched rule, in match order, so two rules with the same name list it
        // twice. It reads matches once, so a concurrent replacement cannot mix two lists.
        return matches.stream().map(match -> match.rule().name()).toList();
    }
}
