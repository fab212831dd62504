// Stand-in for the Bukkit API, not the real one: a task that a plug-in schedules.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /** The stand-in runs "asynchronous" tasks on its tick thread too, but marks them as off the main thread. */
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        // Unlike Bukkit, plugin goes unchecked, even if null.
        return Bukkit.getServer().schedule(new BukkitTask(this, delay, period, true));
    }

    /** Runs once on the main thread, at the next tick. */
    public BukkitTask runTask(JavaPlugin plugin) {
        return Bukkit.getServer().schedule(new BukkitTask(this, 1, 0, false));
    }
}
