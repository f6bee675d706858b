/*
 * Plugin entry point that reads config.yml and, when monitor.enabled is true, builds a MetricCore
 * whose static registries every other method here reaches through MetricCore.getRegistry and
 * getHealthRegistry. onEnable must run first: it creates those registries, then, as each config
 * switch allows, installs the uncaught-exception meter, JVM gauges, tps, entity and chunk
 * monitors, the command, the listeners and the Graphite and CollectD reporters. The
 * DripReporterApi methods build lower-cased dotted names and register meters, gauges, metric sets
 * and health checks into the shared registries. onDisable stops the reporters, cancels the monitor
 * tasks and empties both registries.
 */
package au.com.zenranex.dripreporter;

import au.com.zenranex.dripcore.MetricCore;
import au.com.zenranex.dripcore.reporters.Reporters;
import au.com.zenranex.dripreporter.commands.CommandManager;
import au.com.zenranex.dripreporter.events.BukkitEventHandler;
import au.com.zenranex.dripreporter.events.WorldChunkMonitorEvents;
import au.com.zenranex.dripreporter.events.WorldEntityMonitorEvents;
import au.com.zenranex.dripreporter.monitors.ChunkMonitor;
import au.com.zenranex.dripreporter.monitors.EntityMonitor;
import au.com.zenranex.dripreporter.monitors.TpsMonitor;
import au.com.zenranex.dripcore.metrics.SimpleMetricSet;
import au.com.zenranex.dripreporter.reporters.BukkitSenderReporter;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Uses codahale metrics api
 * <p>
 * Provides ways to monitor the server and its plugins via metrics and
 * healthchecks, reported through Graphite or CollectD.
 * <p>
 * Reports can also be queried via commandline.
 */

public final class DripReporter extends JavaPlugin implements DripReporterApi
{
	/**
	 * Built only when monitor.enabled is true; otherwise it stays null, and
	 * createUncaughtExceptionHandler is never reached.
	 */
	private MetricCore core;

	private FileConfiguration config;

	/**
	 * Set only after the counting handler is installed, so onDisable replaces the default handler
	 * only when this plugin changed it.
	 */
	private boolean monitor_uncaught_enabled = false;

	public static DripReporter instance;

	/**
	 * Copy of monitor.enabled, which is false when the key is missing; isConfigured returns it.
	 */
	private boolean enabled;

	public boolean isConfigured()
	{
		return enabled;
	}

	/**
	 * runHealthChecks runs every check on the caller's thread, including the reconnect attempts
	 * inside the reporter checks, and returns the results keyed by registered name.
	 */
	public void triggerConsoleReport(CommandSender sender, boolean healthchecksonly)
	{
		BukkitSenderReporter reporter = BukkitSenderReporter.forRegistry(MetricCore.getRegistry(), sender)
				.convertRatesTo(TimeUnit.SECONDS)
				.convertDurationsTo(TimeUnit.MILLISECONDS)
				.build();

		sender.sendMessage(ChatColor.GOLD + " ==== Health Checks =====");

		for (Map.Entry<String, HealthCheck.Result> entry : MetricCore.getHealthRegistry().runHealthChecks().entrySet())
		{
			if (entry.getValue().isHealthy())
			{
				sender.sendMessage(ChatColor.WHITE + entry.getKey() + ChatColor.GREEN + ": OK" + ChatColor.GRAY);
			}

			else
			{
				// A failing check prints two lines: the FAIL marker, then an indented line that
				// repeats the name with the check's message.
				sender.sendMessage(ChatColor.WHITE + entry.getKey() + ChatColor.RED + ": FAIL" + ChatColor.GRAY);
				sender.sendMessage("     " + ChatColor.WHITE + entry.getKey() + ":" + entry.getValue().getMessage());
			}
		}

		// Returning here skips the reporter built above, so only the health check section is sent.
		if (healthchecksonly)
		{
			return;
		}

		sender.sendMessage(ChatColor.GOLD + " ==== Registered Metrics =====");

		reporter.report();
	}

