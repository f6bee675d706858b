// Stand-in of the Bukkit server (not Bukkit itself): a player, who is also a command sender.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, CommandSender
{
}
