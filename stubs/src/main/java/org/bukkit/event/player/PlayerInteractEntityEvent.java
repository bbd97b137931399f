// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;

/**
 * Lacks Bukkit's player, hand, cancelling.
 */
public class PlayerInteractEntityEvent {
    private final Entity clicked;

    public PlayerInteractEntityEvent(Entity clicked) {
        this.clicked = clicked;
    }

    public Entity getRightClicked() {
        return clicked;
    }
}
