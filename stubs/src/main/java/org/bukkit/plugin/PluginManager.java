// Stand-in for the Bukkit API, not the real one: registers listeners and calls their handlers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handlers sit in one list sorted stably by priority, and only public methods count, whereas
 * Bukkit also takes non-public ones the listener declares.
 */
public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
        int order() {
            return method.getAnnotation(EventHandler.class).priority().ordinal();
        }
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
        handlers.sort(Comparator.comparingInt(Handler::order));
    }

    /** Calls every handler of the event's type, in EventPriority order. */
    public void callEvent(Object event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event "
                            + event.getClass().getSimpleName() + " to " + handler.method.getName(), cause);
                }
            }
        }
    }
}
