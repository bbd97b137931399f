// Stand-in for the Bukkit API.
package org.bukkit.inventory;

/**
 * Holds counters and multiplier only; Bukkit's also carries result, ingredients and experience.
 */
public class MerchantRecipe {
    private int uses;
    private int maxUses;
    private int demand;
    private float priceMultiplier;

    public MerchantRecipe(int uses, int maxUses, int demand, float priceMultiplier) {
        this.uses = uses;
        this.maxUses = maxUses;
        this.demand = demand;
        this.priceMultiplier = priceMultiplier;
    }

    public int getUses() {
        return uses;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void setMaxUses(int maxUses) {
        this.maxUses = maxUses;
    }

    public int getDemand() {
        return demand;
    }

    public void setDemand(int demand) {
        this.demand = demand;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public void setPriceMultiplier(float priceMultiplier) {
        this.priceMultiplier = priceMultiplier;
    }
}
