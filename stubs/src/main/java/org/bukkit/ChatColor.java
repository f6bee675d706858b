// Stand-in of the Bukkit server (not Bukkit itself): the colour codes that messages carry.
package org.bukkit;

public enum ChatColor
{
	GREEN('a'), RED('c'), GOLD('6'), GRAY('7'), WHITE('f');

	private final char code;

	ChatColor(char code)
	{
		this.code = code;
	}

	public static String stripColor(String text)
	{
		return text.replaceAll("\u00a7.", "");
	}

	@Override
	public String toString()
	{
		return "\u00a7" + code;
	}
}
