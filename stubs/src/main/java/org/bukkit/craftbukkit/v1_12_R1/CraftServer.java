/*
 * Stand-in of the Bukkit server (not Bukkit itself, nor a Minecraft server): a console server that
 * makes its worlds, loads plugins/*.jar by their plugin.yml, ticks every 50 ms (20 ticks a second at
 * best) and reads console lines. Besides the plugins' commands the console makes worlds, entities and players come and go:
 *   world load NAME [CHUNKS] | world unload NAME | spawn WORLD TYPE [COUNT] | join PLAYER WORLD
 *   quit PLAYER | as PLAYER COMMAND... | tab COMMAND... | stop
 * It sits in this package because plugins find the server's version in its package name.
 */
package org.bukkit.craftbukkit.v1_12_R1;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class CraftServer implements Server
{
	private static final Logger LOG = Logger.getLogger("Server");

	static
	{
		LOG.setUseParentHandlers(false);
		LOG.addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				System.out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
				if (record.getThrown() != null)
				{
					record.getThrown().printStackTrace(System.out);
				}
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
	}

	/**
	 * The tick rates of the last 1, 5 and 15 minutes, measured every 100 ticks.
	 */
	public final double[] recentTps = {20, 20, 20};

	/**
	 * The console: it has every permission, and what it is sent is printed without colour codes.
	 */
	public final CommandSender console = new CommandSender()
	{
		@Override
		public void sendMessage(String message)
		{
			System.out.println(ChatColor.stripColor(message));
		}

		@Override
		public boolean hasPermission(String permission)
		{
			return true;
		}

		@Override
		public String getName()
		{
			return "CONSOLE";
		}
	};

	private final File pluginsFolder;
	private final List<World> worlds = new ArrayList<>();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, Player> players = new HashMap<>();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
	private long ticks;
	private long lastSample = System.nanoTime();

	/**
	 * Makes the worlds, each NAME or NAME:CHUNKS (one world named world when none is named), and starts ticking.
	 */
	public CraftServer(File folder, String... worlds)
	{
		this.pluginsFolder = new File(folder, "plugins");
		Bukkit.setServer(this);
		for (String world : worlds.length == 0 ? new String[]{"world"} : worlds)
		{
			String[] spec = world.split(":");
			this.worlds.add(new World(spec[0], spec.length > 1 ? Integer.parseInt(spec[1]) : 0));
		}
		main.scheduleWithFixedDelay(this::tick, 50, 50, TimeUnit.MILLISECONDS);
	}

	public static void main(String[] args) throws Exception
	{
		CraftServer server = new CraftServer(new File("."), args);
		File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars)
		{
			server.loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, CraftServer.class.getClassLoader()));
		}
		LOG.info("Done: type a command, or stop");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine())
		{
			if (!line.trim().isEmpty())
			{
				server.command(line);
			}
		}
		server.stop();
	}

	/**
	 * Loads the plugin whose plugin.yml the class loader holds, and enables it.
	 */
	public JavaPlugin loadPlugin(ClassLoader loader) throws Exception
	{
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml"))
		{
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, description, pluginsFolder);
		plugins.add(plugin);
		LOG.info("Enabling " + description.get("name"));
		return call(() ->
		{
			plugin.setEnabled(true);
			return plugin;
		});
	}

	/**
	 * Runs one console line on the server thread and waits for it.
	 */
	public void command(String line)
	{
		call(() ->
		{
			try
			{
				dispatch(line.trim().replaceFirst("^/", "").split("\\s+"));
			}
			catch (RuntimeException e)
			{
				LOG.log(Level.SEVERE, "Could not run: " + line, e);
			}
			return null;
		});
	}

	/**
	 * Disables the plugins and stops ticking.
	 */
	public void stop()
	{
		call(() ->
		{
			for (JavaPlugin plugin : plugins)
			{
				LOG.info("Disabling " + plugin.getClass().getSimpleName());
				plugin.setEnabled(false);
			}
			return null;
		});
		main.shutdown();
	}

	/**
	 * Runs the task on the server thread, where ticks, commands and events run, and waits for it.
	 */
	public <T> T call(Callable<T> task)
	{
		try
		{
			return main.submit(task).get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			throw new IllegalStateException(e.getCause());
		}
	}

	/**
	 * What TpsMonitor reads recentTps from.
	 */
	public CraftServer getServer()
	{
		return this;
	}

	@Override
	public Logger getLogger()
	{
		return LOG;
	}

	@Override
	public List<World> getWorlds()
	{
		return new ArrayList<>(worlds);
	}

	@Override
	public BukkitScheduler getScheduler()
	{
		return scheduler;
	}

	@Override
	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	/**
	 * Set with -Dserver-name=NAME.
	 */
	@Override
	public String getServerName()
	{
		return System.getProperty("server-name", "Unknown Server");
	}

	private void tick()
	{
		if (++ticks % 100 == 0)
		{
			long now = System.nanoTime();
			double tps = 100 * 1e9 / (now - lastSample);
			lastSample = now;
			for (int i = 0; i < recentTps.length; i++)
			{
				double keep = Math.exp(-5.0 / (60 * new int[]{1, 5, 15}[i]));
				recentTps[i] = recentTps[i] * keep + tps * (1 - keep);
			}
		}
		scheduler.tick();
	}

	private void dispatch(String[] words)
	{
		switch (words[0])
		{
			case "world":
				if (words[1].equals("load"))
				{
					World loaded = new World(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 0);
					worlds.add(loaded);
					pluginManager.callEvent(new WorldLoadEvent(loaded));
				}
				else
				{
					World unloaded = world(words[2]);
					pluginManager.callEvent(new WorldUnloadEvent(unloaded));
					worlds.remove(unloaded);
				}
				break;
			case "spawn":
				for (int i = words.length > 3 ? Integer.parseInt(words[3]) : 1; i > 0; i--)
				{
					world(words[1]).getEntities().add(create(EntityType.valueOf(words[2].toUpperCase()), words[2].toUpperCase()));
				}
				break;
			case "join":
				Player player = (Player) create(EntityType.PLAYER, words[1]);
				world(words[2]).getEntities().add(player);
				players.put(words[1], player);
				break;
			case "quit":
				Player quitting = player(words[1]);
				pluginManager.callEvent(new PlayerQuitEvent(quitting));
				players.remove(words[1]);
				for (World each : worlds)
				{
					each.getEntities().remove(quitting);
				}
				break;
			case "as":
				run(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
				break;
			case "tab":
				String[] args = words.length > 2 ? Arrays.copyOfRange(words, 2, words.length) : new String[]{""};
				console.sendMessage(String.join(", ", find(words[1]).tabComplete(console, words[1], args)));
				break;
			default:
				run(console, words);
		}
	}

	private void run(CommandSender sender, String[] words)
	{
		Command command = find(words[0]);
		if (command == null)
		{
			sender.sendMessage("Unknown command: " + words[0]);
			return;
		}
		command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	private Command find(String label)
	{
		for (JavaPlugin plugin : plugins)
		{
			if (plugin.getCommand(label) != null)
			{
				return plugin.getCommand(label);
			}
		}
		return null;
	}

	private World world(String name)
	{
		for (World world : worlds)
		{
			if (world.getName().equals(name))
			{
				return world;
			}
		}
		throw new IllegalArgumentException("No world named " + name);
	}

	private Player player(String name)
	{
		if (!players.containsKey(name))
		{
			throw new IllegalArgumentException("No player named " + name);
		}
		return players.get(name);
	}

	/**
	 * An entity of the type's interface; a player is also a sender without permissions whose messages are printed with its name.
	 */
	private Entity create(EntityType type, String name)
	{
		return (Entity) Proxy.newProxyInstance(Entity.class.getClassLoader(), new Class<?>[]{type.getEntityClass()}, (proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				case "hasPermission":
					return false;
				case "sendMessage":
					System.out.println("[" + name + "] " + ChatColor.stripColor((String) args[0]));
					return null;
				default:
					return name;
			}
		});
	}
}
