// Stand-in for the Bukkit API, not the real one: a repeating task that the server's ticks run.
package org.bukkit.scheduler;

public class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private final boolean async;
    private long ticksLeft;
    private boolean cancelled;

    /** A period of 0 runs the task once. */
    public BukkitTask(Runnable runnable, long delay, long period, boolean async) {
        this.runnable = runnable;
        this.period = period;
        this.async = async;
        this.ticksLeft = delay;
    }

    /** Called once a tick; runs the task when its delay or period has passed. */
    public void tick() {
        if (!cancelled && --ticksLeft <= 0) {
            ticksLeft = period;
            // Period 0 runs once here; Bukkit repeats it every tick.
            cancelled = period <= 0;
            runnable.run();
        }
    }

    public boolean isAsync() {
        return async;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
