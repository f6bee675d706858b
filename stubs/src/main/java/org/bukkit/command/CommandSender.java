// Stand-in of the Bukkit server (not Bukkit itself): whoever runs a command, the console or a player.
package org.bukkit.command;

public interface CommandSender
{
	void sendMessage(String message);

	boolean hasPermission(String permission);

	String getName();
}
