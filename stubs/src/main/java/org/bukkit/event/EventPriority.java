// Stand-in of the Bukkit server (not Bukkit itself): the order in which handlers of one event run, first to last.
package org.bukkit.event;

public enum EventPriority
{
	LOW, NORMAL
}
