// Stand-in of the Bukkit server (not Bukkit itself): a world is loaded, after it joins the server's worlds.
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldLoadEvent extends WorldEvent
{
	public WorldLoadEvent(World world)
	{
		super(world);
	}
}
