// Stand-in of the Bukkit server (not Bukkit itself): the base of a plugin that the server loads from its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin
{
	private final Map<String, Command> commands = new HashMap<>();
	private Server server;
	private File dataFolder;
	private Logger logger;
	private FileConfiguration config;
	private boolean enabled;

	/**
	 * Called by the server that loads the plugin, with the plugin.yml that it read.
	 */
	@SuppressWarnings("unchecked")
	public final void init(Server server, Map<String, Object> description, File pluginsFolder)
	{
		String name = (String) description.get("name");
		this.server = server;
		this.dataFolder = new File(pluginsFolder, name);
		this.logger = Logger.getLogger(name);
		logger.setParent(server.getLogger());
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		if (declared != null)
		{
			declared.forEach((command, settings) -> commands.put(command, new Command(settings == null ? "" : String.valueOf(settings.getOrDefault("usage", "")))));
		}
	}

	public void onEnable()
	{
	}

	public void onDisable()
	{
	}

	/**
	 * Already true while onEnable runs, as in Bukkit.
	 */
	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setEnabled(boolean enabled)
	{
		if (this.enabled != enabled)
		{
			this.enabled = enabled;
			if (enabled)
			{
				onEnable();
			}
			else
			{
				onDisable();
			}
		}
	}

	public final Server getServer()
	{
		return server;
	}

	public final File getDataFolder()
	{
		return dataFolder;
	}

	public final Logger getLogger()
	{
		return logger;
	}

	public final ClassLoader getClassLoader()
	{
		return getClass().getClassLoader();
	}

	public Command getCommand(String name)
	{
		return commands.get(name);
	}

	/**
	 * Loads the data folder's config.yml on first use, with the plugin's own config.yml as its defaults.
	 */
	public FileConfiguration getConfig()
	{
		if (config == null)
		{
			config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
			config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8)));
		}
		return config;
	}

	public void saveConfig()
	{
		try
		{
			getConfig().save(new File(dataFolder, "config.yml"));
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Could not save config.yml", e);
		}
	}
}
