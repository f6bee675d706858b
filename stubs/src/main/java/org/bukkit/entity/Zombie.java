// Stand-in of the Bukkit server (not Bukkit itself): a hostile mob.
package org.bukkit.entity;

public interface Zombie extends LivingEntity
{
}