	/**
	 * A missing section or an enabled flag set to false leaves the default handler alone; a
	 * section without the flag counts as enabled. Example: with no prefix set, the meter is named
	 * au.com.zenranex.dripreporter.DripReporter.uncaught, because MetricRegistry.name uses the
	 * full class name.
	 */
	private void createUncaughtExceptionHandler(ConfigurationSection section)
	{
		if (section == null)
		{
			return;
		}

		if (!section.getBoolean("enabled", true))
		{
			return;
		}

		String prefix = section.getString("prefix", "uncaught");
		// core is non-null here because onEnable calls this only after building it.
		core.createUncaughtExceptionHandler(getClass(), prefix);
		monitor_uncaught_enabled = true;
		Bukkit.getLogger().info("The Default Exceptions are now handled by a Custom Handler");
	}

	private void loadConfig()
	{
		config = new YamlConfiguration();
		File configFile = new File(this.getDataFolder(), "config.yml");
		// With no file on disk, the bundled defaults become the config and are written out;
		// otherwise the file is read and the bundled values are attached as defaults for keys it
		// lacks.
		if (!configFile.exists())
		{
			try
			{
				config = loadDefaults();
				config.save(configFile);
			}

			catch (IOException e)
			{
				// A failed write is only printed; config already holds the defaults, so onEnable
				// carries on with them.
				e.printStackTrace();
			}
		}

		else
		{
			config = YamlConfiguration.loadConfiguration(configFile);
			Configuration defaults = loadDefaults();
			config.setDefaults(defaults);
			config.addDefaults(defaults);
			saveConfig();
			try
			{
				// The file is deleted and then written again from config; any IOException from
				// either step is ignored, and the loaded config stays in use.
				Files.delete(configFile.toPath());
				config.save(configFile);
				getLogger().info("Config Updated");
			}

			catch (IOException e)
			{
			}
		}
	}

	private YamlConfiguration loadDefaults()
	{
		// Reads the config.yml bundled in the plugin jar through the plugin's class loader; the
		// reader uses the platform default charset.
		InputStream stream = getClassLoader().getResourceAsStream("config.yml");
		InputStreamReader reader = new InputStreamReader(stream);
		return YamlConfiguration.loadConfiguration(reader);
	}

	public void onDisable()
	{
		// Reporters are stopped and closed first; the registries are emptied only after that.
		if (Reporters.getScheduledreporters().size() > 0)
		{
			for (ScheduledReporter reporter : Reporters.getScheduledreporters())
			{
				reporter.stop();
				reporter.close();
			}
		}

		EntityMonitor.cancelTask();
		ChunkMonitor.cancelTask();

		// The registry is null until a MetricCore is constructed, which happens only when
		// monitoring is enabled.
		if (MetricCore.getRegistry() != null)
		{
			for (String name : MetricCore.getRegistry().getNames())
			{
				MetricCore.getRegistry().remove(name);
			}
		}

		if (monitor_uncaught_enabled)
		{
			// Installs a handler that only prints the stack trace, so the uncaught meter, removed
			// above, is no longer marked.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
		}

		if (MetricCore.getHealthRegistry() != null)
		{
			for (String name : MetricCore.getHealthRegistry().getNames())
			{
				MetricCore.getHealthRegistry().unregister(name);
			}
		}
	}

