/*
 * Stand-in for the Paper API: tasks for the main thread, counted in ticks. The server's main
 * thread calls tick() twenty times a second; tasks of a disabled plugin are dropped.
 */
package org.bukkit.scheduler;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private static final class Task {
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;

        Task(Plugin plugin, Runnable run, long period, long due) {
            this.plugin = plugin;
            this.run = run;
            this.period = period;
            this.due = due;
        }

        boolean alive() { return plugin == null || plugin.isEnabled(); }
    }

    private final Queue<Task> queue = new ConcurrentLinkedQueue<>();
    private final List<Task> timers = new CopyOnWriteArrayList<>();
    private long ticks;

    /** Runs on the main thread at the next tick; callable from any thread. */
    public void runTask(Plugin plugin, Runnable task) { queue.add(new Task(plugin, task, 0, 0)); }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        timers.add(new Task(plugin, task, Math.max(1, period), ticks + Math.max(1, delay)));
    }

    /** One server tick: the tasks queued before it, then the timers that are due. */
    public void tick() {
        ticks++;
        for (int n = queue.size(); n > 0; n--) run(queue.poll());
        for (Task t : timers) {
            if (!t.alive()) timers.remove(t);
            else if (ticks >= t.due) {
                t.due = ticks + t.period;
                run(t);
            }
        }
    }

    private static void run(Task t) {
        if (!t.alive()) return;
        try {
            t.run.run();
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.WARNING, "A task threw an exception", e);
        }
    }
}
