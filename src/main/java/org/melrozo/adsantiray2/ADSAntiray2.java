/*
 * A Bukkit plugin that watches players for signs of ore-finding cheats and acts on what it finds.
 * Event handlers on the main thread add ore breaks (with the player's position), yaw samples and
 * hotbar switches to bounded per-player, per-world queues. An asynchronous timer reads those
 * queues and, for players with enough recent diamond or emerald breaks, combines eight sub-scores
 * into a weighted suspicion score (QSS). The result is passed back to the main thread, which
 * raises the violation level and may alert, kick or IP-ban the player. A second timer shows fake
 * diamond ore to high-level players, and inventory GUIs plus the /adsar command let staff inspect
 * players and let players file reports. onEnable must detect the version before loading
 * configuration, because the legacy flag decides whether numeric ore ids are read.
 */
package org.melrozo.adsantiray2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * The one plugin object: it is also the event listener, and it owns every map, task and setting
 * below. Its inner GUI holder and command classes read and change that state directly.
 */
public class ADSAntiray2 extends JavaPlugin implements Listener {

    /**
     * Set at the start of onEnable and returned by getInstance; it holds null until the plugin has
     * been enabled.
     */
    private static ADSAntiray2 instance;
    /**
     * Keyed by player UUID and filled on demand by getPlayerDataManager, so any lookup (an event,
     * the GUI, a command) creates an entry. Entries are removed only by the clear and reset
     * commands, and saveData writes one file per entry.
     */
    private final Map<UUID, PlayerDataManager> playerDataManagerMap = new ConcurrentHashMap<>();
    /**
     * Cached plugin configuration, replaced by reload; detector settings are read from it on every
     * call, so edits take effect after a reload without restarting tasks.
     */
    private FileConfiguration config;
    /**
     * Master switch read by every event handler and timer. loadConfiguration sets it from
     * 'enabled', commands and the admin GUI toggle it, and disablePlugin clears it.
     */
    private boolean isEnabled = true;
    /**
     * Result of the latest runSelfTests; while false, the handlers and the three timers return at
     * once, so no data is recorded or analysed.
     */
    private boolean selfTestPassed = false;
    /**
     * Handles of the three repeating tasks, kept so startAnalysisTasks and disablePlugin can
     * cancel them before replacing or shutting down.
     */
    private BukkitTask analysisTask;
    private BukkitTask cleanupTask;
    private BukkitTask dbiTask;
    
    // QSS权重配置
    private double[] qssWeights;
    /**
     * Detection sensitivity from 1 (least) to 10 (most); the /adsar sensitivity command changes it
     * in memory only, so a reload restores the configured value.
     */
    private int sensitivity;
    /**
     * Ore value per lowercase block name, exactly as the keys appear under mineral-values;
     * onBlockBreak keeps a break only if its name is a key here (or a legacy id name), and
     * calculateFVD sums these values.
     */
    private Map<String, Double> mineralValues;
    /**
     * Legacy name-to-id table from mineral-ids, filled only on legacy servers; onBlockBreak maps a
     * block's numeric id back to the first name with that id.
     */
    private Map<String, Integer> mineralIds;
    /**
     * Configured hardness per block name; getBlockHardness falls back to 1.5 for names missing
     * here.
     */
    private Map<String, Double> blockHardness;
    /**
     * "zh" selects the Chinese texts throughout; any other value gives English.
     */
    private String language;
    
    // 版本兼容性
    private String nmsVersion;
    /**
     * The minor version after "1.", for example 19 from "MC: 1.19.4"; runSelfTests accepts only 12
     * to 20.
     */
    private int minecraftVersion;
    private boolean isLegacyVersion; // 1.12及以下版本
    private boolean isModernVersion; // 1.13+版本
    
    // 自检结果
    private final List<String> selfTestErrors = new ArrayList<>();
    
    // 数据模型
    private static class PlayerDataManager {
        /**
         * A ConcurrentHashMap, because the event handlers add worlds from the main thread while
         * the asynchronous tasks read and iterate it from scheduler threads.
         */
        private final Map<String, PlayerData> worldDataMap = new ConcurrentHashMap<>();

        /**
         * computeIfAbsent creates an empty PlayerData on first access, so a read from the analysis
         * task, a GUI or a command also creates an entry for that world, and the result is never
         * null.
         */
        public PlayerData getPlayerData(String worldName) {
            return worldDataMap.computeIfAbsent(worldName, k -> new PlayerData());
        }

        public Set<String> getWorlds() {
            // A live view of the map keys; iterating it while another thread adds a world is safe.
            return worldDataMap.keySet();
        }
    }

    /**
     * Per-player, per-world history. The three queues are thread-safe; violationLevel is a plain
     * int, written on the main thread and also read by the asynchronous tasks.
     */
    private static class PlayerData {
        /**
         * Ore breaks in arrival order; the analysis methods filter it by timestamp and several
         * sort the copies they make.
         */
        private final Queue<BlockBreakRecord> blockBreakRecords = new ConcurrentLinkedQueue<>();
        /**
         * One sample per move event, read by calculateTA.
         */
        private final Queue<TurnRecord> turnRecords = new ConcurrentLinkedQueue<>();
        /**
         * Timestamps of hotbar slot changes, read by calculateAutoTool.
         */
        private final Queue<Long> toolSwitchRecords = new ConcurrentLinkedQueue<>();
        /**
         * Summed over worlds by the vl, list and topvl commands; the IP-ban, kick and DBI
         * thresholds compare only the level of the player's current world.
         */
        private int violationLevel = 0;

        public Queue<BlockBreakRecord> getBlockBreakRecords() {
            return blockBreakRecords;
        }

        public Queue<TurnRecord> getTurnRecords() {
            return turnRecords;
        }

        public Queue<Long> getToolSwitchRecords() {
            return toolSwitchRecords;
        }

        public int getViolationLevel() {
            return violationLevel;
        }

        public void setViolationLevel(int violationLevel) {
            this.violationLevel = violationLevel;
        }

        public void addBlockBreakRecord(BlockBreakRecord record) {
            // Drops oldest entries until there is room, so each queue holds at most 500 items when
            // only one thread adds; cleanOldData can trim it further with detection.max-records.
            // ConcurrentLinkedQueue.size() walks the whole queue, so each add costs time
            // proportional to its length.
            while (blockBreakRecords.size() >= 500) { // 固定限制为500条记录
                blockBreakRecords.poll();
            }
            blockBreakRecords.offer(record);
        }

        public void addTurnRecord(TurnRecord record) {
            while (turnRecords.size() >= 500) { // 固定限制为500条记录
                turnRecords.poll();
            }
            turnRecords.offer(record);
        }

        public void addToolSwitchRecord(long timestamp) {
            while (toolSwitchRecords.size() >= 500) { // 固定限制为500条记录
                toolSwitchRecords.poll();
            }
            toolSwitchRecords.offer(timestamp);
        }
    }

    /**
     * One ore break. Its coordinates are those of the player who broke it (see onBlockBreak), not
     * of the block, so the path, area and direction detectors measure where the player stood.
     */
    private static class BlockBreakRecord {
        private final String blockType;
        private final double x;
        private final double y;
        private final double z;
        private final long timestamp;

        /**
         * Copies the three coordinates out of the Location so the record keeps no reference to the
         * world or to a mutable Location.
         */
        public BlockBreakRecord(String blockType, Location location, long timestamp) {
            this.blockType = blockType;
            this.x = location.getX();
            this.y = location.getY();
            this.z = location.getZ();
            this.timestamp = timestamp;
        }

        public String getBlockType() {
            return blockType;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * One yaw sample and its wall-clock time in milliseconds.
     */
    private static class TurnRecord {
        private final float yaw;
        private final long timestamp;

        public TurnRecord(float yaw, long timestamp) {
            this.yaw = yaw;
            this.timestamp = timestamp;
        }

        public float getYaw() {
            return yaw;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    // 材料和方法兼容性
    private Material playerHeadMaterial;
    /**
     * Looked up only on legacy servers and left null otherwise; onBlockBreak invokes it only when
     * isLegacyVersion is true.
     */
    private Method getTypeIdMethod; // 1.12兼容方法
    
    @Override
    public void onEnable() {
        instance = this;
        
        // 检测Minecraft版本
        initVersionInfo();
        
        // 加载配置
        saveDefaultConfig();
        // loadConfiguration runs after initVersionInfo because it reads mineral-ids only when
        // isLegacyVersion is already set.
        config = getConfig();
        loadConfiguration();
        
        // 初始化材料和反射方法
        initMaterials();
        initReflectionMethods();
        
        // 运行自检
        if (!runSelfTests()) {
            getLogger().severe("ADSAntiray2 自检失败。插件已禁用。");
            disablePlugin();
            return;
        }
        
        // 注册监听器
        Bukkit.getPluginManager().registerEvents(this, this);
        
        // 注册命令
        Objects.requireNonNull(getCommand("adsar")).setExecutor(new CommandHandler());
        
        // 启动定期分析任务
        startAnalysisTasks();
        
        // 定期运行自检
        new BukkitRunnable() {
            @Override
            public void run() {
                // Reruns the checks on a scheduler thread every 30 minutes; a later failure flips
                // selfTestPassed and silences the handlers and tasks, and a later pass re-enables
                // them.
                runSelfTests();
            }
        }.runTaskTimerAsynchronously(this, 20 * 60 * 30, 20 * 60 * 30); // 每30分钟
        
        // The legacy/modern label follows isLegacyVersion and the pass/fail label follows the
        // self-test that has just run.
        getLogger().info("ADSAntiray2 v" + getDescription().getVersion() + " 已启用 (Minecraft " + 
                         minecraftVersion + (isLegacyVersion ? " 旧版)" : " 新版)") + 
                         "。自检结果: " + (selfTestPassed ? "通过" : "失败"));
    }
    
    @Override
    public void onDisable() {
        // Shutdown reuses disablePlugin, so tasks are cancelled, decoy state is dropped and
        // violation levels are saved.
        disablePlugin();
        getLogger().info("ADSAntiray2 已禁用。");
    }
    
    /**
     * Cancels each task and nulls its handle, so a later startAnalysisTasks does not cancel a dead
     * task twice. Decoy maps are cleared before saving because saveData writes only violation
     * levels.
     */
    private void disablePlugin() {
        // 取消所有任务
        if (analysisTask != null) {
            analysisTask.cancel();
            analysisTask = null;
        }
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (dbiTask != null) {
            dbiTask.cancel();
            dbiTask = null;
        }
        
        // 清除所有数据
        decoyBlocks.clear();
        lastDecoyTime.clear();
        decoyAttempts.clear();
        decoyCount.clear();
        
        // 保存数据
        saveData();
        
        // 标记为禁用
        isEnabled = false;
    }
    
    /**
     * 初始化版本信息
     */
    private void initVersionInfo() {
        // 获取服务器版本字符串，例如 "git-Bukkit-1.19.4-R0.1-SNAPSHOT (MC: 1.19.4)"
        String bukkitVersion = Bukkit.getVersion();
        // Captures the number after "MC: 1.", for example "(MC: 1.19.4)" gives group 1 = "19" and
        // no group 2, so minecraftVersion is 19. If an underscore part is present its digits are
        // appended, so "MC: 1.12_2" gives 122.
        Pattern pattern = Pattern.compile("MC: ?1\\.(\\d+)(?:_(\\d+))?");
        Matcher matcher = pattern.matcher(bukkitVersion);
        
        if (matcher.find()) {
            try {
                minecraftVersion = Integer.parseInt(matcher.group(1));
                if (matcher.group(2) != null) {
                    minecraftVersion = Integer.parseInt(matcher.group(1) + matcher.group(2));
                }
                // Exactly one of the two flags is true after each successful branch, and both are
                // set from the same number.
                isLegacyVersion = minecraftVersion <= 12; // 1.12及以下
                isModernVersion = minecraftVersion >= 13; // 1.13及以上
                return;
            } catch (NumberFormatException e) {
                // 回退到NMS检测
            }
        }
        
        // 尝试检测NMS版本
        String serverPackage = Bukkit.getServer().getClass().getPackage().getName();
        if (serverPackage.contains("net.minecraft.server.")) {
            // Takes the last package segment, for example "v1_12_R1"; splitting it on "_" gives
            // ["v1", "12", "R1"], so parts[1] = "12" becomes the version.
            nmsVersion = serverPackage.substring(serverPackage.lastIndexOf('.') + 1);
            try {
                // 1.12的NMS版本格式如 "v1_12_R1"
                if (nmsVersion.startsWith("v")) {
                    String[] parts = nmsVersion.split("_");
                    if (parts.length >= 2) {
                        minecraftVersion = Integer.parseInt(parts[1]);
                        isLegacyVersion = minecraftVersion <= 12;
                        isModernVersion = minecraftVersion >= 13;
                        return;
                    }
                }
            } catch (Exception e) {
                // 回退到类检测
            }
        }
        
        // 最终回退：根据类是否存在判断
        try {
            // Last resort: if this Bukkit class loads the server is treated as 1.13, otherwise as
            // 1.12.
            Class.forName("org.bukkit.event.block.Action");
            isLegacyVersion = false;
            isModernVersion = true;
            minecraftVersion = 13;
        } catch (ClassNotFoundException e) {
            isLegacyVersion = true;
            isModernVersion = false;
            minecraftVersion = 12; // 假设为1.12
        }
    }
    
    /**
     * 初始化材料
     */
    private void initMaterials() {
        // Material.valueOf throws for a name that the running server does not define, which moves
        // the search on to the next name; the order tries the 1.13+ name first.
        try {
            // 尝试使用PLAYER_HEAD (1.13+)
            playerHeadMaterial = Material.valueOf("PLAYER_HEAD");
        } catch (Exception e) {
            try {
                // 1.12使用SKULL_ITEM
                playerHeadMaterial = Material.valueOf("SKULL_ITEM");
            } catch (Exception e2) {
                // 最终回退
                playerHeadMaterial = Material.valueOf("SKULL");
            }
        }
    }
    
    /**
     * 初始化反射方法
     */
    private void initReflectionMethods() {
        // Only legacy servers need the numeric block id, so on modern servers getTypeIdMethod
        // stays null and the lookup is skipped.
        try {
            // 1.12使用getTypeId()方法
            if (isLegacyVersion) {
                getTypeIdMethod = Block.class.getMethod("getTypeId");
            }
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "初始化反射方法失败", e);
        }
    }
    
    /**
     * 运行自检
     */
    private boolean runSelfTests() {
        // The list is cleared first so each run reports only its own findings. Each check has its
        // own try block, so one throwing check still lets the rest run and add their messages.
        selfTestErrors.clear();
        
        // 测试1: 配置文件完整性
        try {
            if (config == null) {
                throw new Exception("配置对象为空");
            }
            if (!config.contains("enabled")) {
                throw new Exception("配置文件缺少 'enabled' 选项");
            }
        } catch (Exception e) {
            selfTestErrors.add("配置测试失败: " + e.getMessage());
        }
        
        // 测试2: 版本检测
        try {
            // Accepts minor versions 12 through 20 inclusive; a concatenated value such as 122
            // from the regex falls outside and fails.
            if (minecraftVersion < 12 || minecraftVersion > 20) {
                selfTestErrors.add("不支持的Minecraft版本: " + minecraftVersion + 
                                  ". 支持范围: 1.12-1.20.4");
            }
        } catch (Exception e) {
            selfTestErrors.add("版本检查失败: " + e.getMessage());
        }
        
        // 测试3: QSS权重配置
        try {
            // Allows a 0.01 gap because normalizeQSSWeights rounds each weight to three decimals,
            // so a normalised set can miss 1.0 by a few thousandths.
            if (qssWeights != null) {
                double total = 0;
                for (double w : qssWeights) {
                    total += w;
                }
                if (Math.abs(total - 1.0) > 0.01) {
                    selfTestErrors.add("QSS权重总和 (" + total + ") 不接近1.0");
                }
            }
        } catch (Exception e) {
            selfTestErrors.add("QSS权重测试失败: " + e.getMessage());
        }
        
        // 测试4: 矿物价值配置
        try {
            if (mineralValues == null || mineralValues.isEmpty()) {
                selfTestErrors.add("配置文件中未定义矿物价值");
            }
        } catch (Exception e) {
            selfTestErrors.add("矿物价值测试失败: " + e.getMessage());
        }
        
        // 测试5: 矿物ID（1.12兼容）
        try {
            // Numeric ids are required only on legacy servers, where onBlockBreak cannot name a
            // block without them.
            if (isLegacyVersion && (mineralIds == null || mineralIds.isEmpty())) {
                selfTestErrors.add("1.12版本需要定义矿物ID，但配置中为空");
            }
        } catch (Exception e) {
            selfTestErrors.add("矿物ID测试失败: " + e.getMessage());
        }
        
        // 测试6: 方块硬度配置
        try {
            if (blockHardness == null || blockHardness.isEmpty()) {
                selfTestErrors.add("配置文件中未定义方块硬度");
            }
        } catch (Exception e) {
            selfTestErrors.add("方块硬度测试失败: " + e.getMessage());
        }
        
        // 测试7: 材料兼容性
        try {
            if (playerHeadMaterial == null) {
                selfTestErrors.add("无法确定玩家头颅材料类型");
            }
        } catch (Exception e) {
            selfTestErrors.add("GUI材料测试失败: " + e.getMessage());
        }
        
        // The decision comes only from whether any error was added, so adding a new check means
        // adding to selfTestErrors.
        selfTestPassed = selfTestErrors.isEmpty();
        if (!selfTestPassed) {
            getLogger().warning("ADSAntiray2 自检失败，共 " + selfTestErrors.size() + " 个错误:");
            for (String error : selfTestErrors) {
                getLogger().warning("- " + error);
            }
        }
        
        return selfTestPassed;
    }
    
    /**
     * 加载配置
     */
    private void loadConfiguration() {
        // Re-reads the switch, so a reload also undoes an earlier /adsar off or GUI toggle
        // whenever the file still says enabled.
        isEnabled = config.getBoolean("enabled", true);
        language = config.getString("language", "en");
        // Sensitivity is clamped to 1..10. APE computes its factor as 1 - (sensitivity - 1) * 0.1,
        // and TAS, TA and SLM, whose thresholds rise with sensitivity, as 1 - (10 - sensitivity) *
        // 0.1; both stay in 0.1..1.0 only inside this range.
        sensitivity = Math.max(1, Math.min(10, config.getInt("sensitivity", 6)));
        
        // 加载矿石价值
        mineralValues = new HashMap<>();
        if (config.contains("mineral-values")) {
            config.getConfigurationSection("mineral-values").getKeys(false).forEach(key -> {
                mineralValues.put(key, config.getDouble("mineral-values." + key, 0.0));
            });
        }
        
        // 加载1.12的矿物ID
        mineralIds = new HashMap<>();
        if (isLegacyVersion && config.contains("mineral-ids")) {
            config.getConfigurationSection("mineral-ids").getKeys(false).forEach(key -> {
                mineralIds.put(key, config.getInt("mineral-ids." + key, 0));
            });
        }
        
        // 加载方块硬度
        blockHardness = new HashMap<>();
        if (config.contains("block-hardness")) {
            config.getConfigurationSection("block-hardness").getKeys(false).forEach(key -> {
                blockHardness.put(key, config.getDouble("block-hardness." + key, 1.5));
            });
        }
        
        // QSS权重 - 确保是有效的权重分配
        qssWeights = new double[8];
        qssWeights[0] = config.getDouble("qss-weights.fvd", 0.25);
        qssWeights[1] = config.getDouble("qss-weights.tas", 0.22);
        qssWeights[2] = config.getDouble("qss-weights.h_norm", 0.15);
        qssWeights[3] = config.getDouble("qss-weights.ta", 0.08);
        qssWeights[4] = config.getDouble("qss-weights.bts", 0.18);
        qssWeights[5] = config.getDouble("qss-weights.spc", 0.04);
        qssWeights[6] = config.getDouble("qss-weights.slm", 0.04);
        qssWeights[7] = config.getDouble("qss-weights.ape", 0.04);
        
        // 归一化权重
        normalizeQSSWeights();
        
        getLogger().info("配置已加载: sensitivity=" + sensitivity + ", language=" + language);
    }
    
    /**
     * 归一化QSS权重 - 确保权重总和为1.0
     */
    private void normalizeQSSWeights() {
        // Scales every weight by 1/total and rounds to three decimals when the sum is more than
        // 0.001 away from 1. Example: eight weights summing to 2.0 are halved, so 0.25 becomes
        // 0.125. With every weight zero the factor is infinite, 0 times infinity is NaN,
        // Math.round(NaN) is 0, so the weights stay zero and the self-test sum check fails.
        double total = 0;
        for (double w : qssWeights) {
            total += w;
        }
        
        if (Math.abs(total - 1.0) > 0.001) {
            double factor = 1.0 / total;
            for (int i = 0; i < qssWeights.length; i++) {
                qssWeights[i] = Math.round(qssWeights[i] * factor * 1000.0) / 1000.0;
            }
        }
        
        getLogger().info("QSS权重: " + 
                         String.format("FVD=%.2f, TAS=%.2f, H_norm=%.2f, TA=%.2f, BTS=%.2f, SPC=%.2f, SLM=%.2f, APE=%.2f",
                                      qssWeights[0], qssWeights[1], qssWeights[2], qssWeights[3],
                                      qssWeights[4], qssWeights[5], qssWeights[6], qssWeights[7]));
    }
    
    /**
     * 启动分析任务
     */
    private void startAnalysisTasks() {
        // Each task is cancelled before it is recreated, so calling this again from reload
        // replaces the timers instead of running two copies side by side.
        if (analysisTask != null) {
            analysisTask.cancel();
        }
        
        // 异步分析任务 - 每5秒运行一次
        analysisTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Checked on every tick of the timer rather than once, so toggling the plugin or a
                // failed self-test pauses analysis without cancelling the task.
                if (!isEnabled || !selfTestPassed) return;
                
                Bukkit.getOnlinePlayers().forEach(player -> {
                    // Only the player's current world is scored; history gathered in other worlds
                    // is ignored until the player returns.
                    PlayerDataManager dataManager = getPlayerDataManager(player.getUniqueId());
                    PlayerData data = dataManager.getPlayerData(player.getWorld().getName());
                    
                    if (data == null) return;
                    
                    // Deep analysis is limited to players who pass the diamond/emerald gate, so
                    // the eight detectors run only for them, while the GUI and check command
                    // compute scores for anyone.
                    if (needsDeepAnalysis(data)) {
                        // The score is computed on the scheduler thread and copied into the final
                        // local qss, so the main-thread task receives a fixed value even if the
                        // queues change meanwhile.
                        double qss = calculateQSS(player, data);
                        // 踢出和封禁只能在主线程执行
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                // handleSuspicionResult looks the world up again on the main
                                // thread, so the level raised is that of the world the player is
                                // in when the task runs.
                                handleSuspicionResult(player, qss, dataManager);
                            }
                        }.runTask(ADSAntiray2.this);
                    }
                });
            }
        }.runTaskTimerAsynchronously(this, 20L, 100L); // 异步任务，初始延迟1秒，之后每5秒
        
