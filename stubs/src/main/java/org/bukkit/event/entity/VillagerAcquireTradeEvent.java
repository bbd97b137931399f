// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Unlike Bukkit's, neither cancellable nor offers setRecipe.
 */
public class VillagerAcquireTradeEvent {
    private final AbstractVillager entity;
    private final MerchantRecipe recipe;

    public VillagerAcquireTradeEvent(AbstractVillager entity, MerchantRecipe recipe) {
        this.entity = entity;
        this.recipe = recipe;
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }

    public AbstractVillager getEntity() {
        return entity;
    }
}
