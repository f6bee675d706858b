// Stand-in of the Bukkit server (not Bukkit itself): a world is about to be unloaded.
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldUnloadEvent extends WorldEvent
{
	public WorldUnloadEvent(World world)
	{
		super(world);
	}
}
