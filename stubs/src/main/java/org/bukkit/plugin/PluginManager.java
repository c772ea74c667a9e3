// Stand-in for the Paper API (not the real server): keeps the plugins and their event handlers, and
// calls an event's handlers in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps handlers in one flat list that every event call filters by type and sorts by priority.
 */
public final class PluginManager {
    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority,
                           EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, unlike Bukkit, which also registers private
        // @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            @SuppressWarnings("unchecked")
            Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception cause ? cause : e;
                }
            };
            registerEvent(type, listener, annotation.priority(), executor, plugin, annotation.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is not enabled");
        handlers.add(new Handler(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    /**
     * Unlike Paper, which throws, nothing checks that the event's async flag matches the calling
     * thread.
     */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type.isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor.execute(h.listener, event);
            } catch (Throwable t) {
                h.plugin.getLogger().log(Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), t);
            }
        }
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Adds the plugin and calls its onEnable; a plugin that throws there is disabled again. */
    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        if (plugin.isEnabled()) return;
        ((JavaPlugin) plugin).setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            // isEnabled() is still true while onDisable runs here; in Bukkit it is already false.
            plugin.onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        handlers.removeIf(h -> h.plugin == plugin);
        plugin.getServer().getScheduler().cancelTasks(plugin);
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
