// Stand-in for the Paper API (not the real server): the base of every event.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }
}
