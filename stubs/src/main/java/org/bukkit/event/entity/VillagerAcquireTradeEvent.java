// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.AbstractVillager;

public class VillagerAcquireTradeEvent {
    private final AbstractVillager entity;

    public VillagerAcquireTradeEvent(AbstractVillager entity) {
        this.entity = entity;
    }

    public AbstractVillager getEntity() {
        return entity;
    }
}
