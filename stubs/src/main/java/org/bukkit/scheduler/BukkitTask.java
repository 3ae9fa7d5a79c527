// Stand-in for the Paper API, not the real server: a scheduled task that can be stopped.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
