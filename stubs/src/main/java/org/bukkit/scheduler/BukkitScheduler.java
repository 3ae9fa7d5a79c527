// Stand-in for the Paper API, not the real server: runs tasks on the main thread by server ticks,
// and asynchronous ones in order on one other thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    /** A delay under one tick runs on the next tick; a negative period runs once. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Future<?> future = async.submit(task);
        return () -> future.cancel(false);
    }

    /** Host side: one server tick, which runs the main-thread tasks that are due. */
    public long tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.due > currentTick) continue;
            task.runnable.run();
            if (task.period < 0) task.cancel();
            task.due += task.period;
        }
        tasks.removeIf(task -> task.cancelled);
        return currentTick;
    }

    /** Host side: lets the queued asynchronous tasks finish before the plug-ins are disabled. */
    public void finishAsync() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
    }
}
