// Stand-in for the Paper server's scheduler (not the real server): one main thread that runs tasks in
// ticks of 50 ms, and a pool for async tasks. Folia's global and region schedulers run on the main
// thread too, as on a server with a single region.
package org.bukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Each task except those of callSyncMethod goes through start(), which records it in the shared
 * set so cancelTasks can find it by owner.
 */
public final class ServerScheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private static final long TICK_MILLIS = 50;

    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Server thread");
        thread.setDaemon(true);
        mainThread = thread;
        return thread;
    });
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();

    /** One scheduled task; periodic ones run until cancelled. */
    private final class Task implements BukkitTask, ScheduledTask, Runnable {
        private final Plugin owner;
        private final Consumer<Task> body;
        private final boolean repeating;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        Task(Plugin owner, Consumer<Task> body, boolean repeating) {
            this.owner = owner;
            this.body = body;
            this.repeating = repeating;
        }

        @Override public void run() {
            if (cancelled) return;
            try {
                body.accept(this);
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task of " + owner.getName() + " generated an exception", t);
            } finally {
                if (!repeating) tasks.remove(this);
            }
        }

        @Override public Plugin getOwner() { return owner; }

        @Override public Plugin getOwningPlugin() { return owner; }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() {
            cancelled = true;
            tasks.remove(this);
            Future<?> f = future;
            if (f != null) f.cancel(false);
        }
    }

    /**
     * Nothing checks that the plugin is enabled, unlike Bukkit, which refuses tasks from a
     * disabled plugin.
     */
    private Task start(ScheduledExecutorService on, Plugin plugin, Consumer<Task> body, long delayMillis, long periodMillis) {
        Task task = new Task(plugin, body, periodMillis > 0);
        tasks.add(task);
        task.future = periodMillis > 0
                ? on.scheduleAtFixedRate(task, Math.max(0, delayMillis), periodMillis, TimeUnit.MILLISECONDS)
                : on.schedule(task, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        return task;
    }

    private static Consumer<Task> plain(Runnable runnable) { return t -> runnable.run(); }

    private static Consumer<Task> folia(Consumer<ScheduledTask> consumer) { return consumer::accept; }

    public boolean isMainThread() { return Thread.currentThread() == mainThread; }

    /** Runs [work] on the main thread and waits for it, as the console does. */
    public void runAndWait(Runnable work) throws Exception {
        if (isMainThread()) work.run();
        else main.submit(work).get();
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return start(main, plugin, plain(task), 0, 0); }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return start(async, plugin, plain(task), 0, 0); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return start(main, plugin, plain(task), delay * TICK_MILLIS, Math.max(1, period) * TICK_MILLIS);
    }

    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return start(async, plugin, plain(task), delay * TICK_MILLIS, Math.max(1, period) * TICK_MILLIS);
    }

    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return start(async, plugin, plain(task), delay * TICK_MILLIS, 0);
    }

    /**
     * Not recorded as a task, so cancelTasks never stops it, unlike Bukkit, whose cancelTasks also
     * covers pending sync calls.
     */
    @Override public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) { return main.submit(task); }

    @Override public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) if (task.owner == plugin) task.cancel();
    }

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return start(main, plugin, folia(task), 0, 0); }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1 || periodTicks < 1) throw new IllegalArgumentException("Delay and period ticks may not be < 1");
        return start(main, plugin, folia(task), initialDelayTicks * TICK_MILLIS, periodTicks * TICK_MILLIS);
    }

    @Override public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return start(main, plugin, folia(task), 0, 0);
    }

    @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return start(async, plugin, folia(task), 0, 0); }

    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return start(async, plugin, folia(task), unit.toMillis(delay), 0);
    }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        if (period < 1) throw new IllegalArgumentException("Period may not be < 1");
        return start(async, plugin, folia(task), unit.toMillis(initialDelay), unit.toMillis(period));
    }

    /** Stops both threads, after the main thread has finished what it was running. */
    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