	public void onEnable()
	{
		instance = this;

		// The config must be loaded before anything below reads it.
		loadConfig();

		this.enabled = config.getBoolean("monitor.enabled", false);

		if (enabled)
		{
			core = new MetricCore(this.getLogger());

			createUncaughtExceptionHandler(config.getConfigurationSection("monitor.monitors.uncaught"));

			if (config.getBoolean("monitor.monitors.jvm.enabled", false))
			{
				core.setupJVMMonitoring();
				Bukkit.getLogger().info(" JVM monitoring loaded");
			}

			if (config.getBoolean("monitor.healthchecks.enabled", false))
			{
				// This only logs; health checks are registered either way, because MetricCore
				// always creates the health registry.
				if (MetricCore.getHealthRegistry() != null)
				{
					Bukkit.getLogger().info("HealthChecks Available");
				}
			}

			if (config.getBoolean("monitor.monitors.tps.enabled"))
			{
				Integer interval = config.getInt("monitor.monitors.tps.interval", 40);
				Runnable mon = new TpsMonitor(this, interval);
				this.getLogger().info("Starting tps meter ...");
				// The task starts with no delay and repeats every TpsMonitor.interval server
				// ticks.
				getServer().getScheduler().scheduleSyncRepeatingTask(this, mon, 0L, TpsMonitor.interval);
			}

			if (config.getBoolean("monitor.monitors.entities.enabled"))
			{
				this.getLogger().info("Starting Entity monitor ...");
				Integer cachetime = config.getInt("monitor.monitors.entities.cachetime", 30);
				Boolean allEntities = config.getBoolean("monitor.monitors.entities.fullbreakdown", false);
				List<String> worlds = config.getStringList("monitor.monitors.entities.worlds");
				EntityMonitor monitor;

				// getStringList gives an empty list when the key is missing, which selects the
				// constructor without a world list.
				if (worlds.size() >= 1)
				{
					monitor = new EntityMonitor(cachetime, allEntities, worlds);
				}

				else
				{
					monitor = new EntityMonitor(cachetime, allEntities);
				}

				getServer().getPluginManager().registerEvents(new WorldEntityMonitorEvents(monitor), this);
				// Registered directly rather than through addMetricSet, so a duplicate name throws
				// IllegalArgumentException out of onEnable instead of being logged.
				MetricCore.getRegistry().registerAll(monitor);
				getLogger().info("Finished Loading EntityMonitor - Count:" + monitor.getMetrics().size());
			}

			if (config.getBoolean("monitor.monitors.chunks.enabled"))
			{
				this.getLogger().info("Starting Chunk monitor ...");
				Integer cachetime = config.getInt("monitor.monitors.chunks.cachetime", 30);
				ChunkMonitor mon = new ChunkMonitor(cachetime);
				getServer().getPluginManager().registerEvents(new WorldChunkMonitorEvents(mon), this);
				MetricCore.getRegistry().registerAll(mon);
				getLogger().info("Finished Loading ChunkMonitor - Count:" + mon.getMetrics().size());
			}

			getCommand("dripcore").setExecutor(new CommandManager(this));
			registerListeners();

			// The reporters are set up after every monitor has registered, because the Graphite
			// setup sends one report straight away.
			if (config.getBoolean("monitor.reporters.graphite.enabled", false))
			{
				setupGraphiteReporter();
				Bukkit.getLogger().info("Graphite Reporter Loaded");
			}

			if (config.getBoolean("monitor.reporters.collectd.enabled", false))
			{
				setupCollectDReporter();
				Bukkit.getLogger().info("CollectD Reporter Loaded");
			}
		}

		else
		{
			// The command stays available while monitoring is off.
			getCommand("dripcore").setExecutor(new CommandManager(this));
			Bukkit.getLogger().info("DripReporter defaults to disabled on first load...you will need to edit the config");
		}
	}

	private void setupGraphiteReporter()
	{
		// A missing section would make getString throw; this runs only when
		// monitor.reporters.graphite.enabled is true, so the section exists. Frequency is in
		// seconds.
		ConfigurationSection section = config.getConfigurationSection("monitor.reporters.graphite");
		String host = section.getString("host", "localhost");
		Integer port = section.getInt("port", 2003);
		Integer frequency = section.getInt("frequency", 5);
		Boolean useUDP = section.getBoolean("useUDP", false);

		// The Graphite names are prefixed with dripreporter, bukkit and the server name joined
		// with nothing between them. For example, a server named lobby gives
		// dripreporterbukkitlobby.
		Reporters.setUpGraphiteReporter(host, port, frequency, useUDP, this.getServer().getServerName(), "bukkit", this, MetricCore.getRegistry());
	}

