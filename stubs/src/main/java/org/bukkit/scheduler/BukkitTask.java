// Stand-in for the Bukkit API, not the real one: a repeating task that the server's ticks run.
package org.bukkit.scheduler;

public class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long ticksLeft;
    private boolean cancelled;

    public BukkitTask(Runnable runnable, long delay, long period) {
        this.runnable = runnable;
        this.period = period;
        this.ticksLeft = delay;
    }

    /** Called once a tick; runs the task when its delay or period has passed. */
    public void tick() {
        if (!cancelled && --ticksLeft <= 0) {
            ticksLeft = period;
            runnable.run();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
