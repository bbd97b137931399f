// Stand-in for a Minecraft server: loads one plug-in jar, enables it and drives it from the
// console lines that the README lists.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final PrintStream out;
    private final Map<Class<?>, List<Object[]>> handlers = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Villager> entities = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Sender console = new Sender();
    private final Sender player = new Sender();
    private JavaPlugin plugin;
    private long tick;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new PrintStream(System.out, true, StandardCharsets.UTF_8), new File(args[0]), new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = ""; !line.equals("stop"); server.execute(line)) {
            line = Objects.requireNonNullElse(in.readLine(), "stop");
        }
    }

    // Loads and enables the plug-in in jar, its data folder under folder/plugins/.
    @SuppressWarnings("unchecked")
    public StandInServer(PrintStream out, File jar, File folder) throws Exception {
        this.out = out;
        console.op = true;
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml = new Yaml().load(loader.findResource("plugin.yml").openStream());
        String name = (String) yml.get("name");
        ((Map<String, Object>) yml.get("commands")).keySet().forEach(c -> commands.put(c, new PluginCommand(c)));
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        Logger logger = plugin.getLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { out.println("[" + name + "] " + r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        plugin.onEnable();
    }

    public void execute(String line) {
        String[] w = line.split(" ");
        try {
            Villager v = w[0].matches("trade|click|levelup") ? entities.get(Integer.parseInt(w[1]) - 1) : null;
            switch (w[0]) {
                case "stop" -> plugin.onDisable();
                case "op" -> player.op = true;
                case "tab" -> command(line.substring(4), true);
                case "spawn" -> {
                    v = new Villager(w[1].equals("villager") ? EntityType.VILLAGER : EntityType.WANDERING_TRADER);
                    for (int i = 2; i < w.length; i++) v.recipes.add(new MerchantRecipe(0, Integer.parseInt(w[i]), 0, 0.05f));
                    entities.add(v);
                }
                case "trade" -> {
                    MerchantRecipe r = v.recipes.get(Integer.parseInt(w[2]));
                    if (r.getUses() >= r.getMaxUses()) out.println("Out of stock");
                    else {
                        r.setUses(r.getUses() + 1);
                        // Demand rises on each trade here; in vanilla Minecraft a trade adds only
                        // a use and demand is recomputed when the villager restocks.
                        r.setDemand(r.getDemand() + 1);
                    }
                }
                case "click" -> fire(new PlayerInteractEntityEvent(v));
                case "levelup" -> {
                    MerchantRecipe r = new MerchantRecipe(0, Integer.parseInt(w[2]), 0, 0.05f);
                    // The event cannot be cancelled here, so the recipe is always added after the
                    // handlers run.
                    fire(new VillagerAcquireTradeEvent(v, r));
                    v.recipes.add(r);
                }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                case "tick" -> {
                    for (long end = tick + Long.parseLong(w[1]); tick < end; ) {
                        tick++;
                        // Unlike a real server, timers fire only while a tick line advances this
                        // counter, never with the passing of time.
                        tasks.stream().filter(t -> tick >= t.first && (tick - t.first) % t.period == 0).toList().forEach(t -> t.task.run());
                    }
                }
                default -> command(line, false);
            }
            if (v != null) {
                String s = "entity " + (entities.indexOf(v) + 1) + ":";
                for (MerchantRecipe r : v.recipes) {
                    s += " " + r.getUses() + "/" + r.getMaxUses() + " demand " + r.getDemand() + " price " + r.getPriceMultiplier() + ";";
                }
                for (Map.Entry<List<Object>, Object> d : v.data.entrySet()) s += " " + d.getKey().get(0) + "=" + Arrays.toString((int[]) d.getValue());
                out.println(s);
            }
        } catch (Exception e) {
            out.println("Error: " + e);
        }
    }

    // A leading slash means the player typed it, else the console.
    private void command(String line, boolean complete) {
        Sender sender = line.startsWith("/") ? player : console;
        String[] w = line.substring(sender == player ? 1 : 0).split(" ", -1);
        PluginCommand c = commands.get(w[0].toLowerCase());
        String[] args = Arrays.copyOfRange(w, 1, w.length);
        // An unknown command name leaves c null and prints an Error line, where a server would
        // report an unknown command.
        if (complete) out.println(c.getTabCompleter().onTabComplete(sender, c, w[0], args));
        else c.getExecutor().onCommand(sender, c, w[0], args);
    }

    private void fire(Object event) throws Exception {
        for (Object[] h : handlers.getOrDefault(event.getClass(), List.of())) ((Method) h[0]).invoke(h[1], event);
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) {
                // Keys on the first parameter type of public annotated methods without checking
                // it; Bukkit also scans declared methods and skips handlers that do not take
                // exactly one Event.
                handlers.computeIfAbsent(m.getParameterTypes()[0], k -> new ArrayList<>()).add(new Object[] {m, listener});
            }
        }
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(task, tick + delay, period);
        tasks.add(t);
        return t;
    }

    private record Task(Runnable task, long first, long period) implements BukkitTask {
    }

    private final class Sender implements CommandSender {
        boolean op;

        public void sendMessage(String message) {
            out.println(message);
        }

        public boolean hasPermission(String name) {
            // Grants every permission name exactly when op is set; a real server checks the named
            // node.
            return op;
        }
    }

    private static final class Villager implements AbstractVillager, PersistentDataContainer {
        final UUID id = UUID.randomUUID();
        final EntityType type;
        final List<MerchantRecipe> recipes = new ArrayList<>();
        final Map<List<Object>, Object> data = new LinkedHashMap<>();

        Villager(EntityType type) {
            this.type = type;
        }

        public UUID getUniqueId() {
            return id;
        }

        public EntityType getType() {
            return type;
        }

        public PersistentDataContainer getPersistentDataContainer() {
            return this;
        }

        // Copies, as a server hands out: a change reaches the entity only through setRecipes.
        public List<MerchantRecipe> getRecipes() {
            return copy(recipes);
        }

        public void setRecipes(List<MerchantRecipe> list) {
            recipes.clear();
            recipes.addAll(copy(list));
        }

        static List<MerchantRecipe> copy(List<MerchantRecipe> list) {
            return list.stream().map(r -> new MerchantRecipe(r.getUses(), r.getMaxUses(), r.getDemand(), r.getPriceMultiplier())).toList();
        }

        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return data.containsKey(List.of(key, type));
        }

        @SuppressWarnings("unchecked")
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            return (C) data.get(List.of(key, type));
        }

        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            data.put(List.of(key, type), value);
        }
    }
}
