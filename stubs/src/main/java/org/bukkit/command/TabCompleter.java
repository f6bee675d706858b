// Stand-in of the Bukkit server (not Bukkit itself): completes a plugin command's last argument.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter
{
	List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
