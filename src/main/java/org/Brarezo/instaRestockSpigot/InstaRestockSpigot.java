/*
 * Keeps villager and wandering trader trades restocked when a player right-clicks them. On the
 * first interaction, each recipe's max uses are snapshotted into the entity's persistent data.
 * After that, each interaction outside the per-entity cooldown restores that snapshot, zeroes
 * uses, and then applies the configured max-trades cap and optional price-penalty removal. When an
 * already snapshotted villager gains a trade, the snapshot grows by one entry so indexes keep
 * matching recipe order. An admin command with tab completion reads and writes the "villagers" and
 * "wandering-traders" config sections, which the event handlers re-read on every event.
 */
package org.Brarezo.instaRestockSpigot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class InstaRestockSpigot extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Persistent-data key for the int array of max uses, one entry per recipe in recipe order;
     * assigned in onEnable, so every handler depends on enable having run first.
     */
    private NamespacedKey KEY;
    /**
     * Entity UUID to the millisecond time of its last restock; held only in memory, so cooldowns
     * restart when the plugin is re-enabled, and entries exist only for entities restocked while
     * restock-time was above 0.
     */
    private Map<UUID, Long> villagerCooldowns = new HashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        KEY = new NamespacedKey(this, "instarestock_trades");
        getServer().getPluginManager().registerEvents(this, this);
        // The instarestock command has to be declared in the plugin description for these lookups
        // to find it.
        getCommand("instarestock").setExecutor(this);
        getCommand("instarestock").setTabCompleter(this);
        // At 20 ticks per second, 6000 ticks is 300 seconds, used both as the first delay and as
        // the period of the cleanup.
        getServer().getScheduler().runTaskTimer(this, this::cleanupCooldowns, 6000L, 6000L);
        getLogger().info("InstaRestock has been enabled!");
    }

    @Override
    public void onDisable() {
        villagerCooldowns.clear();
        getLogger().info("InstaRestock has been disabled!");
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEntityEvent e) {
        // AbstractVillager covers both ordinary villagers and wandering traders; every other
        // entity is left to normal handling.
        if (!(e.getRightClicked() instanceof AbstractVillager)) return;

        AbstractVillager villager = (AbstractVillager) e.getRightClicked();
        UUID villagerUUID = villager.getUniqueId();
        boolean isWanderingTrader = villager.getType() == EntityType.WANDERING_TRADER;

        // Check if the plugin is enabled for this entity type
        if (isWanderingTrader) {
            // A missing key counts as enabled, so only an explicit false turns the feature off for
            // that type.
            if (!getConfig().getBoolean("wandering-traders.enabled", true)) return;
        } else {
            if (!getConfig().getBoolean("villagers.enabled", true)) return;
        }

        // Check cooldown
        long restockTime = isWanderingTrader ?
                getConfig().getLong("wandering-traders.restock-time", 0) :
                getConfig().getLong("villagers.restock-time", 0);

        // Seconds are truncated by the integer division, so with restock-time 300 and a restock
        // 299.9 s ago, timePassed is 299 and the click returns without restocking; an entity with
        // no entry is never blocked.
        if (restockTime > 0) {
            Long lastRestock = villagerCooldowns.get(villagerUUID);
            if (lastRestock != null) {
                long timePassed = (System.currentTimeMillis() - lastRestock) / 1000;
                if (timePassed < restockTime) {
                    return; // Still on cooldown
                }
            }
        }

        // Save trades if they don't exist in the villager's data
        if (!villager.getPersistentDataContainer().has(KEY, PersistentDataType.INTEGER_ARRAY)) {
            // The snapshot is taken only once per entity, so later calls restore the values
            // recorded here rather than whatever the cap has since written.
            saveTrades(villager);
        }

        // Restore the saved trades
        restoreTrades(villager);

        // Set max trades
        int maxTrades = isWanderingTrader ?
                getConfig().getInt("wandering-traders.max-trades", 0) :
                getConfig().getInt("villagers.max-trades", 0);

        // Runs after the restore, so the cap replaces the restored max uses on every recipe; a cap
        // of 0 or less becomes Integer.MAX_VALUE.
        setMaxTrades(villager, maxTrades, isWanderingTrader);

        // Update the last restock time
        if (restockTime > 0) {
            // The timestamp is stamped only after a completed restock, so blocked clicks never
            // extend the cooldown.
            villagerCooldowns.put(villagerUUID, System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onVillagerUpgrade(VillagerAcquireTradeEvent e) {
        AbstractVillager villager = e.getEntity();

        // Entities that have never been right-clicked have no snapshot and gain trades untouched.
        if (villager.getPersistentDataContainer().has(KEY, PersistentDataType.INTEGER_ARRAY)) {
            // Restoring and then re-saving rewrites the snapshot from the live recipes, so its
            // length equals the current recipe count before the new trade is appended.
            restoreTrades(villager);
            saveTrades(villager);
            // The new trade is added after this event, so it joins the snapshot here.
            int[] trades = villager.getPersistentDataContainer().get(KEY, PersistentDataType.INTEGER_ARRAY);
            // Example: a snapshot [12, 12, 16] becomes [12, 12, 16, 0], and the new recipe's max
            // uses then fill index 3, the position the new trade will take.
            trades = Arrays.copyOf(trades, trades.length + 1);
            trades[trades.length - 1] = e.getRecipe().getMaxUses();
            villager.getPersistentDataContainer().set(KEY, PersistentDataType.INTEGER_ARRAY, trades);

            boolean isWanderingTrader = villager.getType() == EntityType.WANDERING_TRADER;
            int maxTrades = isWanderingTrader ?
                    getConfig().getInt("wandering-traders.max-trades", 0) :
                    getConfig().getInt("villagers.max-trades", 0);

            // The cap is applied only to recipes already on the entity, since the acquired one is
            // not yet in its list.
            setMaxTrades(villager, maxTrades, isWanderingTrader);
        }
    }

    private void cleanupCooldowns() {
        long currentTime = System.currentTimeMillis();
        // Entries don't record their entity type, so the longer restock time applies to all; an
        // entry is dropped once it is older than twice that, e.g. 300 s gives 600,000 ms.
        long restockTime = Math.max(getConfig().getLong("villagers.restock-time", 0),
                getConfig().getLong("wandering-traders.restock-time", 0)) * 1000;
        // When both restock times are 0, the map is left as it is rather than cleared.
        if (restockTime > 0) {
            villagerCooldowns.entrySet().removeIf(entry ->
                    (currentTime - entry.getValue()) > (restockTime * 2)
            );
        }
    }

    // Stores each recipe's max uses in the villager's persistent data
    private void saveTrades(AbstractVillager villager) {
        // Array order follows getRecipes, which restoreTrades relies on when it matches values
        // back by index.
        int[] maxUses = villager.getRecipes().stream().mapToInt(MerchantRecipe::getMaxUses).toArray();
        villager.getPersistentDataContainer().set(KEY, PersistentDataType.INTEGER_ARRAY, maxUses);
    }

    // Restores the stored max uses and resets uses of each recipe
    private void restoreTrades(AbstractVillager villager) {
        if (!villager.getPersistentDataContainer().has(KEY, PersistentDataType.INTEGER_ARRAY)) return;

        int[] trades = villager.getPersistentDataContainer().get(KEY, PersistentDataType.INTEGER_ARRAY);
        // Recipes are edited in a copied list and written back with setRecipes, so the changes
        // take effect only through the final set.
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes());

        // Bounded by the shorter of the two: with 5 recipes and 3 stored values, only the first 3
        // recipes are restored and the rest keep their current state.
        for (int i = 0; i < recipes.size() && i < trades.length; i++) {
            MerchantRecipe recipe = recipes.get(i);
            recipe.setMaxUses(trades[i]);
            recipe.setUses(0);
        }

        villager.setRecipes(recipes);
    }

    private void setMaxTrades(AbstractVillager villager, int maxTrades, boolean isWanderingTrader) {
        String configPath = isWanderingTrader ? "wandering-traders" : "villagers";

        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes());
        for (MerchantRecipe recipe : recipes) {
            // Example: max-trades 0 or -1 gives Integer.MAX_VALUE, while 5 gives each recipe 5 max
            // uses.
            recipe.setMaxUses(maxTrades <= 0 ? Integer.MAX_VALUE : maxTrades);

            // If set to unlimited, reset uses
            if (maxTrades == Integer.MAX_VALUE || maxTrades <= 0) {
                recipe.setUses(0);
            }

            // Handle price penalty
            if (getConfig().getBoolean(configPath + ".disable-price-penalty", true)) {
                disablePricePenalty(recipe);
            }
        }

        villager.setRecipes(recipes);
    }

    /**
     * The two reflective calls are tried independently, so if the first throws, the second is
     * still attempted, and any exception from either is swallowed.
     */
    private void disablePricePenalty(MerchantRecipe recipe) {
        try {
            // Try to set demand to 0 using reflection
            recipe.getClass().getMethod("setDemand", int.class).invoke(recipe, 0);
        } catch (Exception ignored) {
            // Method doesn't exist in this version, ignore
        }

        try {
            // Try to set price multiplier to 0 (no price increase)
            recipe.getClass().getMethod("setPriceMultiplier", float.class).invoke(recipe, 0.0f);
        } catch (Exception ignored) {
            // Method doesn't exist in this version, ignore
        }
    }

    /**
     * Every path returns true, so the server never prints the command's usage text on top of these
     * messages.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("instarestock.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes the category and reload keywords case-insensitive.
        String subCommand = args[0].toLowerCase();

        // Handle reload command
        if (subCommand.equals("reload")) {
            reloadConfig();
            sender.sendMessage("§aInstaRestock configuration reloaded!");
            return true;
        }

        // Handle category commands
        List<String> validCategories = Arrays.asList("villagers", "wandering-traders");
        if (!validCategories.contains(subCommand)) {
            sender.sendMessage("§cInvalid category! Use: villagers, wandering-traders, or reload");
            return true;
        }

        // Show all settings for the category
        if (args.length == 1) {
            showSettings(sender, subCommand);
            return true;
        }

        // Changing a setting: /instarestock <category> <setting> <value>
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /instarestock <category> <setting> <value>");
            return true;
        }

        String setting = args[1].toLowerCase();
        // Lower-casing lets "TRUE" or "Unlimited" match, but parseBoolean turns any other word,
        // such as "yes", into false.
        String value = args[2].toLowerCase();
        String configPath = subCommand + "." + setting;

        // Validate setting name
        List<String> validSettings = Arrays.asList("enabled", "max-trades", "disable-price-penalty", "restock-time");
        if (!validSettings.contains(setting)) {
            sender.sendMessage("§cInvalid setting for " + subCommand + "!");
            return true;
        }

        // Handle boolean settings
        if (setting.equals("enabled") || setting.equals("disable-price-penalty")) {
            boolean boolValue = Boolean.parseBoolean(value);
            getConfig().set(configPath, boolValue);
            sender.sendMessage("§aSet " + subCommand + "." + setting + " to " + boolValue);
        }
        // Handle numeric settings
        else if (setting.equals("max-trades") || setting.equals("restock-time")) {
            // Values are stored as long, and "unlimited" is stored as 2147483647, which
            // setMaxTrades treats as unlimited and resets uses for.
            try {
                // Negative numbers are accepted; for max-trades they mean unlimited, and so does
                // "unlimited", stored as Integer.MAX_VALUE.
                long numValue = setting.equals("max-trades") && value.equals("unlimited") ?
                        Integer.MAX_VALUE : Long.parseLong(value);
                getConfig().set(configPath, numValue);
                sender.sendMessage("§aSet " + subCommand + "." + setting + " to " + numValue);
            } catch (NumberFormatException ex) {
                sender.sendMessage("§cInvalid value! Expected a number.");
                return true;
            }
        }

        // Reached only after one of the two branches set a value; those branches cover every valid
        // setting, and each error path returns before saving. The in-memory change already applies
        // because the handlers re-read getConfig.
        saveConfig();
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();

        // Players without the admin permission get no suggestions at all.
        if (!sender.hasPermission("instarestock.admin")) {
            return completions;
        }

        // Suggestions are filtered by case-insensitive prefix, so "wa" yields only
        // "wandering-traders".
        if (args.length == 1) {
            completions.addAll(Arrays.asList("villagers", "wandering-traders", "reload"));
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String category = args[0].toLowerCase();
            if (category.equals("villagers") || category.equals("wandering-traders")) {
                completions.addAll(Arrays.asList("enabled", "max-trades", "disable-price-penalty", "restock-time"));
            }
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Value suggestions depend only on the setting name in args[1], not on whether the
        // category is valid.
        if (args.length == 3) {
            String setting = args[1].toLowerCase();
            if (setting.equals("enabled") || setting.equals("disable-price-penalty")) {
                completions.addAll(Arrays.asList("true", "false"));
            } else if (setting.equals("max-trades")) {
                completions.addAll(Arrays.asList("0", "1", "5", "10", "unlimited"));
            } else if (setting.equals("restock-time")) {
                completions.addAll(Arrays.asList("0", "60", "300", "600", "1800", "3600"));
            }
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
        }

        return completions;
    }

    /**
     * Lists the reload, view and change forms with one example per setting kind.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§l=== InstaRestock Commands ===");
        sender.sendMessage("§e/instarestock reload §7- Reload configuration");
        sender.sendMessage("§e/instarestock <category> §7- View current settings");
        sender.sendMessage("§e/instarestock <category> <setting> <value> §7- Change setting");
        sender.sendMessage("");
        sender.sendMessage("§6Categories: §fvillagers, wandering-traders");
        sender.sendMessage("");
        sender.sendMessage("§6Examples:");
        sender.sendMessage("§f/instarestock villagers max-trades 1");
        sender.sendMessage("§f/instarestock wandering-traders enabled false");
        sender.sendMessage("§f/instarestock villagers restock-time 300");
    }

    /**
     * These getters use no defaults, so a missing key shows as false or 0, even though the event
     * handlers treat a missing enabled as true; a category of "wandering-traders" titles as
     * "WANDERING TRADERS".
     */
    private void showSettings(CommandSender sender, String category) {
        sender.sendMessage("§6§l=== " + category.toUpperCase().replace("-", " ") + " Settings ===");
        sender.sendMessage("§eEnabled: §f" + getConfig().getBoolean(category + ".enabled"));
        sender.sendMessage("§eMax Trades: §f" + getConfig().getInt(category + ".max-trades"));
        sender.sendMessage("§eDisable Price Penalty: §f" + getConfig().getBoolean(category + ".disable-price-penalty"));
        sender.sendMessage("§eRestock Time: §f" + getConfig().getLong(category + ".restock-time") + "s");
    }
}
