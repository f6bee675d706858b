// Stand-in of the Bukkit server (not Bukkit itself): an entity that lives, such as a mob or a player.
package org.bukkit.entity;

public interface LivingEntity extends Entity
{
}