	private void setupCollectDReporter()
	{
		ConfigurationSection section = config.getConfigurationSection("monitor.reporters.collectd");
		String host = section.getString("host", "localhost");
		// The CollectD network port.
		Integer port = section.getInt("port", 25826);
		Integer frequency = section.getInt("frequency", 5);

		// Reports every frequency seconds and registers the collectdReporter health check.
		Reporters.setUpCollectdReporter(host, port, frequency, MetricCore.getRegistry(), this);
	}

	/**
	 * Copies the set into a new set with every key prefixed.
	 *
	 * @param set metricset
	 * @param prefix prefix added before each key
	 *
	 * @return the prefixed set
	 */
	private MetricSet updateMetricName(MetricSet set, String prefix)
	{
		SimpleMetricSet simpleSet = new SimpleMetricSet();

		for (Map.Entry<String, Metric> entry : set.getMetrics().entrySet())
		{
			// name is already prefixed with Class name.
			String name = prefix + "." + entry.getKey();
			simpleSet.add(name, entry.getValue());
		}

		return simpleSet;
	}

	@Override
	public void addDripHealthCheck(DripHealthCheck check)
	{
		// Example: plugin class DripReporter and name collectdReporter give the key
		// dripreporter.collectdReporter; only the class part is lower-cased.
		String metricName = constructName(check.getPlugin(), check.getName());
		MetricCore.getHealthRegistry().register(metricName, check);
	}

	@Override
	public DripMeter addMeter(Class plugin, String... name)
	{
		DripMeter meter = new DripMeter();
		String meterName = constructName(plugin, name);
		// The meter is returned even when addMetric only logged a name already taken, so the
		// caller can hold a meter that is not in the registry.
		addMetric(meterName, meter);
		return meter;
	}

	@Override
	public void addGauge(Class monitor, Gauge gauge, String... names)
	{
		String meterName = constructName(monitor, names);
		// Unlike addMeter, a name already taken here throws IllegalArgumentException back to the
		// caller.
		MetricCore.getRegistry().register(meterName, gauge);
	}

	private void addMetricSet(MetricSet set)
	{
		try
		{
			// registerAll can stop part-way: metrics registered before the clashing name stay, the
			// rest are skipped, and only a warning is logged.
			MetricCore.getRegistry().registerAll(set);
		}

		catch (IllegalArgumentException e)
		{
			getLogger().warning("Attempt to register metric failed: " + e.getMessage());
		}
	}

	@Override
	public void addDripMetricSet(Class plugin, DripMetricSet set)
	{
		// Example: a set built as new DripMetricSet(Foo.class) that holds hits under Foo.hits,
		// added with plugin Foo.class, registers as Foo.Foo.hits; unlike constructName, neither
		// part is lower-cased.
		addMetricSet(updateMetricName(set, plugin.getSimpleName()));
	}

	@Override
	public MetricRegistry getRegistry()
	{
		// Null while monitoring is disabled, since no MetricCore has been built.
		return MetricCore.getRegistry();
	}

	@Override
	public HealthCheckRegistry getHealthRegistry()
	{
		return MetricCore.getHealthRegistry();
	}

	public void addMetric(String name, Metric metric)
	{
		try
		{
			// Failures are logged rather than thrown, so a name already taken leaves the existing
			// metric in place.
			MetricCore.getRegistry().register(name, metric);
		}

		catch (IllegalArgumentException e)
		{
			getLogger().warning("Attempt to register metric failed: " + e.getMessage());
		}
	}

	private String constructName(Class monitor, String... metricName)
	{
		// Example: EntityMonitor.class with the names entities and zombie gives
		// entitymonitor.entities.zombie; MetricRegistry.name skips null or empty parts.
		return MetricRegistry.name(monitor.getSimpleName().toLowerCase(), metricName);
	}

	public boolean removeMetric(String name)
	{
		// Takes the full dotted name with no prefix added, such as a name built by constructName.
		return MetricCore.getRegistry().remove(name);
	}

	private void registerListeners()
	{
		// Listeners are registered only when monitoring is enabled; the entity and chunk event
		// handlers are registered separately above.
		getServer().getPluginManager().registerEvents(new BukkitEventHandler(this), this);
	}
}
