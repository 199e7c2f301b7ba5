// Stand-in for the game server API (not the real one): only what the plug-in calls. See README.
// A tick is 50 ms: sync tasks run on one main thread, async tasks on worker threads.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        main.schedule(logged(task), delay * 50, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        runTaskLaterAsynchronously(plugin, task, 0);
    }

    public void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
        async.schedule(logged(task), delay * 50, TimeUnit.MILLISECONDS);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        main.scheduleAtFixedRate(logged(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    /** Runs the task on the main thread and waits for it. */
    public void runAndWait(Runnable task) throws Exception {
        main.submit(task).get();
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        };
    }
}
