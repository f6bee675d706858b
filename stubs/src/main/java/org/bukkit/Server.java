// Stand-in of the Bukkit server (not Bukkit itself): what a plugin asks of its server.
package org.bukkit;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server
{
	Logger getLogger();

	List<World> getWorlds();

	BukkitScheduler getScheduler();

	PluginManager getPluginManager();

	String getServerName();
}
