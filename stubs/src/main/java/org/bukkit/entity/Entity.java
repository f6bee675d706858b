// Stand-in of the Bukkit server (not Bukkit itself): anything that lives in a world.
package org.bukkit.entity;

public interface Entity
{
}
