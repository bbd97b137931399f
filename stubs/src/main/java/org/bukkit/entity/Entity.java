// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * Unlike Bukkit's Entity, this stub extends no interfaces, such as CommandSender.
 */
public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    PersistentDataContainer getPersistentDataContainer();
}
