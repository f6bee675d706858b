// Stand-in of the Bukkit server (not Bukkit itself): a passive mob.
package org.bukkit.entity;

public interface Cow extends LivingEntity
{
}
