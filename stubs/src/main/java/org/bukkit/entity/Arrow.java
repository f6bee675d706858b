// Stand-in of the Bukkit server (not Bukkit itself): a projectile, not living.
package org.bukkit.entity;

public interface Arrow extends Entity
{
}
