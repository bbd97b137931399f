// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.inventory.MerchantRecipe;

public interface AbstractVillager extends Entity {
    List<MerchantRecipe> getRecipes();

    void setRecipes(List<MerchantRecipe> recipes);
}
