// Stand-in of the Bukkit server (not Bukkit itself): a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener
{
}