        // 数据清理任务 - 每分钟运行一次
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        
        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Runs the four cleanups in this order; each one logs a line at INFO every minute.
                if (!isEnabled || !selfTestPassed) return;
                
                cleanOldData();
                cleanExpiredReports();
                cleanExpiredDBI();
                cleanExpiredIPBans(); // 清理过期IP封禁
            }
        }.runTaskTimerAsynchronously(this, 1200L, 1200L);
        
        // DBI检测任务 - 每30秒运行一次
        if (dbiTask != null) {
            dbiTask.cancel();
        }
        
        dbiTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!isEnabled || !selfTestPassed) return;
                
                // Read on each run, so dbi.enabled can be switched off by editing the file and
                // reloading, without restarting the task.
                if (!config.getBoolean("dbi.enabled", true)) return;
                
                // 为高VL玩家部署诱饵方块
                final long cooldown = config.getLong("dbi.cooldown-minutes", 10) * 60 * 1000;
                
                Bukkit.getOnlinePlayers().forEach(player -> {
                    UUID uuid = player.getUniqueId();
                    
                    // 检查冷却时间
                    if (lastDecoyTime.containsKey(uuid) && 
                        System.currentTimeMillis() - lastDecoyTime.get(uuid) < cooldown) {
                        return;
                    }
                    
                    // 检查部署次数限制
                    AtomicInteger count = decoyCount.computeIfAbsent(uuid, k -> new AtomicInteger(0));
                    if (count.get() >= config.getInt("dbi.max-uses-per-period", 2)) {
                        return;
                    }
                    
                    PlayerDataManager dataManager = getPlayerDataManager(uuid);
                    PlayerData data = dataManager.getPlayerData(player.getWorld().getName());
                    
                    // Compares the violation level of the current world only, with a default
                    // threshold of 20.
                    if (data.getViolationLevel() >= config.getInt("dbi.min-vl", 20)) {
                        // Deployment runs on this scheduler thread and reads blocks and sends
                        // block changes from here.
                        deployDecoyBlocks(player);
                        count.incrementAndGet();
                        getLogger().info("为玩家 " + player.getName() + " 部署了诱饵方块 (VL=" + data.getViolationLevel() + ")");
                    }
                });
            }
        }.runTaskTimerAsynchronously(this, 20L * 30, 20L * 30); // 每30秒
    }
    
    /**
     * 清理旧数据
     */
    private void cleanOldData() {
        // Trims every tracked player's queues in every world, by count first and then by age.
        long currentTime = System.currentTimeMillis();
        // 计算最大分析时间窗口
        int maxWindow = getMaxAnalysisWindow();
        // Records older than the widest detector window are dropped; with default settings the
        // window is 300 s, so anything older than five minutes goes.
        long cutoffTime = currentTime - (maxWindow * 1000L);
        
        playerDataManagerMap.forEach((uuid, manager) -> {
            manager.getWorlds().forEach(worldName -> {
                PlayerData data = manager.getPlayerData(worldName);
                
                if (data == null) return;
                
                // 限制记录大小
                int maxRecords = config.getInt("detection.max-records", 500);
                
                // BlockBreakRecords
                while (data.getBlockBreakRecords().size() > maxRecords) {
                    data.getBlockBreakRecords().poll();
                }
                // removeIf on a ConcurrentLinkedQueue works while event handlers keep adding on
                // the main thread.
                data.getBlockBreakRecords().removeIf(record -> record.getTimestamp() < cutoffTime);
                
                // TurnRecords
                while (data.getTurnRecords().size() > maxRecords) {
                    data.getTurnRecords().poll();
                }
                data.getTurnRecords().removeIf(record -> record.getTimestamp() < cutoffTime);
                
                // ToolSwitchRecords
                while (data.getToolSwitchRecords().size() > maxRecords) {
                    data.getToolSwitchRecords().poll();
                }
                data.getToolSwitchRecords().removeIf(timestamp -> timestamp < cutoffTime);
            });
        });
        
        getLogger().info("清理了过期数据 (最大分析窗口: " + maxWindow + "秒)");
    }
    
    /**
     * 清理过期的举报记录
     */
    private void cleanExpiredReports() {
        long currentTime = System.currentTimeMillis();
        // Five minutes in milliseconds (300000); both pending reports and report cooldown entries
        // older than this are removed.
        long cutoffTime = currentTime - (5 * 60 * 1000); // 5分钟前
        
        // 清理过期的举报
        Iterator<Map.Entry<UUID, ReportData>> iterator = pendingReports.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ReportData> entry = iterator.next();
            // Entries are keyed by reporter, so each reporter has at most one pending report and
            // the newest submission replaces the last.
            if (entry.getValue().timestamp < cutoffTime) {
                iterator.remove();
            }
        }
        
        // 清理过期的举报时间记录
        Iterator<Map.Entry<UUID, Long>> timeIterator = lastReportTime.entrySet().iterator();
        while (timeIterator.hasNext()) {
            Map.Entry<UUID, Long> entry = timeIterator.next();
            // A cooldown entry older than five minutes is also past the default 60-second report
            // cooldown, so removing it does not shorten a cooldown at default settings.
            if (entry.getValue() < cutoffTime) {
                timeIterator.remove();
            }
        }
        
        getLogger().info("清理了过期举报 (" + pendingReports.size() + "个待处理举报)");
    }
    
    /**
     * 清理过期的DBI数据
     */
    private void cleanExpiredDBI() {
        long currentTime = System.currentTimeMillis();
        // Ten minutes (600000 ms), matching the default DBI cooldown, so a deployment time is
        // dropped only once it no longer blocks a new deployment at default settings.
        long cutoffTime = currentTime - (10 * 60 * 1000); // 10分钟前
        
        // 清理过期的诱饵方块
        decoyBlocks.entrySet().removeIf(entry -> {
            // Expired decoys are pruned from each list and the player entry is removed once its
            // list is empty, so checkDecoyInteraction stops looking for that player.
            entry.getValue().removeIf(decoy -> decoy.getExpirationTime() < currentTime);
            return entry.getValue().isEmpty();
        });
        
        // 清理过期的部署时间记录
        lastDecoyTime.entrySet().removeIf(entry -> entry.getValue() < cutoffTime);
        
        // 清理离线玩家的尝试记录
        decoyAttempts.entrySet().removeIf(entry -> {
            // Attempt counts survive while the player stays online and are dropped only when the
            // player is not found or offline at cleanup time.
            Player player = Bukkit.getPlayer(entry.getKey());
            return player == null || !player.isOnline();
        });
        
        // 清理离线玩家的部署计数
        decoyCount.entrySet().removeIf(entry -> {
            Player player = Bukkit.getPlayer(entry.getKey());
            return player == null || !player.isOnline();
        });
        
        getLogger().info("清理了过期DBI数据 (" + decoyBlocks.size() + "个活跃诱饵)");
    }
    
    /**
     * 清理过期的IP封禁数据
     */
    private void cleanExpiredIPBans() {
        // ipBans stores expiry times, so removing expired entries here only tidies the map;
        // isPlayerBanned already ignores entries whose time has passed.
        long currentTime = System.currentTimeMillis();
        
        // 清理过期的IP封禁
        // ipBans stores expiry times, so a ban is dropped as soon as its expiry has passed.
        ipBans.entrySet().removeIf(entry -> entry.getValue() < currentTime);
        
        getLogger().info("清理了过期IP封禁 (" + ipBans.size() + "个活跃封禁)");
    }
    
    /**
     * 获取最大分析时间窗口
     */
    private int getMaxAnalysisWindow() {
        // The floor of 300 s keeps the result at least five minutes even if every configured
        // window is shorter; with default settings the result is 300.
        int maxWindow = 300; // 默认5分钟
        
        // 检查所有检测方法的时间窗口
        maxWindow = Math.max(maxWindow, config.getInt("detection.fvd.analysis-window-seconds", 300));
        maxWindow = Math.max(maxWindow, config.getInt("detection.tas.analysis-window-seconds", 120));
        maxWindow = Math.max(maxWindow, config.getInt("detection.h_norm.analysis-window-seconds", 300));
        maxWindow = Math.max(maxWindow, config.getInt("detection.ta.analysis-window-seconds", 30));
        maxWindow = Math.max(maxWindow, config.getInt("detection.bts.analysis-window-seconds", 60));
        maxWindow = Math.max(maxWindow, config.getInt("detection.spc.analysis-window-seconds", 300));
        maxWindow = Math.max(maxWindow, config.getInt("detection.slm.analysis-window-seconds", 300));
        maxWindow = Math.max(maxWindow, config.getInt("detection.ape.analysis-window-seconds", 300));
        maxWindow = Math.max(maxWindow, config.getInt("detection.autotool.analysis-window-seconds", 30));
        
        return maxWindow;
    }
    
    /**
     * 是否需要深度分析
     */
    private boolean needsDeepAnalysis(PlayerData data) {
        // 如果禁用钻石阈值检查，则始终深度分析
        if (!config.getBoolean("detection.tas.enabled", true)) {
            return true;
        }
        
        // 检查钻石阈值
        int diamondThreshold = config.getInt("detection.tas.diamond-mineral-threshold", 3);
        int timeWindow = config.getInt("detection.tas.analysis-window-seconds", 120);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        int diamondCount = 0;
        for (BlockBreakRecord record : data.getBlockBreakRecords()) {
            if (record.getTimestamp() >= cutoffTime) {
                String blockType = record.getBlockType().toLowerCase();
                // A substring match, so any name containing "diamond" or "emerald", such as
                // "deepslate_diamond_ore", counts. Example: three diamond breaks within 120 s with
                // the default threshold of 3 make this true.
                if (blockType.contains("diamond") || blockType.contains("emerald")) {
                    diamondCount++;
                }
            }
        }
        
        return diamondCount >= diamondThreshold;
    }
    
    /**
     * 计算QSS综合可疑评分
     */
    private double calculateQSS(Player player, PlayerData data) {
        // 计算各独立检测项的评分
        double fvd = calculateFVD(data);
        double tas = calculateTAS(data);
        double hNorm = calculateHNorm(data);
        double ta = calculateTA(data);
        double bts = calculateBTS(player, data);
        double spc = calculateSPC(data);
        double slm = calculateSLM(data);
        double ape = calculateAPE(data);
        double autotool = calculateAutoTool(data);
        
        // QSS = Σ(Wn × Sn)
        double qss = qssWeights[0] * fvd +
                     qssWeights[1] * tas +
                     qssWeights[2] * (1.0 - hNorm) + // H_norm是负相关，所以用1.0-hNorm
                     qssWeights[3] * ta +
                     qssWeights[4] * bts +
                     qssWeights[5] * (1.0 - spc) + // SPC是负相关
                     qssWeights[6] * slm +
                     qssWeights[7] * ape;
        
        // AutoTool作为独立检测项，评分高时直接提升QSS
        if (autotool > 0.7) {
            qss = Math.max(qss, autotool);
        }
        
        // FVD has no upper bound, so the sum can exceed 1 and is capped here; the lower end is not
        // clamped.
        return Math.min(qss, 1.0);
    }
    
    /**
     * 计算FVD (价值密度可疑度)
     */
    private double calculateFVD(PlayerData data) {
        // Value density: recent ore value per valuable break, divided by the size of the area
        // those breaks came from.
        if (!config.getBoolean("detection.fvd.enabled", true)) {
            return 0.0;
        }
        
        int timeWindow = config.getInt("detection.fvd.analysis-window-seconds", 300);
        int decayStart = config.getInt("detection.fvd.value-decay-start-count", 5);
        double decayFactor = config.getDouble("detection.fvd.value-decay-factor", 0.8);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        // Only breaks whose type has a positive configured value add to either total.
        double totalWeightedValue = 0; // 加权后的总价值
        int totalEffortUnits = 0;      // 总操作量
        Map<String, Integer> blockCounts = new HashMap<>(); // 用于价值衰减计数
        
        // 遍历记录并应用价值衰减
        for (BlockBreakRecord record : data.getBlockBreakRecords()) {
            if (record.getTimestamp() >= cutoffTime) {
                String blockType = record.getBlockType().toLowerCase();
                
                // 获取方块价值
                double blockValue = mineralValues.getOrDefault(blockType, 0.0);
                
                // 如果方块有价值，计算加权后的价值
                if (blockValue > 0) {
                    totalEffortUnits++;
                    
                    // 更新该类型方块的计数
                    int count = blockCounts.getOrDefault(blockType, 0) + 1;
                    blockCounts.put(blockType, count);
                    
                    // 计算衰减因子
                    double weightFactor = 1.0;
                    // Breaks up to decayStart keep full value; later ones decay faster for players
                    // with a higher violation level. Example: factor 0.8, start 5, seventh
                    // diamond, level 50: history factor 0.5, exponent (7 − 5) × 1.5 = 3, weight
                    // 0.8³ = 0.512.
                    if (count > decayStart) {
                        // 计算违规历史因子
                        double violationFactor = Math.min(1.0, data.getViolationLevel() / 100.0);
                        
                        // 公式：AdjustedValue_block_effort = BaseValue_block * (FVD_DECAY_FACTOR ^ ((count - FVD_VALUE_DECAY_START_COUNT) * (1 + HistoryFactor_player_violations)))
                        weightFactor = Math.pow(decayFactor, (count - decayStart) * (1.0 + violationFactor));
                    }
                    
                    totalWeightedValue += blockValue * weightFactor; // 应用价值衰减
                }
            }
        }
        
        // 计算采矿区域体积
        double areaVolume = calculateMiningArea(data, cutoffTime);
        
        // FVD分母为操作单位计数与区域大小之积
        double denominator = Math.max(1, totalEffortUnits) * Math.max(1.0, areaVolume);
        double fvd = totalWeightedValue / denominator;
        
        // Logged at INFO for every call, including those from the GUI and commands.
        getLogger().info("FVD计算: totalValue=" + totalWeightedValue + ", effortCount=" + totalEffortUnits + ", area=" + areaVolume + ", result=" + fvd);
        return fvd;
    }
    
    /**
     * 计算采矿区域大小
     */
    private double calculateMiningArea(PlayerData data, long cutoffTime) {
        // Bounding box of the player positions in the window; fewer than two positions gives 1.0.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        int count = 0;
        
        for (BlockBreakRecord record : data.getBlockBreakRecords()) {
            if (record.getTimestamp() >= cutoffTime) {
                minX = Math.min(minX, record.getX());
                minY = Math.min(minY, record.getY());
                minZ = Math.min(minZ, record.getZ());
                maxX = Math.max(maxX, record.getX());
                maxY = Math.max(maxY, record.getY());
                maxZ = Math.max(maxZ, record.getZ());
                count++;
            }
        }
        
        if (count < 2) return 1.0;
        
        // 计算边界框体积
        double volume = (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        
        // 使用立方根归一化
        return Math.cbrt(volume);
    }
    
    /**
     * 计算TAS (高价值时间可疑度)
     */
    private double calculateTAS(PlayerData data) {
        // Time-between-diamonds score: reaching the threshold gives 1.0 outright, and otherwise
        // short gaps between diamond or emerald breaks raise the score.
        if (!config.getBoolean("detection.tas.enabled", true)) {
            return 0.0;
        }
        
        int timeWindow = config.getInt("detection.tas.analysis-window-seconds", 120);
        int diamondThreshold = config.getInt("detection.tas.diamond-mineral-threshold", 3);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        // Timestamps are kept in queue order, which is arrival order since records are only
        // appended.
        List<Long> diamondTimestamps = new ArrayList<>();
        for (BlockBreakRecord record : data.getBlockBreakRecords()) {
            if (record.getTimestamp() >= cutoffTime) {
                String blockType = record.getBlockType().toLowerCase();
                if (blockType.contains("diamond") || blockType.contains("emerald")) {
                    diamondTimestamps.add(record.getTimestamp());
                }
            }
        }
        
        // 如果钻石数量达到阈值，TAS最大
        if (diamondTimestamps.size() >= diamondThreshold) {
            return 1.0;
        }
        
        // With the default threshold of 3 this leaves exactly two finds to score from their single
        // gap.
        if (diamondTimestamps.size() < 2) {
            return 0.0; // 不足两个钻石，无法计算间隔
        }
        
        // 计算平均时间间隔
        List<Double> timeIntervals = new ArrayList<>();
        for (int i = 1; i < diamondTimestamps.size(); i++) {
            double interval = (diamondTimestamps.get(i) - diamondTimestamps.get(i - 1)) / 1000.0;
            timeIntervals.add(interval);
        }
        
        // The fallback of 10 s is not reached because at least one interval exists here.
        double avgInterval = timeIntervals.stream().mapToDouble(Double::doubleValue).average().orElse(10.0);
        
        // 根据灵敏度调整阈值
        // 灵敏度1：系数=0.1，灵敏度10：系数=1.0
        double sensitivityFactor = 1.0 - (10 - sensitivity) * 0.1;
        double threshold = 10.0 * sensitivityFactor; // 基础阈值10秒，根据灵敏度调整
        
        // 将平均时间间隔映射到0-1范围
        double tas = Math.min(1.0, threshold / avgInterval);
        getLogger().info("TAS计算: diamondTimes=" + diamondTimestamps.size() + ", avgInterval=" + avgInterval + ", threshold=" + threshold + ", result=" + tas);
        
        return tas;
    }
    
    /**
     * 计算H_norm (归一化采矿熵)
     */
    private double calculateHNorm(PlayerData data) {
        // Mining entropy: spread of the mining area relative to the number of breaks; low values
        // are treated as suspicious through 1 − H_norm in calculateQSS.
        if (!config.getBoolean("detection.h_norm.enabled", true)) {
            return 1.0; // 默认高熵（不可疑）
        }
        
        int timeWindow = config.getInt("detection.h_norm.analysis-window-seconds", 300);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        List<BlockBreakRecord> recentRecords = data.getBlockBreakRecords().stream()
                .filter(record -> record.getTimestamp() >= cutoffTime)
                .collect(Collectors.toList());
        
        if (recentRecords.size() < 2) {
            return 1.0; // 数据不足，假设高熵
        }
        
        double area = calculateMiningArea(data, cutoffTime);
        // Area (the cube root from calculateMiningArea) per break. Example: area 4 with 8 breaks
        // gives 0.5; the same area with 2 breaks gives 2.0, capped to 1.0.
        double miningEntropy = area / recentRecords.size(); // 简化：面积/方块数
        
        // 归一化到0-1范围
        double hNorm = Math.min(1.0, miningEntropy);
        getLogger().info("H_norm计算: area=" + area + ", records=" + recentRecords.size() + ", result=" + hNorm);
        
        return hNorm;
    }
    
    /**
     * 计算TA (转头方差)
     */
    private double calculateTA(PlayerData data) {
        // Head-turn regularity: a low spread of yaw changes between move events counts as
        // machine-like turning and returns 1.0.
        if (!config.getBoolean("detection.ta.enabled", true)) {
            return 0.0;
        }
        
        int timeWindow = config.getInt("detection.ta.analysis-window-seconds", 30);
        int minSamples = config.getInt("detection.ta.min-samples", 10);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        List<TurnRecord> recentRecords = data.getTurnRecords().stream()
                .filter(record -> record.getTimestamp() >= cutoffTime)
                .collect(Collectors.toList());
        
        // Checked on all samples, zero changes included; the check after the loop applies the
        // stricter count once zero changes are dropped.
        if (recentRecords.size() < minSamples) {
            return 0.0; // 样本不足
        }
        
        // 计算偏航角变化
        List<Double> yawChanges = new ArrayList<>();
        for (int i = 1; i < recentRecords.size(); i++) {
            // Yaw difference between consecutive move events. Example: 170 then −170 gives −340,
            // and adding 360 gives a 20° turn.
            float yawDiff = recentRecords.get(i).getYaw() - recentRecords.get(i - 1).getYaw();
            // 处理角度环绕 (-180到180)
            if (yawDiff > 180) yawDiff -= 360;
            if (yawDiff < -180) yawDiff += 360;
            // 不转头的移动不算转头样本
            if (yawDiff != 0) yawChanges.add((double) Math.abs(yawDiff));
        }
        
        // n samples give n − 1 differences, so with the default of 10 samples at least 9 non-zero
        // changes are needed.
        if (yawChanges.size() < minSamples - 1) {
            return 0.0;
        }
        
        // 计算方差
        double mean = yawChanges.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        // Population variance (dividing by the count), and stdDev is its square root in degrees.
        double variance = yawChanges.stream().mapToDouble(val -> Math.pow(val - mean, 2)).average().orElse(0.0);
        double stdDev = Math.sqrt(variance);
        
        // 根据灵敏度调整阈值
        // 灵敏度1：阈值=1.5度，灵敏度10：阈值=15度
        double sensitivityFactor = 1.0 - (10 - sensitivity) * 0.1;
        double threshold = 15.0 * sensitivityFactor; // 基础阈值15度
        
        // 如果标准差低于阈值，认为是机器转头
        double ta = stdDev < threshold ? 1.0 : 0.0;
        getLogger().info("TA计算: samples=" + yawChanges.size() + ", stdDev=" + stdDev + ", threshold=" + threshold + ", result=" + ta);
        
        return ta;
    }
    
    /**
     * 计算BTS (方块挖掘时间相似度)
     */
    private double calculateBTS(Player player, PlayerData data) {
        // Break-time score from block hardness and the tool the player holds now; the result is
        // the average over recent breaks.
        if (!config.getBoolean("detection.bts.enabled", true)) {
            return 0.0;
        }
        
        int timeWindow = config.getInt("detection.bts.analysis-window-seconds", 60);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        List<BlockBreakRecord> recentRecords = data.getBlockBreakRecords().stream()
                .filter(record -> record.getTimestamp() >= cutoffTime)
                .collect(Collectors.toList());
        
        if (recentRecords.isEmpty()) {
            return 0.0;
        }
        
        double totalScore = 0;
        int count = 0;
        
        for (BlockBreakRecord record : recentRecords) {
            String blockType = record.getBlockType().toLowerCase();
            double hardness = getBlockHardness(blockType);
            
            // Skips only blocks configured with hardness zero or below; unlisted blocks use the
            // default 1.5.
            if (hardness <= 0) continue;
            
            // 计算预期挖掘时间 (简化)，无玩家时按空手计算
            ItemStack tool = player != null ? player.getInventory().getItemInMainHand() : null;
            double toolEfficiency = getToolEfficiency(tool, blockType);
            // Expected seconds = hardness / (1 + tool efficiency). Example: hardness 3.0 with a
            // diamond pickaxe (8) gives 3 / 9 ≈ 0.33 s, and 1 − 0.5 / 0.33 is negative, so the
            // record scores 0. Bare-handed, 3 / 1 = 3 s gives 1 − 0.5 / 3 ≈ 0.83.
            double expectedTime = hardness / (1.0 + toolEfficiency);
            
            // A fixed value, so the score depends only on hardness and the held tool, not on how
            // long the break took.
            double actualTime = 0.5; // 简化：假设半秒完成挖掘
            
            // 归一化为0-1范围
            double bts = Math.max(0, 1.0 - (actualTime / expectedTime));
            totalScore += bts;
            count++;
        }
        
        double result = count > 0 ? totalScore / count : 0.0;
        getLogger().info("BTS计算: records=" + count + ", totalScore=" + totalScore + ", result=" + result);
        return result;
    }
    
    /**
     * 计算SPC (路径连接度)
     */
    private double calculateSPC(PlayerData data) {
        // Path connectivity: straight-line distance between the first and last break position
        // divided by the walked path length.
        if (!config.getBoolean("detection.spc.enabled", true)) {
            return 1.0; // 默认高连接度（不可疑）
        }
        
        int timeWindow = config.getInt("detection.spc.analysis-window-seconds", 300);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        // Sorted by time so the path follows the order in which the breaks happened.
        List<BlockBreakRecord> recentRecords = data.getBlockBreakRecords().stream()
                .filter(record -> record.getTimestamp() >= cutoffTime)
                .sorted(Comparator.comparingLong(BlockBreakRecord::getTimestamp))
                .collect(Collectors.toList());
        
        if (recentRecords.size() < 2) {
            return 1.0; // 数据不足，假设高连接度
        }
        
        // 计算实际移动路径长度
        double actualPathLength = 0;
        for (int i = 1; i < recentRecords.size(); i++) {
            BlockBreakRecord prev = recentRecords.get(i - 1);
            BlockBreakRecord curr = recentRecords.get(i);
            // Sum of the segments between consecutive player positions.
            actualPathLength += distance(prev, curr);
        }
        
        // 计算直线距离（最小唯一路径长度）
        BlockBreakRecord first = recentRecords.get(0);
        BlockBreakRecord last = recentRecords.get(recentRecords.size() - 1);
        double straightLineDistance = distance(first, last);
        
        // SPC = Lmin_unique / L_actual
        double spc = straightLineDistance / Math.max(1.0, actualPathLength);
        
        // 归一化到0-1范围
        double result = Math.min(1.0, spc * 2.0); // 乘以2以增强区分度
        getLogger().info("SPC计算: actualPath=" + actualPathLength + ", straightLine=" + straightLineDistance + ", result=" + result);
        
        return result;
    }
    
    /**
     * 计算SLM (软件一致性挖掘)
     */
    private double calculateSLM(PlayerData data) {
        // Direction regularity: returns 1.0 only when the angle between successive movement
        // directions barely changes, turning looks regular by TA and break times look normal by
        // BTS.
        if (!config.getBoolean("detection.slm.enabled", true)) {
            return 0.0;
        }
        
        int timeWindow = config.getInt("detection.slm.analysis-window-seconds", 300);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        List<BlockBreakRecord> recentRecords = data.getBlockBreakRecords().stream()
                .filter(record -> record.getTimestamp() >= cutoffTime)
                .sorted(Comparator.comparingLong(BlockBreakRecord::getTimestamp))
                .collect(Collectors.toList());
        
        // Three positions are the fewest that give two directions and one angle between them.
        if (recentRecords.size() < 3) {
            return 0.0; // 数据不足
        }
        
        // 计算方向变化角度标准差 (ADmv std)
        List<Vector> directions = new ArrayList<>();
        for (int i = 1; i < recentRecords.size(); i++) {
            BlockBreakRecord prev = recentRecords.get(i - 1);
            BlockBreakRecord curr = recentRecords.get(i);
            // 原地挖掘没有方向，零向量归一化会得到NaN
            if (distance(prev, curr) == 0) continue;
            
            // 计算方向向量
            Vector dir = new Vector(
                    curr.getX() - prev.getX(),
                    curr.getY() - prev.getY(),
                    curr.getZ() - prev.getZ()
            ).normalize();
            
            directions.add(dir);
        }
        
        // After skipping zero-length steps, two directions are still needed for one angle.
        if (directions.size() < 2) {
            return 0.0;
        }
        
        List<Double> angles = new ArrayList<>();
        for (int i = 1; i < directions.size(); i++) {
            double dot = directions.get(i - 1).dot(directions.get(i));
            // Rounding can push the dot product of two unit vectors slightly past ±1, where acos
            // returns NaN; clamping keeps the angle in 0..180°.
            double angle = Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
            angles.add(Math.toDegrees(angle));
        }
        
        // 计算标准差
        double mean = angles.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double variance = angles.stream().mapToDouble(val -> Math.pow(val - mean, 2)).average().orElse(0.0);
        double stdDev = Math.sqrt(variance);
        
        // 根据灵敏度调整阈值
        double sensitivityFactor = 1.0 - (10 - sensitivity) * 0.1;
        double threshold = 10.0 * sensitivityFactor; // 基础阈值10度
        
        // 结合TA和BTS提高准确性
        double taScore = calculateTA(data);
        double btsScore = calculateBTS(null, data); // 传入null玩家，不考虑手持工具
        
        // 方向变化稳定、转头规律且挖掘时间不可疑时，认为是确定性算法
        double slm = stdDev < threshold && taScore > 0.5 && btsScore < 0.3 ? 1.0 : 0.0;
        
        getLogger().info("SLM计算: stdDev=" + stdDev + ", threshold=" + threshold + 
                         ", taScore=" + taScore + ", btsScore=" + btsScore + ", result=" + slm);
        
        return slm;
    }
    
    /**
     * 计算APE (路径效率评估)
     */
    private double calculateAPE(PlayerData data) {
        // Path efficiency: a near-straight path between the first and last break scores 1.0.
        if (!config.getBoolean("detection.ape.enabled", true)) {
            return 0.0;
        }
        
        int timeWindow = config.getInt("detection.ape.analysis-window-seconds", 300);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        List<BlockBreakRecord> recentRecords = data.getBlockBreakRecords().stream()
                .filter(record -> record.getTimestamp() >= cutoffTime)
                .sorted(Comparator.comparingLong(BlockBreakRecord::getTimestamp))
                .collect(Collectors.toList());
        
        if (recentRecords.size() < 2) {
            return 0.0;
        }
        
        // 计算实际路径长度
        double actualPathLength = 0;
        for (int i = 1; i < recentRecords.size(); i++) {
            BlockBreakRecord prev = recentRecords.get(i - 1);
            BlockBreakRecord curr = recentRecords.get(i);
            actualPathLength += distance(prev, curr);
        }
        
        // 计算最小唯一路径 (简化：直线距离)
        BlockBreakRecord first = recentRecords.get(0);
        BlockBreakRecord last = recentRecords.get(recentRecords.size() - 1);
        double straightLineDistance = distance(first, last);
        
        // APE = Lmin_unique / L_actual
        double efficiencyRatio = straightLineDistance / Math.max(1.0, actualPathLength);
        
        // 根据灵敏度调整阈值
        double sensitivityFactor = 1.0 - (sensitivity - 1) * 0.1;
        double threshold = 0.7 * sensitivityFactor; // 基础阈值0.7
        
        // 如果效率比高于阈值，认为可疑
        double ape = efficiencyRatio > threshold ? 1.0 : 0.0;
        getLogger().info("APE计算: straightLine=" + straightLineDistance + ", actualPath=" + actualPathLength + 
                         ", ratio=" + efficiencyRatio + ", threshold=" + threshold + ", result=" + ape);
        
        return ape;
    }
    
    /**
     * 计算自动切换工具评分
     */
    private double calculateAutoTool(PlayerData data) {
        // Rapid tool switching: counts gaps between hotbar changes that are shorter than
        // max-switch-interval-ms.
        if (!config.getBoolean("detection.autotool.enabled", true)) {
            return 0.0;
        }
        
        int timeWindow = config.getInt("detection.autotool.analysis-window-seconds", 30);
        long maxInterval = config.getLong("detection.autotool.max-switch-interval-ms", 200);
        long currentTime = System.currentTimeMillis();
        long cutoffTime = currentTime - (timeWindow * 1000L);
        
        // Sorted so that gaps are measured between neighbouring switches in time.
        List<Long> recentSwitches = data.getToolSwitchRecords().stream()
                .filter(timestamp -> timestamp >= cutoffTime)
                .sorted()
                .collect(Collectors.toList());
        
        if (recentSwitches.size() < 3) {
            return 0.0;
        }
        
        // 计算快速切换的次数
        int fastSwitches = 0;
        for (int i = 1; i < recentSwitches.size(); i++) {
            long interval = recentSwitches.get(i) - recentSwitches.get(i - 1);
            // Strictly shorter than the limit, so a gap of exactly 200 ms with the default does
            // not count.
            if (interval < maxInterval) {
                fastSwitches++;
            }
        }
        
        // 如果快速切换达到5次，认为可能作弊
        double autotool = fastSwitches >= 5 ? 1.0 : 0.0;
        getLogger().info("AutoTool计算: switches=" + recentSwitches.size() + ", rapidSwitches=" + fastSwitches + ", result=" + autotool);
        
        return autotool;
    }
    
    /**
     * 两点间距离
     */
    private double distance(BlockBreakRecord a, BlockBreakRecord b) {
        // Euclidean distance between the two stored player positions.
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * 获取方块硬度
     */
    private double getBlockHardness(String blockType) {
        return blockHardness.getOrDefault(blockType, 1.5);
    }
    
    /**
     * 获取工具效率
     */
    private double getToolEfficiency(ItemStack tool, String blockType) {
        // Only the four pickaxes are rated; blockType is not used, so any other item, including
        // other tools, counts as bare-handed.
        if (tool == null || tool.getType() == Material.AIR) {
            return 0.0; // 空手或无效工具
        }
        
        // 简化的效率计算
        switch (tool.getType()) {
            case DIAMOND_PICKAXE: return 8.0;
            case IRON_PICKAXE: return 6.0;
            case STONE_PICKAXE: return 4.0;
            case WOODEN_PICKAXE: return 2.0;
            default: return 0.0;
        }
    }
    
    // ===================== DBI系统 =====================
    // 数据结构
    private final Map<UUID, List<DecoyBlock>> decoyBlocks = new ConcurrentHashMap<>();
    /**
     * Time of the last deployment that placed at least one decoy, used for the DBI cooldown.
     */
    private final Map<UUID, Long> lastDecoyTime = new ConcurrentHashMap<>();
    /**
     * How many times a player has touched one of their decoys; compared against dbi.max-attempts.
     */
    private final Map<UUID, Integer> decoyAttempts = new ConcurrentHashMap<>();
    /**
     * Deployments per player, compared against dbi.max-uses-per-period by the DBI task.
     */
    private final Map<UUID, AtomicInteger> decoyCount = new ConcurrentHashMap<>();
    
    /**
     * 在玩家周围部署诱饵方块
     */
    private void deployDecoyBlocks(Player player) {
        UUID uuid = player.getUniqueId();
        World world = player.getWorld();
        Location playerLoc = player.getLocation();
        List<Location> decoyLocations = new ArrayList<>();
        // A new Random per call is enough here, since it only picks positions and lifetimes.
        Random random = new Random();
        
        // Makes 6 to 15 attempts; only positions that pass the checks below become decoys, so
        // fewer or none may be placed.
        int numDecoys = 6 + random.nextInt(10);
        for (int i = 0; i < numDecoys; i++) {
            // 在玩家周围10-20格的环形区域内随机选点
            double radius = 10.0 + random.nextDouble() * 10.0;
            double angle = random.nextDouble() * 2.0 * Math.PI;
            int x = (int) (playerLoc.getX() + radius * Math.cos(angle));
            int z = (int) (playerLoc.getZ() + radius * Math.sin(angle));
            // Height from five below to four above the player's block Y.
            int y = playerLoc.getBlockY() - 5 + random.nextInt(10);
            
            // Positions below 0 or above the world height are dropped.
            if (y >= 0 && y <= world.getMaxHeight()) {
                Location loc = new Location(world, x, y, z);
                Material type = loc.getBlock().getType();
                // 只选择石头或深板岩位置
                if (type == Material.STONE || type.toString().equals("DEEPSLATE")
                        || type.toString().equals("DEEPSLATE_ORE")) {
                    decoyLocations.add(loc);
                }
            }
        }
        
        // With no valid position nothing is recorded, so the cooldown is not started for this
        // player.
        if (decoyLocations.isEmpty()) return;
        
        // Copy-on-write, because the cleanup task prunes it while block events iterate it.
        List<DecoyBlock> decoys = new CopyOnWriteArrayList<>();
        for (Location loc : decoyLocations) {
            // 诱饵有效期5-9分钟
            long expirationTime = System.currentTimeMillis() + (5 + random.nextInt(5)) * 60 * 1000;
            decoys.add(new DecoyBlock(loc, expirationTime));
            // 只向该玩家显示钻石矿作为诱饵，世界中的方块不变
            player.sendBlockChange(loc, Material.DIAMOND_ORE, (byte) 0);
        }
        
        // Replaces any earlier list for this player.
        decoyBlocks.put(uuid, decoys);
        lastDecoyTime.put(uuid, System.currentTimeMillis());
        
        // When debug is on, the player is told about the decoys.
        if (config.getBoolean("dbi.debug", false)) {
            player.sendMessage(ChatColor.GRAY + "[DBI] 已部署 " + decoys.size() + " 个诱饵方块");
        }
    }
    
    /**
     * 检查玩家是否与诱饵方块交互
     */
    private void checkDecoyInteraction(Player player, Block block) {
        // Called from both the break handler and the left-click handler, so one left-click
        // followed by a break on the same decoy counts twice, which already meets the default
        // max-attempts of 2.
        UUID uuid = player.getUniqueId();
        if (!decoyBlocks.containsKey(uuid)) return;
        
        Location blockLoc = block.getLocation();
        List<DecoyBlock> decoys = decoyBlocks.get(uuid);
        for (DecoyBlock decoy : decoys) {
            // Location.equals compares the world and exact coordinates; decoys are stored at
            // whole-block coordinates, like Block.getLocation.
            if (decoy.getLocation().equals(blockLoc)) {
                // Attempts accumulate across deployments until cleanExpiredDBI drops the entry for
                // an offline player.
                int attempts = decoyAttempts.getOrDefault(uuid, 0) + 1;
                decoyAttempts.put(uuid, attempts);
                
                String message = String.format("%s 可能使用X-Ray（检测到诱饵方块交互）", player.getName());
                Bukkit.getOnlinePlayers().stream()
                        .filter(p -> p.hasPermission("adsantiray.admin"))
                        .forEach(admin -> admin.sendMessage(ChatColor.GOLD + "[DBI] " + ChatColor.WHITE + message));
                
                // 达到最大尝试次数则踢出
                if (attempts >= config.getInt("dbi.max-attempts", 2)) {
                    // The kick record uses fixed values, QSS 1.0 and level 100, not the player's
                    // real scores.
                    player.kickPlayer("§c[ADSAntiray2] 检测到X-Ray作弊行为");
                    getLogger().info("已踢出 " + player.getName() + " (DBI检测)");
                    saveKickRecord(player, 1.0, 100);
                }
                // Stops at the first matching decoy, so one click counts once.
                return;
            }
        }
    }
    
    /**
     * A location shown to one player as fake ore, with the time after which cleanExpiredDBI
     * removes it.
     */
    private static class DecoyBlock {
        private final Location location;
        private final long expirationTime;
        
        public DecoyBlock(Location location, long expirationTime) {
            this.location = location;
            this.expirationTime = expirationTime;
        }
        
        public Location getLocation() {
            return location;
        }
        
        public long getExpirationTime() {
            return expirationTime;
        }
    }
    
    // ===================== 事件监听器 =====================
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockBreak(BlockBreakEvent event) {
        // MONITOR priority without ignoreCancelled, so breaks cancelled by other plugins are still
        // checked for decoys and recorded.
        if (!isEnabled || !selfTestPassed) return;
        
        Player player = event.getPlayer();
        Block block = event.getBlock();
        
        // 检查是否为诱饵方块
        checkDecoyInteraction(player, block);
        
        // 获取方块类型
        String blockType;
        // Legacy servers need the numeric id; a failed reflective call records the type as
        // "unknown".
        if (isLegacyVersion) {
            try {
                // Legacy servers look the numeric id up in mineral-ids and record the ore's name,
                // for example 56 as diamond_ore; an id not listed there is kept as a string.
                int id = (Integer) getTypeIdMethod.invoke(block);
                blockType = mineralIds.entrySet().stream().filter(e -> e.getValue() == id)
                        .map(Map.Entry::getKey).findFirst().orElse(String.valueOf(id));
            } catch (Exception e) {
                blockType = "unknown";
            }
        } else {
            // Modern servers use the enum name in lower case, for example DIAMOND_ORE becomes
            // "diamond_ore", the same form as the config keys.
            blockType = block.getType().name().toLowerCase();
        }
        
        // 只记录矿石方块
        if (mineralValues.containsKey(blockType) || 
            (isLegacyVersion && mineralIds.keySet().stream().anyMatch(blockType::equals))) {
            // 记录采矿行为
            PlayerDataManager dataManager = getPlayerDataManager(player.getUniqueId());
            PlayerData data = dataManager.getPlayerData(player.getWorld().getName());
            
            // The player's position is stored, not the block's, together with the current
            // wall-clock time.
            data.addBlockBreakRecord(new BlockBreakRecord(blockType, player.getLocation(), System.currentTimeMillis()));
            // Logs every recorded ore break at INFO.
            getLogger().info("玩家 " + player.getName() + " 挖掘了 " + blockType);
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Every move event adds a sample, including moves that change only position; calculateTA
        // drops the zero-yaw steps.
        if (!isEnabled || !selfTestPassed) return;
        
        Player player = event.getPlayer();
        float yaw = player.getLocation().getYaw();
        
        // 记录转头行为
        PlayerDataManager dataManager = getPlayerDataManager(player.getUniqueId());
        PlayerData data = dataManager.getPlayerData(player.getWorld().getName());
        
        data.addTurnRecord(new TurnRecord(yaw, System.currentTimeMillis()));
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        // Each hotbar slot change adds a timestamp for calculateAutoTool.
        if (!isEnabled || !selfTestPassed) return;
        
        // 记录工具切换
        Player player = event.getPlayer();
        PlayerDataManager dataManager = getPlayerDataManager(player.getUniqueId());
        PlayerData data = dataManager.getPlayerData(player.getWorld().getName());
        
        data.addToolSwitchRecord(System.currentTimeMillis());
    }
    
    // 处理左键点击方块的交互事件
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // HIGHEST priority so this runs before MONITOR handlers; only left-clicks on a block are
        // checked, because touching a decoy starts with one.
        if (!isEnabled || !selfTestPassed) return;
        
        // 检查是否为诱饵方块交互
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            Player player = event.getPlayer();
            Block block = event.getClickedBlock();
            
            checkDecoyInteraction(player, block);
        }
    }
    
    // IP封禁中的玩家进入时立即踢出
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Only active bans kick; an expired entry still in the map is ignored by isPlayerBanned.
        if (!isEnabled || !selfTestPassed) return;
        
        Player player = event.getPlayer();
        if (isPlayerBanned(player)) {
            String ip = player.getAddress().getAddress().getHostAddress();
            player.kickPlayer((language.equals("zh") ? 
                "§c[ADSAntiray2] 你的IP已被封禁，剩余时间: " : 
                "§c[ADSAntiray2] Your IP is banned, remaining time: ") + getRemainingBanTime(ip));
        }
    }
    
    // ===================== 管理员GUIop =====================
    private class AdminGUIHolder implements InventoryHolder {
        private final Inventory inventory;
        private final Player admin;
        
        public AdminGUIHolder(Player admin) {
            this.admin = admin;
            String title = language.equals("zh") ? 
                config.getString("gui.admin-title-zh", "&cADSAntiray2 &6管理面板") : 
                config.getString("gui.admin-title", "&cADSAntiray2 &6Admin Panel");
            this.inventory = Bukkit.createInventory(this, 45, 
                ChatColor.translateAlternateColorCodes('&', title));
        }
        
        @Override
        public Inventory getInventory() {
            return inventory;
        }
        
        /**
         * Layout that handleAdminGUIClick relies on: slot 4 title, 9..35 player heads, 40 control
         * lever, 42 advanced settings, 44 report management.
         */
        public void refresh() {
            inventory.clear();
            
            // 计算总标题
            String title;
            if (language.equals("zh")) {
                title = "ADSAntiray2 管理面板";
            } else {
                title = "ADSAntiray2 Admin Panel";
            }
            
            // 标题
            ItemStack titleItem = new ItemStack(Material.NAME_TAG);
            ItemMeta titleMeta = titleItem.getItemMeta();
            titleMeta.setDisplayName(ChatColor.GOLD + title);
            
            List<String> titleLore = new ArrayList<>();
            titleLore.add(ChatColor.YELLOW + (isEnabled ? 
                (language.equals("zh") ? "当前状态: " : "Status: ") + ChatColor.GREEN + 
                (language.equals("zh") ? "启用" : "Enabled") : 
                (language.equals("zh") ? "当前状态: " : "Status: ") + ChatColor.RED + 
                (language.equals("zh") ? "禁用" : "Disabled")));
            titleLore.add(ChatColor.YELLOW + (language.equals("zh") ? "灵敏度: " : "Sensitivity: ") + sensitivity + "/10");
            titleLore.add("");
            titleLore.add(ChatColor.GRAY + (language.equals("zh") ? "点击玩家头像查看详细信息" : "Click player head for details"));
            titleMeta.setLore(titleLore);
            titleItem.setItemMeta(titleMeta);
            inventory.setItem(4, titleItem);
            
            // 玩家列表
            int slot = 9;
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Slots 9..35 give room for 27 heads; players beyond that are not shown.
                if (slot >= 36) break; // 最多显示27个玩家
                
                // 创建玩家头
                ItemStack head = new ItemStack(playerHeadMaterial, 1, (short) 3);
                SkullMeta meta = (SkullMeta) head.getItemMeta();
                
                // 设置玩家名
                String playerName = player.getName();
                meta.setDisplayName(ChatColor.YELLOW + playerName);
                
                // 添加玩家信息
                PlayerDataManager dataManager = getPlayerDataManager(player.getUniqueId());
                PlayerData data = dataManager.getPlayerData(player.getWorld().getName());
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + (language.equals("zh") ? "违规等级: " : "Violation Level: ") + data.getViolationLevel());
                
                // 计算QSS评分
                double qss = calculateQSS(player, data);
                lore.add(ChatColor.GRAY + (language.equals("zh") ? "嫌疑评分: " : "Suspicion Score: ") + 
                         String.format("%.1f%%", qss * 100));
                
                // 添加风险等级
                if (data.getViolationLevel() >= 50) {
                    lore.add(ChatColor.RED + (language.equals("zh") ? "高风险玩家!" : "High Risk Player!"));
                } else if (data.getViolationLevel() >= 20) {
                    lore.add(ChatColor.YELLOW + (language.equals("zh") ? "可疑玩家" : "Suspicious Player"));
                } else {
                    lore.add(ChatColor.GREEN + (language.equals("zh") ? "行为正常" : "Normal Behavior"));
                }
                
                lore.add("");
                lore.add(ChatColor.GRAY + (language.equals("zh") ? "世界: " : "World: ") + player.getWorld().getName());
                
                meta.setLore(lore);
                
                // 设置皮肤所有者 (兼容1.12)
                if (isModernVersion) {
                    meta.setOwningPlayer(player);
                } else {
                    // 1.12兼容方法
                    try {
                        Method setSkullOwner = meta.getClass().getMethod("setOwner", String.class);
                        setSkullOwner.invoke(meta, player.getName());
                    } catch (Exception e) {
                        // 忽略失败
                    }
                }
                
                head.setItemMeta(meta);
                inventory.setItem(slot, head);
                slot++;
            }
            
            // 控制按钮
            String controlTitle;
            if (language.equals("zh")) {
                controlTitle = "控制选项";
            } else {
                controlTitle = "Control Options";
            }
            
            ItemStack controlItem = new ItemStack(Material.LEVER);
            ItemMeta controlMeta = controlItem.getItemMeta();
            controlMeta.setDisplayName(ChatColor.GOLD + controlTitle);
            
            List<String> controlLore = new ArrayList<>();
            controlLore.add(ChatColor.YELLOW + (language.equals("zh") ? "左键: 重新加载配置" : "Left Click: Reload Config"));
            controlLore.add(ChatColor.YELLOW + (language.equals("zh") ? "右键: 切换插件状态" : "Right Click: Toggle Plugin"));
            controlLore.add("");
            controlLore.add(ChatColor.GRAY + (language.equals("zh") ? "当前状态: " : "Current Status: ") + 
                           (isEnabled ? (language.equals("zh") ? ChatColor.GREEN + "启用" : ChatColor.GREEN + "Enabled") : 
                                       (language.equals("zh") ? ChatColor.RED + "禁用" : ChatColor.RED + "Disabled")));
            controlMeta.setLore(controlLore);
            controlItem.setItemMeta(controlMeta);
            inventory.setItem(40, controlItem);
            
            // 高级选项按钮
            String advancedTitle;
            if (language.equals("zh")) {
                advancedTitle = "高级选项";
            } else {
                advancedTitle = "Advanced Options";
            }
            
            ItemStack advancedItem = new ItemStack(Material.REDSTONE);
            ItemMeta advancedMeta = advancedItem.getItemMeta();
            advancedMeta.setDisplayName(ChatColor.GOLD + advancedTitle);
            
            List<String> advancedLore = new ArrayList<>();
            advancedLore.add(ChatColor.YELLOW + (language.equals("zh") ? 
                "点击打开高级设置" : "Click to open Advanced Settings"));
            advancedLore.add("");
            advancedLore.add(ChatColor.GRAY + (language.equals("zh") ? "配置检测灵敏度" : "Configure Detection Sensitivity"));
            advancedLore.add(ChatColor.GRAY + (language.equals("zh") ? "查看详细日志" : "View Detailed Logs"));
            advancedMeta.setLore(advancedLore);
            advancedItem.setItemMeta(advancedMeta);
            inventory.setItem(42, advancedItem);

            // 添加举报管理按钮（只统计最近60秒的举报）
            int reportCount = (int) pendingReports.values().stream()
                    .filter(r -> r.timestamp > System.currentTimeMillis() - 60000)
                    .count();
            String reportTitle;
            if (language.equals("zh")) {
                reportTitle = "举报管理 (" + reportCount + ")";
            } else {
                reportTitle = "Report Management (" + reportCount + ")";
            }

            ItemStack reportItem = new ItemStack(Material.WRITTEN_BOOK);
            ItemMeta reportMeta = reportItem.getItemMeta();
            reportMeta.setDisplayName(ChatColor.GOLD + reportTitle);

            List<String> reportLore = new ArrayList<>();
            reportLore.add(ChatColor.YELLOW + (language.equals("zh") ? 
                "待处理举报: " : "Pending Reports: ") + reportCount);
            reportLore.add("");
            reportLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "点击查看所有举报" : 
                "Click to view all reports"));
            reportMeta.setLore(reportLore);
            reportItem.setItemMeta(reportMeta);
            inventory.setItem(44, reportItem);
        }
    }
    
    // ===================== 玩家举报GUI =====================
    private class ReportGUIHolder implements InventoryHolder {
        private final Inventory inventory;
        private final Player reporter;
        private UUID selectedPlayer = null;
        private String reportType = "";
        
        public ReportGUIHolder(Player reporter) {
            this.reporter = reporter;
            String title = language.equals("zh") ? 
                config.getString("gui.report-title-zh", "&c举报可疑玩家") : 
                config.getString("gui.report-title", "&cReport Suspicious Player");
            this.inventory = Bukkit.createInventory(this, 45, 
                ChatColor.translateAlternateColorCodes('&', title));
        }
        
        @Override
        public Inventory getInventory() {
            return inventory;
        }
        
        /**
         * Layout read by handleReportGUIClick: 4 title, 9..35 heads, 38 X-Ray, 40 AutoTool, 42
         * submit, 44 history.
         */
        public void refresh() {
            inventory.clear();
            
            // 计算总标题
            String title;
            if (language.equals("zh")) {
                title = "举报可疑玩家";
            } else {
                title = "Report Suspicious Player";
            }
            
            // 标题
            ItemStack titleItem = new ItemStack(Material.BOOK);
            ItemMeta titleMeta = titleItem.getItemMeta();
            titleMeta.setDisplayName(ChatColor.GOLD + title);
            
            List<String> titleLore = new ArrayList<>();
            titleLore.add(ChatColor.YELLOW + (language.equals("zh") ? 
                "请选择要举报的玩家" : 
                "Please select a player to report"));
            titleLore.add(ChatColor.YELLOW + (language.equals("zh") ? 
                "然后选择举报原因" : 
                "Then select a reason for report"));
            titleLore.add("");
            titleLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "注意: 虚假举报可能导致处罚" : 
                "Note: False reports may result in penalties"));
            titleMeta.setLore(titleLore);
            titleItem.setItemMeta(titleMeta);
            inventory.setItem(4, titleItem);
            
            // 玩家列表
            int slot = 9;
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The reporter is skipped, so the reporter cannot select themselves.
                if (player.equals(reporter)) continue; // 跳过自己
                if (slot >= 36) break;
                
                // 创建玩家头
                ItemStack head = new ItemStack(playerHeadMaterial, 1, (short) 3);
                SkullMeta meta = (SkullMeta) head.getItemMeta();
                
                // 设置玩家名
                String playerName = player.getName();
                meta.setDisplayName(ChatColor.YELLOW + playerName);
                
                // 添加玩家信息
                PlayerDataManager dataManager = getPlayerDataManager(player.getUniqueId());
                PlayerData data = dataManager.getPlayerData(player.getWorld().getName());
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + (language.equals("zh") ? 
                    "违规等级: " : 
                    "Violation Level: ") + data.getViolationLevel());
                
                // 计算QSS评分
                double qss = calculateQSS(player, data);
                lore.add(ChatColor.GRAY + (language.equals("zh") ? 
                    "嫌疑评分: " : 
                    "Suspicion Score: ") + 
                    String.format("%.1f%%", qss * 100));
                
                meta.setLore(lore);
                
                if (isModernVersion) {
                    meta.setOwningPlayer(player);
                } else {
                    try {
                        Method setSkullOwner = meta.getClass().getMethod("setOwner", String.class);
                        setSkullOwner.invoke(meta, player.getName());
                    } catch (Exception e) {
                        // 忽略失败
                    }
                }
                
                head.setItemMeta(meta);
                
                // 如果被选中，添加特殊标记
                if (selectedPlayer != null && selectedPlayer.equals(player.getUniqueId())) {
                    ItemMeta selectedMeta = head.getItemMeta();
                    List<String> selectedLore = new ArrayList<>(selectedMeta.getLore());
                    selectedLore.add("");
                    selectedLore.add(ChatColor.GREEN + (language.equals("zh") ? 
                        "✓ 已选择" : 
                        "✓ Selected"));
                    selectedMeta.setLore(selectedLore);
                    selectedMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    head.setItemMeta(selectedMeta);
                }
                
                inventory.setItem(slot, head);
                slot++;
            }
            
            // 举报类型选择
            String xrayTitle;
            if (language.equals("zh")) {
                xrayTitle = "举报X-Ray透视";
            } else {
                xrayTitle = "Report X-Ray";
            }
            
            ItemStack xrayItem = new ItemStack(Material.DIAMOND_ORE);
            ItemMeta xrayMeta = xrayItem.getItemMeta();
            xrayMeta.setDisplayName(ChatColor.RED + xrayTitle);
            
            List<String> xrayLore = new ArrayList<>();
            xrayLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "玩家疑似使用矿物透视" : 
                "Player suspected of using X-Ray"));
            xrayLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "直接挖掘高价值矿物" : 
                "Mining high-value ores directly"));
            xrayMeta.setLore(xrayLore);
            
            // The strings "X-Ray" and "AutoTool" must match the values set by handleReportGUIClick
            // for the selection mark to appear.
            if ("X-Ray".equals(reportType)) {
                List<String> selectedLore = new ArrayList<>(xrayMeta.getLore());
                selectedLore.add("");
                selectedLore.add(ChatColor.GREEN + (language.equals("zh") ? 
                    "✓ 已选择" : 
                    "✓ Selected"));
                xrayMeta.setLore(selectedLore);
                xrayMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            }

            xrayItem.setItemMeta(xrayMeta);
            inventory.setItem(38, xrayItem);
            
            // 举报AutoTool
            String autotoolTitle;
            if (language.equals("zh")) {
                autotoolTitle = "举报AutoTool";
            } else {
                autotoolTitle = "Report AutoTool";
            }
            
            ItemStack autotoolItem = new ItemStack(Material.IRON_PICKAXE);
            ItemMeta autotoolMeta = autotoolItem.getItemMeta();
            autotoolMeta.setDisplayName(ChatColor.RED + autotoolTitle);
            
            List<String> autotoolLore = new ArrayList<>();
            autotoolLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "玩家疑似自动切换工具" :
                "Player suspected of using AutoTool"));

            autotoolLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "快速挖掘不同方块" :
                "Quickly mining different blocks"));
            autotoolMeta.setLore(autotoolLore);

            if ("AutoTool".equals(reportType)) {
                List<String> selectedLore = new ArrayList<>(autotoolMeta.getLore());
                selectedLore.add("");
                selectedLore.add(ChatColor.GREEN + (language.equals("zh") ? 
                    "✓ 已选择" : 
                    "✓ Selected"));
                autotoolMeta.setLore(selectedLore);
                autotoolMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            }

            autotoolItem.setItemMeta(autotoolMeta);
            inventory.setItem(40, autotoolItem); 

            // 提交举报按钮
            ItemStack submitItem = new ItemStack(Material.EMERALD_BLOCK);
            ItemMeta submitMeta = submitItem.getItemMeta();

            // The submit button only changes its look; handleReportGUIClick repeats the same check
            // before sending.
            if (selectedPlayer != null && !reportType.isEmpty()) {
                // 如果选择了玩家和举报类型，显示可用状态
                String submitTitle;
                if (language.equals("zh")) {
                    submitTitle = "提交举报";
                } else {
                    submitTitle = "Submit Report";
                }
                
                submitMeta.setDisplayName(ChatColor.GREEN + submitTitle);
                List<String> submitLore = new ArrayList<>();
                submitLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                    "点击提交当前选择" : 
                    "Click to submit your selection"));
                submitLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                    "举报将发送给管理员" : 
                    "Report will be sent to admins"));
                submitMeta.setLore(submitLore);
            } else {
                // 如果未选择玩家或举报类型，显示不可用状态
                String submitTitle;
                if (language.equals("zh")) {
                    submitTitle = "提交举报 (不可用)";
                } else {
                    submitTitle = "Submit Report (Unavailable)";
                }
                
                submitMeta.setDisplayName(ChatColor.GRAY + submitTitle);
                List<String> submitLore = new ArrayList<>();
                submitLore.add(ChatColor.RED + (language.equals("zh") ? 
                    "请先选择玩家和举报原因" : 
                    "Please select player and reason first"));
                submitLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                    "才能提交举报" : 
                    "before submitting report"));
                submitMeta.setLore(submitLore);
            }

            submitItem.setItemMeta(submitMeta);
            inventory.setItem(42, submitItem);
            
            // 举报历史
            String historyTitle;
            if (language.equals("zh")) {
                historyTitle = "举报历史";
            } else {
                historyTitle = "Report History";
            }
            
            ItemStack historyItem = new ItemStack(Material.PAPER);
            ItemMeta historyMeta = historyItem.getItemMeta();
            historyMeta.setDisplayName(ChatColor.YELLOW + historyTitle);
            
            List<String> historyLore = new ArrayList<>();
            historyLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "查看您之前的举报" : 
                "View your previous reports"));
            historyLore.add("");
            historyLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "共 " : 
                "Total ") + getReportHistory(reporter).size() + 
                (language.equals("zh") ? 
                " 条记录" : 
                " records"));
            historyMeta.setLore(historyLore);
            historyItem.setItemMeta(historyMeta);
            inventory.setItem(44, historyItem);
        }
        
        public void setSelectedPlayer(UUID playerId) {
            this.selectedPlayer = playerId;
        }
        
        public void setReportType(String type) {
            this.reportType = type;
        }
        
        /**
         * Reads reports/<reporter uuid>.yml, where each top-level key is one report; a missing or
         * unreadable file gives an empty list.
         */
        private List<ReportHistory> getReportHistory(Player player) {
            List<ReportHistory> history = new ArrayList<>();
            File file = new File(getDataFolder(), "reports/" + player.getUniqueId() + ".yml");
            if (file.exists()) {
                try {
                    YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                    for (String key : config.getKeys(false)) {
                        String target = config.getString(key + ".target");
                        String type = config.getString(key + ".type");
                        long timestamp = config.getLong(key + ".timestamp");
                        history.add(new ReportHistory(target, type, timestamp));
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "加载举报历史失败", e);
                }
            }
            return history;
        }
    }
    
    /**
     * One past report as read back from a reporter's file.
     */
    private static class ReportHistory {
        String target;
        String type;
        long timestamp;
        
        public ReportHistory(String target, String type, long timestamp) {
            this.target = target;
            this.type = type;
            this.timestamp = timestamp;
        }
    }
    
    /**
     * Pending reports keyed by reporter UUID, read by the admin panel and the report management
     * view and pruned after five minutes.
     */
    private final Map<UUID, ReportData> pendingReports = new ConcurrentHashMap<>();
    /**
     * Last submission time per reporter, used for the report cooldown.
     */
    private final Map<UUID, Long> lastReportTime = new ConcurrentHashMap<>();
    
    /**
     * Target, reason and submission time of one report.
     */
    private static class ReportData {
        UUID targetPlayer;
        String reportType;
        long timestamp;
        
        public ReportData(UUID targetPlayer, String reportType, long timestamp) {
            this.targetPlayer = targetPlayer;
            this.reportType = reportType;
            this.timestamp = timestamp;
        }
    }
    
    // 处理GUI点击事件
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only the two holder-backed GUIs are handled; the advanced settings, report management
        // and history inventories are created with a null holder and pass through untouched.
        Inventory inv = event.getInventory();
        if (!(inv.getHolder() instanceof AdminGUIHolder || inv.getHolder() instanceof ReportGUIHolder)) return;
        
        // Cancels the click before any handler runs, so items cannot be taken out of the two GUIs.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        
        // 权限检查
        if (inv.getHolder() instanceof AdminGUIHolder && !player.hasPermission("adsantiray.admin")) {
            player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                "你没有权限使用此GUI。" : 
                "You don't have permission to use this GUI."));
            event.getWhoClicked().closeInventory();
            return;
        }
        
        // 处理管理员GUI
        if (inv.getHolder() instanceof AdminGUIHolder) {
            handleAdminGUIClick(event);
        }
        // 处理举报GUI
        else if (inv.getHolder() instanceof ReportGUIHolder) {
            handleReportGUIClick(event);
        }
        
        // 更新库存显示
        if (inv.getHolder() instanceof Player) {
            ((Player) inv.getHolder()).updateInventory();
        }
    }
    
    /**
     * Dispatches by slot number according to the layout built in AdminGUIHolder.refresh; the
     * permission is checked again here.
     */
    private void handleAdminGUIClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        ItemStack clicked = event.getCurrentItem();
        
        if (clicked == null || clicked.getType() == Material.AIR) return;
        
        // 管理员权限检查
        if (!player.hasPermission("adsantiray.admin")) {
            player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                "你没有权限执行此操作。" : 
                "You don't have permission to perform this action."));
            return;
        }
        
        // 控制按钮
        if (event.getSlot() == 40) {
            if (event.isLeftClick()) {
                // 重新加载配置
                reload();
                player.sendMessage(ChatColor.GREEN + (language.equals("zh") ? 
                    "配置已重新加载!" :
                    "Config reloaded!"));
            } else if (event.isRightClick()) {
                // 切换插件状态
                isEnabled = !isEnabled;
                player.sendMessage(ChatColor.YELLOW + (language.equals("zh") ? 
                    "插件状态已" :
                    "Plugin status ") + (isEnabled ? 
                    (language.equals("zh") ? "启用" : "enabled") : 
                    (language.equals("zh") ? "禁用" : "disabled")));
            }
            return;
        }
        
        // 高级选项按钮
        if (event.getSlot() == 42) {
            openAdvancedSettingsGUI(player);
            return;
        }
        
        // 举报管理按钮
        if (event.getSlot() == 44) {
            openReportManagementGUI(player);
            return;
        }
        
        // 玩家头
        if (event.getSlot() >= 9 && event.getSlot() < 36 && 
            (clicked.getType() == playerHeadMaterial || clicked.getType() == Material.PLAYER_HEAD)) {
            SkullMeta meta = (SkullMeta) clicked.getItemMeta();
            String playerName = meta.getDisplayName()
                    .replace(ChatColor.YELLOW.toString(), "");
            
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线!" : 
                    "Player is not online!"));
                return;
            }
            
            // 显示玩家详情
            PlayerDataManager dataManager = getPlayerDataManager(target.getUniqueId());
            PlayerData data = dataManager.getPlayerData(target.getWorld().getName());
            
            // 计算QSS评分
            double qss = calculateQSS(target, data);
            
            // 显示详细信息
            String detailsTitle;
            if (language.equals("zh")) {
                detailsTitle = "详细信息";
            } else {
                detailsTitle = "Detailed Information";
            }
            
            String worldPrefix;
            if (language.equals("zh")) {
                worldPrefix = "世界: ";
            } else {
                worldPrefix = "World: ";
            }
            
            String vlPrefix;
            if (language.equals("zh")) {
                vlPrefix = "违规等级: ";
            } else {
                vlPrefix = "Violation Level: ";
            }
            
            String qssPrefix;
            if (language.equals("zh")) {
                qssPrefix = "嫌疑评分: ";
            } else {
                qssPrefix = "Suspicion Score: ";
            }
            
            String minedPrefix;
            if (language.equals("zh")) {
                minedPrefix = "矿物挖掘: ";
            } else {
                minedPrefix = "Mineral Mining: ";
            }
            
            String toolSwitchPrefix;
            if (language.equals("zh")) {
                toolSwitchPrefix = "工具切换: ";
            } else {
                toolSwitchPrefix = "Tool Switching: ";
            }
            
            String recommendationPrefix;
            if (language.equals("zh")) {
                recommendationPrefix = "建议操作: ";
            } else {
                recommendationPrefix = "Recommendation: ";
            }
            
            player.sendMessage("");
            player.sendMessage(ChatColor.GOLD + "===== " + target.getName() + " " + detailsTitle + " =====");
            player.sendMessage(ChatColor.YELLOW + worldPrefix + target.getWorld().getName());
            player.sendMessage(ChatColor.YELLOW + vlPrefix + data.getViolationLevel());
            player.sendMessage(ChatColor.YELLOW + qssPrefix + String.format("%.1f%%", qss * 100));
            player.sendMessage(ChatColor.YELLOW + minedPrefix + data.getBlockBreakRecords().size() + 
                               (language.equals("zh") ? " 次" : " times"));
            player.sendMessage(ChatColor.YELLOW + toolSwitchPrefix + data.getToolSwitchRecords().size() + 
                               (language.equals("zh") ? " 次" : " times"));
            player.sendMessage("");
            player.sendMessage(ChatColor.YELLOW + "FVD: " + String.format("%.2f", calculateFVD(data)));
            player.sendMessage(ChatColor.YELLOW + "TAS: " + String.format("%.2f", calculateTAS(data)));
            player.sendMessage(ChatColor.YELLOW + "H_norm: " + String.format("%.2f", calculateHNorm(data)));
            player.sendMessage(ChatColor.YELLOW + "TA: " + String.format("%.2f", calculateTA(data)));
            player.sendMessage(ChatColor.YELLOW + "BTS: " + String.format("%.2f", calculateBTS(target, data)));
            player.sendMessage("");
            player.sendMessage(ChatColor.YELLOW + recommendationPrefix + 
                               getRecommendation(qss, data.getViolationLevel()));
            player.sendMessage(ChatColor.GOLD + "==========================");
        }
    }
    
    /**
     * Opens a display-only view of the sensitivity and alert thresholds; the inventory has no
     * holder, so its clicks are not handled.
     */
    private void openAdvancedSettingsGUI(Player player) {
        if (!player.hasPermission("adsantiray.admin")) {
            player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                "你没有权限执行此操作。" : 
                "You don't have permission to perform this action."));
            return;
        }
        
        String title;
        if (language.equals("zh")) {
            title = "ADSAntiray2 高级设置";
        } else {
            title = "ADSAntiray2 Advanced Settings";
        }
        
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.GOLD + title);
        
        // 灵敏度设置
        String sensitivityTitle;
        if (language.equals("zh")) {
            sensitivityTitle = "检测灵敏度: " + sensitivity + "/10";
        } else {
            sensitivityTitle = "Detection Sensitivity: " + sensitivity + "/10";
        }
        
        ItemStack sensitivityItem = new ItemStack(Material.REDSTONE);
        ItemMeta sensitivityMeta = sensitivityItem.getItemMeta();
        sensitivityMeta.setDisplayName(ChatColor.YELLOW + sensitivityTitle);
        
        List<String> sensitivityLore = new ArrayList<>();
        sensitivityLore.add(ChatColor.GRAY + (language.equals("zh") ? 
            "左键增加灵敏度" : 
            "Left Click to increase"));
        sensitivityLore.add(ChatColor.GRAY + (language.equals("zh") ? 
            "右键降低灵敏度" : 
            "Right Click to decrease"));
        sensitivityLore.add("");
        sensitivityLore.add(ChatColor.GRAY + (language.equals("zh") ? 
            "1 = 最不敏感, 10 = 最敏感" : 
            "1 = Least Sensitive, 10 = Most Sensitive"));
        sensitivityMeta.setLore(sensitivityLore);
        sensitivityItem.setItemMeta(sensitivityMeta);
        inv.setItem(12, sensitivityItem);
        
        // 警报阈值设置
        String alertTitle;
        if (language.equals("zh")) {
            alertTitle = "警报阈值设置";
        } else {
            alertTitle = "Alert Threshold Settings";
        }
        
        ItemStack alertItem = new ItemStack(Material.NOTE_BLOCK);
        ItemMeta alertMeta = alertItem.getItemMeta();
        alertMeta.setDisplayName(ChatColor.YELLOW + alertTitle);
        
        List<String> alertLore = new ArrayList<>();
        alertLore.add(ChatColor.GRAY + (language.equals("zh") ? 
            "低警报: " : 
            "Low Alert: ") + config.getDouble("qss-threshold-low-alert", 30.0) + "%");
        alertLore.add(ChatColor.GRAY + (language.equals("zh") ? 
            "高警报: " : 
            "High Alert: ") + config.getDouble("qss-threshold-high-alert", 60.0) + "%");
        alertLore.add("");
        alertLore.add(ChatColor.GRAY + (language.equals("zh") ? 
            "点击调整阈值" : 
            "Click to adjust thresholds"));
        alertMeta.setLore(alertLore);
        alertItem.setItemMeta(alertMeta);
        inv.setItem(14, alertItem);
        
        player.openInventory(inv);
    }
    
    private void openReportManagementGUI(Player player) {
        if (!player.hasPermission("adsantiray.admin")) {
            player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                "你没有权限执行此操作。" : 
                "You don't have permission to perform this action."));
            return;
        }
        
        String title;
        if (language.equals("zh")) {
            title = "ADSAntiray2 举报管理";
        } else {
            title = "ADSAntiray2 Report Management";
        }
        
        // 54 slots; reports fill slots 0..44 in map iteration order.
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.GOLD + title);
        
        int slot = 0;
        for (Map.Entry<UUID, ReportData> entry : pendingReports.entrySet()) {
            if (slot >= 45) break;
            
            // Reports whose reporter or target is offline are not shown, but they stay in the map
            // until they expire.
            Player reporter = Bukkit.getPlayer(entry.getKey());
            if (reporter == null) continue;
            
            Player target = Bukkit.getPlayer(entry.getValue().targetPlayer);
            if (target == null) continue;
            
            ItemStack item = new ItemStack(playerHeadMaterial, 1, (short) 3);
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            
            String reporterName = reporter.getName();
            String targetName = target.getName();
            meta.setDisplayName(ChatColor.YELLOW + reporterName + 
                (language.equals("zh") ? " 举报 " : " reported ") + targetName);
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "举报类型: " : 
                "Report Type: ") + entry.getValue().reportType);
            lore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "时间: " : 
                "Time: ") + new Date(entry.getValue().timestamp));
            lore.add("");
            
            String leftClickAction;
            if (language.equals("zh")) {
                leftClickAction = "左键: 查看详情";
            } else {
                leftClickAction = "Left Click: View Details";
            }
            lore.add(ChatColor.YELLOW + leftClickAction);
            
            String rightClickAction;
            if (language.equals("zh")) {
                rightClickAction = "右键: 处理举报";
            } else {
                rightClickAction = "Right Click: Handle Report";
            }
            lore.add(ChatColor.YELLOW + rightClickAction);
            
            meta.setLore(lore);
            
            if (isModernVersion) {
                meta.setOwningPlayer(target);
            } else {
                try {
                    Method setSkullOwner = meta.getClass().getMethod("setOwner", String.class);
                    setSkullOwner.invoke(meta, target.getName());
                } catch (Exception e) {
                    // 忽略失败
                }
            }
            
            item.setItemMeta(meta);
            inv.setItem(slot, item);
            slot++;
        }
        
        // With no report shown, a paper item in the middle slot explains that reports expire after
        // five minutes.
        if (slot == 0) {
            String noReportsTitle;
            if (language.equals("zh")) {
                noReportsTitle = "没有待处理的举报";
            } else {
                noReportsTitle = "No Pending Reports";
            }
            
            ItemStack noReportsItem = new ItemStack(Material.PAPER);
            ItemMeta noReportsMeta = noReportsItem.getItemMeta();
            noReportsMeta.setDisplayName(ChatColor.YELLOW + noReportsTitle);
            
            List<String> noReportsLore = new ArrayList<>();
            noReportsLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "当前没有玩家提交举报" : 
                "Currently no players have submitted reports"));
            noReportsLore.add("");
            noReportsLore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "举报将在5分钟后自动过期" : 
                "Reports will expire after 5 minutes"));
            noReportsMeta.setLore(noReportsLore);
            noReportsItem.setItemMeta(noReportsMeta);
            inv.setItem(22, noReportsItem);
        }
        
        player.openInventory(inv);
    }
    
    /**
     * Handles the report form by slot; each selection refreshes the same holder so the marks
     * update in place.
     */
    private void handleReportGUIClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        ItemStack clicked = event.getCurrentItem();
        
        if (clicked == null || clicked.getType() == Material.AIR) return;
        
        ReportGUIHolder holder = (ReportGUIHolder) event.getInventory().getHolder();
        
        // 如果点击的是玩家头
        if (event.getSlot() >= 9 && event.getSlot() < 36 && 
            (clicked.getType() == playerHeadMaterial || clicked.getType() == Material.PLAYER_HEAD)) {
            SkullMeta meta = (SkullMeta) clicked.getItemMeta();
            String playerName = meta.getDisplayName()
                    .replace(ChatColor.YELLOW.toString(), "");
            
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线!" : 
                    "Player is not online!"));
                return;
            }
            
            holder.setSelectedPlayer(target.getUniqueId());
            player.sendMessage(ChatColor.GREEN + (language.equals("zh") ? 
                "已选择举报玩家: " : 
                "Selected player to report: ") + target.getName());
            holder.refresh(); // 更新显示
            return;
        }
        
        // X-Ray按钮
        if (event.getSlot() == 38) {
            if (holder.selectedPlayer == null) {
                player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "请先选择要举报的玩家!" : 
                    "Please select a player to report first!"));
                return;
            }
            holder.setReportType("X-Ray");
            player.sendMessage(ChatColor.GREEN + (language.equals("zh") ? 
                "已选择举报原因: X-Ray透视" : 
                "Selected report reason: X-Ray"));
            holder.refresh(); // 更新显示
        }
        
        // AutoTool按钮
        if (event.getSlot() == 40) {
            if (holder.selectedPlayer == null) {
                player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "请先选择要举报的玩家!" : 
                    "Please select a player to report first!"));
                return;
            }
            holder.setReportType("AutoTool");
            player.sendMessage(ChatColor.GREEN + (language.equals("zh") ? 
                "已选择举报原因: AutoTool" : 
                "Selected report reason: AutoTool"));
            holder.refresh(); // 更新显示
        }
        
        // 提交举报
        if (event.getSlot() == 42) {
            // Submitting needs both a target and a reason.
            if (holder.selectedPlayer == null || holder.reportType.isEmpty()) {
                player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "请先选择玩家和举报原因!" : 
                    "Please select player and report reason first!"));
                return;
            }
            
            // 检查冷却时间
            long cooldown = config.getLong("report.cooldown-seconds", 60) * 1000;
            if (lastReportTime.containsKey(player.getUniqueId()) && 
                System.currentTimeMillis() - lastReportTime.get(player.getUniqueId()) < cooldown) {
                long remaining = cooldown - (System.currentTimeMillis() - lastReportTime.get(player.getUniqueId()));
                player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "举报冷却中，请等待 " : 
                    "Report cooldown, please wait ") + 
                    (remaining / 1000 + 1) + 
                    (language.equals("zh") ? 
                    " 秒" : 
                    " seconds"));
                return;
            }
            
            Player target = Bukkit.getPlayer(holder.selectedPlayer);
            if (target == null) {
                player.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "目标玩家已离线!" : 
                    "Target player is offline!"));
                return;
            }
            
            // 通知管理员
            String submitMessage;
            if (language.equals("zh")) {
                submitMessage = String.format("%s %s %s (%s)", 
                    player.getName(), 
                    "举报玩家 ", 
                    target.getName(), 
                    holder.reportType);
            } else {
                submitMessage = String.format("%s %s %s (%s)", 
                    player.getName(), 
                    "reported player ", 
                    target.getName(), 
                    holder.reportType);
            }
            
            // Staff with the admin permission get the report message at once.
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("adsantiray.admin"))
                    .forEach(admin -> admin.sendMessage(
                            ChatColor.GOLD + "[DBI] " + ChatColor.WHITE + submitMessage));
            
            // 保存举报历史
            saveReportHistory(player, target, holder.reportType);
            
            // 记录举报
            pendingReports.put(player.getUniqueId(), new ReportData(
                target.getUniqueId(), 
                holder.reportType, 
                System.currentTimeMillis()));
            
            // Starts the cooldown only after a successful submission.
            lastReportTime.put(player.getUniqueId(), System.currentTimeMillis());
            
            player.sendMessage(ChatColor.GREEN + (language.equals("zh") ? 
                "举报已提交! 感谢您的反馈" : 
                "Report submitted! Thank you for your feedback"));
            player.closeInventory();
        }

        // 举报历史
        if (event.getSlot() == 44) {
            openReportHistoryGUI(player, holder);
        }
    }
    
    /**
     * Lists the viewer's past reports in a fresh inventory without a holder, so clicks in it are
     * not handled.
     */
    private void openReportHistoryGUI(Player viewer, ReportGUIHolder holder) {
        List<ReportHistory> history = holder.getReportHistory(viewer);
        
        // Rounds the entries and the back button in the last slot up to whole rows of nine, with
        // three to six rows; entries that do not fit before the back button are not shown.
        int size = 9 * Math.min(6, Math.max(3, history.size() / 9 + 1));
        
        String title;
        if (language.equals("zh")) {
            title = "您的举报历史";
        } else {
            title = "Your Report History";
        }
        
        Inventory inv = Bukkit.createInventory(null, size, ChatColor.GOLD + title);
        
        // Stops one slot short of the end so the back button in the last slot is not overwritten.
        for (int i = 0; i < history.size() && i < size - 1; i++) {
            ReportHistory report = history.get(i);
            
            ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.YELLOW + report.target);
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "举报类型: " : 
                "Report Type: ") + report.type);
            
            lore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "时间: " : 
                "Time: ") + new Date(report.timestamp));
            
            lore.add("");
            lore.add(ChatColor.GRAY + (language.equals("zh") ? 
                "状态: " : 
                "Status: ") + 
                ChatColor.GREEN + 
                (language.equals("zh") ? 
                    "已提交" : 
                    "Submitted"));
            
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.setItem(i, item);
        }
        
        // 添加返回按钮
        String backTitle;
        if (language.equals("zh")) {
            backTitle = "返回";
        } else {
            backTitle = "Back";
        }
        
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName(ChatColor.YELLOW + backTitle);
        backItem.setItemMeta(backMeta);
        inv.setItem(inv.getSize() - 1, backItem);
        
        viewer.openInventory(inv);
    }
    
    /**
     * Appends one report to the reporter's file, loading existing entries first so they are kept.
     */
    private void saveReportHistory(Player reporter, Player target, String reportType) {
        File reportDir = new File(getDataFolder(), "reports");
        if (!reportDir.exists()) reportDir.mkdirs();
        
        File file = new File(reportDir, reporter.getUniqueId() + ".yml");
        YamlConfiguration config = new YamlConfiguration();
        
        try {
            if (file.exists()) {
                config.load(file);
            }
            
            // The key is the first 8 characters of a random UUID; a repeated key would overwrite
            // the earlier entry with the same key.
            String key = UUID.randomUUID().toString().substring(0, 8);
            config.set(key + ".target", target.getName());
            config.set(key + ".type", reportType);
            config.set(key + ".timestamp", System.currentTimeMillis());
            
            config.save(file);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "保存举报历史失败", e);
        }
    }
    
    /**
     * Checks the kick level first, then the high and low alert percentages. Example with defaults:
     * QSS 0.45 and level 40 gives 45 ≥ 30 but < 60, so "possibly suspicious".
     */
    private String getRecommendation(double qss, int vl) {
        if (vl >= config.getDouble("kick-vl-threshold", 100.0)) {
            return language.equals("zh") ? "应立即踢出" : "Should be kicked immediately";
        }
        
        if (qss * 100 >= config.getDouble("qss-threshold-high-alert", 60.0)) {
            return language.equals("zh") ? "高度可疑，建议密切关注" : "Highly suspicious, recommend close monitoring";
        }
        
        if (qss * 100 >= config.getDouble("qss-threshold-low-alert", 30.0)) {
            return language.equals("zh") ? "可能可疑，建议观察" : "Possibly suspicious, recommend observation";
        }
        
        return language.equals("zh") ? "行为正常" : "Normal behavior";
    }
    
    // ===================== 可疑度处理 =====================
    private void handleSuspicionResult(Player player, double qss, PlayerDataManager dataManager) {
        // Runs on the main thread; looks the world up again, so the current world's level is
        // raised.
        PlayerData data = dataManager.getPlayerData(player.getWorld().getName());
        if (data == null) return;
        
        // 更新违规等级
        int violationIncrease = (int) (qss * 150.0);
        // Violation level grows by one and a half points per percent of suspicion, truncated toward
        // zero: QSS 0.42 adds (int) 63.0 = 63, QSS 0.006 adds 0. The level only rises here; only
        // setvl, clear and reset lower it.
        data.setViolationLevel(data.getViolationLevel() + violationIncrease);
        
        // 获取阈值
        double lowAlertThreshold = config.getDouble("qss-threshold-low-alert", 30.0);
        double highAlertThreshold = config.getDouble("qss-threshold-high-alert", 60.0);
        double kickThreshold = config.getDouble("kick-vl-threshold", 100.0);
        
        // 发送警报
        if (qss * 100 >= highAlertThreshold) {
            String message;
            if (language.equals("zh")) {
                message = String.format("§c[ADSAntiray2] §e%s §7可能使用作弊! (QSS: %.1f%%)", 
                        player.getName(), qss * 100);
            } else {
                message = String.format("§c[ADSAntiray2] §e%s §7may be cheating! (QSS: %.1f%%)", 
                        player.getName(), qss * 100);
            }
            Bukkit.broadcast(message, "adsantiray.admin");
            
            // 自动踢出高风险玩家
            if (data.getViolationLevel() >= kickThreshold) {
                String kickMessage;
                if (language.equals("zh")) {
                    kickMessage = "§c[ADSAntiray2] 检测到可疑行为，已自动踢出";
                } else {
                    kickMessage = "§c[ADSAntiray2] Suspicious activity detected, automatically kicked";
                }
                player.kickPlayer(kickMessage);
                getLogger().info("已踢出 " + player.getName() + " (违规等级: " + data.getViolationLevel() + ")");
                
                // 记录踢出原因
                saveKickRecord(player, qss, data.getViolationLevel());
            }
        } else if (qss * 100 >= lowAlertThreshold) {
            String message;
            if (language.equals("zh")) {
                message = String.format("§6[ADSAntiray2] §e%s §7行为可疑 (QSS: %.1f%%)", 
                        player.getName(), qss * 100);
            } else {
                message = String.format("§6[ADSAntiray2] §e%s §7suspicious behavior (QSS: %.1f%%)", 
                        player.getName(), qss * 100);
            }
            Bukkit.broadcast(message, "adsantiray.admin");
        }

        // A fixed level of 80, checked after the alert tiers, so with the default kick level of
        // 100 a player at 80 to 99 is IP-banned even without reaching the kick level.
        if (data.getViolationLevel() >= 80) {
            banPlayerIP(player);
        }
        
        // Logged for every analysed player, every five seconds while they pass the diamond gate.
        getLogger().log(Level.INFO, "玩家 {0} QSS: {1}%, 违规等级: {2}", 
                new Object[]{player.getName(), qss * 100, data.getViolationLevel()});
    }

    // IP封禁记录（IP -> 封禁到期时间）
    private final Map<String, Long> ipBans = new ConcurrentHashMap<>();
    /**
     * Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10800000, which fits in int arithmetic
     * before widening to long.
     */
    private static final long BAN_DURATION = 3 * 60 * 60 * 1000; // 3小时固定封禁时长

    // 封禁玩家IP并踢出
    private void banPlayerIP(Player player) {
        // An active ban is not extended, so repeated high levels do not push the expiry further
        // out.
        if (isPlayerBanned(player)) return;
        
        // Bans the address, so every account joining from the same IP is kicked by onPlayerJoin
        // until expiry.
        String ip = player.getAddress().getAddress().getHostAddress();
        // 设置固定封禁时长（3小时）
        ipBans.put(ip, System.currentTimeMillis() + BAN_DURATION);
        
        String message = String.format("%s 的IP (%s) 已被封禁 3 小时", player.getName(), ip);
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("adsantiray.admin"))
                .forEach(admin -> admin.sendMessage(ChatColor.GOLD + "[封禁] " + ChatColor.WHITE + message));
        
        String kickMessage = language.equals("zh") ? 
            "§c[ADSAntiray2] 检测到严重作弊行为，IP已被封禁 3 小时" : 
            "§c[ADSAntiray2] Severe cheating detected, IP banned for 3 hours";
        player.kickPlayer(kickMessage);
        
        getLogger().info("已IP封禁 " + player.getName() + " (" + ip + ") 3小时");
    }

    // 检查玩家IP是否处于封禁中
    private boolean isPlayerBanned(Player player) {
        // An entry counts only while its expiry is in the future; expired entries may remain until
        // cleanExpiredIPBans runs.
        String ip = player.getAddress().getAddress().getHostAddress();
        return ipBans.containsKey(ip) && ipBans.get(ip) > System.currentTimeMillis();
    }

    // 获取剩余封禁时间（分钟）
    private String getRemainingBanTime(String ip) {
        if (!ipBans.containsKey(ip)) return "无封禁";
        
        long remaining = ipBans.get(ip) - System.currentTimeMillis();
        if (remaining <= 0) return "无封禁";
        
        // Integer division floors, so 179.9 minutes left shows as 179.
        long minutes = remaining / (60 * 1000);
        
        // 只返回分钟数
        return minutes + "分钟";
    }

    /**
     * First tries the IP of an online player with the given name; if that player has no ban entry,
     * the name is then tried as an address.
     */
    private boolean pardonPlayer(String targetIdentifier) {
        Player player = Bukkit.getPlayer(targetIdentifier);
        if (player != null) {
            String ip = player.getAddress().getAddress().getHostAddress();
            if (ipBans.containsKey(ip)) {
                ipBans.remove(ip);
                return true;
            }
        }
        try {
            // 尝试作为IP处理
            InetAddress address = InetAddress.getByName(targetIdentifier);
            String ip = address.getHostAddress();
            if (!ipBans.containsKey(ip)) return false;
            
            ipBans.remove(ip);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }
    
    /**
     * Appends one kick to kicks/<uuid>.yml, read back by the history command.
     */
    private void saveKickRecord(Player player, double qss, int vl) {
        // 保存踢出记录到文件
        File logDir = new File(getDataFolder(), "kicks");
        if (!logDir.exists()) logDir.mkdirs();
        
        File logFile = new File(logDir, player.getUniqueId() + ".yml");
        YamlConfiguration config = new YamlConfiguration();
        
        try {
            if (logFile.exists()) {
                config.load(logFile);
            }
            
            // 添加新记录
            String key = String.valueOf(System.currentTimeMillis());
            config.set(key + ".qss", qss);
            config.set(key + ".violation-level", vl);
            config.set(key + ".world", player.getWorld().getName());
            config.set(key + ".x", player.getLocation().getX());
            config.set(key + ".y", player.getLocation().getY());
            config.set(key + ".z", player.getLocation().getZ());
            
            config.save(logFile);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "保存踢出记录失败", e);
        }
    }
    
    // ===================== 工具方法 =====================
    public PlayerDataManager getPlayerDataManager(UUID playerId) {
        // The single way managers are created, so every caller gets the same instance per UUID.
        return playerDataManagerMap.computeIfAbsent(playerId, k -> new PlayerDataManager());
    }
    
    /**
     * Writes only each world's violation level to playerdata/<uuid>.yml; the event histories are
     * not saved.
     */
    private void saveData() {
        // 保存数据到文件
        File dataFolder = new File(getDataFolder(), "playerdata");
        if (!dataFolder.exists()) dataFolder.mkdirs();
        
        playerDataManagerMap.forEach((uuid, manager) -> {
            File file = new File(dataFolder, uuid.toString() + ".yml");
            YamlConfiguration config = new YamlConfiguration();
            
            manager.getWorlds().forEach(world -> {
                PlayerData data = manager.getPlayerData(world);
                
                config.set("worlds." + world + ".violation-level", data.getViolationLevel());
            });
            
            try {
                config.save(file);
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "保存玩家数据失败: " + uuid, e);
            }
        });
    }
    
    /**
     * Reloads the file, rebuilds maps and weights, restarts the timers, then reruns self-tests so
     * selfTestPassed reflects the new settings.
     */
    public void reload() {
        reloadConfig();
        config = getConfig();
        loadConfiguration();
        startAnalysisTasks();
        runSelfTests(); // 重新运行自检
    }
    
    // ===================== 命令处理器 =====================
    private class CommandHandler implements CommandExecutor {
        /**
         * Dispatches on the lowercased first argument; with no argument the help is shown, and
         * each handler checks its own permission.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (args.length == 0) {
                return sendHelp(sender);
            }
            
            String subCommand = args[0].toLowerCase();
            
            switch (subCommand) {
                case "on":
                    return handleEnable(sender);
                case "off":
                    return handleDisable(sender);
                case "restart":
                    return handleRestart(sender);
                case "reload":
                    return handleReload(sender);
                case "help":
                    return sendHelp(sender);
                case "vl":
                    return handleVL(sender, args);
                case "auto":
                    return handleAuto(sender, args);
                case "sensitivity":
                    return handleSensitivity(sender, args);
                case "list":
                    return handleList(sender);
                case "clear":
                    return handleClear(sender, args);
                case "topvl":
                    return handleTopVL(sender);
                case "notify":
                    return handleNotify(sender, args);
                case "guiop":
                    return handleGUIOP(sender);
                case "report":
                    return handleReport(sender);
                case "history":
                    return handleHistory(sender, args);
                case "check":
                    return handleCheck(sender, args);
                case "setvl":
                    return handleSetVL(sender, args);
                case "reset":
                    return handleReset(sender, args);
                case "pardon":
                    return handlePardon(sender, args);
                default:
                    sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                        "未知命令。请输入 /adsar help 查看帮助。" : 
                        "Unknown command. Type /adsar help for help."));
                    return true;
            }
        }
        
        private boolean handleEnable(CommandSender sender) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (isEnabled) {
                sender.sendMessage(ChatColor.YELLOW + (language.equals("zh") ? 
                    "ADSAntiray2 已经处于启用状态。" : 
                    "ADSAntiray2 is already enabled."));
                return true;
            }
            
            isEnabled = true;
            sender.sendMessage(ChatColor.GREEN + (language.equals("zh") ? 
                "ADSAntiray2 已启用。" : 
                "ADSAntiray2 has been enabled."));
            return true;
        }
        
        private boolean handleDisable(CommandSender sender) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (!isEnabled) {
                sender.sendMessage(ChatColor.YELLOW + (language.equals("zh") ? 
                    "ADSAntiray2 已经处于禁用状态。" : 
                    "ADSAntiray2 is already disabled."));
                return true;
            }
            
            isEnabled = false;
            sender.sendMessage(ChatColor.GREEN + (language.equals("zh") ? 
                "ADSAntiray2 已禁用。" : 
                "ADSAntiray2 has been disabled."));
            return true;
        }
        
        private boolean handleRestart(CommandSender sender) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            // 重启插件
            isEnabled = false;
            isEnabled = true;
            sender.sendMessage(ChatColor.GREEN + (language.equals("zh") ? 
                "ADSAntiray2 已重启。" : 
                "ADSAntiray2 has been restarted."));
            return true;
        }
        
        private boolean handleReload(CommandSender sender) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            reload();
            sender.sendMessage(ChatColor.GREEN + (language.equals("zh") ? 
                "ADSAntiray2 配置已重新加载。" : 
                "ADSAntiray2 configuration has been reloaded."));
            return true;
        }
        
        private boolean sendHelp(CommandSender sender) {
            String helpTitle;
            if (language.equals("zh")) {
                helpTitle = "===== ADSAntiray2 帮助 =====";
            } else {
                helpTitle = "===== ADSAntiray2 Help =====";
            }
            sender.sendMessage(ChatColor.GOLD + helpTitle);
            
            if (sender.hasPermission("adsantiray.admin")) {
                // 管理员命令
                if (language.equals("zh")) {
                    sender.sendMessage(ChatColor.YELLOW + "/adsar on - 启用插件");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar off - 禁用插件");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar restart - 重启插件");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar reload - 重新加载配置");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar vl <玩家> - 查看玩家违规等级");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar auto <玩家> - 获取对玩家的建议操作");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar sensitivity <1-10> - 设置检测灵敏度");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar list - 列出被跟踪的玩家");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar clear <玩家> - 清除玩家数据");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar topvl - 显示最高违规等级玩家");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar notify <玩家> <消息> - 发送通知");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar guiop - 打开管理员GUI");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar history <玩家> - 查看玩家历史记录");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar check <玩家> - 立即检查玩家");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar setvl <玩家> <值> - 设置违规等级");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar reset <玩家> - 重置玩家数据");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar pardon <玩家> - 解封玩家");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "/adsar on - Enable plugin");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar off - Disable plugin");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar restart - Restart plugin");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar reload - Reload configuration");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar vl <player> - View player violation level");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar auto <player> - Get recommendation for player");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar sensitivity <1-10> - Set detection sensitivity");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar list - List tracked players");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar clear <player> - Clear player data");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar topvl - Show top violation level players");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar notify <player> <message> - Send notification");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar guiop - Open admin GUI");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar history <player> - View player history");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar check <player> - Immediately check player");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar setvl <player> <value> - Set violation level");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar reset <player> - Reset player data");
                    sender.sendMessage(ChatColor.YELLOW + "/adsar pardon <player> - Pardon player");
                }
            }
            
            // 玩家命令
            if (language.equals("zh")) {
                sender.sendMessage(ChatColor.YELLOW + "/adsar report - 举报可疑玩家");
                sender.sendMessage(ChatColor.YELLOW + "/adsar help - 显示此帮助信息");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "/adsar report - Report suspicious player");
                sender.sendMessage(ChatColor.YELLOW + "/adsar help - Show this help");
            }
            
            sender.sendMessage(ChatColor.GOLD + "=======================");
            return true;
        }
        
        /**
         * Sums the level over every world this player has data in, then lists the non-zero worlds.
         */
        private boolean handleVL(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "用法: /adsar vl <玩家名>" : 
                    "Usage: /adsar vl <player name>"));
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线或不存在。" : 
                    "Player is not online or does not exist."));
                return true;
            }
            
            PlayerDataManager dataManager = getPlayerDataManager(target.getUniqueId());
            int totalVL = 0;
            
            // getWorlds is a live key view, so worlds added while this loop runs may or may not be
            // counted.
            for (String world : dataManager.getWorlds()) {
                PlayerData data = dataManager.getPlayerData(world);
                totalVL += data.getViolationLevel();
            }
            
            String vlMessage;
            if (language.equals("zh")) {
                vlMessage = target.getName() + " 的总违规等级: " + totalVL;
            } else {
                vlMessage = "Total violation level for " + target.getName() + ": " + totalVL;
            }
            sender.sendMessage(ChatColor.YELLOW + vlMessage);
            
            // 按世界显示违规等级
            for (String world : dataManager.getWorlds()) {
                PlayerData data = dataManager.getPlayerData(world);
                if (data.getViolationLevel() > 0) {
                    sender.sendMessage(ChatColor.GRAY + "- " + world + ": " + data.getViolationLevel());
                }
            }
            
            // 显示IP封禁状态
            if (isPlayerBanned(target)) {
                String ip = target.getAddress().getAddress().getHostAddress();
                String remaining = getRemainingBanTime(ip);
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? "该玩家IP已被封禁，剩余时间: " : "Player's IP is banned, remaining time: ") + remaining);
            }
            
            return true;
        }
        
        private boolean handleAuto(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "用法: /adsar auto <玩家名>" : 
                    "Usage: /adsar auto <player name>"));
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线或不存在。" : 
                    "Player is not online or does not exist."));
                return true;
            }
            
            PlayerDataManager dataManager = getPlayerDataManager(target.getUniqueId());
            PlayerData data = dataManager.getPlayerData(target.getWorld().getName());
            
            int vl = data.getViolationLevel();
            double qss = calculateQSS(target, data);
            
            String recommendation = getRecommendation(qss, vl);
            String recommendationMessage;
            if (language.equals("zh")) {
                recommendationMessage = "对 " + target.getName() + " 的建议: " + recommendation;
            } else {
                recommendationMessage = "Recommendation for " + target.getName() + ": " + recommendation;
            }
            sender.sendMessage(ChatColor.YELLOW + recommendationMessage);
            
            return true;
        }
        
        /**
         * Changes sensitivity in memory only; the range check matches the clamp in
         * loadConfiguration.
         */
        private boolean handleSensitivity(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 2) {
                String sensitivityMessage;
                if (language.equals("zh")) {
                    sensitivityMessage = "当前检测灵敏度: " + sensitivity + "/10";
                } else {
                    sensitivityMessage = "Current detection sensitivity: " + sensitivity + "/10";
                }
                sender.sendMessage(ChatColor.YELLOW + sensitivityMessage);
                return true;
            }
            
            try {
                int newSensitivity = Integer.parseInt(args[1]);
                if (newSensitivity < 1 || newSensitivity > 10) {
                    sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                        "灵敏度必须在1-10之间。" : 
                        "Sensitivity must be between 1-10."));
                    return true;
                }
                
                sensitivity = newSensitivity;
                String sensitivityChangeMessage;
                if (language.equals("zh")) {
                    sensitivityChangeMessage = "检测灵敏度已设置为 " + sensitivity + "/10";
                } else {
                    sensitivityChangeMessage = "Detection sensitivity set to " + sensitivity + "/10";
                }
                sender.sendMessage(ChatColor.GREEN + sensitivityChangeMessage);
                return true;
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "无效的灵敏度值。请输入1-10之间的数字。" : 
                    "Invalid sensitivity value. Please enter a number between 1-10."));
                return true;
            }
        }
        
        /**
         * Lists only tracked players who are online; the summary count covers only those shown.
         */
        private boolean handleList(CommandSender sender) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (playerDataManagerMap.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + (language.equals("zh") ? 
                    "当前没有被跟踪的玩家。" : 
                    "Currently no players are being tracked."));
                return true;
            }
            
            String trackedPlayersTitle;
            if (language.equals("zh")) {
                trackedPlayersTitle = "===== 被跟踪玩家 =====";
            } else {
                trackedPlayersTitle = "===== Tracked Players =====";
            }
            sender.sendMessage(ChatColor.GOLD + trackedPlayersTitle);
            
            int count = 0;
            for (Map.Entry<UUID, PlayerDataManager> entry : playerDataManagerMap.entrySet()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null && player.isOnline()) {
                    int totalVL = 0;
                    for (String world : entry.getValue().getWorlds()) {
                        totalVL += entry.getValue().getPlayerData(world).getViolationLevel();
                    }
                    
                    String playerEntry;
                    if (language.equals("zh")) {
                        playerEntry = "- " + player.getName() + " (总违规等级: " + totalVL + ")";
                    } else {
                        playerEntry = "- " + player.getName() + " (Total VL: " + totalVL + ")";
                    }
                    sender.sendMessage(ChatColor.YELLOW + playerEntry);
                    count++;
                }
            }
            
            String trackingSummary;
            if (language.equals("zh")) {
                trackingSummary = "共跟踪 " + count + " 名玩家";
            } else {
                trackingSummary = "Tracking " + count + " players";
            }
            sender.sendMessage(ChatColor.YELLOW + trackingSummary);
            
            sender.sendMessage(ChatColor.GOLD + "======================");
            return true;
        }
        
        private boolean handleClear(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "用法: /adsar clear <玩家名>" : 
                    "Usage: /adsar clear <player name>"));
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线或不存在。" : 
                    "Player is not online or does not exist."));
                return true;
            }
            
            // Removes the whole manager, so all worlds, histories and levels go; the next event or
            // lookup starts a fresh one. IP bans and decoy state are not touched.
            playerDataManagerMap.remove(target.getUniqueId());
            String clearMessage;
            if (language.equals("zh")) {
                clearMessage = "已清除 " + target.getName() + " 的所有跟踪数据。";
            } else {
                clearMessage = "Cleared all tracking data for " + target.getName() + ".";
            }
            sender.sendMessage(ChatColor.GREEN + clearMessage);
            return true;
        }
        
        private boolean handleTopVL(CommandSender sender) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            // Sorts by total level, highest first, summing each player's worlds on every
            // comparison.
            List<Map.Entry<UUID, PlayerDataManager>> sortedPlayers = new ArrayList<>(playerDataManagerMap.entrySet());
            sortedPlayers.sort((e1, e2) -> {
                int vl1 = 0;
                for (String world : e1.getValue().getWorlds()) {
                    vl1 += e1.getValue().getPlayerData(world).getViolationLevel();
                }
                
                int vl2 = 0;
                for (String world : e2.getValue().getWorlds()) {
                    vl2 += e2.getValue().getPlayerData(world).getViolationLevel();
                }
                
                return Integer.compare(vl2, vl1);
            });
            
            String topVLTitle;
            if (language.equals("zh")) {
                topVLTitle = "===== 违规等级排行榜 =====";
            } else {
                topVLTitle = "===== Violation Level Leaderboard =====";
            }
            sender.sendMessage(ChatColor.GOLD + topVLTitle);
            
            int count = 0;
            for (Map.Entry<UUID, PlayerDataManager> entry : sortedPlayers) {
                // Shows at most ten online players; offline entries are skipped without using a
                // place.
                if (count >= 10) break;
                
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null && player.isOnline()) {
                    int totalVL = 0;
                    for (String world : entry.getValue().getWorlds()) {
                        totalVL += entry.getValue().getPlayerData(world).getViolationLevel();
                    }
                    
                    // 计算位置
                    String position = String.valueOf(count + 1);
                    String playerEntry;
                    if (language.equals("zh")) {
                        playerEntry = position + ". " + player.getName() + " - 总违规等级: " + totalVL;
                    } else {
                        playerEntry = position + ". " + player.getName() + " - Total VL: " + totalVL;
                    }
                    sender.sendMessage(ChatColor.YELLOW + playerEntry);
                    count++;
                }
            }
            
            if (count == 0) {
                String noDataMessage;
                if (language.equals("zh")) {
                    noDataMessage = "没有足够的数据。";
                } else {
                    noDataMessage = "Not enough data.";
                }
                sender.sendMessage(ChatColor.YELLOW + noDataMessage);
            }
            
            sender.sendMessage(ChatColor.GOLD + "======================");
            return true;
        }
        
        private boolean handleNotify(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 3) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "用法: /adsar notify <玩家名> <消息>" : 
                    "Usage: /adsar notify <player name> <message>"));
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线或不存在。" : 
                    "Player is not online or does not exist."));
                return true;
            }
            
            // Everything after the player name is joined with single spaces into the message.
            String message = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            target.sendMessage(ChatColor.GOLD + "[ADSAntiray2] " + ChatColor.WHITE + message);
            String notifyMessage;
            if (language.equals("zh")) {
                notifyMessage = "已向 " + target.getName() + " 发送通知。";
            } else {
                notifyMessage = "Sent to " + target.getName() + " notification.";
            }
            sender.sendMessage(ChatColor.GREEN + notifyMessage);
            return true;
        }
        
        private boolean handleGUIOP(CommandSender sender) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "此命令只能由玩家执行。" : 
                    "This command can only be executed by players."));
                return true;
            }
            
            Player player = (Player) sender;
            AdminGUIHolder holder = new AdminGUIHolder(player);
            holder.refresh();
            player.openInventory(holder.getInventory());
            return true;
        }
        
        /**
         * Needs no permission, so any player can open the report form.
         */
        private boolean handleReport(CommandSender sender) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "此命令只能由玩家执行。" : 
                    "This command can only be executed by players."));
                return true;
            }
            
            Player player = (Player) sender;
            ReportGUIHolder holder = new ReportGUIHolder(player);
            holder.refresh();
            player.openInventory(holder.getInventory());
            return true;
        }
        
        private boolean handleHistory(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "用法: /adsar history <玩家名>" : 
                    "Usage: /adsar history <player name>"));
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线或不存在。" : 
                    "Player is not online or does not exist."));
                return true;
            }
            
            File logDir = new File(getDataFolder(), "kicks");
            File logFile = new File(logDir, target.getUniqueId() + ".yml");
            
            if (!logFile.exists()) {
                sender.sendMessage(ChatColor.YELLOW + target.getName() + (language.equals("zh") ? 
                    " 没有踢出记录。" : 
                    " has no kick records."));
                return true;
            }
            
            YamlConfiguration config = YamlConfiguration.loadConfiguration(logFile);
            
            String historyTitle;
            if (language.equals("zh")) {
                historyTitle = "===== " + target.getName() + " 的踢出记录 =====";
            } else {
                historyTitle = "===== Kick Records for " + target.getName() + " =====";
            }
            sender.sendMessage(ChatColor.GOLD + historyTitle);
            
            int count = 0;
            // Shows at most the first five keys in the file's order.
            for (String key : config.getKeys(false)) {
                if (count >= 5) break;
                
                double qss = config.getDouble(key + ".qss");
                int vl = config.getInt(key + ".violation-level");
                String world = config.getString(key + ".world");
                double x = config.getDouble(key + ".x");
                double y = config.getDouble(key + ".y");
                double z = config.getDouble(key + ".z");
                
                // Keys are millisecond timestamps written by saveKickRecord, so they parse back
                // into the kick time.
                sender.sendMessage(ChatColor.YELLOW + "- " + new Date(Long.parseLong(key)));
                
                sender.sendMessage(ChatColor.GRAY + "  QSS: " + String.format("%.1f%%", qss * 100));
                
                String vlDetail;
                if (language.equals("zh")) {
                    vlDetail = "  违规等级: " + vl;
                } else {
                    vlDetail = "  Violation Level: " + vl;
                }
                sender.sendMessage(ChatColor.GRAY + vlDetail);
                
                String locationDetail;
                if (language.equals("zh")) {
                    locationDetail = "  位置: " + world + " (" + (int)x + ", " + (int)y + ", " + (int)z + ")";
                } else {
                    locationDetail = "  Location: " + world + " (" + (int)x + ", " + (int)y + ", " + (int)z + ")";
                }
                sender.sendMessage(ChatColor.GRAY + locationDetail);
                
                count++;
            }
            
            if (count == 0) {
                String noRecords;
                if (language.equals("zh")) {
                    noRecords = "没有记录。";
                } else {
                    noRecords = "No records.";
                }
                sender.sendMessage(ChatColor.YELLOW + noRecords);
            }
            
            sender.sendMessage(ChatColor.GOLD + "======================");
            return true;
        }
        
        private boolean handleCheck(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "用法: /adsar check <玩家名>" : 
                    "Usage: /adsar check <player name>"));
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线或不存在。" : 
                    "Player is not online or does not exist."));
                return true;
            }
            
            PlayerDataManager dataManager = getPlayerDataManager(target.getUniqueId());
            PlayerData data = dataManager.getPlayerData(target.getWorld().getName());
            
            // Same scores as the admin panel's detail view, for the target's current world.
            double qss = calculateQSS(target, data);
            
            String checkTitle;
            if (language.equals("zh")) {
                checkTitle = "===== " + target.getName() + " 检查结果 =====";
            } else {
                checkTitle = "===== Check Results for " + target.getName() + " =====";
            }
            sender.sendMessage(ChatColor.GOLD + checkTitle);
            
            sender.sendMessage(ChatColor.YELLOW + "QSS: " + String.format("%.1f%%", qss * 100));
            
            String vlMessage;
            if (language.equals("zh")) {
                vlMessage = "违规等级: " + data.getViolationLevel();
            } else {
                vlMessage = "Violation Level: " + data.getViolationLevel();
            }
            sender.sendMessage(ChatColor.YELLOW + vlMessage);
            
            sender.sendMessage("");
            
            sender.sendMessage(ChatColor.YELLOW + "FVD: " + String.format("%.2f", calculateFVD(data)));
            
            sender.sendMessage(ChatColor.YELLOW + "TAS: " + String.format("%.2f", calculateTAS(data)));
            
            sender.sendMessage(ChatColor.YELLOW + "H_norm: " + String.format("%.2f", calculateHNorm(data)));
            
            sender.sendMessage(ChatColor.YELLOW + "TA: " + String.format("%.2f", calculateTA(data)));
            
            sender.sendMessage(ChatColor.YELLOW + "BTS: " + String.format("%.2f", calculateBTS(target, data)));
            
            sender.sendMessage("");
            
            String recommendationMessage;
            if (language.equals("zh")) {
                recommendationMessage = "建议操作: " + getRecommendation(qss, data.getViolationLevel());
            } else {
                recommendationMessage = "Recommendation: " + getRecommendation(qss, data.getViolationLevel());
            }
            sender.sendMessage(ChatColor.YELLOW + recommendationMessage);
            
            sender.sendMessage(ChatColor.GOLD + "==========================");
            return true;
        }
        
        private boolean handleSetVL(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 3) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "用法: /adsar setvl <玩家名> <值>" : 
                    "Usage: /adsar setvl <player name> <value>"));
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线或不存在。" : 
                    "Player is not online or does not exist."));
                return true;
            }
            
            // Sets only the current world's level; any integer is accepted, negative ones
            // included.
            try {
                int vl = Integer.parseInt(args[2]);
                PlayerDataManager dataManager = getPlayerDataManager(target.getUniqueId());
                PlayerData data = dataManager.getPlayerData(target.getWorld().getName());
                
                data.setViolationLevel(vl);
                String setVLMessage;
                if (language.equals("zh")) {
                    setVLMessage = "已设置 " + target.getName() + " 的违规等级为 " + vl;
                } else {
                    setVLMessage = "Set violation level for " + target.getName() + " to " + vl;
                }
                sender.sendMessage(ChatColor.GREEN + setVLMessage);
                return true;
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "无效的违规等级值。请输入整数。" : 
                    "Invalid violation level value. Please enter an integer."));
                return true;
            }
        }
        
        private boolean handleReset(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "用法: /adsar reset <玩家名>" : 
                    "Usage: /adsar reset <player name>"));
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "玩家不在线或不存在。" : 
                    "Player is not online or does not exist."));
                return true;
            }
            
            // Removes the same map entry as clear.
            playerDataManagerMap.remove(target.getUniqueId());
            String resetMessage;
            if (language.equals("zh")) {
                resetMessage = "已重置 " + target.getName() + " 的所有数据。";
            } else {
                resetMessage = "Reset all data for " + target.getName() + ".";
            }
            sender.sendMessage(ChatColor.GREEN + resetMessage);
            return true;
        }
        
        private boolean handlePardon(CommandSender sender, String[] args) {
            if (!sender.hasPermission("adsantiray.admin")) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "你没有权限执行此命令。" : 
                    "You don't have permission to execute this command."));
                return true;
            }
            
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + (language.equals("zh") ? 
                    "用法: /adsar pardon <玩家>" : 
                    "Usage: /adsar pardon <player>"));
                return true;
            }
            
            // The argument can be an online player's name or an IP address, as pardonPlayer tries
            // both.
            String target = args[1];
            
            if (pardonPlayer(target)) {
                String pardonMessage;
                if (language.equals("zh")) {
                    pardonMessage = "已解封玩家 " + target;
                } else {
                    pardonMessage = "Pardoned player " + target;
                }
                sender.sendMessage(ChatColor.GREEN + pardonMessage);
                return true;
            } else {
                String pardonFailMessage;
                if (language.equals("zh")) {
                    pardonFailMessage = "玩家 " + target + " 没有被封禁";
                } else {
                    pardonFailMessage = "Player " + target + " is not banned";
                }
                sender.sendMessage(ChatColor.YELLOW + pardonFailMessage);
                return true;
            }
        }
    }
    
    // ===================== 辅助方法 =====================
    public static ADSAntiray2 getInstance() {
        return instance;
    }
}
