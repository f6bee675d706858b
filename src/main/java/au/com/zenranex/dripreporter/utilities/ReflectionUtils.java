package au.com.zenranex.dripreporter.utilities;

import org.bukkit.Bukkit;

public class ReflectionUtils
{
	/**
	 * The version part of the running server's package, such as "v1_12_R1" in
	 * org.bukkit.craftbukkit.v1_12_R1.
	 *
	 * @return the server version
	 */
	public static String getServerVersion()
	{
		String name = Bukkit.getServer().getClass().getPackage().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
