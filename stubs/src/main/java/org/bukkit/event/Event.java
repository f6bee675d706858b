// Stand-in of the Bukkit server (not Bukkit itself): something that happened, handed to the listeners.
package org.bukkit.event;

public abstract class Event
{
}
