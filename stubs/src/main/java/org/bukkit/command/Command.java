// Stand-in of the Bukkit server (not Bukkit itself): a command that a plugin declares in its plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class Command
{
	private final String usage;
	private CommandExecutor executor;

	public Command(String usage)
	{
		this.usage = usage;
	}

	public void setExecutor(CommandExecutor executor)
	{
		this.executor = executor;
	}

	/**
	 * Runs the executor; when it returns false the sender is shown the usage.
	 */
	public void execute(CommandSender sender, String label, String[] args)
	{
		if ((executor == null || !executor.onCommand(sender, this, label, args)) && !usage.isEmpty())
		{
			sender.sendMessage(usage.replace("<command>", label));
		}
	}

	public List<String> tabComplete(CommandSender sender, String alias, String[] args)
	{
		return executor instanceof TabCompleter ? ((TabCompleter) executor).onTabComplete(sender, this, alias, args) : new ArrayList<>();
	}
}
