// Stand-in of the Bukkit server (not Bukkit itself): the static way to the running server.
package org.bukkit;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit
{
	private static Server server;

	public static Server getServer()
	{
		return server;
	}

	public static void setServer(Server server)
	{
		Bukkit.server = server;
	}

	public static Logger getLogger()
	{
		return server.getLogger();
	}

	public static List<World> getWorlds()
	{
		return server.getWorlds();
	}

	public static BukkitScheduler getScheduler()
	{
		return server.getScheduler();
	}
}
