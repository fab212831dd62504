// Stand-in for the Minecraft server, not the real one: loads a plug-in from its plugin.yml, ticks 20
// times a second, runs console lines between ticks, fires events and dispatches commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Server {
    private final File folder;
    private final String version;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, InetAddress> addresses = new HashMap<>();
    private boolean running = true;
    private boolean inAsyncTask;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            println(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A server in the given folder that reports the given Minecraft version, e.g. "1.20.4". */
    public Server(File folder, String minecraftVersion, PrintStream out) {
        this.folder = folder;
        this.version = "git-Stand-in (MC: " + minecraftVersion + ")";
        this.out = out;
        Bukkit.setServer(this);
    }

    /** java -jar server.jar <plug-in jar>: runs in the working directory, reading console lines. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), "1.20.4", out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                out.println("error: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        while (server.running) {
            long next = System.currentTimeMillis() + 50;
            for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
                server.console(line);
            }
            if (server.running) {
                server.tick();
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    public String getVersion() {
        return version;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsole() {
        return console;
    }

    public List<Player> getOnlinePlayers() {
        // A mutable copy; Bukkit's getOnlinePlayers gives an unmodifiable view instead.
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(String name) {
        // An exact, case-insensitive lookup only, whereas Bukkit's getPlayer(String) also falls
        // back to an online player whose name starts with the given text.
        return players.get(name.toLowerCase());
    }

    /** Prints a line of the console, and keeps it for tests. */
    public synchronized void println(String line) {
        out.println(line);
        output.add(line);
    }

    public synchronized List<String> getOutput() {
        return new ArrayList<>(output);
    }

    public BukkitTask schedule(BukkitTask task) {
        tasks.add(task);
        return task;
    }

    /** Loads the plug-in that the loader's plugin.yml names, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(loader, new File(folder, "plugins"));
        plugins.add(plugin);
        println("[INFO] Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling", e);
        }
        return plugin;
    }

    public void tick() {
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : new ArrayList<>(tasks)) {
            // In this stub, async tasks run on the same thread as the rest, and only this flag
            // makes isPrimaryThread report false; a real server runs them on worker threads.
            inAsyncTask = task.isAsync();
            try {
                task.tick();
            } catch (RuntimeException e) {
                println("[WARNING] A scheduled task threw " + e);
            } finally {
                inAsyncTask = false;
            }
        }
    }

    /** False inside a task that the plug-in scheduled asynchronously. */
    public boolean isPrimaryThread() {
        return !inAsyncTask;
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /** Disables the plug-ins and cancels their tasks. */
    public void stop() {
        running = false;
        for (JavaPlugin plugin : plugins) {
            println("[INFO] Disabling " + plugin.getDescription().getName());
            plugin.onDisable();
        }
        tasks.clear();
    }

    public void quit(Player player) {
        players.remove(player.getName().toLowerCase());
        player.setOffline();
    }

    /** Runs one console line; a mistake in it prints an error, and the console goes on. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> {
                    quit(player(words[1]));
                    println(words[1] + " left the game");
                }
                case "tp" -> {
                    Player player = player(words[1]);
                    float yaw = words.length > 5 ? Float.parseFloat(words[5]) : player.getLocation().getYaw();
                    player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4]), yaw, 0));
                    pluginManager.callEvent(new PlayerMoveEvent(player));
                }
                case "break" -> {
                    Player player = player(words[1]);
                    Block block = block(words);
                    if (words.length > 5) {
                        block.setType(Material.valueOf(words[5].toUpperCase()));
                    }
                    pluginManager.callEvent(new BlockBreakEvent(block, player));
                    // Cancellation is not checked here, so the block always becomes air; a real
                    // server leaves the block when its break event is cancelled.
                    block.setType(Material.AIR);
                }
                case "punch" -> pluginManager.callEvent(
                        new PlayerInteractEvent(player(words[1]), Action.LEFT_CLICK_BLOCK, block(words)));
                case "hold" -> {
                    Player player = player(words[1]);
                    player.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(words[2].toUpperCase())));
                    pluginManager.callEvent(new PlayerItemHeldEvent(player));
                }
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]),
                        words.length > 3 && words[3].equals("right"));
                case "look" -> look(player(words[1]));
                case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "stop" -> stop();
                default -> dispatch(console, words);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            println("error: " + words[0] + " needs more words");
        } catch (RuntimeException e) {
            println("error: " + e.getMessage());
        }
    }

    private Player player(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Block block(String[] words) {
        return new Block(world, Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    /** The player joins at (0.5, 64, 0.5) in world "world", with an address of his own on 127.0.0.0/8. */
    private void join(String name, boolean op) {
        if (getPlayer(name) != null) {
            throw new IllegalArgumentException(name + " is online already");
        }
        InetAddress address = addresses.computeIfAbsent(name.toLowerCase(), key -> {
            int n = addresses.size() + 2;
            try {
                return InetAddress.getByAddress(new byte[] {127, (byte) (n >> 16), (byte) (n >> 8), (byte) n});
            } catch (java.net.UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        });
        Player player = new Player(this, name, op, new InetSocketAddress(address, 25565), new Location(world, 0.5, 64, 0.5));
        players.put(name.toLowerCase(), player);
        println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Fires the click; unless a handler cancelled it, the item leaves the slot, as a real click takes it. */
    private void click(Player player, int slot, boolean right) {
        Inventory inventory = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(player, inventory, slot, right);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            inventory.setItem(slot, null);
        }
    }

    /** Prints the open inventory, or the player's own: its title, then each filled slot. */
    private void look(Player player) {
        Inventory inventory = player.getOpenInventory();
        println("[" + player.getName() + "] " + ChatColor.stripColor(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = meta.getLore() == null ? List.of() : meta.getLore();
                println(ChatColor.stripColor("  " + slot + " " + item.getType() + " " + meta.getDisplayName()
                        + (lore.isEmpty() ? "" : " | " + String.join(" | ", lore))));
            }
        }
    }

    /** Hands the command to the executor that the plug-in set on the command its plugin.yml names. */
    private void dispatch(CommandSender sender, String[] words) {
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                CommandExecutor executor = command.getExecutor();
                // A real PluginCommand falls back to its owning plug-in as executor, so it never
                // reaches this null case.
                if (executor == null) {
                    sender.sendMessage(label + " has no executor");
                } else {
                    // The result of onCommand is ignored here, while a real server sends the
                    // command's usage text when it returns false.
                    executor.onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
                }
                return;
            }
        }
        sender.sendMessage("Unknown command: " + label);
    }
}
