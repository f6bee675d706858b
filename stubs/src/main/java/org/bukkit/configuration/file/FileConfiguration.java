// Stand-in of the Bukkit server (not Bukkit itself): settings that are kept in a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.Configuration;

public abstract class FileConfiguration extends Configuration
{
	/**
	 * Writes the values that are set, not the defaults, creating missing parent folders.
	 */
	public abstract void save(File file) throws IOException;
}
